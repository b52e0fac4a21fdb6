/*
 * One line of a full-pool invoice, held as unparsed text in nine fields. Quantity, price, amount,
 * rate and tax stay strings, so converting them and handling any precision is left to the reader.
 * Nothing here ties amount to price times quantity or tax to amount times rate. Every field starts
 * null.
 */
package kd.imc.sim.common.dto.allele;

/**
 * 数电全票池发票明细
 */
public class AllEleFullInvoiceItemDTO {

    private String goodsName;
    private String goodsCode;
    private String specModel;
    private String unit;
    /**
     * Number fields are strings, so an empty value and a missing value both reach the reader
     * unparsed.
     */
    private String num;
    private String unitPrice;
    private String detailAmount;
    /**
     * The rate is kept exactly as received, whatever its textual form.
     */
    private String taxRate;
    private String taxAmount;

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getSpecModel() {
        return specModel;
    }

    public void setSpecModel(String specModel) {
        this.specModel = specModel;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getUnitPrice() {
        return unitPrice;
    }

    public void setUnitPrice(String unitPrice) {
        this.unitPrice = unitPrice;
    }

    public String getDetailAmount() {
        return detailAmount;
    }

    public void setDetailAmount(String detailAmount) {
        this.detailAmount = detailAmount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public String getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(String taxAmount) {
        this.taxAmount = taxAmount;
    }
}
