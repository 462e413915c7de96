// Stand-in for the host platform's DB: ids from the store's sequence, and raw "update <table> set
// f<field> = value[, ...] where f<field> =|in value [and ...]" statements run against the store
// (table = the entity's metadata alias, column f<field> = field, fid = id; values are 'text' or integers).
package kd.bos.db;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public final class DB {

    private static final Pattern UPDATE = Pattern.compile("(?is)\\s*update\\s+(\\w+)\\s+set\\s+(.+?)\\s+where\\s+(.+?)\\s*;?\\s*");
    private static final Pattern CONDITION = Pattern.compile("(?is)(\\w+)\\s*(=|in)\\s*(.+)");

    private DB() {
    }

    public static long genLongId(String table) {
        return Store.nextId();
    }

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    /** Runs the statement once per parameter set; returns the affected row counts. */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        // The route and the parameter sets are ignored here: the same statement runs once per set
        // with nothing bound, so its values must be written into the SQL as literals. A JDBC-style
        // batch, by contrast, binds each set to the statement's ? placeholders.
        int[] counts = new int[params.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(sql);
        }
        return counts;
    }

    private static int update(String sql) {
        // Only the update form matched by UPDATE is accepted, and any other statement throws,
        // whereas the platform's DB runs other SQL too.
        Matcher m = UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new IllegalArgumentException("Unsupported SQL: " + sql);
        }
        MainEntityType type = null;
        for (String entity : Store.entities()) {
            if (m.group(1).equalsIgnoreCase(EntityMetadataCache.getDataEntityType(entity).getAlias())) {
                type = EntityMetadataCache.getDataEntityType(entity);
            }
        }
        if (type == null) {
            return 0;
        }
        List<Object[]> sets = new ArrayList<>();
        for (String assignment : split(m.group(2))) {
            String[] colValue = assignment.split("=", 2);
            sets.add(new Object[]{field(type, colValue[0]), literal(colValue[1])});
        }
        List<QFilter> filters = new ArrayList<>();
        for (String condition : m.group(3).split("(?i)\\s+and\\s+")) {
            Matcher c = CONDITION.matcher(condition.trim());
            if (!c.matches()) {
                throw new IllegalArgumentException("Unsupported condition: " + condition);
            }
            List<Object> values = new ArrayList<>();
            boolean in = c.group(2).equalsIgnoreCase("in");
            for (String item : in ? split(c.group(3).trim().replaceAll("^\\(|\\)$", "")) : Arrays.asList(c.group(3))) {
                values.add(literal(item));
            }
            filters.add(new QFilter(field(type, c.group(1)), c.group(2), in ? values : values.get(0)));
        }
        List<DynamicObject> rows = Query.load(type.getName(), filters.toArray(new QFilter[0]));
        for (DynamicObject row : rows) {
            for (Object[] set : sets) {
                row.set((String) set[0], set[1]);
            }
            Store.update(row);
        }
        return rows.size();
    }

    /** Column f<field> -> field, fid -> id. */
    private static String field(MainEntityType type, String column) {
        String col = column.trim().toLowerCase();
        String field = "fid".equals(col) ? "id" : col.startsWith("f") ? col.substring(1) : col;
        if (type.getProperty(field) == null) {
            throw new IllegalArgumentException("No column " + column + " in " + type.getAlias());
        }
        return field;
    }

    private static Object literal(String text) {
        String s = text.trim();
        return s.startsWith("'") ? s.substring(1, s.length() - 1) : (Object) Long.valueOf(s);
    }

    /** Splits on commas; blank parts dropped. */
    private static List<String> split(String s) {
        List<String> parts = new ArrayList<>(Arrays.asList(s.split(",")));
        parts.removeIf(p -> p.trim().isEmpty());
        return parts;
    }
}
