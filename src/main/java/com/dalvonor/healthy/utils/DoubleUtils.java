/*
 * Adds, subtracts and divides doubles through BigDecimal.valueOf, which uses each double's
 * shortest decimal text, so add(0.1, 0.2) gives 0.3. Division keeps 10 places rounded HALF_UP, so
 * 1 / 3 gives 0.3333333333.
 */
package com.dalvonor.healthy.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * double 的精确加减除（BigDecimal）
 */
public class DoubleUtils {

    // 除法保留的小数位
    private static final int DIVIDE_SCALE = 10;

    public static double add(double v1, double v2) {
        return BigDecimal.valueOf(v1).add(BigDecimal.valueOf(v2)).doubleValue();
    }

    public static double sub(double v1, double v2) {
        return BigDecimal.valueOf(v1).subtract(BigDecimal.valueOf(v2)).doubleValue();
    }

    /**
     * 除法，保留10位小数（四舍五入）；除数为0时抛出 ArithmeticException
     */
    public static double divide(double v1, double v2) {
        return BigDecimal.valueOf(v1)
                .divide(BigDecimal.valueOf(v2), DIVIDE_SCALE, RoundingMode.HALF_UP)
                .doubleValue();
    }
}
