/*
 * Audit operation plugin for original bills. Before the transaction, it rejects batches larger
 * than the configured limit and runs the close-status check on bills whose systemsource BotpHelper
 * reports as AR. After the transaction, bills with comprehensivestatus 12 are moved to 01 and
 * saved. A background task, running under a copy of the caller's request context, then finds the
 * invoices of bills with billsourcetype C and gives each one not yet at AUDIT_SUCCESS the
 * no-approval-required status.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.OriginalBillHelper;

import org.apache.commons.lang3.tuple.Pair;

public class InvoiceOriginalBillAuditPlugin extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_original_bill"));
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] arr = e.getDataEntities();
        // An empty or missing selection needs no limit or close check.
        if (arr == null || arr.length == 0) {
            return;
        }
        // The limit is read from config as a string and parsed with Integer.parseInt. For example,
        // with a limit of 200, a batch of 201 bills is cancelled and rejected.
        String sizeLimit = (ImcConfigUtil.getValue(CacheKeyEnum.SIM_ORIGINAL_BILL_AUTH_LIMIT));
        if (arr.length > Integer.parseInt(sizeLimit)) {
            e.setCancel(true);
            throw new KDBizException(String.format(ResManager.loadKDString("批量审核申请单数量不能超过%s个", "InvoiceOriginalBillSavePlugin_84", "imc-sim-formplugin", new Object[]{sizeLimit}), sizeLimit));
        }
        // 关闭校验
        HashMap<Object, String> billStatusMap = null;
        // billStatusMap starts as null, and each call's returned map is passed into the next call,
        // so the map carries state across all the AR bills in the batch.
        for (DynamicObject dynamicObject : arr) {
            if (BotpHelper.isFromAr(dynamicObject.getString("systemsource"))){
                billStatusMap = BotpHelper.checkCloseStatusClosed(arr, billStatusMap, dynamicObject);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // Only status 12 is rewritten; bills with any other comprehensivestatus are saved
            // unchanged.
            if ("12".equals(bill.getString("comprehensivestatus"))) {
                bill.set("comprehensivestatus", "01");
            }
        }
        // 更新完整性状态
        ImcSaveServiceHelper.update(bills);
        // 异步更新发票状态为免审核
        RequestContext context = RequestContext.get();
        // The status change runs asynchronously after the transaction, so a failure inside the
        // task does not undo the audit that was already saved.
        ThreadPools.executeOnceIncludeRequestContext("reverse_bill_change_status", () -> {
            RequestContext.copyAndSet(context);
            changeTrackDownBillStatus(bills, BillStatusEnum.NO_APPROVAL_REQUIRED);
        });
    }

    /**
     * 更改追踪到的单据状态
     */
    public static void changeTrackDownBillStatus(DynamicObject[] bills, BillStatusEnum billStatus) {
        // 过滤数据
        List<Pair<String, String>> invalidBill = new ArrayList<>(bills.length);
        // Only bills with billsourcetype C contribute their invoice code and invoice number pair
        // to the lookup.
        for (DynamicObject bill : bills) {
            String billSourceType = bill.getString("billsourcetype");
            // C 系统接口
            boolean normalRed = "C".equals(billSourceType);
            if (normalRed) {
                invalidBill.add(Pair.of(bill.getString("invoicecode"), bill.getString("invoiceno")));
            }
        }
        // When no bill has source type C, there is nothing to query, and no invoice is touched.
        if (CollectionUtils.isEmpty(invalidBill)) {
            return;
        }
        DynamicObject[] invoices = OriginalBillHelper.queryInvoice(invalidBill);
        if (invoices.length == 0) {
            return;
        }
        // 非审核成功的发票更改为指定状态
        for (DynamicObject invoice : invoices) {
            // Invoices already at AUDIT_SUCCESS keep their status. Every other invoice, whatever
            // its current status, is overwritten with the given billStatus.
            if (!BillStatusEnum.AUDIT_SUCCESS.getCode().equals(invoice.getString("billstatus"))) {
                invoice.set("billstatus", billStatus.getCode());
            }
        }
        // 保存更新
        ImcSaveServiceHelper.update(invoices);
    }

}
