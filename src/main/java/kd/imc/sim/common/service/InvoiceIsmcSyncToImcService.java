/*
 * Pulls invoices back from the ISMC platform by order number. It copies their status and file URLs
 * onto the matching local sim_vatinvoice records and marks each one with uploadismcstatus 2. Each
 * order is queried and saved on its own. An order whose query does not return 0000 is skipped, and
 * the loop moves on.
 */
package kd.imc.sim.common.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.host.IsmcServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 发票管理平台（ISMC）的发票同步回本系统
 */
public class InvoiceIsmcSyncToImcService {

    /**
     * Only these fields are loaded and written back. Adding a field here adds it to both the
     * select list and the copy loop.
     */
    private static final String[] SYNC_FIELDS = {"invoicestatus", "fileurl", "pdffileurl", "xmlfileurl"};

    /**
     * 按流水号（orderno）取平台上的发票，把其状态和文件地址写回本地发票（组织为空时不限组织），并记上传状态为已同步（uploadismcstatus 2）
     */
    public static void executeSyncIsmcInvoice(List<JSONObject> orders, Long orgId) {
        for (JSONObject order : orders) {
            JSONObject response = IsmcServer.query(order.getString("orderno"));
            if (!"0000".equals(response.getString("errcode"))) {
                continue;
            }
            JSONObject remote = response.getJSONObject("data");
            QFilter filter = new QFilter("orderno", "=", order.getString("orderno"));
            if (orgId != null) {
                filter.and("orgid", "=", orgId);
            }
            // Several local invoices may share an order number, and all of them are updated. If
            // none match, update receives an empty array.
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", "id," + String.join(",", SYNC_FIELDS) + ",uploadismcstatus", filter.toArray());
            for (DynamicObject invoice : invoices) {
                for (String field : SYNC_FIELDS) {
                    // A blank remote value leaves the local value as it is, so an empty URL from
                    // the platform never clears a stored one.
                    if (StringUtils.isNotBlank(remote.getString(field))) {
                        invoice.set(field, remote.getString(field));
                    }
                }
                invoice.set("uploadismcstatus", "2");
            }
            ImcSaveServiceHelper.update(invoices);
        }
    }
}
