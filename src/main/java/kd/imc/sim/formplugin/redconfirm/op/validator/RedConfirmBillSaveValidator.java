/*
 * Validates red confirmation bills on save, submit and any other operation that runs it, recording
 * errors per entity through addErrorMessage instead of throwing. validate checks header fields on
 * every entity. For the entities selected by operation and status, it then runs per-bill and
 * item-total checks and gathers the original blue invoice numbers into two OR filters:
 * sim_vatinvoice when applicant is "2", rim_inv_electric otherwise. Maps keyed by original invoice
 * number and by original item id carry state into checkOriAmount. After the loop, checkOriAmount
 * loads the blue invoices with one query per source and compares the red amounts against them.
 * checkItemsAmount may write derived taxamount and taxunitprice back onto items.
 */
package kd.imc.sim.formplugin.redconfirm.op.validator;

import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.InvoiceValidHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 红字确认单保存/提交 校验类
 */
public class RedConfirmBillSaveValidator extends AbstractValidator {

    /**
     * The four confirm-status codes treated as normal. validate uses them to skip uploaded bills
     * whose status is outside this set. checkOriAmount uses them to decide which earlier red
     * confirmations count toward the amount already applied for.
     */
    private static final Set<String> normalConfirmStatus = new ImmutableSet.Builder<String>()
            .add(RedConfirmStatusEnum.NO_CONFIRM.getBillCode())
            .add(RedConfirmStatusEnum.BUYER_CONFIRM.getBillCode())
            .add(RedConfirmStatusEnum.SELLER_CONFIRM.getBillCode())
            .add(RedConfirmStatusEnum.ALL_CONFIRM.getBillCode())
            .build();

    /**
     * Runs in two phases. The per-entity loop builds the filters and maps, and only afterwards are
     * the blue invoices queried once per source, so the lookups are batched across the whole
     * operation rather than done per bill.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.dataEntities;
        // Both filters stay null until some entity adds a condition; a null filter means that
        // source is never queried.
        QFilter vatInvoiceFilter = null, rimEleFilter = null;
        // Keyed by original invoice number. A later entity with the same number overwrites the
        // earlier one, so only the last bill per number is compared against the blue invoice.
        HashMap<String, DynamicObject> blueInvoiceNoMap = new HashMap<>();
        HashMap<String, ExtendedDataEntity> redConfirmEntityNoMap = new HashMap<>();
        // Keyed by the original invoice item id and filled only for applicant "2" bills. Values
        // are the red item and its 1-based row number, which checkOriAmount uses for matching and
        // for messages.
        Map<Long, DynamicObject> redItemMap = new HashMap<>();
        Map<Long, Integer> redItemIndexMap = new HashMap<>();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject redConfirm = dataEntity.getDataEntity();
            String status = redConfirm.getString("status");
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(redConfirm.get("org"));
            // String.valueOf turns a null remark into "null" (length 4), so a missing remark never
            // exceeds 450. Over-long remarks are allowed when InvoiceUtils.isCutRemark returns
            // true for the org.
            if (String.valueOf(redConfirm.getString("remark")).length() > 450 && !InvoiceUtils.isCutRemark(orgId)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号[%1$s]，原蓝票号码[%2$s]的红字确认单备注超长",
                        "RedConfirmBillSaveValidator_26", "imc-sim-formplugin"), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
            }
            // checkBuyerEmail returns null when the address list is valid, so only a non-blank
            // message is reported.
            String errorMsg = this.checkBuyerEmail(redConfirm.getString("buyeremail"));
            if (StringUtils.isNotBlank(errorMsg)) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号[%1$s]，原蓝票号码[%2$s]的红字确认单%3$s",
                        "RedConfirmBillSaveValidator_28", "imc-sim-formplugin"), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), errorMsg));
            }
            // The length is measured in GBK bytes, not characters, so a limit of 80 allows fewer
            // double-byte characters.
            if (GBKUtils.getGBKLength(redConfirm.getString("buyerphone")) > 80) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号[%1$s]，原蓝票号码[%2$s]的红字确认单收票方手机号长度超长（80字节）",
                        "RedConfirmBillSaveValidator_29", "imc-sim-formplugin"), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
            }
            //保存时仅校验暂存或无需审批的单据，提交时仅校验暂存的单据，其他操作均校验
            String operateKey = this.getOperateKey();
            // Example: on "save" a bill in TEMP_SAVE or NO_APPROVAL_REQUIRED is checked. On
            // "submit" only TEMP_SAVE is checked. Any other operation key always yields true.
            boolean isCheckForSave = "save".equals(operateKey) ?
                    BillStatusEnum.TEMP_SAVE.getCode().equals(status) || BillStatusEnum.NO_APPROVAL_REQUIRED.getCode().equals(status) :
                    !"submit".equals(operateKey) || BillStatusEnum.TEMP_SAVE.getCode().equals(status);
            // 原蓝机动车校验
            if (isCheckForSave) {
                // The entity passed in may hold only some fields. When redreason is absent, the
                // full bill is reloaded by primary key so the later getString calls find their
                // fields. The reloaded object replaces redConfirm, but errors are still attached
                // to the original dataEntity.
                if (!DynamicObjectUtil.checkDynamicObjectHasField(redConfirm, "redreason")) {
                    Object pkValue = redConfirm.getPkValue();
                    redConfirm = BusinessDataServiceHelper.loadSingle(pkValue, "sim_red_confirm_bill");
                }
                // Looks for any other red confirmation on the same blue number (and code, when
                // present) whose invoice type is a vehicle type. Bills sharing this bill's orderno
                // are excluded, so the bill does not match itself.
                QFilter qFilter = new QFilter("originalinvoiceno", "=", redConfirm.getString("originalinvoiceno"));
                if (StringUtils.isNotEmpty(redConfirm.getString("originalinvoicecode"))) {
                    qFilter.and(new QFilter("originalinvoicecode", "=", redConfirm.getString("originalinvoicecode")));
                }
                qFilter.and(new QFilter("invoicetype", "in", InvoiceType.VehicleTypeCodes));
                qFilter.and(new QFilter("orderno", "!=", redConfirm.getString("orderno")));
                DynamicObject checkRedConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "id", qFilter.toArray());
                if (checkRedConfirm != null) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("机动车原蓝票号码%1$s已申请红字确认单",
                            "RedConfirmBillSaveValidator_27", "imc-sim-formplugin"), redConfirm.getString("originalinvoiceno")));
                }
                //已上传且非正常确认状态，或已上传且来源为2的单据不再校验
                boolean isNotUpload = !"1".equals(redConfirm.getString("uploadstatus"));
                // The continue also skips checkItemsAmount and the map entries, so such a bill
                // takes no part in the later blue-invoice comparison either.
                if (("1".equals(redConfirm.getString("uploadstatus")) && !normalConfirmStatus.contains(redConfirm.getString("confirmstatus")))
                        || ("1".equals(redConfirm.getString("uploadstatus")) && "2".equals(redConfirm.getString("source")))) {
                    continue;
                }
                DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
                String applicant = redConfirm.getString("applicant");
                // allMatch is true for an empty item list, so a not-uploaded bill with no items
                // and reason SERVICE_CUT is also reported here.
                if (isNotUpload && items.stream().allMatch(this::notServiceCut)
                        && RedConfirmBillRedReasonEnum.SERVICE_CUT.getCode().equals(redConfirm.getString("redreason"))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "单据编号[%1$s]，原蓝票号码[%2$s]的红字确认单明细的税收分类编码以1、2开头，冲红原因不允许选择“服务终止”！",
                            "RedConfirmBillSaveValidator_0", "imc-sim-formplugin"), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
                }
                // A blank original number still falls through to checkItemsAmount and is put into
                // the maps under that blank key, but it is added to neither filter.
                if (StringUtils.isBlank(redConfirm.getString("originalinvoiceno"))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "单据编号为:%s的红字确认单原发票号码必填！",
                            "RedConfirmBillSaveValidator_1", "imc-sim-formplugin"), redConfirm.getString("billno")));
                } else if ("2".equals(applicant)) {
                    // Each bill adds an (invoicecode AND invoiceno) pair ORed onto the previous
                    // ones, so one load covers every applicant "2" bill in the batch.
                    if (null == vatInvoiceFilter) {
                        vatInvoiceFilter = new QFilter("invoicecode", "=", redConfirm.getString("originalinvoicecode"))
                                .and("invoiceno", "=", redConfirm.getString("originalinvoiceno"));
                    } else {
                        vatInvoiceFilter = vatInvoiceFilter.or(new QFilter("invoicecode", "=", redConfirm.getString("originalinvoicecode"))
                                .and("invoiceno", "=", redConfirm.getString("originalinvoiceno")));
                    }
                    // 购买方税号不能超过20位
                    String buyerTaxNo = redConfirm.getString("buyertaxno");
                    // The limit is counted in characters, unlike the GBK byte count used for the
                    // phone number.
                    if (StringUtils.isNotBlank(buyerTaxNo) && buyerTaxNo.length() > 20) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "单据编号[%1$s]，原蓝票号码[%2$s]的红字确认单购方税号不能超过20位",
                                "RedConfirmBillSaveValidator_25", "imc-sim-formplugin"), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
                    }
                    // Row numbers are stored 1-based to match the row numbers shown in messages. A
                    // duplicate originalinvoiceitemid across items or bills keeps only the last
                    // one.
                    for (int i = 0; i < items.size(); i++) {
                        DynamicObject item = items.get(i);
                        redItemMap.put(item.getLong("originalinvoiceitemid"), item);
                        redItemIndexMap.put(item.getLong("originalinvoiceitemid"), i + 1);
                    }
                } else {
                    // The electric invoice filter matches on number only, with no code, so every
                    // rim_inv_electric row with that number is returned and checked.
                    if (null == rimEleFilter) {
                        rimEleFilter = new QFilter("invoice_no", "=", redConfirm.getString("originalinvoiceno"));
                    } else {
                        rimEleFilter = rimEleFilter.or("invoice_no", "=", redConfirm.getString("originalinvoiceno"));
                    }
                }

                //校验明细金额与taxamount是否匹配
                checkItemsAmount(isNotUpload, dataEntity, redConfirm, items);
                // Only bills that reach this point can be found by checkOriAmount, which looks
                // them up by the blue number of each loaded invoice.
                blueInvoiceNoMap.put(redConfirm.getString("originalinvoiceno"), redConfirm);
                redConfirmEntityNoMap.put(redConfirm.getString("originalinvoiceno"), dataEntity);
            }
        }

        // The field list names the header amounts and the item remaining-red fields that
        // checkOriAmount reads.
        if (null != vatInvoiceFilter) {
            String fields = String.join(",", "invoicecode", "invoiceno", "totaltax", "totalamount",
                    "invoiceamount", "remainredamount", "canredtaxamount", "itemremainredamount", "itemremainrednum");
            DynamicObject[] oriInvoices = BusinessDataServiceHelper.load("sim_vatinvoice", fields, vatInvoiceFilter.toArray());
            checkOriAmount(blueInvoiceNoMap, redConfirmEntityNoMap, oriInvoices, redItemMap, redItemIndexMap);
        }

        // Electric invoices supply header totals only, so checkOriAmount runs just the header
        // comparisons for them.
        if (null != rimEleFilter) {
            String rimEleFields = "total_amount,total_tax_amount,invoice_amount,invoice_no";
            DynamicObject[] rimInvs = BusinessDataServiceHelper.load("rim_inv_electric", rimEleFields, rimEleFilter.toArray());
            checkOriAmount(blueInvoiceNoMap, redConfirmEntityNoMap, rimInvs, redItemMap, redItemIndexMap);
        }
    }

    /**
     * 校验收票方邮箱
     */
    private String checkBuyerEmail(String email) {
        // Converts the MsgException thrown by InvoiceValidHelper.checkMultiEmail into a returned
        // message, so one bad address list does not abort validation of the other entities.
        try {
            InvoiceValidHelper.checkMultiEmail(email);
            return null;
        } catch (MsgException e) {
            // Rewrites the party wording in the helper's message so it names the delivery
            // recipient instead of the buyer.
            return e.getErrorMsg().replace("购买方", "交付");
        }
    }

    /**
     * Receives invoices from one source per call and branches on the entity type name. The
     * cumulative and item-level checks run only for sim_vatinvoice; the header amount and tax
     * checks run for both sources. Each loaded invoice is matched back to its red bill through its
     * invoice number.
     */
    private void checkOriAmount(HashMap<String, DynamicObject> blueInvoiceNoMap, HashMap<String, ExtendedDataEntity> redConfirmEntityNoMap,
                                DynamicObject[] oriInvoices, Map<Long, DynamicObject> redItemMap, Map<Long, Integer> redItemIndexMap) {
        for (DynamicObject oriInvoice : oriInvoices) {
            // The entity name tells which field names to read, because the two sources name the
            // same amounts differently.
            String billKey = oriInvoice.getDataEntityType().getName();
            BigDecimal blueTotalTax = BigDecimal.ZERO;
            BigDecimal blueInvoiceAmount = BigDecimal.ZERO;
            String invoiceNo = null;
            if ("sim_vatinvoice".equals(billKey)) {
                invoiceNo = oriInvoice.getString("invoiceno");
                blueTotalTax = oriInvoice.getBigDecimal("totaltax");
                blueInvoiceAmount = oriInvoice.getBigDecimal("invoiceamount");
                ExtendedDataEntity dataEntity = redConfirmEntityNoMap.get(invoiceNo);
                DynamicObject redConfirm = blueInvoiceNoMap.get(invoiceNo);
                // Finds other red confirmations for the same blue code and number that are either
                // in a normal confirm status or not uploaded. Uploaded bills in an abnormal status
                // therefore do not count toward the amount already applied for.
                QFilter redConfirmFilter = new QFilter("originalinvoicecode", "=", redConfirm.getString("originalinvoicecode"))
                        .and("originalinvoiceno", "=", redConfirm.getString("originalinvoiceno"));
                QFilter uploadFilter = new QFilter("confirmstatus", "in", normalConfirmStatus)
                        .or(new QFilter("uploadstatus", "!=", "1"));
                redConfirmFilter.and(uploadFilter);
                // A new bill may have no primary key yet. The id exclusion applies only when one
                // exists, so the current bill is not counted twice.
                if (redConfirm.getPkValue() != null) {
                    redConfirmFilter.and("id", "!=", redConfirm.getPkValue());
                }
                DynamicObject[] queryRedConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                        String.join(",", "invoiceamount", "billno"), redConfirmFilter.toArray());
                if (queryRedConfirms != null && queryRedConfirms.length != 0) {
                    BigDecimal totalRedConfirmAmount = Arrays.stream(queryRedConfirms).map(confirm -> confirm.getBigDecimal("invoiceamount"))
                            .reduce(BigDecimal.ZERO, BigDecimal::add);
                    // Example: blue invoiceamount 1000, earlier red bills summing to -300, current
                    // bill -800. The sum is -1100, whose absolute value 1100 exceeds 1000, so an
                    // error is added. The blue amount is compared without abs.
                    if (totalRedConfirmAmount.add(redConfirm.getBigDecimal("invoiceamount")).abs().compareTo(blueInvoiceAmount) > 0) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(ResManager.loadKDString("单据编号为:", "RedConfirmBillSaveValidator_21", "imc-sim-formplugin"))
                                .append(redConfirm.getString("billno"))
                                .append('，');
                        if (StringUtils.isNotBlank(redConfirm.getString("originalinvoicecode"))) {
                            sb.append(ResManager.loadKDString("原蓝票代码", "RedConfirmBillSaveValidator_22", "imc-sim-formplugin"))
                                    .append(redConfirm.getString("originalinvoicecode"))
                                    .append('，');
                        }
                        if (StringUtils.isNotBlank(redConfirm.getString("originalinvoiceno"))) {
                            sb.append(ResManager.loadKDString("原蓝票号码", "RedConfirmBillSaveValidator_23", "imc-sim-formplugin"))
                                    .append(redConfirm.getString("originalinvoiceno"))
                                    .append('，');
                        }
                        // Example: with existing total -300 and blue 1000, the figures printed are
                        // -300.00 and the negation of (-300 + 1000), which is -700.00, both
                        // rounded HALF_UP to two places.
                        sb.append(String.format(ResManager.loadKDString(
                                        "当前已申请红字确认总额为:%1$s,剩余可申请红字确认单金额为:%2$s",
                                        "RedConfirmBillSaveValidator_24", "imc-sim-formplugin"),
                                totalRedConfirmAmount.setScale(2, RoundingMode.HALF_UP),
                                totalRedConfirmAmount.add(blueInvoiceAmount).negate().setScale(2, RoundingMode.HALF_UP)));
                        this.addErrorMessage(dataEntity, sb.toString());
                    }
                }
                DynamicObjectCollection oriItems = oriInvoice.getDynamicObjectCollection("items");
                // Matches each blue item to a red item by the blue item's id, which validate
                // stored from originalinvoiceitemid. Blue items with no red counterpart are
                // skipped.
                for (DynamicObject oriItem : oriItems) {
                    DynamicObject redItem = redItemMap.get(oriItem.getLong("id"));
                    if (redItem == null) {
                        continue;
                    }
                    BigDecimal redNum = redItem.getBigDecimal("num");
                    BigDecimal redAmount = redItem.getBigDecimal("amount");
                    BigDecimal remainNum = oriItem.getBigDecimal("itemremainrednum");
                    BigDecimal remainAmount = oriItem.getBigDecimal("itemremainredamount");
                    // Unboxing assumes that every id found in redItemMap also has an index, which
                    // holds because validate fills both maps together.
                    int redIndex = redItemIndexMap.get(oriItem.getLong("id"));
                    // Compares the absolute red amount with the blue item's remaining red amount.
                    // Example: red -150 against remaining 120 gives an error showing 150.00 and
                    // 120.00.
                    if (redAmount.abs().compareTo(remainAmount) > 0) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "单据编号为:%1$s的红字确认单，原蓝票代码%2$s，原蓝票号码%3$s，第%4$s行明细的不含税金额%5$s超过原蓝票的不含税金额%6$s",
                                "RedConfirmBillSaveValidator_19",
                                "imc-sim-formplugin"),
                                redConfirm.getString("billno"),
                                redConfirm.getString("originalinvoicecode"),
                                redConfirm.getString("originalinvoiceno"),
                                redIndex,
                                redAmount.abs().setScale(2, RoundingMode.HALF_UP),
                                remainAmount.setScale(2, RoundingMode.HALF_UP)
                        ));
                    }
                    // Quantity is checked only when both sides are non-null, because items without
                    // a quantity are allowed. stripTrailingZeros makes 2.000000 print as 2.
                    if (redNum != null && remainNum != null && redNum.abs().compareTo(remainNum) > 0) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                "单据编号为:%1$s的红字确认单，原蓝票代码%2$s，原蓝票号码%3$s，第%4$s行明细的数量%5$s超过原蓝票的数量%6$s",
                                "RedConfirmBillSaveValidator_20",
                                "imc-sim-formplugin"),
                                redConfirm.getString("billno"),
                                redConfirm.getString("originalinvoicecode"),
                                redConfirm.getString("originalinvoiceno"),
                                redIndex,
                                redNum.stripTrailingZeros().toPlainString(),
                                remainNum.stripTrailingZeros().toPlainString()
                        ));
                    }

                }
            } else if ("rim_inv_electric".equals(billKey)) {
                invoiceNo = oriInvoice.getString("invoice_no");
                blueTotalTax = oriInvoice.getBigDecimal("total_tax_amount");
                blueInvoiceAmount = oriInvoice.getBigDecimal("invoice_amount");
            }
            // For both sources, the red bill is found again by blue number to compare header
            // totals. The earlier local redConfirm is scoped to the sim_vatinvoice branch.
            DynamicObject redConfirm = blueInvoiceNoMap.get(invoiceNo);
            BigDecimal redConfirmInvoiceAmount = redConfirm.getBigDecimal("invoiceamount");
            BigDecimal redConfirmTotalTax = redConfirm.getBigDecimal("totaltax");

            // 判断不含税金额是否超过原蓝票
            if (redConfirmInvoiceAmount.abs().compareTo(blueInvoiceAmount.abs()) > 0) {
                // The entity lookup happens only once an error exists, so the message is attached
                // to the bill that owns this blue number.
                ExtendedDataEntity dataEntity = redConfirmEntityNoMap.get(invoiceNo);
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号[%1$s]，原蓝票号码[%2$s]的红字确认单，不含税金额超过原蓝票的不含税金额",
                        "RedConfirmBillSaveValidator_6", "imc-sim-formplugin"), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
            }

            // 判断税额是否超过原蓝票
            if (redConfirmTotalTax.abs().compareTo(blueTotalTax.abs()) > 0) {
                // The tax comparison uses absolute values on both sides, so a negative red tax is
                // measured by its size.
                ExtendedDataEntity dataEntity = redConfirmEntityNoMap.get(invoiceNo);
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                        "单据编号[%1$s]，原蓝票号码[%2$s]的红字确认单，税额超过原蓝票的税额",
                        "RedConfirmBillSaveValidator_7", "imc-sim-formplugin"), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
            }
        }
    }

    /**
     * Checks the items of one bill and writes derived taxamount and taxunitprice onto the items.
     * The three running sums are then compared exactly with the header totaltax, invoiceamount and
     * totalamount.
     */
    private void checkItemsAmount(boolean isNotUpload, ExtendedDataEntity dataEntity, DynamicObject redConfirm, DynamicObjectCollection items) {
        //检查红字确认单明细
        if (items.size() == 0) {
            // An empty item list is reported and the method returns, so the header sum checks are
            // never run for it.
            this.addErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("单据编号[%1$s]，原蓝票号码[%2$s]明细不能为空",
                            "RedConfirmBillSaveValidator_8", "imc-sim-formplugin"), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
            return;
        }
        BigDecimal calTotalTax = BigDecimal.ZERO;
        BigDecimal calTotalAmount = BigDecimal.ZERO;
        BigDecimal calInvoiceAmount = BigDecimal.ZERO;
        // i + 1 is the row number used in every message in this loop.
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            String goodsCode = item.getString("goodscode");
            // Goods-code and tax-rate checks apply only to bills not yet uploaded. Uploaded bills
            // still go through the amount arithmetic.
            if (isNotUpload && StringUtils.isBlank(goodsCode)) {
                this.addErrorMessage(dataEntity,
                        String.format(ResManager.loadKDString("单据编号[%1$s]，原蓝票号码[%2$s]第[%3$s]行税收分类编码不能为空",
                                "RedConfirmBillSaveValidator_9", "imc-sim-formplugin"), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), i + 1));
            }
            if (isNotUpload && StringUtils.isBlank(item.getString("taxrate"))) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据编号[%1$s]，原蓝票号码[%2$s]第%3$s行明细税率为空",
                        "RedConfirmBillSaveValidator_10", "imc-sim-formplugin"), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), i + 1));
                // A missing tax rate ends the whole method, so later items and the header sum
                // checks are skipped for this bill.
                return;
            }
            BigDecimal taxAmount = (BigDecimal) item.get("taxamount");
            BigDecimal itemAmount = (BigDecimal) item.get("amount");
            BigDecimal tax = (BigDecimal) item.get("tax");
            // compareTo ignores scale, so 100.0 and 100.00 count as equal, while any real
            // difference, even 0.01, is reported.
            if (!MathUtils.isNullOrZero(taxAmount)) {
                if (tax.add(itemAmount).compareTo(taxAmount) != 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "单据编号[%1$s]，原蓝票号码[%2$s]第%3$s行明细金额+税额不等于含税金额",
                                    "RedConfirmBillSaveValidator_11", "imc-sim-formplugin"),
                            redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), i + 1));
                }
            } else {
                // A null or zero taxamount is derived as amount + tax and stored on the item. This
                // must happen before the taxunitprice step below, which reads taxamount back from
                // the item.
                taxAmount = itemAmount.add(tax);
                item.set("taxamount", taxAmount);
            }
            BigDecimal unitPrice = item.getBigDecimal("unitprice");
            BigDecimal num = item.getBigDecimal("num");
            // The price-times-quantity check and the tax unit price fill are guarded by
            // BigDecimalUtil.compareZero on both num and unit price.
            if (!BigDecimalUtil.compareZero(num) && !BigDecimalUtil.compareZero(unitPrice)) {
                // Example: num 3 and unit price 33.333 give 99.999, rounded HALF_UP to 100.00. The
                // result is then compared with the item amount against InvoiceConstant.DIFF_01.
                BigDecimal calAmount = num.multiply(unitPrice).setScale(2, RoundingMode.HALF_UP);
                BigDecimal amountDiffer = calAmount.subtract(itemAmount).abs();
                if (isNotUpload && amountDiffer.compareTo(InvoiceConstant.DIFF_01) > 0) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                            "单据编号[%1$s]，原蓝票号码[%2$s]第%3$s行明细单价乘以数量与金额的差值大于0.01",
                            "RedConfirmBillSaveValidator_12", "imc-sim-formplugin"),
                            redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno"), i + 1));
                }
                if (MathUtils.isNullOrZero(item.getBigDecimal("taxunitprice"))) {
                    // Fills the tax-inclusive unit price only when it is null or zero, derived
                    // from taxamount and num by PriceHelper.calcPriceOrNum with the flag TRUE.
                    item.set("taxunitprice", PriceHelper.calcPriceOrNum(item.getBigDecimal("taxamount"), num, Boolean.TRUE));
                }
            }
            // calTotalAmount sums the tax-inclusive amounts, including any derived above, while
            // calInvoiceAmount sums the tax-exclusive ones.
            calTotalTax = calTotalTax.add(tax);
            calTotalAmount = calTotalAmount.add(taxAmount);
            calInvoiceAmount = calInvoiceAmount.add(itemAmount);
        }
        // The header comparisons are exact through compareTo, so item values rounded differently
        // from the header totals produce a mismatch.
        if (calTotalTax.compareTo(redConfirm.getBigDecimal("totaltax")) != 0) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                    "单据编号[%1$s]，原蓝票号码[%2$s]明细税额之和与单据头税额不一致",
                    "RedConfirmBillSaveValidator_14", "imc-sim-formplugin"), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
        }
        if (calInvoiceAmount.compareTo(redConfirm.getBigDecimal("invoiceamount")) != 0) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                    "单据编号[%1$s]，原蓝票号码[%2$s]明细金额之和与单据头不含税金额不一致",
                    "RedConfirmBillSaveValidator_15", "imc-sim-formplugin"), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
        }
        if (calTotalAmount.compareTo(redConfirm.getBigDecimal("totalamount")) != 0) {
            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                    "单据编号[%1$s]，原蓝票号码[%2$s]明细含税金额之和与单据头含税金额不一致",
                    "RedConfirmBillSaveValidator_16", "imc-sim-formplugin"), redConfirm.getString("billno"), redConfirm.getString("originalinvoiceno")));
        }
    }

    /**
     * Returns true for a blank goods code or one starting with 1 or 2. validate needs this true
     * for every item before it rejects the SERVICE_CUT reason.
     */
    private boolean notServiceCut(DynamicObject item) {
        String goodsCode = item.getString("goodscode");
        if (StringUtils.isBlank(goodsCode)) {
            return true;
        }
        return goodsCode.startsWith("1") || goodsCode.startsWith("2");
    }


}
