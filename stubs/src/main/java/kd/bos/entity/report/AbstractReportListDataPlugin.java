/*
 * Stand-in for the host platform (kd.bos): a report's data plug-in; the platform (the launcher's
 * report command, kd.bos.host.ReportView) calls query with the report's filter and shows the rows.
 */
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
