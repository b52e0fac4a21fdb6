/*
 * Fills one item row from the goods picked in an F7 lookup. It copies name, specification, unit,
 * tax classification code, tax rate and unit price. The code is resolved through
 * TaxClassCodeCheckHelper into a tax-code record, which also supplies the row's short name.
 */
package kd.imc.sim.formplugin.bill.originalbill.control;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;

/**
 * 选择开票商品（goodsid，基础资料 sim_goods：name、specification、unit、taxclasscode 税收分类编码、taxrate、unitprice）
 */
public class OriginalBillPluginTaxCodeControl {

    /** 带出商品的名称、规格型号、单位、税收分类编码及简称、税率和单价 */
    public static void selectGoodsId(AfterF7SelectEvent event, IFormView view, int row) {
        // Reads the goods just picked on the given row. A cleared pick returns here and leaves the
        // row's other fields unchanged.
        DynamicObject goods = (DynamicObject) view.getModel().getValue("goodsid", row);
        if (goods == null) {
            return;
        }
        view.getModel().setValue("goodsname", goods.getString("name"), row);
        view.getModel().setValue("specification", goods.getString("specification"), row);
        view.getModel().setValue("unit", goods.getString("unit"), row);
        // taxCode can be null when the code does not resolve. taxratecodeid is then set to null,
        // while goodscode still gets the raw code string.
        DynamicObject taxCode = TaxClassCodeCheckHelper.geTaxCode(goods.getString("taxclasscode"));
        view.getModel().setValue("taxratecodeid", taxCode, row);
        view.getModel().setValue("goodscode", goods.getString("taxclasscode"), row);
        if (taxCode != null) {
            view.getModel().setValue("goodssimplename", taxCode.getString("simplename"), row);
        }
        if (goods.get("taxrate") != null) {
            // stripTrailingZeros plus toPlainString gives a compact string, so 0.1300 becomes
            // "0.13" and 6.00 becomes "6".
            view.getModel().setValue("taxrate", goods.getBigDecimal("taxrate").stripTrailingZeros().toPlainString(), row);
        }
        // A zero unit price is not written, so any price already on the row stays. The header flag
        // hsbz picks the target: "1" writes taxunitprice, any other value writes unitprice.
        if (goods.getBigDecimal("unitprice").signum() != 0) {
            view.getModel().setValue("1".equals(String.valueOf(view.getModel().getValue("hsbz"))) ? "taxunitprice" : "unitprice",
                    goods.getBigDecimal("unitprice"), row);
        }
    }
}
