// Stand-in for the host platform's QFilter: a condition "property compare value", combined with others
// by and/or in call order ((this AND f) OR g ...). Evaluated against the store by host.Query.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    /** Filters joined to this one in call order: {"and"|"or", QFilter}. */
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property.trim();
        this.cp = cp.trim().toLowerCase().replaceAll("\\s+", " ");
        this.value = value;
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, "is null", null);
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Evaluates this filter with the given test for single conditions. */
    public boolean test(Predicate<QFilter> condition) {
        boolean result = condition.test(this);
        for (Object[] nest : nests) {
            result = "and".equals(nest[0]) ? result && ((QFilter) nest[1]).test(condition)
                    : result || ((QFilter) nest[1]).test(condition);
        }
        return result;
    }

    /** Visits every single condition of this filter. */
    public void forEachCondition(Consumer<QFilter> visitor) {
        visitor.accept(this);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).forEachCondition(visitor);
        }
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("(" + property + " " + cp + " " + value + ")");
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(' ').append(nest[1]);
        }
        return s.toString();
    }
}
