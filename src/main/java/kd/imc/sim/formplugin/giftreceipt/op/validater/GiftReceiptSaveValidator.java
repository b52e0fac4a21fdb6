/*
 * Checks gift receipt bills on save and records an error message against each failing bill instead
 * of stopping the batch. For bills whose source is not "billcenter", the amount is checked against
 * a per-org limit loaded from bdm_st_qr_code_manage. Billcenter bills must instead carry
 * availableinvoicetype. Next the code checks that invoicetype is in the comma-separated available
 * list and requires jqbh for non-all-electronic types. Last, it checks each item row's sign and,
 * for a discount row, its relation to the previous row. A KDBizException raised during these
 * checks becomes that bill's error.
 */
package kd.imc.sim.formplugin.giftreceipt.op.validater;

import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.utils.MathUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 礼品单保存校验器
 *
 */
public class GiftReceiptSaveValidator extends AbstractValidator {

    /**
     * Every rule runs for every bill, so one bill can collect several messages.
     */
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject giftReceipt = dataEntity.getDataEntity();
            try {
                //明细项信息
                DynamicObjectCollection items = giftReceipt.getDynamicObjectCollection("items");

                //单据来源
                String source = giftReceipt.getString("source");
                String availableInvoiceType = giftReceipt.getString("availableinvoicetype");

                if (!"billcenter".equals(source)) {
                    long orgId = DynamicObjectUtil.getDynamicObjectLongValue(giftReceipt.get("org"));
                    // Loads only the limit field of the settings record for the bill's org. When
                    // no record exists, no limit check is made.
                    DynamicObject giftSetting = BusinessDataServiceHelper.loadSingle("bdm_st_qr_code_manage", "limit", new QFilter("orgid", "=", orgId).toArray());
                    if (giftSetting != null) {
                        BigDecimal limit = giftSetting.getBigDecimal("limit");
                        // Sums the amount excluding tax (taxamount minus tax) over all rows,
                        // including negative discount rows. For example, rows of 113 minus 13 and
                        // 56.5 minus 6.5 give 150, which fails a limit of 100. The message shows
                        // the limit rounded half-up to two decimals.
                        BigDecimal invoiceAmount = items.stream().map(item -> item.getBigDecimal("taxamount").subtract(item.getBigDecimal("tax"))).reduce(
                                BigDecimal.ZERO, BigDecimal::add);
                        if (invoiceAmount.compareTo(limit) > 0) {
                            this.addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("\u8d85\u8fc7\u5c0f\u7968\u7801\u9650\u989d\uff0c\u5c0f\u7968\u7801\u9650\u989d\u4e3a[%s]", "GiftReceiptSaveValidator_0", "imc-sim-formplugin", new Object[0]), limit
                                            .setScale(2, RoundingMode.HALF_UP)));
                        }
                    }

                } else if (StringUtils.isBlank(availableInvoiceType)) {
                    // Only billcenter bills must carry available invoice types, and other sources
                    // may leave the field blank.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("\u53ef\u9009\u7968\u79cd\u4e0d\u80fd\u4e3a\u7a7a", "GiftReceiptSaveValidator_8", "imc-sim-formplugin", new Object[0]));
                }

                //可选票种不为空验证
                if (StringUtils.isNotBlank(availableInvoiceType)) {
                    // Splits on commas, trims each part and drops empty parts, so "a, ,b" becomes
                    // [a, b].
                    List<String> invoiceTypeList = Splitter.on(",").trimResults().omitEmptyStrings().splitToList(availableInvoiceType);
                    // The bill's invoicetype must exactly equal one of the listed entries.
                    if (CollectionUtils.isNotEmpty(invoiceTypeList) && !invoiceTypeList.contains(giftReceipt.getString("invoicetype"))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("\u53d1\u7968\u79cd\u7c7b\u4e0d\u5728\u53ef\u9009\u7968\u79cd\u4e2d", "GiftReceiptSaveValidator_9", "imc-sim-formplugin", new Object[0]));
                    }
                }

                //设备编号验证
                if (!InvoiceUtils.isAllEInvoice(giftReceipt.getString("invoicetype")) && StringUtils.isBlank(giftReceipt.getString("jqbh"))) {
                    // Bills whose invoice type is not all-electronic must have a device number in
                    // jqbh.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("\u53d1\u7968\u79cd\u7c7b\u975e\u6570\u7535\uff0c\u8bbe\u5907\u7f16\u53f7\u4e0d\u80fd\u4e3a\u7a7a", "GiftReceiptSaveValidator_1", "imc-sim-formplugin", new Object[0]));
                }

                // The previous-row checks depend on i, and every message reports the one-based row
                // number i+1.
                for (int i = 0; i < items.size(); i++) {
                    DynamicObject item = items.get(i);
                    String rowType = item.getString("rowtype");
                    BigDecimal taxAmount = item.getBigDecimal("taxamount");

                    // 行性质 1 为折扣行
                    if ("1".equals(rowType)) {
                        // A discount row in the first position has no goods row above it. It is
                        // reported with the same message used for two discount rows in a row.
                        if (i == 0) {
                            this.addErrorMessage(dataEntity, String.format(
                                    ResManager.loadKDString("\u7b2c%s\u884c\u660e\u7ec6\u6298\u6263\u884c\u4e0a\u4e00\u884c\u4e0d\u80fd\u4e3a\u6298\u6263\u884c", "GiftReceiptSaveValidator_2", "imc-sim-formplugin", new Object[0]), i + 1));
                        } else if (taxAmount.compareTo(BigDecimal.ZERO) >= 0) {
                            // A discount row's tax-inclusive amount must be strictly negative.
                            this.addErrorMessage(dataEntity, String
                                    .format(ResManager.loadKDString("\u7b2c%s\u884c\u660e\u7ec6\u6298\u6263\u884c\u4e0d\u80fd\u5927\u4e8e\u7b49\u4e8e0", "GiftReceiptSaveValidator_3", "imc-sim-formplugin", new Object[0]), i + 1));
                        } else {
                            DynamicObject preItem = items.get(i - 1);
                            if ("1".equals(preItem.getString("rowtype"))) {
                                this.addErrorMessage(dataEntity, String.format(
                                        ResManager.loadKDString("\u7b2c%s\u884c\u660e\u7ec6\u6298\u6263\u884c\u4e0a\u4e00\u884c\u4e0d\u80fd\u4e3a\u6298\u6263\u884c", "GiftReceiptSaveValidator_2", "imc-sim-formplugin", new Object[0]), i + 1));
                            } else {
                                BigDecimal preAmount = items.get(i - 1).getBigDecimal("taxamount");
                                // The discount's absolute value may not exceed the preceding row's
                                // tax-inclusive amount. With a preceding row of 100, a discount of
                                // -120 fails and -100 passes.
                                if (preAmount.compareTo(taxAmount.abs()) < 0) {
                                    this.addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("\u7b2c%s\u884c\u660e\u7ec6\u6298\u6263\u884c\u4e0d\u80fd\u5927\u4e8e\u5546\u54c1\u884c\u91d1\u989d", "GiftReceiptSaveValidator_4", "imc-sim-formplugin", new Object[0]), i + 1));
                                }
                            }
                        }
                    } else {
                        // Normal rows must have a strictly positive tax-inclusive amount.
                        if (taxAmount.compareTo(BigDecimal.ZERO) <= 0) {
                            this.addErrorMessage(dataEntity, String
                                    .format(ResManager.loadKDString("\u7b2c%s\u884c\u660e\u7ec6\u6b63\u5e38\u884c\u4e0d\u80fd\u5c0f\u4e8e\u7b49\u4e8e0", "GiftReceiptSaveValidator_5", "imc-sim-formplugin", new Object[0]), i + 1));
                        } else {
                            BigDecimal num = item.getBigDecimal("num");
                            // Only a quantity below zero fails, and a zero quantity passes this
                            // check.
                            if (!MathUtils.isNullOrZero(num) && num.compareTo(BigDecimal.ZERO) < 0) {
                                this.addErrorMessage(dataEntity, String.format(
                                        ResManager.loadKDString("\u7b2c%s\u884c\u660e\u7ec6\u6b63\u5e38\u884c\u6570\u91cf\u4e0d\u80fd\u5c0f\u4e8e\u7b49\u4e8e0", "GiftReceiptSaveValidator_6", "imc-sim-formplugin", new Object[0]), i + 1));
                            } else {
                                // The unit price is checked only when the quantity check passed,
                                // so a row reports at most one of these two errors.
                                BigDecimal taxUnitPrice = item.getBigDecimal("taxunitprice");
                                if (!MathUtils.isNullOrZero(taxUnitPrice) && taxUnitPrice.compareTo(BigDecimal.ZERO) < 0) {
                                    this.addErrorMessage(dataEntity, String.format(
                                            ResManager.loadKDString("\u7b2c%s\u884c\u660e\u7ec6\u6b63\u5e38\u884c\u5355\u4ef7\u4e0d\u80fd\u5c0f\u4e8e\u7b49\u4e8e0", "GiftReceiptSaveValidator_7", "imc-sim-formplugin", new Object[0]), i + 1));
                                }
                            }
                        }
                    }
                }
            } catch (KDBizException e) {
                // The KDBizException becomes an error on this bill, and the loop continues with
                // the next bill. Other exception types are not caught here.
                this.addErrorMessage(dataEntity, e.getMessage());
            }
        }
    }
}
