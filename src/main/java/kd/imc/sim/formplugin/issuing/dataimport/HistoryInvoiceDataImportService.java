/*
 * Builds an unsaved sim_his_inv_data_import task set to interface import, with one entry per month
 * string, for the caller to save.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 历史发票数据导入任务
 */
public class HistoryInvoiceDataImportService {

    /**
     * 生成一张待执行的接口导入任务（未保存）：每个年月（yyyy-MM）一行明细
     *
     * @param dataType 1 销项 2 进项
     * @param downloadChannel 1 税局接口 2 RPA
     */
    public static DynamicObject getHistoryImportTaskData(DynamicObject epInfo, String dataType, String invoiceType,
                                                         String downloadChannel, String issueAccount, List<String> dateRangeList) {
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("sim_his_inv_data_import");
        // The bill number is LSDR plus a global long id, and each entry appends its 1-based
        // position: two months give LSDR123-1 and LSDR123-2.
        String billNo = "LSDR" + DBServiceHelper.genGlobalLongId();
        task.set("billno", billNo);
        task.set("epinfo", epInfo);
        task.set("datatype", dataType);
        // 1 接口导入
        task.set("importmethod", "1");
        task.set("invoicetype", invoiceType);
        task.set("downloadchannel", downloadChannel);
        task.set("issueaccount", issueAccount);
        // The task and every entry start at execution status "0", and each entry repeats the
        // task's invoice type.
        task.set("executionstatus", "0");
        task.set("createtime", new Date());
        DynamicObjectCollection entries = task.getDynamicObjectCollection("entryentity");
        // Month strings are stored as given; an empty list yields a task with no entries.
        for (String month : dateRangeList) {
            DynamicObject entry = entries.addNew();
            entry.set("detailtaskno", billNo + "-" + entries.size());
            entry.set("detailinvoicedate", month);
            entry.set("detailinvoicetype", invoiceType);
            entry.set("detailexecutionstatus", "0");
        }
        return task;
    }
}
