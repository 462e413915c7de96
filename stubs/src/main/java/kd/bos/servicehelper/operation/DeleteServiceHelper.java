// Stand-in for the host platform's DeleteServiceHelper: removes records from the store by pk.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.entity.MainEntityType;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /** Returns how many records were deleted. */
    public static int delete(MainEntityType type, Object[] pks) {
        int count = 0;
        for (Object pk : pks) {
            count += Store.delete(type.getName(), pk) ? 1 : 0;
        }
        return count;
    }
}
