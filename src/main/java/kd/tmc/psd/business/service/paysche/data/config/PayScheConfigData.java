/*
 * One row of the psd_dataconfig preset: a calc-model key, the schedule-bill field it maps to
 * (empty for calc-only keys), whether the page may edit it, whether rows must agree on it to be
 * merged (unique), whether it is a combine-control property, and its data setting (for
 * e_expectdate: "", "paysche", "0" or a number of days). load() reads all rows in store order.
 */
package kd.tmc.psd.business.service.paysche.data.config;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 排程数据配置
 */
public class PayScheConfigData {

    private String scheCalcProp;
    private String scheBillProp;
    private boolean editable;
    private boolean unique;
    /** 合并控制属性 */
    private boolean combineCtl;
    private String payScheDataSetting;

    /**
     * 加载全部排程数据配置
     */
    public static List<PayScheConfigData> load() {
        List<PayScheConfigData> configList = new ArrayList<>(80);
        for (DynamicObject row : QueryServiceHelper.query("psd_dataconfig",
                "schecalcprop,schebillprop,iseditable,isunique,iscombinectl,payschedatasetting", new QFilter[0])) {
            PayScheConfigData config = new PayScheConfigData();
            config.scheCalcProp = row.getString("schecalcprop");
            config.scheBillProp = nullToEmpty(row.getString("schebillprop"));
            config.editable = row.getBoolean("iseditable");
            config.unique = row.getBoolean("isunique");
            config.combineCtl = row.getBoolean("iscombinectl");
            config.payScheDataSetting = nullToEmpty(row.getString("payschedatasetting"));
            configList.add(config);
        }
        return configList;
    }

    /**
     * 合并唯一性属性，按配置顺序
     */
    public static List<String> getUniqueCalcProps(List<PayScheConfigData> configList) {
        return configList.stream().filter(PayScheConfigData::isUnique)
                .map(PayScheConfigData::getScheCalcProp).collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * 合并控制属性，返回可追加的新列表
     */
    public static List<String> getCombineCtlCalcProps(List<PayScheConfigData> configList) {
        return configList.stream().filter(o -> o.combineCtl)
                .map(PayScheConfigData::getScheCalcProp).collect(Collectors.toCollection(ArrayList::new));
    }

    private static String nullToEmpty(String val) {
        return val == null ? "" : val;
    }

    public String getScheCalcProp() {
        return scheCalcProp;
    }

    public String getScheBillProp() {
        return scheBillProp;
    }

    public boolean isEditable() {
        return editable;
    }

    public boolean isUnique() {
        return unique;
    }

    public String getPayScheDataSetting() {
        return payScheDataSetting;
    }
}
