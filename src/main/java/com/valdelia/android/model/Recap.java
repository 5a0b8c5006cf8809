/*
 * Serializable summary of recent hours, with one Day entry per recorded day. When Gson is set to
 * skip unannotated fields, only the @Expose fields are written or read. hours_today,
 * hours_available_tomorrow and both reset flags then stay local.
 */
package com.valdelia.android.model;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Recap implements Serializable {
    @Expose
    public List<Day> days = new ArrayList<>();
    @Expose
    public int recap_days;
    @Expose
    public double total_hours;
    public double hours_today;

    @Expose
    public double hours_available;
    public double hours_available_tomorrow;

    public class Day implements Serializable {
        @Expose
        public double hours;
        @Expose
        public String reset;
        @Expose
        public String date;

        public Day(String date, double hours, String reset) {
            this.date = date;
            this.hours = hours;
            this.reset = reset;
        }
    }

    public boolean reset_in_cycle;
    public boolean reset_today;
}
