// Stand-in for the treasury framework's TmcAmountHelper: amount precision of currencies (bd_currency.amtprecision).
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TmcAmountHelper {

    private TmcAmountHelper() {
    }

    /** Currency id to amount precision; unknown currencies are left out. */
    public static Map<Long, Integer> getScaleMap(Set<Long> currencyIds) {
        Map<Long, Integer> scales = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_currency", "id,amtprecision",
                new QFilter[] { new QFilter("id", "in", currencyIds) })) {
            scales.put(row.getLong("id"), row.getInt("amtprecision"));
        }
        return scales;
    }
}
