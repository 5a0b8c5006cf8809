/*
 * Odometer reading range with start and end values, which can be sorted and merged so that
 * overlapping ranges collapse into one. compareTo orders by start, then by end, and pushes null
 * starts last. mergeList sorts a list with it, then folds each range into the last complete merged
 * range it overlaps, changing that range in place.
 */
package com.valdelia.android.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.valdelia.android.util.DistanceUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Odometer implements Serializable, Comparator<Odometer>, Comparable<Odometer> {

    public Integer start;
    public Integer end;
    public boolean metric_units;

    public Odometer() {
    }

    /**
     * intValue truncates fractional readings toward zero, so 12.9 becomes 12; null stays null.
     */
    public Odometer(Double start, Double end, boolean metric_units) {
        this(start == null ? null : start.intValue(), end == null ? null : end.intValue(), metric_units);
    }

    public Odometer(Integer start, Integer end, boolean metric_units) {
        this.start = start;
        this.end = end;
        this.metric_units = metric_units;
    }

    @Override
    public String toString() {
        return "odometer  " +
                start + "  " +
                end + "  " +
                DistanceUtil.total(start, end) + "  " +
                metric_units;
    }

    @Override
    public int compare(Odometer lhs, Odometer rhs) {
        return lhs.compareTo(rhs);
    }

    /**
     * Worked order: (5,9) comes before (7,1) by start. (10,null) comes before (10,20) because a
     * null end sorts first at equal starts. Any range with a start comes before one without, and
     * two null starts compare as 0.
     */
    @Override
    public int compareTo(Odometer another) {
        int res = 1;

        // Odometers without a start sort after those with one; equal starts are ordered by end
        if (another == null || another.start == null)
            res = (another != null && this.start == null) ? 0 : -1;
        else if (this.start != null) {
            if (!this.start.equals(another.start))
                return this.start - another.start;
            else if (this.end == null || another.end == null) {
                if (another.end != null)
                    res = -1;
                else if (this.end == null)
                    res = 0;
            } else
                return this.end - another.end;
        }

        return res;
    }

    public static List<Odometer> mergeList(List<Odometer> odometers){
        List<Odometer> mergedList = new ArrayList<>();

        // Sorts the caller's list in place, so the input order changes.
        Collections.sort(odometers);
        if(odometers.size() > 0)
            mergedList.add(odometers.get(0));

        for(int i=1; i< odometers.size(); i++){
            Odometer curOdometer = odometers.get(i);
            Odometer lastOdometer = mergedList.get(mergedList.size() - 1);

            // Walk back to the nearest merged odometer that has both start and end
            while ((lastOdometer.start == null || lastOdometer.end == null) && mergedList.indexOf(lastOdometer) != 0) {
                lastOdometer = mergedList.get(mergedList.indexOf(lastOdometer) - 1);
            }
            // Example: sorted [(0,10),(5,15),(20,30)] widens (0,10) to (0,15), then appends
            // (20,30), giving two ranges. The widened object is the same one held in the input
            // list.
            if(hasIntersection(lastOdometer.start, lastOdometer.end, curOdometer.start, curOdometer.end)){
                merge(lastOdometer, curOdometer);
            } else {
                mergedList.add(curOdometer);
            }
        }
        return mergedList;
    }

    /**
     * Only reached after hasIntersection returns true, so all four bounds are non-null here; first
     * is widened to cover both ranges.
     */
    private static void merge(Odometer first, Odometer second){
        first.start = first.start <= second.start ? first.start : second.start;
        first.end = first.end >= second.end ? first.end : second.end;
    }

    /**
     * Bounds are inclusive, so [0,10] and [10,20] intersect because 10 lies within both.
     */
    public static boolean hasIntersection(Integer oneStart, Integer oneEnd, Integer twoStart, Integer twoEnd){
        // if all of them has values and twoStart is occurred between [oneStart, oneEnd] or vice versa,
        // we have intersection, otherwise we don't
        return (oneStart != null && oneEnd != null && twoStart != null && twoEnd != null) &&
                ((twoStart >= oneStart && twoStart <= oneEnd) ||
                        (oneStart >= twoStart && oneStart <= twoEnd));
    }
}
