/*
 * Stand-in for the host platform (kd.bos): a report's form, with the form plug-ins of the registry
 * ("form FORMID class") and its data plug-in ("report FORMID class"). A query takes the filter from
 * the model's fields (a multiple base data field gives its chosen objects), asks the report plug-ins'
 * verifyQuery, runs the data plug-in and shows its rows in the grid reportlistap.
 */
package kd.bos.host;

import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView {

    private ReportQueryParam queryParam = new ReportQueryParam();
    private boolean refused;

    public ReportView(FormShowParameter showParameter, FormView parent) {
        super(showParameter, parent);
    }

    @Override
    protected Control newControl(String key) {
        if ("reportlistap".equals(key)) {
            ReportList list = new ReportList();
            list.bind(key, this);
            return list;
        }
        return super.newControl(key);
    }

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** Runs the query; false when a report plug-in refuses its filter. */
    public boolean query() {
        FilterInfo filter = new FilterInfo();
        for (Map.Entry<String, Object> field : getModel().getDataEntity().values().entrySet()) {
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection chosen = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(row -> chosen.add(row.getDynamicObject("fbasedataid")));
                value = chosen;
            }
            filter.values().put(field.getKey(), value);
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        for (AbstractFormPlugin plugin : getPlugins()) {
            if (plugin instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) plugin).verifyQuery(param)) {
                refused = true;
                return false;
            }
        }
        refused = false;
        queryParam = param;
        List<AbstractReportListDataPlugin> data = Registry.create("report", getFormShowParameter().getFormId());
        DataSet set;
        try {
            set = data.get(0).query(param, null);
        } catch (RuntimeException e) {
            throw e;
        } catch (Throwable e) {
            throw new IllegalStateException(e);
        }
        ReportList list = getControl("reportlistap");
        list.rows().clear();
        if (set != null) {
            for (Row row : set) {
                DynamicObject object = new DynamicObject(new DynamicObjectType("reportrow"));
                row.values().forEach(object::set);
                list.rows().add(object);
            }
        }
        return true;
    }

    /** The user clicks the link of the field on a row of the report (rows count from 0). */
    public void rowLink(String fieldName, int row) {
        ((ReportList) getControl("reportlistap")).hyperLink(fieldName, row);
    }

    @Override
    public Map<String, Object> shown() {
        Map<String, Object> out = super.shown();
        out.put("queryRefused", refused);
        out.put("rows", Json.toJson(((ReportList) getControl("reportlistap")).rows()));
        return out;
    }
}
