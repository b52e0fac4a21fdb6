/*
 * Callback handlers for the workbench. After the buyer title list closes, the chosen title is
 * looked up and its fields are sent to the "process/openbuyerlist" control. Confirm-box results
 * are forwarded to BillProcessTabUtil. A split by quantity is computed and packed into maps for
 * the caller. CallBackAnnotation binds each handler to a callback id and kind.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.callback;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.dto.split.SplitRequestDTO;
import kd.imc.bdm.common.dto.split.SplitResponseDTO;
import kd.imc.bdm.common.helper.SplitRuleHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.event.AbstractBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;

/**
 * 工作台回调
 */
public class OriginalBillWorkbenchCallBack {

    /** 选择购方抬头（bdm_invice_title_strate）后把抬头信息发回控件 */
    public void queryBuyerReturn(AbstractFormPlugin that, ListSelectedRowCollection rows) {
        // Only the first selected row is used, and seven title fields are read.
        DynamicObject buyer = QueryServiceHelper.queryOne("bdm_invice_title_strate", "taxno,name,addr,openingbank,mobilephone,email,buyertype",
                new QFilter("id", "=", rows.get(0).getPrimaryKeyValue()).toArray());
        AbstractBillWorkbenchCustomEvent.updateCustomControl(that, DynamicObjectUtil.dynamicObjectToMap(buyer), "process/openbuyerlist");
    }

    @CallBackAnnotation(value = "process/openbuyerlist", callback = CallBackEnum.CLOSED)
    public void queryBuyerCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // Null return data means the list was closed without a selection, so nothing is sent.
        if (event.getReturnData() != null) {
            queryBuyerReturn(that, (ListSelectedRowCollection) event.getReturnData());
        }
    }

    @CallBackAnnotation(value = "common/show_confirm", callback = CallBackEnum.CONFIRM)
    public void showConfirmCallBack(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        BillProcessTabUtil.handleCustomEventShowConfirm(that, event);
    }

    /**
     * 按数量拆分（返回 billid 与每张发票的数量 quantity）：单据明细依次装入发票，每张发票至多 quantity 个单位，
     * 结果为 invoiceList、invoiceRelationMap（按单据 id）与 ruleCode
     */
    public Map<String, Object> getSplitByQuantityMap(AbstractFormPlugin that, Map<String, Object> returnData, boolean isAllE) {
        // Loads the bill named by "billid" and asks the split rule helper for a quantity split.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(returnData.get("billid"), "sim_original_bill");
        SplitRequestDTO request = new SplitRequestDTO();
        request.setBill(bill);
        request.setRuleCode("imc_split_by_quantity");
        // Going through String.valueOf accepts the quantity as a number or a string. For example,
        // 5 becomes "5" and then BigDecimal 5.
        request.setAmounts(Collections.singletonList(new BigDecimal(String.valueOf(returnData.get("quantity")))));
        SplitResponseDTO response = SplitRuleHelper.split(request);
        List<Map<String, Object>> invoices = DynamicObjectUtil.dynamicObjectslist2ListMap(response.getInvoices());
        // For all-electronic invoices, the bill and the invoice maps are passed to
        // allEleSpecialData before packing.
        if (isAllE) {
            AbstractBillWorkbenchCustomEvent.allEleSpecialData(bill, invoices);
        }
        Map<String, Object> map = new HashMap<>(4);
        // Both maps have a single entry keyed by the bill id, so the result always covers exactly
        // one bill.
        map.put("invoiceList", Collections.singletonMap(bill.getString("id"), invoices));
        map.put("invoiceRelationMap", Collections.singletonMap(bill.getString("id"),
                AbstractBillWorkbenchCustomEvent.relations2ListMap(response.getRelations())));
        map.put("ruleCode", "imc_split_by_quantity");
        return map;
    }
}
