/*
 * Lists the lines of one blue invoice that can still be reversed and sends the chosen line back to
 * the form that opened this dialog. afterCreateNewData reads the custom parameters
 * "blueInvoiceFid" and "taxRate", loads that "sim_vatinvoice" record and fills "entryentity" with
 * the lines that qualify. click on "btnok" reads one row of that grid, works out the unit price to
 * use for the reversal and returns a JSONObject through returnDataToParent before closing. The
 * grid rows written by the first method are the only state the second one reads.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.MathUtils;

/**
 * 蓝票明细选择界面
 */
public class BillMatchDetailChooseBlueItemDialogPlugin extends AbstractFormPlugin {


    @Override
    public void registerListener(EventObject e) {
        // Only "btnok" is registered, so click below reacts to no other control.
        this.addClickListeners(new String[]{"btnok"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object blueInvoiceFid = this.getView().getFormShowParameter().getCustomParam("blueInvoiceFid");
        // taxRate must be passed as a String, because every line is compared against it with
        // taxRate.equals further down.
        String taxRate = (String) this.getView().getFormShowParameter().getCustomParam("taxRate");

        DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle(blueInvoiceFid, "sim_vatinvoice");
        DynamicObjectCollection items = invoiceDO.getDynamicObjectCollection("items");

        IDataModel model = this.getModel();
        // Clears the grid first so that only lines of the invoice loaded above are shown.
        model.deleteEntryData("entryentity");

        // If any line has seq 0, the numbering is treated as zero-based and every shown seq is
        // shifted up by one (seq 0 shows as 1, seq 3 as 4); otherwise seq values are shown as
        // stored.
        boolean startZero = items.stream().anyMatch(item -> item.getInt("seq") == 0);
        for (DynamicObject blueItem : items) {
            //行性质为1的行及税率不一致的行不参与匹配
            if ("1".equals(blueItem.getString("rowtype")) || !taxRate.equals(blueItem.getString("taxrate"))) {
                continue;
            }
            // Lines whose remaining reversible amount is zero have nothing left to reverse, so
            // they are not offered.
            if (MathUtils.isZero(blueItem.getBigDecimal("itemremainredamount"))) {
                continue;
            }
            int rowIndex = this.getModel().createNewEntryRow("entryentity");
            model.setValue("invoicecode", invoiceDO.get("invoicecode"), rowIndex);
            model.setValue("invoiceno", invoiceDO.get("invoiceno"), rowIndex);
            model.setValue("occupystatus", invoiceDO.get("occupystatus"), rowIndex);
            model.setValue("blueitemseq", startZero ? blueItem.getLong("seq") + 1 : blueItem.getLong("seq"), rowIndex);
            model.setValue("goodsname", blueItem.get("goodsname"), rowIndex);
            model.setValue("goodscode", blueItem.get("goodscode"), rowIndex);
            model.setValue("specification", blueItem.get("specification"), rowIndex);
            model.setValue("unit", blueItem.get("unit"), rowIndex);
            model.setValue("unitprice", blueItem.get("unitprice"), rowIndex);
            model.setValue("taxunitprice", blueItem.get("taxunitprice"), rowIndex);
            model.setValue("num", blueItem.get("num"), rowIndex);
            model.setValue("amount", blueItem.get("amount"), rowIndex);
            model.setValue("tax", blueItem.get("tax"), rowIndex);
            model.setValue("taxrate", blueItem.get("taxrate"), rowIndex);
            model.setValue("itemremainredamount", blueItem.get("itemremainredamount"), rowIndex);
            model.setValue("remaindiscountamount", blueItem.get("remaindiscountamount"), rowIndex);
            model.setValue("itemremainredtax", blueItem.get("itemremainredtax"), rowIndex);
            model.setValue("itemremainrednum", blueItem.get("itemremainrednum"), rowIndex);
            model.setValue("rowtype", blueItem.get("rowtype"), rowIndex);
            // The line and invoice primary keys are kept in hidden columns so that click can
            // return them as oriitemid and oriinvoiceid.
            model.setValue("itemfid", blueItem.getPkValue(), rowIndex);
            model.setValue("fid", invoiceDO.getPkValue(), rowIndex);
        }
    }


    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        if ("btnok".equals(control.getKey())) {
            EntryGrid grid = this.getControl("entryentity");
            // Row 0 is used when nothing is selected, and only the first row counts when several
            // are selected.
            int selectRow = 0;
            if (grid.getSelectRows().length > 0) {
                selectRow = grid.getSelectRows()[0];
            }
            IDataModel model = this.getModel();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("oriitemid", model.getValue("itemfid", selectRow));
            jsonObject.put("oriinvoiceid", model.getValue("fid", selectRow));
            jsonObject.put("oriitemseq", model.getValue("blueitemseq", selectRow));
            jsonObject.put("invoicecode", model.getValue("invoicecode", selectRow));
            jsonObject.put("invoiceno", model.getValue("invoiceno", selectRow));
            jsonObject.put("occupystatus", model.getValue("occupystatus", selectRow));
            jsonObject.put("amount", model.getValue("amount", selectRow));
            jsonObject.put("tax", model.getValue("tax", selectRow));
            jsonObject.put("taxrate", model.getValue("taxrate", selectRow));
            jsonObject.put("num", model.getValue("num", selectRow));
            // The remaining amount, tax and number are kept as locals because the price
            // calculation below and taxunitprice both need them.
            BigDecimal itemRemainAmount = (BigDecimal) model.getValue("itemremainredamount", selectRow);
            jsonObject.put("itemremainredamount", itemRemainAmount);
            BigDecimal itemRemainTax = (BigDecimal) model.getValue("itemremainredtax", selectRow);
            jsonObject.put("itemremainredtax", itemRemainTax);
            BigDecimal itemRemainNum = (BigDecimal) model.getValue("itemremainrednum", selectRow);
            jsonObject.put("itemremainrednum", itemRemainNum);
            jsonObject.put("goodsname", model.getValue("goodsname", selectRow));
            jsonObject.put("specification", model.getValue("specification", selectRow));
            jsonObject.put("unit", model.getValue("unit", selectRow));


            // 计算 蓝票份数不为0
            BigDecimal unitPrice = (BigDecimal) model.getValue("unitprice", selectRow);
            // When the remaining number is null or zero, the blue line's own unitprice is returned
            // unchanged.
            if (!MathUtils.isNullOrZero(itemRemainNum)) {
                // 存在充红单价的，使用充红单价
                BigDecimal canRedPrice = (BigDecimal) model.getValue("redprice", selectRow);
                // A non-zero redprice on the row takes priority over every other way of getting
                // the price.
                if (!MathUtils.isNullOrZero(canRedPrice)) {
                    unitPrice = canRedPrice;
                } else {
                    // 无充红单价时, 以剩余可充红的金额和数量，计算负数单价
                    String rowType = (String) model.getValue("rowtype", selectRow);
                    // 行性质为2的行单独处理
                    if ("2".equals(rowType)) {
                        // Lines of row type "2" always get a price from
                        // PriceHelper.calcPriceOrNum, using the remaining amount and number.
                        unitPrice = PriceHelper.calcPriceOrNum(itemRemainAmount, itemRemainNum, true);
                    } else {
                        // 剩余金额未发生变化，不需要动态计算
                        if (itemRemainAmount.setScale(2, 4).compareTo(((BigDecimal)model.getValue("amount", selectRow)).setScale(2, 4)) == 0) {
                            unitPrice = (BigDecimal) model.getValue("unitprice",selectRow);
                        } else {
                            // Example: a remaining number of 2 at a blue price of 50 gives 100; if
                            // 80 remains, the price is recomputed whenever
                            // BigDecimalUtil.compare(100, 80, DIFF_01) returns true.
                            BigDecimal calcAmount = itemRemainNum.multiply(unitPrice);
                            // 剩余数量*蓝票单价 与 可充红金额偏差超限时，按照剩余金额和数量反算单价
                            if (BigDecimalUtil.compare(calcAmount, itemRemainAmount, InvoiceConstant.DIFF_01)) {
                                unitPrice = PriceHelper.calcPriceOrNum(itemRemainAmount, itemRemainNum, true);
                            }
                        }
                    }
                }
            }
            jsonObject.put("remaindiscountamount", model.getValue("remaindiscountamount", selectRow));
            jsonObject.put("unitprice", unitPrice);
            // taxunitprice is always recomputed from remaining amount plus remaining tax and the
            // remaining number, whichever branch set unitprice.
            jsonObject.put("taxunitprice", PriceHelper.calcPriceOrNum(itemRemainAmount.add(itemRemainTax), itemRemainNum, true));

            // The opener receives this object in its close callback, so the data must be set
            // before close is called.
            this.getView().returnDataToParent(jsonObject);
            this.getView().close();
        }
    }


}
