// Stand-in for the treasury framework's DBRouteConst: database routes of the treasury apps.
package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

public final class DBRouteConst {

    public static final DBRoute TMC = new DBRoute();

    private DBRouteConst() {
    }
}
