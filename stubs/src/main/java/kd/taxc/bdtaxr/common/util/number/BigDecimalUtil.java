// Stand-in for the tax base module: written from the project's calls.
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;

/** Null-safe arithmetic: null (or blank text) counts as zero. */
public class BigDecimalUtil {
    public static BigDecimal toBigDecimal(Object value) {
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal addObjects(Object... values) {
        BigDecimal sum = BigDecimal.ZERO;
        for (Object v : values == null ? new Object[0] : values) {
            sum = sum.add(toBigDecimal(v));
        }
        return sum;
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    public static BigDecimal multiplyObject(Object a, Object b, int scale) {
        return multiplyObject(a, b, scale, BigDecimal.ROUND_HALF_UP);
    }

    public static BigDecimal multiplyObject(Object a, Object b, int scale, int roundingMode) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.valueOf(roundingMode));
    }

    /** a / b at the scale, half up; null when b is zero. */
    public static BigDecimal divideObject(Object a, Object b, int scale) {
        BigDecimal divisor = toBigDecimal(b);
        return divisor.signum() == 0 ? null : toBigDecimal(a).divide(divisor, scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal setScale(BigDecimal value, int scale) {
        return toBigDecimal(value).setScale(scale, RoundingMode.HALF_UP);
    }

    /** The value as given (amounts are not limited in the stand-in). */
    public static BigDecimal checkLength(BigDecimal value) {
        return value;
    }

    public static BigDecimal sumDynamicObjectAmount(Collection<? extends DynamicObject> rows, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        if (rows != null) {
            for (DynamicObject row : rows) {
                sum = sum.add(toBigDecimal(row.get(field)));
            }
        }
        return sum;
    }
}
