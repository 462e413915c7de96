// Stand-in for the host platform's PermApiConst: ids of the permission API.
package kd.bos.permission.constant;

public final class PermApiConst {

    /** Id of the security entry under which the three-strategy (level 3) permission grants are kept. */
    public static final long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;

    private PermApiConst() {
    }
}
