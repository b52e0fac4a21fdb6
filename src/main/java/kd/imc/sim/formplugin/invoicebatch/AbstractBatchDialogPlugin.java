/*
 * Base for batch-issue dialogs that work only on the bill ids passed in the show parameter ids.
 * The list filter and direct loads both use getIssueIds and the overridable getOrderBy, so the
 * list and the loaded objects share one order.
 */
package kd.imc.sim.formplugin.invoicebatch;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 批量开票弹窗：打开参数 ids 为待开票单据的id，单据列表（billlistap）只列这些单据，按 getOrderBy 排序
 */
public abstract class AbstractBatchDialogPlugin extends AbstractFormPlugin {

    /**
     * 待开票单据的id
     */
    protected Object[] getIssueIds() {
        List<Object> ids = getView().getFormShowParameter().getCustomParam("ids");
        // The dialog must be opened with an ids list; without one, toArray throws a
        // NullPointerException.
        return ids.toArray();
    }

    /**
     * 单据的排序字段
     */
    public String getOrderBy() {
        return "billno";
    }

    /**
     * 单据列表只列待开票单据，按 getOrderBy 排序
     */
    protected void setListFilter() {
        BillList billList = getControl("billlistap");
        FilterParameter parameter = new FilterParameter();
        parameter.setFilter(new QFilter("id", "in", getIssueIds()));
        parameter.setOrderBy(getOrderBy());
        billList.setFilterParameter(parameter);
        // Refreshing after setting the filter makes the list reload with only these bills.
        billList.refreshData();
    }

    /**
     * 待开票单据，按 getOrderBy 排序
     */
    protected DynamicObject[] getDynamicObjects(String entityName) {
        return BusinessDataServiceHelper.load(entityName, "*", new QFilter("id", "in", getIssueIds()).toArray(), getOrderBy());
    }
}
