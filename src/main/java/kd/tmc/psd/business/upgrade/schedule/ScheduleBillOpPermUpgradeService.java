/*
 * Runs as an upgrade step after SQL scripts execute, calling
 * PermissionServiceHelper.appendPermItemAuthUpgrade for the psd_schedulebill form with a row
 * linking permission item 47150e89000000ac to item 4RJI2D849E7H. Errors are turned into an
 * unsuccessful UpgradeResult rather than thrown.
 */
package kd.tmc.psd.business.upgrade.schedule;

import java.util.Arrays;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.constant.PermApiConst;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class ScheduleBillOpPermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ScheduleBillOpPermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The severity is set up front, so every returned result carries it whether or not an
        // exception occurs.
        result.setEl("warning");
        String formId = "psd_schedulebill";
        try {
            // Row slots are form, item, form, item, then a Long array with one PermApiConst entry
            // id; the trailing row is empty.
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[] { formId, "47150e89000000ac", formId, "4RJI2D849E7H", new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } },
                    new Object[] {}
                    );
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("{} linkquery perm upgrade finish： {}", formId, pProcessInfo.toString());
        } catch (Exception e) {
            // The exception message becomes the error info and success is cleared; the result is
            // still returned normally.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("psd_schedulebill perm upgrade error: ", e);
        }
        return result;
    }
}
