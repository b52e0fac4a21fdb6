/*
 * Stand-in for the host platform (kd.bos): a report form's plug-in. Before a query the platform asks
 * verifyQuery; getQueryParam is the parameter of the last query.
 */
package kd.bos.report.plugin;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.ReportView;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public ReportQueryParam getQueryParam() {
        return ((ReportView) getView()).getQueryParam();
    }

    public String getPluginName() {
        return getClass().getName();
    }

    public void destory() {
    }
}
