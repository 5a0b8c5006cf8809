/*
 * Chooses the hours-of-service analyzer for a log by the exact value of log.cycle. It then calls
 * initialize with the caller's arguments, which runs that analyzer's analysis before it is
 * returned. Callers get an analyzer whose results are ready to read through
 * CycleAnalyzerInterface. A cycle value that matches no branch, including null, falls through to
 * OtherCycleAnalyzer, so the result is never null.
 */
package com.valdelia.android.util.hos;

import android.text.TextUtils;

import com.valdelia.android.model.CycleReset;
import com.valdelia.android.model.Event;
import com.valdelia.android.model.Log;
import com.valdelia.android.model.User;

import java.util.List;

public class CycleAnalyzerFactory {
    private static final String TAG = "CycleAnalyzerFactory";

    public static CycleAnalyzerInterface init(User driver, Log log, int extra_days, List<Event> events, List<CycleReset> cycle_resets) {
        CycleAnalyzerInterface cycle_analyzer;
        // TextUtils.equals returns false for a null cycle rather than throwing, so a null cycle
        // reaches the final else.
        if (TextUtils.equals(log.cycle, "60_7") || TextUtils.equals(log.cycle, "60_7_o") || TextUtils.equals(log.cycle, "70_8") || TextUtils.equals(log.cycle, "70_8_o")) {
            cycle_analyzer = new USPropertyAnalyzer();
            cycle_analyzer.initialize(driver, log, extra_days, events, cycle_resets);
        } else if (TextUtils.equals(log.cycle, "60_7_p") || TextUtils.equals(log.cycle, "70_8_p")) {
            cycle_analyzer = new USPassengerAnalyzer();
            cycle_analyzer.initialize(driver, log, extra_days, events, cycle_resets);
        } else if (TextUtils.equals(log.cycle, "70_7") || TextUtils.equals(log.cycle, "120_14")) {
            cycle_analyzer = new CanadaSouthAnalyzer();
            cycle_analyzer.initialize(driver, log, extra_days, events, cycle_resets);
        } else if (TextUtils.equals(log.cycle, "80_7") || TextUtils.equals(log.cycle, "120_14_north")) {
            cycle_analyzer = new CanadaNorthAnalyzer();
            cycle_analyzer.initialize(driver, log, extra_days, events, cycle_resets);
        } else if (TextUtils.equals(log.cycle, "canada_oil")) {
            // Only the exact value "canada_oil" selects the Canada oil analyzer.
            cycle_analyzer = new CanadaSouthOilAnalyzer();
            cycle_analyzer.initialize(driver, log, extra_days, events, cycle_resets);
        } else if (TextUtils.equals(log.cycle, "80_8") || TextUtils.equals(log.cycle, "80_8_o")) {
            cycle_analyzer = new CAPropertyAnalyzer();
            cycle_analyzer.initialize(driver, log, extra_days, events, cycle_resets);
        } else if (TextUtils.equals(log.cycle, "80_8_p")) {
            cycle_analyzer = new CAPassengerAnalyzer();
            cycle_analyzer.initialize(driver, log, extra_days, events, cycle_resets);
        } else if (TextUtils.equals(log.cycle, "tx_70_7")) {
            cycle_analyzer = new TXIntrastateAnalyzer();
            cycle_analyzer.initialize(driver, log, extra_days, events, cycle_resets);
        }
        // Alaska
        else if (TextUtils.equals(log.cycle, "ak_70_7") || TextUtils.equals(log.cycle, "ak_70_7_o") ||
                TextUtils.equals(log.cycle, "ak_80_8") || TextUtils.equals(log.cycle, "ak_80_8_o")) {
            cycle_analyzer = new AlaskaPropertyAnalyzer();
            cycle_analyzer.initialize(driver, log, extra_days, events, cycle_resets);
        } else if (TextUtils.equals(log.cycle, "ak_70_7_p") || TextUtils.equals(log.cycle, "ak_80_8_p")) {
            cycle_analyzer = new AlaskaPassengerAnalyzer();
            cycle_analyzer.initialize(driver, log, extra_days, events, cycle_resets);
        } else {
            // Any other value, including an empty or unknown cycle, is handled by the fallback
            // analyzer.
            cycle_analyzer = new OtherCycleAnalyzer();
            cycle_analyzer.initialize(driver, log, extra_days, events, cycle_resets);
        }

        // The analyzer has already run its initialize, so its results can be read at once.
        return cycle_analyzer;
    }
}
