// Stand-in for the host platform's PermissionServiceHelper: permission grants are `perm_permitemgrant`
// records {formid, permitem, grantee (user or role), org, entryid}.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class PermissionServiceHelper {

    private static final String FIELDS = "formid,permitem,grantee,org,entryid";

    private PermissionServiceHelper() {
    }

    /**
     * Each row {oldFormId, oldItemId, newFormId, newItemId, Long[] entryIds}: wherever the old item is
     * granted, the new item is granted to the same grantee and org under each entry id. Empty rows are skipped.
     */
    public static void appendPermItemAuthUpgrade(List<Object[]> rows, StringBuilder progress) {
        for (Object[] row : rows) {
            if (row.length == 0) {
                continue;
            }
            String newForm = (String) row[2];
            String newItem = (String) row[3];
            Set<String> granted = new HashSet<>();
            for (DynamicObject grant : grants(newForm, newItem)) {
                granted.add(grant.getString("grantee") + "/" + grant.getLong("org") + "/" + grant.getLong("entryid"));
            }
            List<DynamicObject> added = new ArrayList<>();
            for (DynamicObject old : grants((String) row[0], (String) row[1])) {
                for (Long entryId : (Long[]) row[4]) {
                    if (granted.add(old.getString("grantee") + "/" + old.getLong("org") + "/" + entryId)) {
                        DynamicObject grant = BusinessDataServiceHelper.newDynamicObject("perm_permitemgrant");
                        grant.set("id", DB.genGlobalLongId());
                        grant.set("formid", newForm);
                        grant.set("permitem", newItem);
                        grant.set("grantee", old.getString("grantee"));
                        grant.set("org", old.getLong("org"));
                        grant.set("entryid", entryId);
                        added.add(grant);
                    }
                }
            }
            SaveServiceHelper.save(added.toArray(new DynamicObject[0]));
            progress.append(String.format("%s.%s -> %s.%s: %d grant(s) added; ", row[0], row[1], newForm, newItem, added.size()));
        }
    }

    private static List<DynamicObject> grants(String formId, String permItem) {
        return QueryServiceHelper.query("perm_permitemgrant", FIELDS,
                new QFilter[] { new QFilter("formid", "=", formId), new QFilter("permitem", "=", permItem) });
    }
}
