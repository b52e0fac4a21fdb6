/*
 * Holds save-time checks for original bills that other save plugins can share. The operation first
 * loads every sim_original_bill field, and the static checks then read from the loaded bill. A
 * bill with a blue invoice number that is neither special nor fully electronic is checked against
 * what the matching sim_vatinvoice in the same org still allows to be flushed red. Special paper
 * bills need an applicant, and every other bill goes through the red-reason check. setBillTaxRate
 * copies the single distinct entry tax rate onto the header, or clears it.
 */
package kd.imc.sim.formplugin.bill.originalbill.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;
import kd.imc.sim.formplugin.bill.originalbill.util.OriginalBillFormEditUtil;

import org.apache.commons.collections.CollectionUtils;

public abstract class AbstractOriginalBillSavePlugin extends AbstractOperationServicePlugIn {

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the sim_original_bill field keys to the loaded set so that fields such as
        // blueinvoiceno, surplusamount and billtaxrate are present on the data entities the checks
        // read.
        e.getFieldKeys().addAll(PropertieUtil.addFieldKey("sim_original_bill", true));
    }

    /**
     * Throws KDBizException when the bill's absolute surplus amount or tax is larger than what the
     * blue invoice can still flush red. For example, remainredamount 100 with surplusamount -120
     * fails because 100 < 120, while an equal value passes.
     */
    public static void checkNormalRedBlueInvoiceSurplusAmount(DynamicObject originBillDynamicObject) {
            String blueInvoiceNo = originBillDynamicObject.getString("blueinvoiceno");
            String invoiceType = originBillDynamicObject.getString("invoicetype");
            if (StringUtils.isBlank(blueInvoiceNo) || InvoiceUtils.isSpecialInvoice(invoiceType) || InvoiceUtils.isAllEInvoice(invoiceType)) {
                // 未填写蓝票号码或为专票、全电票 直接退出
                return;
            }
            // 冲红原因查询已开蓝票的可冲红金额
            QFilter qFilter = new QFilter("invoiceno", "=", blueInvoiceNo);
            // Lookup is limited to the bill's own org.
            qFilter.and("orgid", "=", DynamicObjectUtil.getDynamicObjectLongValue(originBillDynamicObject.get("orgid")));
            // 获取可冲红金额
            DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "remainredamount,canredtaxamount", qFilter.toArray());
            // If no invoice with this number exists in the bill's org, there is nothing to compare
            // against, and the save goes on.
            if (null == invoice) {
                return;
            }
            BigDecimal remainRedAmount = invoice.getBigDecimal("remainredamount");
            BigDecimal canRedTaxAmount = invoice.getBigDecimal("canredtaxamount");
            // 校验剩余可冲红金额
            if (remainRedAmount.compareTo(BigDecimalUtil.abs(originBillDynamicObject.getBigDecimal("surplusamount"))) < 0) {
                // The remaining amount in the message is rounded to two decimals with rounding
                // mode 4 (half-up), so 99.995 shows as 100.00.
                throw new KDBizException(String.format(ResManager.loadKDString("剩余可红冲金额必须大于拟开红票金额,对应蓝票剩余可红冲金额为：%s", "AbstractOriginalBillSavePlugin_0", "imc-sim-formplugin", new Object[0]), remainRedAmount.setScale(2, 4)));
            }
            // 校验剩余可冲红税额
            if (canRedTaxAmount.compareTo(BigDecimalUtil.abs(originBillDynamicObject.getBigDecimal("surplustax"))) < 0) {
                // This tax check is reached only when the amount check passed, so at most one of
                // the two messages is raised per call.
                throw new KDBizException(String.format(ResManager.loadKDString("剩余可红冲税额必须大于拟开红票税额,对应蓝票剩余可红冲税额为：%s", "AbstractOriginalBillSavePlugin_1", "imc-sim-formplugin", new Object[0]), canRedTaxAmount.setScale(2, 4)));
            }
    }

    /**
     * Special invoices that are not ele-paper get only the applicant check. Every other bill,
     * including special ele-paper ones, goes through checkNormalRedReasonInfo.
     */
    protected static void billSavePluginCheckRed(DynamicObject dynamicObject) {
        if (InvoiceUtils.isSpecialInvoice(dynamicObject.getString("invoicetype")) && !AllEleAuthHelper.isElePaper(dynamicObject.get("iselepaper"))) {
            // 专票填写了蓝票代码或信息表编号时必须填写申请方
            if ("-1".equals(dynamicObject.getString("billproperties")) && (StringUtils.isNotBlank(dynamicObject.getString("blueinvoicecode")) || StringUtils.isNotBlank(dynamicObject.getString("infocode"))) && StringUtils.isBlank(dynamicObject.getString("applicant"))) {
                // This applies only when billproperties is "-1" and either the blue invoice code
                // or the info code is filled. The billno in the message shows which bill failed
                // when several are saved.
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%s未填写申请方", "AbstractOriginalBillSavePlugin_2", "imc-sim-formplugin", new Object[0]), dynamicObject.getString("billno")));
            }
        } else {
            // 校验冲红原因
            CheckResult result = OriginalBillFormEditUtil.checkNormalRedReasonInfo(new DynamicObject[]{dynamicObject}, Boolean.FALSE, Boolean.TRUE);
            // 当冲红原因校验失败
            ArrayList<String> errMsgList = result.getErrMsgList();
            if (!errMsgList.isEmpty()) {
                // Only the first collected message is thrown, so further problems in the same bill
                // show up on later saves.
                throw new KDBizException(errMsgList.get(0));
            }
        }
    }

    /**
     * 设置单据税率，分录税率唯一时取该税率，否则置空
     */
    public static void setBillTaxRate(DynamicObject bill) {
        // 先判断是否有相关字段
        if (DynamicObjectUtil.checkDynamicObjectHasField(bill, "billtaxrate") && DynamicObjectUtil.checkDynamicObjectHasField(bill, "sim_original_bill_item")) {
            // 获取分录信息
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            // A null or empty entry collection clears the header rate instead of leaving an
            // earlier value in place.
            if (CollectionUtils.isEmpty(items)) {
                bill.set("billtaxrate", null);
                return;
            }
            Set<String> taxRateSet = new HashSet<>(4);
            // 判断是否有字段 taxrate
            if (!DynamicObjectUtil.checkDynamicObjectHasField(items.get(0), "taxrate")) {
                bill.set("billtaxrate", null);
                return;
            }
            for (DynamicObject item : items) {
                taxRateSet.add(item.getString("taxrate"));
            }
            // For example, rates 13, 13 give the set {13}, and billtaxrate becomes 13. Rates 13
            // and 6 give two values, and the header rate is cleared.
            bill.set("billtaxrate", taxRateSet.size() == 1 ? taxRateSet.toArray()[0] : null);
        }
    }
}
