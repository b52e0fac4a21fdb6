/*
 * Extends the automatic matching step. After the parent handler returns the match bills, it asks
 * MatchBillRedHelper to create a red confirmation bill for each one, logging and skipping any bill
 * that fails. It then reads the match-to-invoice relation table for those match bills. When the
 * call comes from a subclass further along the chain, it returns the red confirm bills referenced
 * there; when the call is on this class itself, it returns an empty list.
 */
package kd.imc.sim.schedule.issue.autoissue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.sim.formplugin.match.MatchBillRedHelper;

/**
 * 生成红字确认单
 */
public class BillAutoCreateRedConfirmHandler extends BillAutoMatchHandler {

    private final static Log LOGGER = LogFactory.getLog(BillAutoCreateRedConfirmHandler.class);

    public BillAutoCreateRedConfirmHandler() {
    }

    @Override
    public List<DynamicObject> execute(List<DynamicObject> bills) {
        // 匹配单
        List<DynamicObject> matchBills = super.execute(bills);
        List<DynamicObject> redInvoice = new ArrayList<>(matchBills.size());
        // 生成红字确认单
        MatchBillRedHelper matchBillRedHelper = new MatchBillRedHelper();
        // Each bill is tried on its own, so one failure does not stop the rest.
        for (DynamicObject matchBill : matchBills) {
            try {
                LOGGER.info(String.format("单据编号[%s]，生成红字确认单", matchBill.getString("billno")));
                matchBillRedHelper.matchBillRed(matchBill, redInvoice, "", null);
            } catch (Exception e) {
                LOGGER.error(String.format("匹配单生成红字确认单失败，匹配单编号:%s", matchBill.getString("billno")), e);
            }
        }
        DynamicObjectCollection relations = QueryServiceHelper.query("sim_match_inv_relation",
                "tbillid", OrgHelper.getIdFilter(matchBills.stream()
                        .map((k) -> k.getLong("id")).collect(Collectors.toList()), "sbillid").toArray());
        // This is an exact class check: only subclasses, which go on to upload the bills, need
        // them loaded.
        if (this.getClass().equals(BillAutoCreateRedConfirmHandler.class)) {
            return new ArrayList<>(1);
        }
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load(relations.stream()
                .map((k) -> k.getLong("tbillid"))
                .toArray(), EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"));
        return Arrays.stream(redConfirms).collect(Collectors.toList());
    }
}
