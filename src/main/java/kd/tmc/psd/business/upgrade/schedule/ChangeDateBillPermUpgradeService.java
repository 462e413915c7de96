/*
 * Runs as an upgrade step after SQL scripts execute, calling
 * PermissionServiceHelper.appendPermItemAuthUpgrade with a row that links the psd_changedatebill
 * item commented as query to its item commented as export. The helper's progress text is then
 * logged. Failures are caught and reported through the returned UpgradeResult instead of
 * propagating.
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

/**
 * 变动处理单 新增权限项权限升级
 */
public class ChangeDateBillPermUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(ChangeDateBillPermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The severity is set before the try block, so the success result and the failure result
        // both carry it.
        result.setEl("warning");
        try{
            result.setLog("ChangeDateBillPermUpgradeService start---");
            String billFormId = "psd_changedatebill";
            // 查询
            String queryPermId = "47150e89000000ac";
            // 导出
            String exportPermId = "4730fc9f000004ae";
            // Slots run form id, permission item id, form id, permission item id, then a Long
            // array holding one PermApiConst entry id; the second row is empty.
            List<Object[]> oldEntPerItem2NewMapList = Arrays.asList(new Object[] { billFormId, queryPermId, billFormId,
                    exportPermId, new Long[] { PermApiConst.THREE_STRATEGY_3_SECURITY_ENTRYID } }
                    ,new Object[] { }

            );
            StringBuilder pProcessInfo = new StringBuilder();
            PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList, pProcessInfo);
            logger.info("表单formId={}【导出】权限升级完成，日志：{}",billFormId,pProcessInfo.toString());
            result.setLog("ChangeDateBillPermUpgradeService finish---");
        }catch (Exception e){
            // A failure only marks the result unsuccessful with the exception message and logs it;
            // nothing is rethrown.
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            logger.error("表单权限升级出错",e);
        }
        return result;
    }
}
