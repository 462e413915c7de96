// Stand-in for the host platform's query engine: evaluates QFilters and select lists against the store
// with SQL join semantics. A header is joined with one row of each entry / multi base data collection a
// path names (a header without rows joins a null row), conditions on the same collection refer to the
// same row, and a header matches when some joined combination satisfies all filters.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;

public final class Query {

    /** SQL NULL: no joined row, or no record behind a reference on the way. */
    private static final Object NONE = new Object();
    /** An empty reference at the end of a path: compares as 0, counts as null for isNull. */
    private static final Object NO_REF = new Object();

    private Query() {
    }

    /** The records of the entity matching all filters, as full objects. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<QFilter> fs = filters == null ? new ArrayList<>() : Arrays.asList(filters);
        List<String> joins = joins(type, conditionPaths(fs));
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject h : Store.all(entity)) {
            if (walk(h, joins, 0, new HashMap<>(), b -> matches(h, fs, b))) {
                result.add(h);
            }
        }
        return result;
    }

    /**
     * Plain rows, one per header x selected collection row, keyed by the select token or its alias. A
     * reference without sub-field gives the id.
     */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        List<QFilter> fs = filters == null ? new ArrayList<>() : Arrays.asList(filters);
        List<String[]> columns = new ArrayList<>();
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String token : selectFields.split(",")) {
            String[] pathAndAlias = token.trim().split("(?i)\\s+as\\s+");
            if (!pathAndAlias[0].isEmpty()) {
                String key = pathAndAlias[pathAndAlias.length - 1].trim();
                columns.add(new String[]{pathAndAlias[0].trim(), key});
                rowType.registerProperty(new DynamicProperty(key, columnKind(type, qualify(type, pathAndAlias[0].trim()))));
            }
        }
        List<String> selected = new ArrayList<>();
        for (String[] c : columns) {
            selected.add(c[0]);
        }
        List<String> rowJoins = joins(type, selected);
        List<String> filterJoins = joins(type, conditionPaths(fs));
        filterJoins.removeAll(rowJoins);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
        for (DynamicObject h : Store.all(entity)) {
            walk(h, rowJoins, 0, new HashMap<>(), b -> {
                if (walk(h, filterJoins, 0, new HashMap<>(b), b2 -> matches(h, fs, b2))) {
                    DynamicObject row = rows.addNew();
                    for (String[] c : columns) {
                        Object v = value(h, c[0], b, false);
                        row.set(c[1], v == NONE ? null : v == NO_REF ? (Object) 0L
                                : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
                    }
                }
                return false;
            });
        }
        return rows;
    }

    private static List<String> conditionPaths(List<QFilter> filters) {
        List<String> paths = new ArrayList<>();
        for (QFilter f : filters) {
            f.forEachCondition(c -> paths.add(c.getProperty()));
        }
        return paths;
    }

    private static boolean matches(DynamicObject h, List<QFilter> filters, Map<String, DynamicObject> joined) {
        for (QFilter f : filters) {
            if (!f.test(c -> condition(h, c, joined))) {
                return false;
            }
        }
        return true;
    }

    /** Calls visit for each combination of rows of the joined collections from i on; stops when it answers true. */
    private static boolean walk(DynamicObject h, List<String> joins, int i, Map<String, DynamicObject> joined,
                                Predicate<Map<String, DynamicObject>> visit) {
        if (i == joins.size()) {
            return visit.test(joined);
        }
        String path = joins.get(i);
        int dot = path.lastIndexOf('.');
        Object owner = dot < 0 ? h : value(h, path.substring(0, dot), joined, true);
        DynamicObjectCollection rows = owner instanceof DynamicObject
                ? ((DynamicObject) owner).getDynamicObjectCollection(path.substring(dot + 1)) : null;
        if (rows == null || rows.isEmpty()) {
            joined.put(path, null);
            return walk(h, joins, i + 1, joined, visit);
        }
        for (DynamicObject row : rows) {
            joined.put(path, row);
            if (walk(h, joins, i + 1, joined, visit)) {
                return true;
            }
        }
        return false;
    }

    /** The collections (entries, multi base data, also behind references) the paths go through, parents first. */
    private static List<String> joins(MainEntityType type, Collection<String> paths) {
        Set<String> joins = new LinkedHashSet<>();
        for (String path : paths) {
            String[] segs = qualify(type, path).split("\\.");
            DynamicObjectType t = type;
            for (int i = 0; i < segs.length && t != null; i++) {
                DynamicProperty p = t.getProperty(segs[i]);
                String prefix = String.join(".", Arrays.copyOf(segs, i + 1));
                t = null;
                if (p instanceof DynamicCollectionProperty) {
                    joins.add(prefix);
                    t = ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType();
                } else if (p != null && "basedata".equals(p.getKind()) && i < segs.length - 1) {
                    t = EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId());
                }
            }
        }
        List<String> list = new ArrayList<>(joins);
        list.sort(Comparator.comparingInt(String::length));
        return list;
    }

    /** A bare entry field name ("e_payid") is read as "entry.e_payid". */
    private static String qualify(DynamicObjectType type, String path) {
        String first = path.split("\\.", 2)[0];
        if (type.getProperty(first) == null) {
            for (DynamicProperty p : type.getProperties()) {
                if ("entry".equals(p.getKind())
                        && ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType().getProperty(first) != null) {
                    return p.getName() + "." + path;
                }
            }
        }
        return path;
    }

    private static String columnKind(MainEntityType type, String path) {
        DynamicObjectType t = type;
        DynamicProperty p = null;
        for (String seg : path.split("\\.")) {
            p = t == null ? null : t.getProperty(seg);
            if (p == null) {
                return "object";
            }
            t = p instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType()
                    : "basedata".equals(p.getKind()) ? EntityMetadataCache.getDataEntityType(((BasedataProp) p).getBaseEntityId()) : null;
        }
        switch (p.getKind()) {
            case "id": case "basedata": case "itemclass": case "entry": case "mulbasedata": return "long";
            default: return p.getKind();
        }
    }

    /**
     * The value at the path for this join: a scalar, a reference id (or NO_REF), a row or record
     * (asObject: references as records), or NONE.
     */
    private static Object value(DynamicObject h, String path, Map<String, DynamicObject> joined, boolean asObject) {
        String[] segs = qualify(h.getDynamicObjectType(), path).split("\\.");
        DynamicObject cur = h;
        for (int i = 0; i < segs.length; i++) {
            boolean last = i == segs.length - 1;
            DynamicProperty p = cur.getDynamicObjectType().getProperty(segs[i]);
            if (p == null) {
                throw new IllegalArgumentException("Entity " + h.getDataEntityType().getName() + " has no property " + path);
            }
            if (p instanceof DynamicCollectionProperty) {
                cur = joined.get(String.join(".", Arrays.copyOf(segs, i + 1)));
                if (cur == null) {
                    return NONE;
                }
            } else if (p instanceof BasedataProp) {
                if (last && !asObject || i == segs.length - 2 && "id".equals(segs[i + 1])) {
                    long id = cur.getLong(segs[i]);
                    return id == 0 ? NO_REF : (Object) id;
                }
                cur = cur.getDynamicObject(segs[i]);
                if (cur == null) {
                    return last ? NO_REF : NONE;
                }
            } else if (last) {
                return cur.get(segs[i]);
            } else {
                throw new IllegalArgumentException("Cannot follow " + path + " of " + h.getDataEntityType().getName());
            }
        }
        return cur;
    }

    private static boolean condition(DynamicObject h, QFilter c, Map<String, DynamicObject> joined) {
        Object v = value(h, c.getProperty(), joined, false);
        if ("is null".equals(c.getCP())) {
            return v == NONE || v == null || v == NO_REF || v instanceof String && ((String) v).trim().isEmpty();
        }
        if (v == NONE) {
            return false;
        }
        Integer cmp = "in".equals(c.getCP()) || c.getCP().endsWith(" in") ? null : compare(v, c.getValue());
        switch (c.getCP()) {
            case "=": return cmp != null && cmp == 0;
            case "!=": return cmp != null && cmp != 0;
            case "<=": return cmp != null && cmp <= 0;
            case ">": return cmp != null && cmp > 0;
            case ">=": return cmp != null && cmp >= 0;
            case "in": case "not in":
                boolean found = false;
                for (Object e : Values.asList(c.getValue())) {
                    Integer ec = compare(v, e);
                    found |= ec != null && ec == 0;
                }
                return found == "in".equals(c.getCP());
            case "like":
                return v != null && like(Values.text(v), Values.text(c.getValue()));
            // Operators not listed above, such as "<", "<>", "is not null" or "not like", land
            // here and throw, whereas the platform's QFilter accepts them as ordinary compare
            // operators.
            default:
                throw new IllegalArgumentException("Unsupported compare " + c.getCP());
        }
    }

    private static boolean like(String s, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            regex.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(s).matches();
    }

    /**
     * SQL-like comparison: records by primary key, booleans with "1"/"0", numbers with numeric text,
     * dates with date text; null only equals ''. Returns null when the values cannot be compared.
     */
    public static Integer compare(Object a, Object b) {
        a = a == NO_REF ? (Object) 0L : a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null && b instanceof String) {
            a = "";
        } else if (b == null && a instanceof String) {
            b = "";
        } else if (a == null || b == null || a == NONE) {
            return null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(Values.toBool(a), Values.toBool(b));
        }
        if (a instanceof Date || b instanceof Date) {
            return Values.toDate(a).compareTo(Values.toDate(b));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = number(a);
            BigDecimal y = number(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return Values.text(a).compareTo(Values.text(b));
    }

    private static BigDecimal number(Object v) {
        try {
            return Values.toDecimal(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
