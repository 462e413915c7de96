/*
 * Validates the draft-save of payment schedule bills. It compares the draft ids each bill now
 * holds with those stored in the database. For every newly added draft, it checks that the
 * transfer amount on the bill's draft info rows does not exceed the draft's available amount.
 * Stored bills are loaded once for the whole batch and kept in a map by primary key, while draft
 * data is loaded per bill and only for the new ids. Bills with a batch number that are not master
 * data skip the check, and all messages for one bill are joined into a single error.
 */
package kd.tmc.psd.business.validate.payschebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 排程单暂存校验器
 */
public class PayScheSaveDraftValidator extends AbstractTmcBizOppValidator {

    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // Collects the primary keys of all incoming bills so their stored versions can be loaded
        // in one call.
        Set<Object> payscheIds = Arrays.stream(extendedDataEntities)
                .map(o -> o.getDataEntity().getPkValue())
                .collect(Collectors.toSet());

        DynamicObject[] payScheBillFromDB = TmcDataServiceHelper.load(payscheIds.toArray(),
                EntityMetadataCache.getDataEntityType("psd_schedulebill"));
        // If two loaded objects share a key, the merge function keeps the first.
        HashMap<Object, DynamicObject> payScheBillFromDBMap = Arrays.stream(payScheBillFromDB)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (o1, o2) -> o1, HashMap::new));
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject scheBill = extendedDataEntity.getDataEntity();
            String batchNum = scheBill.getString("batchnum");
            boolean isMasterData = scheBill.getBoolean("ismasterdata");
            if (batchNum != null && EmptyUtil.isNoEmpty(batchNum) && !isMasterData) {
                // 有批次号且非主数据，则跳过暂存校验
                continue;
            }
            // 数据库中的锁定票据Id
            DynamicObject scheBillFromDB = payScheBillFromDBMap.get(scheBill.getPkValue());
            // For a bill not yet in the database the map returns null and getDraftIds gives an
            // empty set, so every draft on the bill counts as new.
            Set<Object> lockedDraftnoFromDB = getDraftIds(scheBillFromDB);
            // 当前打算锁定的票据Id
            Set<Object> currNeedLockDraftno = getDraftIds(scheBill);

            // 与数据库中的锁定票据Id对比，筛选出新增的票据Id
            Set<Object> tempDraftIds = new HashSet<>();
            tempDraftIds.clear();
            tempDraftIds.addAll(currNeedLockDraftno);
            // Takes current minus stored: with current {A, B, C} and stored {A}, only B and C
            // remain, so drafts already locked, or only removed, need no amount check.
            tempDraftIds.removeAll(lockedDraftnoFromDB);
            if (CollectionUtils.isEmpty(tempDraftIds)) {
                continue;
            }

            List<String> errMsgs = new ArrayList<>(tempDraftIds.size());
            // 获取新增票据的信息
            DynamicObject[] draftDBInfoArr = TmcDataServiceHelper.load("cdm_payandrecdraft_f7", "id,draftbillno,availableamount",
                    new QFilter[]{new QFilter("id", "in", tempDraftIds)});
            // Grouped by primary key so each draft id maps to its loaded row; only the new ids are
            // keys, so rows for other drafts are skipped below.
            Map<Object, List<DynamicObject>> draftInfosFromDB = Arrays.stream(draftDBInfoArr)
                    .collect(Collectors.groupingBy(o -> o.getPkValue()));

            // 校验可用金额与转让金额是否匹配
            DynamicObjectCollection draftEntrys = scheBill.getDynamicObjectCollection("draftinfoentry");
            for (DynamicObject draftEntry : draftEntrys) {
                BigDecimal currTransferAmt = draftEntry.getBigDecimal("de_transferamt");
                Object draftId = draftEntry.get("de_draftinfo");
                // de_draftinfo may hold the referenced object or a bare id; either way it is
                // reduced to the id used as the map key.
                if (draftId instanceof DynamicObject) {
                    draftId = ((DynamicObject) draftId).getPkValue();
                }
                if (draftInfosFromDB.get(draftId) == null) {
                    continue;
                }
                DynamicObject draftInfoFromDB = draftInfosFromDB.get(draftId).get(0);
                if (draftInfoFromDB != null) {
                    BigDecimal currAvailableAmount = draftInfoFromDB.getBigDecimal("availableamount");
                    // Fails when the available amount is below the transfer amount, e.g. available
                    // 500 and transfer 800; equal amounts pass.
                    if (currAvailableAmount.compareTo(currTransferAmt) < 0) {
                        String errMsg = String.format(ResManager.loadKDString("%1$s 排程单对应 %2$s 票面信息转让金额不能大于票据的可用金额，当前转让金额为 %3$s，可用金额为 %4$s，请修改。",
                                "PayScheSaveOfDraftInfoValidator_4", "tmc-psd-business",  new Object[0]),
                                scheBill.getString("billno"), draftInfoFromDB.getString("draftbillno"), currTransferAmt, currAvailableAmount.toPlainString());
                        errMsgs.add(errMsg);
                    }
                }
            }
            if (!errMsgs.isEmpty()) {
                // Messages for all offending drafts of this bill are joined with CRLF into one
                // error.
                addErrorMessage(extendedDataEntity, errMsgs.stream().collect(Collectors.joining("\r\n")));
            }
        }
    }

    /**
     * 从排程单中获取设置的票据Id
     *
     * @param scheBill 排程单
     * @return 票据Id集合
     */
    private Set<Object> getDraftIds(DynamicObject scheBill) {
        // A null bill, such as one missing from the database, yields an empty set instead of
        // failing.
        if (null == scheBill) {
            return new HashSet<>();
        }
        DynamicObjectCollection draftnoList = scheBill.getDynamicObjectCollection("draftno");
        // draftno is a multi-select collection whose rows hold the referenced draft in
        // fbasedataid; rows without one are dropped.
        Set<Object> draftnoIds = draftnoList.stream()
                .filter(v -> v.getDynamicObject("fbasedataid") != null)
                .map(v -> v.getDynamicObject("fbasedataid").getPkValue())
                .collect(Collectors.toSet());
        return draftnoIds;
    }
}
