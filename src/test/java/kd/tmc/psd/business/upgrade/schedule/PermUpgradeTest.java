/*
 * Checks two permission upgrade services against an in-memory grant table. Each test loads the
 * same three grant rows into TestStore and runs one service's afterExecuteSqlWithResult with empty
 * arguments. It then asks holders which grantees now hold a target permission item on that
 * service's form, and checks the result's success flag, level and log.
 */
package kd.tmc.psd.business.upgrade.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import host.TestStore;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;

/** The new permission item is granted wherever the old one is. */
public class PermUpgradeTest {

    /**
     * Rows 1 and 2 share a form and item but differ in grantee and org; row 4 holds the same item
     * on the other form, so each test shows that a service copies only the rows of its own form.
     */
    private static final String GRANTS = "{'perm_permitemgrant':["
            + "{'id':1,'formid':'psd_changedatebill','permitem':'47150e89000000ac','grantee':'R1','org':100,'entryid':3},"
            + "{'id':2,'formid':'psd_changedatebill','permitem':'47150e89000000ac','grantee':'U1','org':0,'entryid':3},"
            + "{'id':4,'formid':'psd_schedulebill','permitem':'47150e89000000ac','grantee':'R2','org':100,'entryid':3}]}";

    /**
     * Builds a sorted, space-joined list of grantee/org/entryid triples, so the assertion does not
     * depend on row order; for example rows U1/0/3 and R1/100/3 give "R1/100/3 U1/0/3", and no
     * matching row gives an empty string.
     */
    private static String holders(String formId, String item) {
        return QueryServiceHelper.query("perm_permitemgrant", "grantee,org,entryid",
                new QFilter[] { new QFilter("formid", "=", formId), new QFilter("permitem", "=", item) }).stream()
                .map(g -> g.getString("grantee") + "/" + g.getLong("org") + "/" + g.getLong("entryid")).sorted().collect(Collectors.joining(" "));
    }

    @Test
    public void changeDateBillExportGranted() {
        TestStore.open(GRANTS);
        UpgradeResult result = new ChangeDateBillPermUpgradeService().afterExecuteSqlWithResult("", "", "", "");
        assertTrue(result.isSuccess());
        // A successful run still reports the "warning" level.
        assertEquals("warning", result.getEl());
        assertEquals("ChangeDateBillPermUpgradeService finish---", result.getLog());
        // Both change-date rows gain the new item with grantee, org and entry unchanged; row 4 on
        // the schedule form is not copied here.
        assertEquals("R1/100/3 U1/0/3", holders("psd_changedatebill", "4730fc9f000004ae"));
    }

    @Test
    public void scheduleBillLinkQueryGranted() {
        TestStore.open(GRANTS);
        UpgradeResult result = new ScheduleBillOpPermUpgradeService().afterExecuteSqlWithResult("", "", "", "");
        assertTrue(result.isSuccess());
        assertEquals("warning", result.getEl());
        // Unlike the change-date service, this one returns no log text.
        assertNull(result.getLog());
        assertEquals("R2/100/3", holders("psd_schedulebill", "4RJI2D849E7H"));
    }
}
