package kd.imc.sim.formplugin.issuing.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 开票控制
 */
public class IssueInvoiceControlHelper {

    /**
     * 单据的回填发票记录（sim_bill_add_invoice，未取消的），以及同批次（serialno）回填的其他单据的记录
     */
    public static DynamicObject[] findRelateInvoice(List<Long> billIds) {
        String fields = "id,originalbillid,billdetailid,serialno,invoiceno,iscancel";
        QFilter notCancel = new QFilter("iscancel", "!=", "1");
        DynamicObject[] own = BusinessDataServiceHelper.load("sim_bill_add_invoice", fields,
                new QFilter("originalbillid", "in", billIds.toArray()).and(notCancel).toArray());
        Object[] serialNos = java.util.Arrays.stream(own).map(o -> o.getString("serialno")).filter(s -> !s.isEmpty()).distinct().toArray();
        if (serialNos.length == 0) {
            return own;
        }
        return BusinessDataServiceHelper.load("sim_bill_add_invoice", fields,
                new QFilter("serialno", "in", serialNos).and(new QFilter("iscancel", "!=", "1")).toArray());
    }
}
