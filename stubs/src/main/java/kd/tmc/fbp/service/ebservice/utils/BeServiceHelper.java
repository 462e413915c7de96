// Stand-in for the treasury framework's bank-enterprise BeServiceHelper: unique pay batch ids.
package kd.tmc.fbp.service.ebservice.utils;

import kd.bos.db.DB;

public final class BeServiceHelper {

    private BeServiceHelper() {
    }

    public static String generateSerialNumber() {
        return String.valueOf(DB.genGlobalLongId());
    }
}
