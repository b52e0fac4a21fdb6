/*
 * Runs the close operation for original invoice bills: the pre-transaction hook screens the
 * selected bills and can cancel the whole batch, and the transaction hook performs the close.
 * Checks cover batch size, incomplete pushes, already closed bills, source system, a single org
 * and source per batch, red/blue relations, open invoices and the callback config for EAS sources.
 * Both hooks share cache entries keyed "closestatus" plus bill number, which mark bills as being
 * closed. Non-EAS bills are closed through BotpHelper; EAS bills are closed by a remote call whose
 * success sets closestatus to "1".
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.EasBusinessHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.BillHelper;

public class InvoiceOriginalBillClosePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 关闭前最大单据数检查
        DynamicObject[] dataEntities = e.getDataEntities();
        // The batch is cancelled here, but the loops below still run, so their checks may also
        // cancel it.
        if (dataEntities.length >= 20) {
            e.setCancelMessage(ResManager.loadKDString("一次单据不能超过20条", "InvoiceOriginalBillPlugin_15", "imc-sim-formplugin"));
            e.setCancel(true);
        }

        // Bill numbers gathered here become the keys of the "closestatus" cache markers further
        // down.
        JSONArray array = new JSONArray();
        for (DynamicObject obj : dataEntities) {
            array.add(obj.getString("billno"));
        }
        List<Object> positiveInvoiceIds = new ArrayList<>();
        List<Object> negativeInvoiceIds = new ArrayList<>();
        List<Object> redConfirmIds = new ArrayList<>();
        Set<Object> orgSet = new HashSet<>();
        Set<String> systemSourceSet = new HashSet<>();
        List<String> easSystemSources = CallbackHelperUtil.getEasSystemSource();
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject originalBill : dataEntities) {
            bills.add(originalBill);
            String invoiceType = originalBill.getString("invoicetype");
            orgSet.add(originalBill.getDynamicObject("orgid").getPkValue());
            // A billproperties value of "1" counts as a blue issue; any other value, including
            // null, counts as red. The issue type and invoice type then choose the list that
            // receives the bill's id.
            String issueType = "1".equals(originalBill.getString("billproperties"))
                    ? IssueType.BLUE_INVOICE.getTypeCode() : IssueType.RED_INVOICE.getTypeCode();
            // 不允许操作不完全下推的数据
            if ("1".equals(originalBill.getString("billcomplete"))) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("单据:%s来源于应收单不含明细下推不支持关闭，请重新选择", "InvoiceOriginalBillPlugin_16",
                        "imc-sim-formplugin"), originalBill.getString("billno")));
            }
            if (InvoiceUtils.isRedInfoInvoice(issueType, invoiceType)) {
                negativeInvoiceIds.add(originalBill.getPkValue());
            } else if (InvoiceUtils.isRedConfirmInvoice(issueType, invoiceType)) {
                redConfirmIds.add(originalBill.getPkValue());
            } else {
                positiveInvoiceIds.add(originalBill.getPkValue());
            }
            // 不允许操作关闭状态的单据
            if ("1".equals(originalBill.getString("closestatus"))) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("单据:%s已关闭，请重新选择", "InvoiceOriginalBillPlugin_17", "imc-sim-formplugin"), originalBill.getString("billno")));
            }
            // 非应收或EAS来源单据不能进行关闭操作
            String systemSource = originalBill.getString("systemsource");
            // Only bills whose source is from AR, or is in the configured EAS source list, may be
            // closed.
            if (!(BotpHelper.isFromAr(systemSource) || easSystemSources.contains(systemSource))) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("非应收或者EAS来源的单据不能关闭", "InvoiceOriginalBillPlugin_18", "imc-sim-formplugin"));
            }

            systemSourceSet.add(originalBill.getString("systemsource"));

            // Checked on every pass, so the batch is cancelled as soon as a second org appears.
            // For example, bills from orgs A, A, B cancel on the third bill.
            if (orgSet.size() > 1) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("只能选择同一个业务单元的数据进行关闭", "InvoiceOriginalBillPlugin_19", "imc-sim-formplugin"));
            }
            if (systemSourceSet.size() > 1) {
                e.setCancel(true);
                e.setCancelMessage(ResManager.loadKDString("只能选择同一个业务单元的数据进行关闭", "InvoiceOriginalBillPlugin_19", "imc-sim-formplugin"));
            }
        }

        // 校验单据的关联关系
        try {
            // checkRelation reports a relation problem by throwing KDBizException. Its message
            // becomes the cancel message and is not rethrown.
            BillHelper.checkRelation(negativeInvoiceIds, positiveInvoiceIds, redConfirmIds);
        } catch (KDBizException kde) {
            e.setCancel(true);
            e.setCancelMessage(kde.getMessage());
        }

        // One source value stands for the whole batch, since the loop above cancels any batch that
        // mixes sources.
        if (easSystemSources.contains(systemSourceSet.iterator().next())) {
            // 判断来源EAS的单据是否存在未被红冲或者作废的发票
            DynamicObject[] invoices = RelationHelper.loadInvoiceByBills(bills.toArray(new DynamicObject[0]));
            for (DynamicObject invoice : invoices) {
                String invoiceStatus = invoice.getString("invoicestatus");
                // An invoice whose status is not "6" and whose remainredamount is not zero still
                // has an amount open, so the batch is cancelled.
                if (!"6".equals(invoiceStatus)) {
                    BigDecimal redRemainAmount = invoice.getBigDecimal("remainredamount");
                    if (BigDecimal.ZERO.compareTo(redRemainAmount) != 0) {
                        e.setCancel(true);
                        e.setCancelMessage(ResManager.loadKDString("所选单据存在发票未被红冲或者作废的发票，请检查",
                                "InvoiceOriginalBillPlugin_23", "imc-sim-formplugin"));
                    }
                }
            }
        }

        // 判断来源EAS的单据是否存在未被红冲或者作废的发票
        if (easSystemSources.contains(systemSourceSet.iterator().next())) {
            DynamicObject[] invoices = RelationHelper.loadInvoiceByBills(dataEntities);
            for (DynamicObject invoice : invoices) {
                String invoiceStatus = invoice.getString("invoicestatus");
                if (!"6".equals(invoiceStatus)) {
                    BigDecimal redRemainAmount = invoice.getBigDecimal("remainredamount");
                    if (BigDecimal.ZERO.compareTo(redRemainAmount) != 0) {
                        e.setCancel(true);
                        e.setCancelMessage(ResManager.loadKDString("所选单据存在发票未被红冲或者作废的发票，请检查",
                                "InvoiceOriginalBillPlugin_23", "imc-sim-formplugin"));
                    }
                }
            }

            // EAS closing posts to a business system that must be configured for this source code.
            // Without that config the method returns before any cache markers are written.
            DynamicObject accessConfigObj = CallbackHelperUtil.getAccessConfig(systemSourceSet.iterator().next());
            if (null == accessConfigObj) {
                e.setCancel(true);
                e.setCancelMessage(String.format(ResManager.loadKDString("请先在[发票云]-[系统管理]-" +
                                "[业务系统]配置好业务系统编码[%s]", "InvoiceOriginalBillCallBack_4",
                        "imc-sim-formplugin"), systemSourceSet.iterator().next()));
                return;
            }

        }

        // The distributed lock serialises the read-then-write on the cache markers, so two
        // operations can't both see a bill as free and both mark it.
        DLock lock = DLock.create("closestatus");
        try {
            // Waits up to 10 for the lock. If it can't be had, the batch is cancelled rather than
            // checked without it.
            if (lock.tryLock(10)) {
                for (Object o : array) {
                    String s = CacheHelper.get("closestatus" + o);
                    // A non-blank marker means another operation is closing this bill, and the
                    // stored bill number is shown in the message.
                    if (StringUtils.isNotBlank(s)) {
                        e.setCancel(true);
                        e.setCancelMessage(String.format(ResManager.loadKDString("单据：%s正在被关闭，请稍后再试",
                                "InvoiceOriginalBillPlugin_21", "imc-sim-formplugin"), s));
                    }
                }
                for (Object o : array) {
                    // Every selected bill is marked, with a lifetime of 60, even when a check
                    // above has cancelled. The short lifetime lets unused markers expire.
                    CacheHelper.put("closestatus" + o, (String) o, 60);
                }
            } else {
                e.setCancelMessage(ResManager.loadKDString("单据关闭中，请稍后再试",
                        "InvoiceOriginalBillPlugin_22", "imc-sim-formplugin"));
                e.setCancel(true);
            }
        } finally {
            lock.close();
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads every field of sim_original_bill, so the properties read in both hooks are present
        // on the data entities.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_original_bill", true));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // 标记单据正在关闭，防止同一单据并发关闭
        JSONArray array = new JSONArray();
        // The bill numbers are gathered again because this hook receives its own argument object.
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject obj : dataEntities) {
            array.add(obj.getString("billno"));
        }
        List<Object> billNos = new ArrayList<>(array);
        try {
            for (Object o : array) {
                // Renews the markers with a lifetime of 600, covering the remote call. The finally
                // block below removes them however the close ends.
                CacheHelper.put("closestatus" + o, (String) o, 600);
            }
            List<String> easSystemSources = CallbackHelperUtil.getEasSystemSource();
            // The first bill's source stands for the batch, which the pre-check keeps uniform.
            // Non-EAS bills are reloaded by id with the full entity type before
            // BotpHelper.closeBills.
            if (!easSystemSources.contains(dataEntities[0].getString("systemsource"))) {
                // 获取单据id
                List<Long> billPks = Arrays.stream(dataEntities).map(bill -> bill.getLong("id")).collect(Collectors
                        .toList());
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(billPks.toArray(),
                        EntityMetadataCache.getDataEntityType("sim_original_bill"));
                BotpHelper.closeBills(dynamicObjects);
                return;
            }

            // The EAS branch posts to the bills' own source code, which the pre-check keeps single.
            String systemSource = dataEntities[0].getString("systemsource");
            // The EAS request carries the bill numbers as a JSON array, with the action
            // "closeEASBills".
            String param = EasBusinessHelper.getEasRequestData(JSONObject.toJSONString(billNos), "closeEASBills");

            QFilter systemSourceFilter = new QFilter("business_system_code", "=", systemSource);
            DynamicObject callBackConfig = BusinessDataServiceHelper.loadSingle("invsm_callback_config", PropertieUtil.getAllPropertiesSplitByComma("invsm_callback_config"), systemSourceFilter.toArray());

            String result = CallbackHelperUtil.postEas(callBackConfig, param, systemSource);

            // An empty reply throws, which fails the transaction and leaves closestatus unchanged.
            if (StringUtils.isEmpty(result)) {
                throw new KDBizException(ResManager.loadKDString("关闭失败，异常信息[eas单据关闭返回结果为空]",
                        "InvoiceOriginalBillCallBack_5", "imc-sim-formplugin"));
            }

            JSONObject jsonObject = JSON.parseObject(result);

            // The reply is checked twice: errCode must be the OK code, or the close fails with
            // "description". After handleEasResponse, errorCode must also be OK, or it fails with
            // "message".
            if (!ApiErrCodeEnum.OK.getCode().equals(jsonObject.getString("errCode"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("关闭失败 %s",
                        "InvoiceOriginalBillCallBack_8", "imc-sim-formplugin"),
                        jsonObject.getString("description")));
            }
            EasBusinessHelper.handleEasResponse(jsonObject);
            if (ApiErrCodeEnum.OK.getCode().equals(jsonObject.getString("errorCode"))) {
                // Only a fully successful EAS reply sets closestatus to "1" on the bills and saves
                // them.
                Arrays.stream(dataEntities).forEach(bill -> bill.set("closestatus", "1"));
                SaveServiceHelper.update(dataEntities);
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("关闭失败，异常信息[eas单据关闭失败]%s",
                        "InvoiceOriginalBillCallBack_9",
                        "imc-sim-formplugin"), jsonObject.getString("message")));
            }
        } finally {
            // Markers are removed on success, on exception and on the early return of the non-EAS
            // branch alike.
            for (Object o : array) {
                CacheHelper.remove("closestatus" + o);
            }
        }
    }
}
