// Stand-in for the treasury framework's TmcBusinessBaseHelper.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

public final class TmcBusinessBaseHelper {

    private TmcBusinessBaseHelper() {
    }

    /** "1,2,3" for an SQL IN list. */
    public static String idListToString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
