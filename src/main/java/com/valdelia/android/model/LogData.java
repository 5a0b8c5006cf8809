/*
 * Plain container grouping lists of logs, events, ELD events, hourly breadcrumbs, driving periods,
 * remarks, violations and cycle resets.
 */
package com.valdelia.android.model;

import java.util.List;

public class LogData {

    public List<Log> logs;

    public List<Event> events;
    public List<ELDEvent> eldEvents;

    public List<HourlyBreadcrumb> hourlyBreadcrumbs;
    public List<DrivingPeriod> drivingPeriods;

    public List<Remark> remarks;
    public List<Violation> violations;

    public List<CycleReset> cycleResets;

}
