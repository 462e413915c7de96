// Stand-in for the host platform's CRCondition: a stored filter condition, JSON {"expression": "<formula>"}.
package kd.bos.entity.botp;

import kd.bos.entity.MainEntityType;

public class CRCondition {

    private String expression;

    public void setExpression(String expression) {
        this.expression = expression;
    }

    /** The boolean formula over field keys of the entity; "" when the condition is empty. */
    public String buildFullFormula(MainEntityType entityType) {
        return expression == null ? "" : expression.trim();
    }
}
