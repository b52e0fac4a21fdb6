package kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.table.MatchBillConstant.MatchStatusEnum;
import kd.imc.sim.common.dto.matchconfirm.CheckRedConfirmDTO;
import kd.imc.sim.formplugin.match.BillComprehensiveStatusHelper;
import kd.imc.sim.formplugin.match.RedConfirmMatchHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电工作台（负数单据）：操作批次与手工指定的原蓝票或红字确认单
 */
public class AllEBillTabCustomEvent {

    /** 一次操作的批次号 */
    public String getOperateBatch() {
        return "AllE" + UUID.getBatchNumber();
    }

    /**
     * 单据指定了红字确认单（infocode）或原蓝票（blueinvoiceno）时，按指定的匹配：确认单须可用于匹配单，
     * 原蓝票须存在，其明细按商品名称对应；指定的不可用时报错。未指定的不处理。
     */
    public void autoSpecifyMatchBill(IFormView view, DynamicObject bill, DynamicObject matchBill, boolean isAuto) {
        String infoCode = bill.getString("infocode");
        String blueInvoiceNo = bill.getString("blueinvoiceno");
        if (StringUtils.isNotBlank(infoCode)) {
            DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "id",
                    new QFilter("number", "=", infoCode).toArray());
            if (redConfirm == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字确认单%s不存在", "AllEBillTabCustomEvent_0",
                        "imc-sim-formplugin"), infoCode));
            }
            RedConfirmMatchHelper helper = new RedConfirmMatchHelper();
            CheckRedConfirmDTO check = helper.checkRedConfirmCanUsedByMatchBill(matchBill, redConfirm);
            if (!check.isCanUsed()) {
                throw new KDBizException(check.getErrorMsg());
            }
            helper.updateMatchBillFromMatchDTO(matchBill, check.getResult());
            matchBill.set("matchtarget", "2");
            matchBill.set("matchtype", "2");
            redConfirm.set("occupystatus", "1");
            ImcSaveServiceHelper.save(redConfirm);
        } else if (StringUtils.isNotBlank(blueInvoiceNo)) {
            DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id", new QFilter("invoiceno", "=", blueInvoiceNo)
                    .and("invoicecode", "=", bill.getString("blueinvoicecode")).toArray());
            if (blue == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("原蓝票%s不存在", "AllEBillTabCustomEvent_1",
                        "imc-sim-formplugin"), blueInvoiceNo));
            }
            specifyBlueInvoice(matchBill, blue);
        }
    }

    /** 匹配单各明细对应原蓝票的同名明细，冲抵金额为明细金额 */
    private static void specifyBlueInvoice(DynamicObject matchBill, DynamicObject blue) {
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject item : matchBill.getDynamicObjectCollection("sim_original_bill_item")) {
            DynamicObject blueItem = blue.getDynamicObjectCollection("items").stream()
                    .filter(b -> b.getString("goodsname").equals(item.getString("goodsname"))).findFirst().orElse(null);
            if (blueItem == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("原蓝票%1$s没有商品%2$s", "AllEBillTabCustomEvent_2",
                        "imc-sim-formplugin"), blue.getString("invoiceno"), item.getString("goodsname")));
            }
            DynamicObjectCollection subs = item.getDynamicObjectCollection("subentryentity");
            DynamicObject sub = subs.addNew();
            sub.set("oriinvoiceid", blue.getPkValue());
            sub.set("oriinvoicecode", blue.getString("invoicecode"));
            sub.set("oriinvoiceno", blue.getString("invoiceno"));
            sub.set("oriitemid", blueItem.getPkValue());
            sub.set("oriitemseq", blueItem.get("seq"));
            sub.set("oriitemgoodsname", blueItem.getString("goodsname"));
            sub.set("oriitemspecification", blueItem.getString("specification"));
            sub.set("oriitemunit", blueItem.getString("unit"));
            sub.set("oritaxrate", item.getBigDecimal("taxrate"));
            sub.set("oriitemamount", item.getBigDecimal("amount").abs());
            sub.set("oriitemtax", item.getBigDecimal("tax").abs());
            sub.set("oriitemnum", item.getBigDecimal("num").abs());
            sub.set("oriitemunitprice", blueItem.getBigDecimal("unitprice"));
            sub.set("pushstatus", "-1");
            sub.set("infocode", "");
            item.set("itemmatchstatus", MatchStatusEnum.MATCH_SUCCESS.getCode());
            amount = amount.add(item.getBigDecimal("amount").abs());
            tax = tax.add(item.getBigDecimal("tax").abs());
        }
        matchBill.set("matchamount", amount.negate());
        matchBill.set("matchtax", tax.negate());
        matchBill.set("matchtotalamount", amount.add(tax).negate());
        matchBill.set("matchinvoicenum", 1);
        matchBill.set("matchstatus", MatchStatusEnum.MATCH_SUCCESS.getCode());
        matchBill.set("matchtarget", "0");
        matchBill.set("matchtype", "2");
    }

    /**
     * 保存匹配单及原始单据与它的关联（sim_matchbill_relation），原始单据带上匹配单的匹配状态、批次与综合状态
     *
     * @param isRedConfirm 指定的是红字确认单
     */
    public void saveRelationAndUpdateOriginalBill(DynamicObject matchBill, List<BillRelationDTO> relations, boolean isRedConfirm) {
        ImcSaveServiceHelper.save(matchBill);
        List<DynamicObject> rows = new ArrayList<>(relations.size());
        List<Object> billIds = new ArrayList<>(relations.size());
        for (BillRelationDTO relation : relations) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("sim_matchbill_relation");
            row.set("sbillid", relation.getsBillId());
            row.set("tbillid", relation.gettBillId());
            rows.add(row);
            billIds.add(relation.getsBillId());
        }
        ImcSaveServiceHelper.save(rows);
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "id", new QFilter("id", "in", billIds).toArray());
        for (DynamicObject bill : bills) {
            bill.set("matchstatus", matchBill.getString("matchstatus"));
            bill.set("operatebatch", matchBill.getString("matchbatch"));
        }
        new BillComprehensiveStatusHelper().setBillsComprehensiveStatusByMatchBill(matchBill, bills);
        ImcSaveServiceHelper.save(bills);
    }
}
