// Stand-in for the treasury framework's Constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public final class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;

    private Constants() {
    }
}
