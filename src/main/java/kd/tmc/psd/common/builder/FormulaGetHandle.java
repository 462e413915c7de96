/*
 * Evaluates a formula on one row: each variable of the formula is read from the row through its
 * property (or by name when the row type has it, else null), then the formula engine computes the
 * result. A null result becomes FALSE (callers unbox it).
 */
package kd.tmc.psd.common.builder;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.formula.FormulaEngine;

/**
 * 公式取值
 */
public class FormulaGetHandle<T> {

    private final String formula;

    /** context and entryLevel are not needed. */
    public FormulaGetHandle(ISingleTaskContext context, String formula, boolean entryLevel) {
        this.formula = formula;
    }

    /**
     * @param fldProperties 变量 -> 行上的属性（可为 null）
     * @param row           取值的行
     * @param extraVars     额外变量，可为 null
     */
    @SuppressWarnings("unchecked")
    public T GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject row, Map<String, Object> extraVars) {
        Map<String, Object> vars = new HashMap<>(16);
        for (String var : FormulaEngine.extractVariables(formula)) {
            DynamicProperty p = fldProperties == null ? null : fldProperties.get(var);
            if (p == null) {
                p = row.getDynamicObjectType().getProperty(var);
            }
            vars.put(var, p == null ? null : p.getValue(row));
        }
        if (extraVars != null) {
            vars.putAll(extraVars);
        }
        Object result = FormulaEngine.execExcelFormula(formula, vars);
        return (T) (result == null ? Boolean.FALSE : result);
    }
}
