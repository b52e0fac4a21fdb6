/*
 * Opens records from a vehicle invoice list. The close button is hidden when data is created. A
 * hyperlink click opens the selected vehicle invoice in a new main tab. The form is read-only once
 * the invoice has been issued or carries an invoice number.
 */
package kd.imc.sim.formplugin.vehicle;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.HiddenButtonHelper;

import org.apache.commons.lang.StringUtils;

public class AbstractVehicleInvoiceListPlugin extends AbstractListPlugin {


    @Override
    public void createNewData(BizDataEventArgs args) {
        HiddenButtonHelper.hideClose(this, "close");
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Stops the default link action, because the form is opened here with its own status.
        args.setCancel(true);
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRow row = billList.getCurrentSelectedRowInfo();
        BillShowParameter listParam = new BillShowParameter();
        listParam.setPkId(row.getPrimaryKeyValue());
        // Reads only the two fields that decide the open status.
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles","issuestatus,invoiceno",new QFilter("id", "=", row.getPrimaryKeyValue()).toArray());
        // Either condition is enough: a record with a non-blank invoice number opens read-only
        // even when its issue status is not ok. If no record is found, the parameter keeps its
        // default status.
        if (bills.length > 0 && (IssueStatusEnum.ok.getCode().equals(bills[0].getString("issuestatus"))
                || StringUtils.isNotBlank(bills[0].getString("invoiceno")))) {
            //查看
            listParam.setStatus(OperationStatus.VIEW);
        }
        // Opens as a new tab of the main page, captioned for single vehicle and used-car
        // invoicing.
        listParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        listParam.setFormId("sim_vatinvoice_vehicles");
        listParam.setCaption(ResManager.loadKDString("机动车/二手车单张开票", "AbstractVehicleInvoiceListPlugin_0",
                "imc-sim-formplugin", new Object[0]));
        this.getView().showForm(listParam);

    }

}
