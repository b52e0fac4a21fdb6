package kd.imc.sim.common.helper.allele;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.file.fpy.model.pdf.fedi.FullDigitalEInvoice;

/**
 * 数电发票版式文件
 */
public class AllEleInvoiceFileHelper {

    /**
     * 版式文件的取数：发票本身（销方税号为空时取给定税号）
     */
    public static DynamicObject getAcquisitionData(DynamicObject invoice, String salerTaxNo) {
        DynamicObject data = invoice.copy();
        if (data.getString("salertaxno").isEmpty()) {
            data.set("salertaxno", salerTaxNo);
        }
        return data;
    }

    /** 数电发票版式：标题、购销方、明细与合计 */
    public static FullDigitalEInvoice createFullDigitalEInvoice(DynamicObject invoice) {
        FullDigitalEInvoice eInvoice = new FullDigitalEInvoice();
        eInvoice.setTitle(InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(invoice.getString("invoicetype"))
                ? "电子发票（增值税专用发票）" : "电子发票（普通发票）");
        eInvoice.getHeadLines().add("发票号码: " + invoice.getString("invoiceno") + "  流水号: " + invoice.getString("orderno"));
        eInvoice.getHeadLines().add("购买方: " + invoice.getString("buyername") + "  " + invoice.getString("buyertaxno"));
        eInvoice.getHeadLines().add("销售方: " + invoice.getString("salername") + "  " + invoice.getString("salertaxno"));
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            eInvoice.getItemLines().add(String.join("  ", item.getString("goodsname"), plain(item.getBigDecimal("num")),
                    plain(item.getBigDecimal("unitprice")), plain(item.getBigDecimal("amount")), plain(item.getBigDecimal("taxrate")),
                    plain(item.getBigDecimal("tax"))));
        }
        eInvoice.getItemLines().add("合计: " + plain(invoice.getBigDecimal("invoiceamount")) + "  税额: "
                + plain(invoice.getBigDecimal("totaltax")) + "  价税合计: " + plain(invoice.getBigDecimal("totalamount")));
        eInvoice.getItemLines().add("开票人: " + invoice.getString("drawer"));
        return eInvoice;
    }

    private static String plain(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }
}
