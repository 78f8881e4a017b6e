package kd.mmc.pom.common.utils;

import java.math.BigDecimal;

/** Numbers of any kind as BigDecimal. */
public class PomBigDecimaUtil {
    /** A number or numeric text as BigDecimal; null or empty text as 0. */
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Other types go through toString, so Double 0.1 becomes exactly 0.1; non-numeric text
        // throws NumberFormatException.
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }
}
