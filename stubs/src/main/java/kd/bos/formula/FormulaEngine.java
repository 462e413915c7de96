// Stand-in for the host platform's FormulaEngine: formulas are boolean/arithmetic expressions over field
// keys (dotted paths allowed), evaluated by commons-jexl3.
package kd.bos.formula;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.jexl3.JexlBuilder;
import org.apache.commons.jexl3.JexlEngine;
import org.apache.commons.jexl3.JexlScript;
import org.apache.commons.jexl3.MapContext;

public final class FormulaEngine {

    private static final JexlEngine JEXL = new JexlBuilder().strict(false).silent(false).create();

    private FormulaEngine() {
    }

    /** The variables of the formula; dotted names such as "payee.number" are kept whole. */
    public static String[] extractVariables(String formula) {
        Set<String> names = new LinkedHashSet<>();
        for (List<String> path : JEXL.createScript(formula).getVariables()) {
            names.add(String.join(".", path));
        }
        return names.toArray(new String[0]);
    }

    /** Evaluates the formula with the variables keyed by their (dotted) names. */
    public static Object execExcelFormula(String formula, Map<String, Object> variables) {
        JexlScript script = JEXL.createScript(formula);
        return script.execute(new MapContext(variables));
    }
}
