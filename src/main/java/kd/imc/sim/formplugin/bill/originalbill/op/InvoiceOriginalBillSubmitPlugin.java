/*
 * Runs the submit operation for original invoice-request bills, one or many at a time. Before
 * validators run, traveler rows are dropped from every bill whose special type is not E09. The
 * pre-transaction step then caps the batch size and fills derived fields for each bill. Each bill
 * not sourced as C or B then goes through buyer/seller, invoice, tax-organisation and submit
 * checks before comprehensive status 11 moves to 12. A failing check either throws a
 * KDBizException or cancels the whole operation with the validation message.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.bill.originalbill.op.validator.OriginalBillSubmitValidator;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;

/**
 * 提交
 *
 * @程序逻辑：
 * <ul>
 * <li> 1、可以批量提交
 * <li> 2、提交检测单据数据
 * </ul>
 * <p>
 *
 */
public class InvoiceOriginalBillSubmitPlugin extends AbstractOperationServicePlugIn {

    private static Log LOGGER = LogFactory.getLog(InvoiceOriginalBillSubmitPlugin.class);

    /**
     * Later steps read many header fields plus the travelers and item entries, so the full key set
     * that PropertieUtil builds for sim_original_bill is requested rather than individual fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 加载所有字段
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_original_bill", true));
    }

    /**
     * The travelers entry is emptied on this same pass for every bill whose special type is
     * anything but E09, a null special type included, so only E09 bills reach the transaction with
     * traveler rows.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OriginalBillSubmitValidator());

        // 特殊票种不是E09时清空旅客分录
        DynamicObject[] objs = e.getDataEntities();
        if (objs != null) {
            for (DynamicObject obj : objs) {
                if (!"E09".equals(obj.getString("specialtype"))) {
                    DynamicObjectCollection items = obj.getDynamicObjectCollection("travelers");
                    items.clear();
                }
            }
        }
    }

    /**
     * Bills are handled one at a time in array order. A bill that fails invoice validation cancels
     * the operation and stops the loop, so later bills are not processed while earlier ones keep
     * their in-memory changes.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        DynamicObject[] arr = e.getDataEntities();
        // Starts as null and is passed to each closed-status check, and the map returned by one
        // call is fed into the next.
        HashMap<Object,String> billStatusMap = null;
        if (arr == null || arr.length == 0) {
            return;
        }

        // The limit is a configured string, and Integer.parseInt throws NumberFormatException if
        // it is not numeric. Example: with a limit of 50, a batch of 51 bills is cancelled with a
        // message showing 50, while 50 bills go on.
        String sizeLimit = ImcConfigUtil.getValue(CacheKeyEnum.SIM_ORIGINAL_BILL_SUB_LIMIT);
        if (arr.length > Integer.parseInt(sizeLimit)) {
            e.setCancel(true);
            throw new KDBizException(
                    String.format(ResManager.loadKDString("批量提交申请单数量不能超过%s个", "InvoiceOriginalBillSavePlugin_83", "imc-sim-formplugin", sizeLimit),
                            sizeLimit));
        }
        for (DynamicObject dynamicObject : arr) {
            // Derived fields and the tax rate are set before the source-type test, so bills of
            // source type C or B still get them but skip every check below.
            BotpHelper.dealPushArFields(new DynamicObject[]{dynamicObject});
            AbstractOriginalBillSavePlugin.setBillTaxRate(dynamicObject);

            if ("C".equals(dynamicObject.getString("billsourcetype")) || "B".equals(dynamicObject.getString("billsourcetype"))) {
                continue;
            }
            String errorMsg = BillValidaterHelper.checkDigitalInvoiceBuyerSellerInfo(dynamicObject);
            if (StringUtils.isNotBlank(errorMsg)) {
                throw new KDBizException(errorMsg);
            }
            // The result is inspected only after the closed-status check, so AR-sourced bills get
            // that check even when validation then fails.
            ApiResult apiResult = BillValidaterHelper.validBillInvoice(dynamicObject, false, new BillCheckProcessDto(true, true));
            String systemSource = dynamicObject.getString("systemsource");
            if (BotpHelper.isFromAr(systemSource)) {
                billStatusMap = BotpHelper.checkCloseStatusClosed(arr, billStatusMap, dynamicObject);
            }
            // Any error code other than OK's puts the API message on the cancel message instead of
            // throwing.
            if (!apiResult.getErrorCode().equals(ApiErrCodeEnum.OK.getCode())) {
                LOGGER.info("InvoiceOriginalBillSavePlugin setCancel");
                e.setCancelMessage(apiResult.getMessage());
                e.setCancel(true);
                return;
            }

            //操作人所属税号
            IssueInvoiceService.updateTaxOrg(dynamicObject);
            this.checkSubmit(dynamicObject);

            String comprehensivestatus = dynamicObject.getString("comprehensivestatus");
            // Only status 11 advances to 12; a bill with any other status keeps it.
            if ("11".equals(comprehensivestatus)) {
                dynamicObject.set("comprehensivestatus", "12");
            }

        }
    }


    /**
     * 提交校验单据
     *
     * @param bill
     */
    private void checkSubmit(final DynamicObject bill) {

        // 申请单已完整，判断是否已超过合计金额
        // 申请单未完整，不判断超过合计金额
        Object completeTag = bill.get("billcomplete");
        // The remaining checks run in the order written whatever the completeness tag says, and an
        // exception from any one of them ends checkSubmit and the operation before the later ones
        // run.
        if (!BotpHelper.isNotComplete(completeTag)) {
            InvoiceOriginalBillSavePlugin.checkTotalAmount(bill);
        }

        // 校验长度限制
        InvoiceOriginalBillSavePlugin.checkLength(bill);
        // 校验基本信息
        InvoiceOriginalBillSavePlugin.simpleCheckInvoiceInfoDO(bill, true);
        // 校验负数发票红字信息表
        RedInfoHelper.checkRedInfo(bill.getString("infocode"), bill);
        // 校验正数普票/专票蓝字单据的剩余金额
        InvoiceOriginalBillSavePlugin.checkNormalRedBlueInvoiceSurplusAmount(bill);
        // 校验正数单据是否下游已有红字发票确认单
        OriginalBillFormEditUtil.checkBillRedConfirmBillDO(bill);

        // 校验来源单据金额
        InvoiceOriginalBillSavePlugin.checkFromAmount(bill);

        // 校验税率
        InvoiceOriginalBillSavePlugin.checkSameTaxRate(bill);

        //校验是否开具旅客运输服务
        dealCheckTraveleServiceMethod(bill);
        //校验是否开具机动车销售发票、二手车销售发票、旅客运输服务是否存在多张单据分录
        BillValidaterHelper.dealCheckVessalVehicheMethod(bill);
        //设置期间日期
        BillValidaterHelper.dealSetPeriodDateMethod(bill);
    }

    /**
     * 开票时是否开具旅客运输服务
     *
     * @param bill
     */
    private void dealCheckTraveleServiceMethod(DynamicObject bill) {
        // The bill number is used only by the item/traveler comparison below.
        String billNo = bill.getString("billno");
        String invoiceType = bill.getString("invoicetype");
        String specialType = bill.getString("specialtype");
        boolean flag = InvoiceType.checkIsTaxInvoice(invoiceType);
        DynamicObjectCollection dynamicObjectCollection = bill.getDynamicObjectCollection("travelers");
        //税控发票且特殊票种为E09时，申请单中包含旅客分录则不允许提交
        if (flag && "E09".equals(specialType)) {
            // Example: a tax-control E09 bill with two traveler rows throws here; with a null or
            // empty entry it goes on to the E09 checks below.
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                String errorMsg = ResManager.loadKDString("开具税控发票时，不能够支持旅客运输服务", "InvoiceOriginalBillSavePlugin_66", "imc-sim-formplugin");
                throw new KDBizException(errorMsg);
            }
        }
        // Both E09 checks run inside the try, so any exception they raise, a KDBizException
        // included, is rethrown as a new KDBizException carrying only its message, without the
        // original type or stack trace.
        try {
            if ("E09".equals(specialType)) {
                DynamicObjectCollection itemObjectCollection = bill.getDynamicObjectCollection("sim_original_bill_item");
                //特殊票种为E09时，校验发票项目信息与旅客分录
                InvoiceOriginalFormControl.dealCheckTravelerItemMethod(billNo, itemObjectCollection, dynamicObjectCollection);
                //特殊票种为E09时，校验旅客分录的交通运输工具类型
                InvoiceOriginalFormControl.dealCheckTransportTypeMethod(dynamicObjectCollection);
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
    }
}
