// Stand-in for the host platform's BaseDataServiceHelper: exchange rates from `bd_exratetable` records,
// whose `entrys` rows {orgcur, cur, excval, effdate} say "1 orgcur = excval cur from effdate on".
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /**
     * Rate of the table on the date: convert mode "1" (direct) gives target units per source unit,
     * "2" (indirect) source units per target unit. A row for the opposite pair is inverted. Null when none.
     */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tgtCurrencyId,
            String convertMode, Date date) {
        DynamicObject table = exRateTableId == null ? null : BusinessDataServiceHelper.loadSingle(exRateTableId, "bd_exratetable");
        if (table == null) {
            return null;
        }
        boolean indirect = "2".equals(convertMode);
        Long from = indirect ? tgtCurrencyId : srcCurrencyId;
        Long to = indirect ? srcCurrencyId : tgtCurrencyId;
        BigDecimal rate = latestRate(table, from, to, date);
        if (rate != null) {
            return rate;
        }
        BigDecimal reverse = latestRate(table, to, from, date);
        return reverse == null || reverse.signum() == 0 ? null : BigDecimal.ONE.divide(reverse, 10, RoundingMode.HALF_UP);
    }

    /** excval of the latest row for 1 from = excval to that is effective on the date. */
    private static BigDecimal latestRate(DynamicObject table, Long from, Long to, Date date) {
        DynamicObject best = null;
        for (DynamicObject row : table.getDynamicObjectCollection("entrys")) {
            Date effDate = row.getDate("effdate");
            if (from.equals(row.getLong("orgcur")) && to.equals(row.getLong("cur"))
                    && (date == null || effDate == null || !effDate.after(date))
                    && (best == null || effDate != null && (best.getDate("effdate") == null || effDate.after(best.getDate("effdate"))))) {
                best = row;
            }
        }
        return best == null ? null : best.getBigDecimal("excval");
    }
}
