/*
 * Runs automatic payment scheduling for a list of schedule records. AutoScheDataCreator sorts the
 * records into three waiting lists (fund, bill and expected date), and each list goes to its own
 * executor. When summary info is given, the fund and bill lists are first ordered by a prime rule
 * and capped by the summary's totals. After the bill pass, bill items that need fund scheduling go
 * through a second fund pass. Remaining bill balances are then split off into new, numbered
 * schedule records, which are scheduled again and returned to the caller.
 */
package kd.tmc.psd.business.service.paysche.autosche;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.psd.business.bean.PayScheParam;
import kd.tmc.psd.business.service.paysche.autosche.bill.AutoPayScheBillExecutor;
import kd.tmc.psd.business.service.paysche.autosche.data.WaitScheData;
import kd.tmc.psd.business.service.paysche.autosche.date.AutoPayScheExpectDateExecutor;
import kd.tmc.psd.business.service.paysche.autosche.fund.AutoPayScheFundExecutor;
import kd.tmc.psd.business.service.paysche.data.calc.PayScheCalcModel;
import kd.tmc.psd.business.service.paysche.sumsche.SumSchePrimeSorter;
import kd.tmc.psd.business.service.paysche.sumsche.data.SumScheInfo;

import org.apache.commons.lang3.tuple.Triple;

public class AutoPayScheHandler {

    private static Log logger = LogFactory.getLog(AutoPayScheHandler.class);
    private IAutoPayScheExecutor billExecutor;

    private IAutoPayScheExecutor fundExecutor;

    private IAutoPayScheExecutor dateExecutor;

    private AutoScheDataCreator autoScheDataCreator;

    /**
     * Null until setDefaultRules is called, and only the summary and auto paths (doAutoSche) hand
     * it to the creator; doBatchFundSche and doBatchBillSche ignore it.
     */
    private Map<Long, DynamicObject> defaultRules;

    /**
     * Same as the four-argument constructor with oneKeySche false.
     */
    public AutoPayScheHandler(Long orgId, List<PayScheCalcModel> payScheDataList, String pageId) {
        this(orgId, payScheDataList, pageId, false);
    }

    public AutoPayScheHandler(Long orgId, List<PayScheCalcModel> payScheDataList, String pageId, boolean oneKeySche) {
        this.billExecutor = new AutoPayScheBillExecutor(orgId, pageId, oneKeySche);
        this.fundExecutor = new AutoPayScheFundExecutor(orgId);
        this.dateExecutor = new AutoPayScheExpectDateExecutor();
        this.autoScheDataCreator = new AutoScheDataCreator(orgId, pageId, payScheDataList, oneKeySche);
    }

    /**
     * Here the bill and fund executors are built from param instead of orgId and pageId; the
     * creator is built the same way as in the other constructor.
     */
    public AutoPayScheHandler(Long orgId, List<PayScheCalcModel> payScheDataList,
                              String pageId, boolean oneKeySche,
                              PayScheParam param) {
        this.billExecutor = new AutoPayScheBillExecutor(param);
        this.fundExecutor = new AutoPayScheFundExecutor(orgId, param);
        this.dateExecutor = new AutoPayScheExpectDateExecutor();
        this.autoScheDataCreator = new AutoScheDataCreator(orgId, pageId, payScheDataList, oneKeySche);
    }

    /**
     * 执行自动排程
     */
    public List<PayScheCalcModel> doAutoSche() {
        return this.doAutoSche(null);
    }

    /**
     * 执行汇总排程
     *
     * @param sumInfo 汇总排程参数
     * @return 拆单的新的排程数据
     */
    public List<PayScheCalcModel> doSumSche(SumScheInfo sumInfo) {
        return this.doAutoSche(sumInfo);
    }

    /**
     * 根据汇总信息执行排程
     *
     * @param sumInfo 汇总排程信息，为null则直接进行自动排程流程
     * @return 拆单生成的新排程数据
     */
    private List<PayScheCalcModel> doAutoSche(SumScheInfo sumInfo) {
        // Applied on every run, before the waiting lists are created, so a later setDefaultRules
        // call affects the next run.
        if (defaultRules != null) {
            autoScheDataCreator.setDefaultRules(defaultRules);
        }
        // 生成自动排程数据
        Triple<List<WaitScheData>, List<WaitScheData>, List<WaitScheData>> waitScheDataInfo = autoScheDataCreator.createAutoPayScheList();
        // Left is the fund list, middle the bill list and right the expected-date list.
        List<WaitScheData> waitScheFundList = waitScheDataInfo.getLeft();
        List<WaitScheData> waitScheBillList = waitScheDataInfo.getMiddle();
        List<WaitScheData> waitScheDateList = waitScheDataInfo.getRight();

        // Only the fund and bill lists are sorted; the date list keeps the creator's order.
        if (sumInfo != null) {
            // 按优先规则对待排程数据进行排序
            Long primaryRuleId = sumInfo.getPrimaryRuleId();
            DynamicObject primeRule = TmcDataServiceHelper.loadSingle(primaryRuleId, "psd_prime_rule");
            SumSchePrimeSorter sorter = new SumSchePrimeSorter(primeRule);
            sorter.sort(waitScheFundList);
            sorter.sort(waitScheBillList);
        }

        // 执行规则
        if (sumInfo == null || sumInfo.getBillTotalAmt() == null
                || sumInfo.getBillTotalAmt().compareTo(BigDecimal.ZERO) != 0) {
            // 总限额不为0才进行账期排程
            billExecutor.execute(waitScheBillList, sumInfo != null ? sumInfo.getBillTotalAmt() : null);
        }
        // The bill pass above is skipped only when a summary gives a bill total of exactly zero.
        // With no summary, both executors get a null cap.
        fundExecutor.execute(waitScheFundList, sumInfo != null ? sumInfo.getFundTotalAmt() : null);
        dateExecutor.execute(waitScheDateList, null);

        // 处理汇票排程
        doBatchBillToPaySche(waitScheFundList, waitScheBillList, sumInfo);
        // Runs after the fund pass over the bill items, so that pass sees them before the split
        // reduces their apply amounts.
        doBatchBillToNewBillSche(waitScheBillList, sumInfo);
        // 返回拆单后的数据
        return getSplitScheDataList(waitScheBillList);
    }

    /**
     * 根据指定的规则执行资金计划排程
     *
     * @param fundRule 付款规则
     */
    public void doBatchFundSche(DynamicObject fundRule) {
        // No default rules and no amount cap here; only the given rule's data is scheduled.
        List<WaitScheData> autoScheDataList = autoScheDataCreator.createFundDataList(fundRule);
        fundExecutor.execute(autoScheDataList, null);
    }

    /**
     * 根据指定的规则执行账期单排程
     *
     * @param billRule 账期规则
     */
    public List<PayScheCalcModel> doBatchBillSche(DynamicObject billRule) {
        // The fund pass below gets an empty fund list, so no bill item has its rule cleared there.
        List<WaitScheData> autoScheDataList = autoScheDataCreator.createBillDataList(billRule);
        billExecutor.execute(autoScheDataList, null);

        // 资金排程
        doBatchBillToPaySche(Collections.emptyList(), autoScheDataList, null);
        // 拆分新账期排程
        doBatchBillToNewBillSche(autoScheDataList, null);
        // 获取拆单后的数据
        return getSplitScheDataList(autoScheDataList);
    }

    /**
     * 获取拆单后的数据
     */
    private List<PayScheCalcModel> getSplitScheDataList(List<WaitScheData> autoScheDataList) {
        // Returns only items for which a new record was split off, in input order.
        return autoScheDataList.stream().map(WaitScheData::getNewScheData)
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 排程成功后，根据剩余可执行的金额，拆分未排程的新账单赋值
     *
     * @param autoScheDataList 自动排程的数据
     */
    private void doBatchBillToNewBillSche(List<WaitScheData> autoScheDataList, SumScheInfo sumInfo) {
        // Example with a bill total of 1000 and two items with draft amounts 300 and 200: the cap
        // becomes 500. An item with balance 400 splits 400, leaving 100; the next, with balance
        // 250, splits 100, leaving 0; any further items get 0 and are skipped.
        List<WaitScheData> waitScheDataList = new ArrayList<>(10);

        BigDecimal totalAmt = sumInfo != null ? sumInfo.getBillTotalAmt() : null;
        // Every item's draft amount is taken from the cap, including items later skipped. If the
        // drafts exceed the total, the cap goes negative and nothing is split.
        for (WaitScheData o : autoScheDataList) {
            PayScheCalcModel originData = o.getPayScheData();
            if (totalAmt != null) {
                totalAmt = totalAmt.subtract(originData.getDraftBillAmt());
            }
        }
        for (WaitScheData o : autoScheDataList) {
            PayScheCalcModel originData = o.getPayScheData();
            if (!o.isNeedDoBillSche() || originData.isArchiveMerger()) {
                continue;
            }
            WaitScheData waitScheData = new WaitScheData();
            waitScheData.setScheRule(o.getScheRule());
            // 排程金额限制
            BigDecimal balance = totalAmt == null ? o.getBalance() : o.getBalance().min(totalAmt);
            // A zero or negative balance creates no new record and leaves the cap unchanged.
            if (balance.compareTo(Constants.ZERO) > 0) {
                if (totalAmt != null) {
                    totalAmt = totalAmt.subtract(balance);
                }
            } else {
                continue;
            }
            // The original's apply amount is reduced before cloning; the clone's apply amount is
            // then set to the split balance, so the two together equal the old apply amount.
            originData.setApplyAmt(originData.getApplyAmt().subtract(balance));
            PayScheCalcModel newCalcModel = originData.cloneBean();
            // Links the new record back to the original's ID and number.
            newCalcModel.setSplitId(originData.getScheId());
            newCalcModel.setSplitno(originData.getScheNumber());
            newCalcModel.setApplyAmt(balance);
            newCalcModel.setDraftBillAmt(balance);
            newCalcModel.setScheAmt(BigDecimal.ZERO); // 排程金额
            newCalcModel.setScheBalance(BigDecimal.ZERO); // 待排程余额

            // 初始化创建时间
            newCalcModel.setCreateTime(new Date());

            // 生成单号
            DynamicObject originDataDy = BusinessDataServiceHelper.newDynamicObject("psd_schedulebill");
            // A blank psd_schedulebill object carries only the company, so the code rule can
            // generate a number for the original's organization.
            originDataDy.set("company", originData.getOrgId());
            String number = CodeRuleHelper.generateNumber("psd_schedulebill", originDataDy, originData.getOrgId().toString(), "");
            newCalcModel.setScheNumber(number);
            waitScheData.setPayScheData(newCalcModel);
            waitScheData.setAmount(balance);
            // 记录拆出的新排程，后续使用
            o.setNewScheData(newCalcModel);
            // The new record is also stored on the original item, which is how
            // getSplitScheDataList finds it.
            waitScheDataList.add(waitScheData);
        }
        // These new records are scheduled with no cap, since their amounts were already limited
        // above.
        if (!waitScheDataList.isEmpty()) {
            billExecutor.execute(waitScheDataList, null);
        }
    }

    /**
     * 排程成功后，根据剩余可执行的金额，更新资金排程数据
     *
     * @param waitScheFundList 自动排程的数据
     */
    private void doBatchBillToPaySche(List<WaitScheData> waitScheFundList, List<WaitScheData> waitScheBillList,
                                      SumScheInfo sumInfo) {
        // 待资金排程的数据
        List<WaitScheData> secondWaitScheFundList = new ArrayList<>();
        // IDs of records already in the fund waiting list, used below to clear their rule.
        List<Long> waitFundPayScheIds = waitScheFundList.stream().map(o -> o.getPayScheData().getScheId()).collect(Collectors.toList());
        waitScheBillList.forEach(o -> {
            // Items that do not need fund scheduling are left out of this pass.
            if (!o.isNeedDoFundSche()) { // 不需要资金排程则跳过
                return;
            }
            BigDecimal eAmount = BigDecimal.ZERO;
            PayScheCalcModel payScheCalcModel = o.getPayScheData();
            if (payScheCalcModel != null) {
                // A missing e_amount counts as zero.
                eAmount = payScheCalcModel.getCalcPropVal("e_amount");
                if (eAmount == null) {
                    eAmount = BigDecimal.ZERO;
                }
            }
            // The fund amount is the balance plus e_amount; for example, a balance of 800 with an
            // e_amount of 200 gives 1000.
            o.setAmount(o.getBalance().add(eAmount));
            // For records already queued for fund scheduling, the rule is cleared before this
            // second fund pass.
            if (waitFundPayScheIds.contains(o.getPayScheData().getScheId())) {
                o.setScheRule(null);
            }
            secondWaitScheFundList.add(o);
        });
        // With a summary, the same fund total is passed again as the cap for this pass.
        fundExecutor.execute(secondWaitScheFundList, sumInfo != null ? sumInfo.getFundTotalAmt() : null);
    }

    /**
     * Takes effect only on the next doAutoSche or doSumSche call.
     */
    public void setDefaultRules(Map<Long, DynamicObject> defaultRules) {
        this.defaultRules = defaultRules;
    }

}
