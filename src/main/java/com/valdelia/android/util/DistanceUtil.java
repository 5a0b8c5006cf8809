/*
 * Converts distances between kilometers and miles with a single ratio and computes end-minus-start
 * differences, returning null from every method whenever an input is null. The four-argument
 * doubleTotal converts the difference only when the input and output units differ.
 */
package com.valdelia.android.util;

public class DistanceUtil {

    private static final double DISTANCE_CONVERSION = 0.621371; // miles conversion ratio

    public static Double toMiles(Double distance) {

        if (distance == null) {
            return null;
        }

        // For example, 100 km gives 62.1371 miles.
        return distance * DISTANCE_CONVERSION;
    }

    public static Double toKilometers(Double distance) {

        if (distance == null) {
            return null;
        }

        // The inverse: 62.1371 miles gives 100 km.
        return distance / DISTANCE_CONVERSION;

    }

    public static Integer total(Integer start, Integer end) {

        Double result = doubleTotal(start, end);
        // intValue truncates toward zero: 12.9 gives 12 and -3.7 gives -3.
        return result != null? result.intValue(): null;

    }

    public static Integer total(Double start, Double end) {

        Double result = doubleTotal(start, end);
        return result != null? result.intValue(): null;

    }

    public static Double doubleTotal(Integer start, Integer end) {

        if (start == null || end == null) {
            return null;
        }

        // The result is negative when end is below start; no absolute value is taken.
        return Double.valueOf(end - start);

    }

    public static Double doubleTotal(Double start, Double end) {

        if (start == null || end == null) {
            return null;
        }

        return end.doubleValue() - start.doubleValue();
    }

    public static Double doubleTotal(Integer start, Integer end, boolean input_metric, boolean output_metric) {
        return doubleTotal(start != null? start.doubleValue(): null,
                end != null? end.doubleValue(): null,
                input_metric, output_metric);
    }

    public static Double doubleTotal(Double start, Double end, boolean input_metric, boolean output_metric) {

        Double result = doubleTotal(start, end);

        // For example, start 100 and end 150 in kilometers with miles output gives 50 converted to
        // 31.06855.
        if (input_metric != output_metric && result != null) {
            if (input_metric) {
                result = toMiles(result);
            } else {
                result = toKilometers(result);
            }
        }

        return result;
    }

}
