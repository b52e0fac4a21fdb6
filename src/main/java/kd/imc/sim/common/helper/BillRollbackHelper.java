/*
 * Undoes the links between invoice-application bills and the documents made from them. One method
 * frees the source bills and deletes their relations. The other deletes the match bills built for
 * red confirmation forms, together with their relations. Both accept arrays with null slots and
 * return at once when no non-null element remains. In both, relation rows are read before they are
 * deleted, because those rows are the only link used here from the targets back to the bills.
 */
package kd.imc.sim.common.helper;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;

/**
 * 红冲回退：解除开票申请单与下游单据的关系并还原申请单
 */
public class BillRollbackHelper {

    /**
     * 删除申请单与下游单据（entity 的单据，可含空位）的关系（sim_bill_inv_relation：sbillid 申请单、tbillid 下游单据），
     * 还原申请单：清除所用红字确认单编号，综合状态回到已审核（01），明细剩余可开金额、税额、数量恢复为整行
     */
    public void deleteRelateAndRollbackOriginalbill(DynamicObject[] targets, String entity) {
        List<Object> targetPks = pks(targets);
        if (targetPks.isEmpty()) {
            return;
        }
        // Target numbers are kept so that only an infocode pointing at one of these targets is
        // cleared. A bill that uses some other form keeps its code.
        List<String> numbers = Arrays.stream(targets).filter(Objects::nonNull).map(o -> o.getString("number")).collect(Collectors.toList());
        QFilter relationFilter = new QFilter("tbillid", "in", targetPks);
        // Relation rows are read now and deleted at the end, because they are what locates the
        // source bills.
        Object[] billPks = QueryServiceHelper.query("sim_bill_inv_relation", "sbillid", relationFilter.toArray())
                .stream().map(o -> o.get("sbillid")).toArray();
        DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "infocode,comprehensivestatus,hsbz,sim_original_bill_item",
                new QFilter("id", "in", billPks).toArray());
        for (DynamicObject bill : bills) {
            if (numbers.contains(bill.getString("infocode"))) {
                bill.set("infocode", "");
            }
            // Every linked bill is set back to 01, whatever its status was before.
            bill.set("comprehensivestatus", "01");
            for (DynamicObject item : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                // When hsbz is 1, the remaining amount comes from taxamount, otherwise from
                // amount. For example, a line with amount 100, taxamount 113, tax 13, num 2 and
                // hsbz 1 gets remainvalidamount 113, remainvalidtax 13 and remainvalidnum 2.
                item.set("remainvalidamount", item.get("1".equals(bill.getString("hsbz")) ? "taxamount" : "amount"));
                item.set("remainvalidtax", item.get("tax"));
                item.set("remainvalidnum", item.get("num"));
            }
        }
        // The save runs only when some bill was loaded, but the relation rows are deleted either
        // way.
        if (bills.length > 0) {
            ImcSaveServiceHelper.save(bills);
        }
        // Reuses the same tbillid filter, so the relations read above are the ones removed.
        DeleteServiceHelper.delete("sim_bill_inv_relation", relationFilter.toArray());
    }

    /**
     * 删除为这些红字确认单（可含空位）生成的匹配单（sim_match_inv_relation：sbillid 匹配单、tbillid 确认单）
     * 及匹配单与申请单的关系（sim_matchbill_relation：tbillid 匹配单）
     */
    public void deleteRelationAndMatchBill(DynamicObject[] redConfirms) {
        List<Object> confirmPks = pks(redConfirms);
        if (confirmPks.isEmpty()) {
            return;
        }
        QFilter relationFilter = new QFilter("tbillid", "in", confirmPks);
        // distinct drops repeats when one match bill links to several of the given forms.
        List<Object> matchBillPks = QueryServiceHelper.query("sim_match_inv_relation", "sbillid", relationFilter.toArray())
                .stream().map(o -> o.get("sbillid")).distinct().collect(Collectors.toList());
        // Deletes the links from bills to these match bills first, then the match bills
        // themselves. With no match bills, both deletes are skipped.
        if (!matchBillPks.isEmpty()) {
            DeleteServiceHelper.delete("sim_matchbill_relation", new QFilter("tbillid", "in", matchBillPks).toArray());
            DeleteServiceHelper.delete("sim_match_bill", new QFilter("id", "in", matchBillPks).toArray());
        }
        // The match-to-form relations go last, because they served as the lookup for the match
        // bills above.
        DeleteServiceHelper.delete("sim_match_inv_relation", relationFilter.toArray());
    }

    /**
     * Null slots are filtered out before primary keys are read, so sparse arrays are accepted. An
     * empty or all-null array gives an empty list.
     */
    private static List<Object> pks(DynamicObject[] objects) {
        return Arrays.stream(objects).filter(Objects::nonNull).map(DynamicObject::getPkValue).collect(Collectors.toList());
    }
}
