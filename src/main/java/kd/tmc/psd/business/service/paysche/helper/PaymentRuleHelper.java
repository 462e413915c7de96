/*
 * Builds and upgrades the default-entry table of a payment rule and prepares the pickers used to
 * choose its default values. initDefaultEntry turns the rule's header choices (settlement type,
 * payment channel, account, default settlement type and account) into four defaultentry rows, each
 * pointing at a psd_dataconfig field and an enabled psd_paymentprop proposal found by number.
 * upgradeDefaultRule runs that conversion and saves only while the table is still empty, so
 * repeated calls leave an upgraded rule alone. makeDefaultValFormParam and getDefaultSettleFilter
 * supply the form and filters used when a default value is picked.
 */
package kd.tmc.psd.business.service.paysche.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.psd.common.enums.DefaultProposalEnum;
import kd.tmc.psd.common.enums.PayChannelEnum;
import kd.tmc.psd.common.enums.SelectPaymentAccEnum;
import kd.tmc.psd.common.enums.SelectSettleTypeEnum;
import kd.tmc.psd.common.enums.SettleMentTypeEnum;

/**
 * 付款规则辅助工具类
 */
public class PaymentRuleHelper {

    /**
     * 获取启用的付款提议，按编码索引
     */
    public static Map<String, DynamicObject> getPaymentProposalMap() {
        // Loads enabled proposals from cache keyed by number; two enabled proposals with the same
        // number make Collectors.toMap throw IllegalStateException.
        Map<String, DynamicObject> proposalMap = TmcDataServiceHelper.loadFromCache(
                "psd_paymentprop",
                "id,number,name",
                new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()).toArray()
        ).values().stream().collect(Collectors.toMap(t -> t.getString("number"), Function.identity()));
        return proposalMap;
    }

    /**
     * 初始化默认付款规则
     */
    public static void initDefaultEntry(DynamicObject obj) {
        // Rows are appended, not replaced, so calling this on a rule that already has entries adds
        // a second set; upgradeDefaultRule calls it only when the table is empty. Nothing is saved
        // here.
        DynamicObjectCollection entryList = obj.getDynamicObjectCollection("defaultentry");

        // Fetches the four data config records whose schebillprop names a rule field, keyed by
        // that name; a missing config leaves erulefield null on its row.
        Map<String, DynamicObject> billMap = TmcDataServiceHelper.loadFromCache(
                "psd_dataconfig",
                "id,schebillprop",
                new QFilter("schebillprop", "in", new String[]{
                        "settletype",
                        "paymentchannel",
                        "acctbank",
                        "crosstrantype"
                }).toArray()
        ).values().stream().collect(Collectors.toMap(t -> t.getString("schebillprop"), Function.identity()));

        Map<String, DynamicObject> proposalMap = getPaymentProposalMap();

        // Row 1, settlement type: the proposal number comes from SelectSettleTypeEnum for the
        // rule's selectsettletype.
        DynamicObject settle = entryList.addNew();
        settle.set("erulefield", billMap.get("settletype"));
        settle.set("eproposal", proposalMap.get(SelectSettleTypeEnum.getDefaultProposal(obj.getString("selectsettletype"))));
        DynamicObject defSetl = obj.getDynamicObject("defaultsettletype");
        // With a default settlement type the row always gets its name; the value then depends on
        // the proposal: condition stores a one-row condition JSON, constant stores the primary key
        // as text, any other proposal stores no value.
        if (EmptyUtil.isNoEmpty(defSetl)) {
            settle.set("evaldesc", defSetl.getString("name"));
            DynamicObject settleProposal = settle.getDynamicObject("eproposal");
            String proposal = settleProposal == null ? null : settleProposal.getString("number");
            if (DefaultProposalEnum.CONDITION.getValue().equals(proposal)) {
                settle.set("evalcondition_tag", buildConditionJson(defSetl));
            } else if (DefaultProposalEnum.CONST.getValue().equals(proposal)) {
                // 固定值
                settle.set("eval", defSetl.getPkValue().toString());
            }
        }

        // Row 2, payment channel: the proposal follows PayChannelEnum for the rule's channel.
        DynamicObject channel = entryList.addNew();
        channel.set("erulefield", billMap.get("paymentchannel"));
        String payChan = obj.getString("paymentchannel");
        channel.set("eproposal", proposalMap.get(PayChannelEnum.getDefaultProposal(payChan)));
        // The channel is kept as the row's value and description unless it is PAYSCHBILL, in which
        // case the row carries only its proposal.
        if (!PayChannelEnum.PAYSCHBILL.getValue().equals(payChan)) {
            channel.set("evaldesc", PayChannelEnum.getName(payChan));
            channel.set("eval", payChan);
        }

        // Row 3, paying account: proposal from SelectPaymentAccEnum for selectpaymentacc.
        DynamicObject acct = entryList.addNew();
        acct.set("erulefield", billMap.get("acctbank"));
        String selAcct = obj.getString("selectpaymentacc");
        acct.set("eproposal", proposalMap.get(SelectPaymentAccEnum.getDefaultProposal(selAcct)));
        DynamicObject defAcct = obj.getDynamicObject("defaultaccount");
        if (EmptyUtil.isNoEmpty(defAcct)) {
            acct.set("evaldesc", defAcct.getString("name"));
            DynamicObject acctProposal = acct.getDynamicObject("eproposal");
            String proposal = acctProposal == null ? null : acctProposal.getString("number");
            // Only a condition proposal stores the default account as a value; there is no
            // constant branch here, so otherwise only the name is kept.
            if (DefaultProposalEnum.CONDITION.getValue().equals(proposal)) {
                acct.set("evalcondition_tag", buildConditionJson(defAcct));
            }
        }

        // Row 4, crosstrantype: always the SCHEDEAL proposal with no value.
        DynamicObject tranType = entryList.addNew();
        tranType.set("erulefield", billMap.get("crosstrantype"));
        tranType.set("eproposal", proposalMap.get(DefaultProposalEnum.SCHEDEAL.getValue()));
    }

    /**
     * 将默认值转换为json格式
     */
    private static String buildConditionJson(DynamicObject baseData) {
        //新建条件值对象
        DynamicObject condVal = TmcDataServiceHelper.newDynamicObject("psd_paymentcondval");
        // A fresh, unsaved psd_paymentcondval object serves only as the container for its
        // entryentity rows.
        DynamicObjectCollection list = condVal.getDynamicObjectCollection("entryentity");
        DynamicObject item = list.addNew();
        item.set("valdesc", baseData.getString("name"));
        item.set("val", baseData.getPkValue().toString());
        // Only the entry rows are serialized, with their row type, giving one row with valdesc as
        // the record's name and val as its primary key in text.
        return DynamicObjectSerializeUtil.serialize(list.toArray(), list.getDynamicObjectType());
    }

    /**
     * 构建默认值表单参数
     */
    public static FormShowParameter makeDefaultValFormParam(boolean isCombo, String baseDataFormId, String field, String baseDataId) {
        // Combo fields open psd_paymentlistitem as a view-only modal, passing the schedule bill
        // entity and the field name; baseDataFormId and baseDataId are not used on this path.
        if (isCombo) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId("psd_paymentlistitem");
            parameter.getCustomParams().put("entity", "psd_schedulebill");
            parameter.getCustomParams().put("field", field);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setStatus(OperationStatus.VIEW);
            return parameter;
        } else {
            // Other fields open the base data list of baseDataFormId; only settletype and acctbank
            // get filters, any other field lists every record.
            ListShowParameter parameter = ShowFormHelper.createShowListForm(baseDataFormId, false);
            if ("settletype".equals(field)) {
                parameter.getListFilterParameter().setQFilters(getDefaultSettleFilter());
            } else if ("acctbank".equals(field)) {
                // Accounts are limited to enabled ones whose usebusiness is payment.
                parameter.getListFilterParameter().setQFilters(Arrays.asList(
                        new QFilter("enable", "=", BaseEnableEnum.ENABLE.getValue()),
                        new QFilter("usebusiness", "=", "payment")
                ));
            }
            // A non-blank baseDataId preselects that row.
            if (EmptyUtil.isNotBlank(baseDataId)) {
                Object newValId = baseDataId;
                Class<?> pkClass = MetadataServiceHelper.getDataEntityType(baseDataFormId).getPrimaryKey().getPropertyType();
                // The id arrives as text and is parsed with Long.parseLong when the primary key
                // type is long or Long; otherwise the string goes through unchanged. A
                // non-numeric id on a long key throws NumberFormatException.
                if (long.class.isAssignableFrom(pkClass) || Long.class.isAssignableFrom(pkClass)) {
                    newValId = Long.parseLong(baseDataId);
                }
                parameter.setSelectedRow(newValId);
            }
            return parameter;
        }
    }

    /**
     * 获取结算方式过滤条件
     */
    public static List<QFilter> getDefaultSettleFilter() {
        // Settlement types kept out of the default-value picker: records of these six kinds are
        // excluded.
        String[] settletype = {
                SettleMentTypeEnum.CHECK.getValue(),
                SettleMentTypeEnum.BUSINESS.getValue(),
                SettleMentTypeEnum.BANK.getValue(),
                SettleMentTypeEnum.CREDIT.getValue(),
                SettleMentTypeEnum.DIGITALWALLET.getValue(),
                SettleMentTypeEnum.CREDITOPEN.getValue()
        };
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("settlementtype", "not in", settletype));
        // Also drops disabled records; any other enable value passes.
        filters.add(new QFilter("enable", "not in", BaseEnableEnum.DISABLE.getValue()));
        return filters;
    }

    /**
     * 升级默认付款规则，如果默认付款规则存在，则直接返回
     */
    public static DynamicObject upgradeDefaultRule(Long ruleId) {
        String selectProp = "selectsettletype,defaultsettletype,paymentchannel,selectpaymentacc,defaultaccount," +
                "defaultentry.erulefield,defaultentry.eproposal,defaultentry.evaldesc,defaultentry.evalcondition_tag," +
                "defaultentry.eval";
        // Loads only the fields initDefaultEntry reads and writes, then fills and saves only if
        // defaultentry is empty; an already upgraded rule comes back unchanged without a save.
        DynamicObject rule = TmcDataServiceHelper.loadSingle(ruleId, "psd_payment_rule", selectProp);
        if (EmptyUtil.isEmpty(rule.getDynamicObjectCollection("defaultentry"))) {
            initDefaultEntry(rule);
            SaveServiceHelper.save(new DynamicObject[]{ rule });
        }
        return rule;
    }

    /**
     * Same check on an object the caller already holds; it is filled and saved in place, so it
     * must carry the header fields initDefaultEntry reads.
     */
    public static DynamicObject upgradeDefaultRule(DynamicObject rule) {
        if (EmptyUtil.isEmpty(rule.getDynamicObjectCollection("defaultentry"))) {
            initDefaultEntry(rule);
            SaveServiceHelper.save(new DynamicObject[]{ rule });
        }
        return rule;
    }
}
