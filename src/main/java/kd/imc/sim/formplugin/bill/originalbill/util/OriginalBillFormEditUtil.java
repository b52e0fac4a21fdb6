package kd.imc.sim.formplugin.bill.originalbill.util;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.helper.RelationHelper;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.formplugin.bill.originalbill.util.Dto.CheckResult;

/**
 * 发票申请单编辑校验工具
 */
public class OriginalBillFormEditUtil {

    /**
     * 红字普票（税控普票）校验：冲红原因、蓝票号码必填；按蓝票号码找到蓝票时补全蓝票代码、种类和开票日期
     *
     * @param bills        申请单
     * @param isBatch      批量时校验全部单据，否则遇到第一张有错的单据即停止
     * @param fillBlueInfo 是否从蓝票补全蓝票信息
     */
    public static CheckResult checkNormalRedReasonInfo(DynamicObject[] bills, Boolean isBatch, Boolean fillBlueInfo) {
        CheckResult result = new CheckResult();
        for (DynamicObject bill : bills) {
            if (!"-1".equals(bill.getString("billproperties")) || !InvoiceUtils.isNormalInvoice(bill.getString("invoicetype"))) {
                continue;
            }
            String billNo = bill.getString("billno");
            int errors = result.getErrMsgList().size();
            if (StringUtils.isBlank(bill.get("redreason"))) {
                result.getErrMsgList().add(String.format(ResManager.loadKDString("单据:%s红字普票的冲红原因不能为空", "OriginalBillFormEditUtil_0", "imc-sim-service"), billNo));
            }
            String blueNo = bill.getString("blueinvoiceno");
            if (StringUtils.isBlank(blueNo)) {
                result.getErrMsgList().add(String.format(ResManager.loadKDString("单据:%s红字普票的蓝票号码不能为空", "OriginalBillFormEditUtil_1", "imc-sim-service"), billNo));
            } else if (Boolean.TRUE.equals(fillBlueInfo)) {
                QFilter filter = new QFilter("invoiceno", "=", blueNo);
                if (StringUtils.isNotBlank(bill.get("blueinvoicecode"))) {
                    filter.and("invoicecode", "=", bill.getString("blueinvoicecode"));
                }
                DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "invoicecode,invoicetype,issuetime", filter.toArray());
                if (invoice != null) {
                    fill(bill, "blueinvoicecode", invoice.get("invoicecode"));
                    fill(bill, "blueinvoicetype", invoice.get("invoicetype"));
                    fill(bill, "originalissuetime", invoice.get("issuetime"));
                }
            }
            if (!Boolean.TRUE.equals(isBatch) && result.getErrMsgList().size() > errors) {
                break;
            }
        }
        return result;
    }

    private static void fill(DynamicObject bill, String field, Object value) {
        if (StringUtils.isBlank(bill.get(field))) {
            bill.set(field, value);
        }
    }

    /**
     * 纸质红字专票：红字信息表编号须为16位数字
     */
    public static void checkBillRedInfoDO(DynamicObject bill) {
        if ("-1".equals(bill.getString("billproperties")) && !bill.getString("infocode").matches("\\d{16}")) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据:%s红字信息表编号须为16位数字", "OriginalBillFormEditUtil_2", "imc-sim-service"), bill.getString("billno")));
        }
    }

    /**
     * 红字确认单校验：数电红字单据的红字确认单须存在；正数单据开具的发票已有红字确认单时不能再操作
     */
    public static void checkBillRedConfirmBillDO(DynamicObject bill) {
        String billNo = bill.getString("billno");
        String infoCode = bill.getString("infocode");
        if ("-1".equals(bill.getString("billproperties"))) {
            if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) && StringUtils.isNotBlank(infoCode)
                    && !QueryServiceHelper.exists("sim_red_confirm_bill", new QFilter("number", "=", infoCode).toArray())) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据:%1$s的红字确认单%2$s不存在", "OriginalBillFormEditUtil_3", "imc-sim-service"), billNo, infoCode));
            }
            return;
        }
        DynamicObject[] invoices = RelationHelper.loadInvoiceByBills(new DynamicObject[]{bill});
        if (invoices.length == 0) {
            return;
        }
        Object[] invoiceNos = Arrays.stream(invoices).map(i -> i.getString("invoiceno")).toArray();
        DynamicObject confirm = QueryServiceHelper.queryOne("sim_red_confirm_bill", "number", new QFilter("originalinvoiceno", "in", invoiceNos).toArray());
        if (confirm != null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据:%1$s开具的发票已有红字确认单%2$s", "OriginalBillFormEditUtil_4", "imc-sim-service"), billNo, confirm.getString("number")));
        }
    }

    /**
     * 来源系统保存的数据校验：每行金额与税额之和须等于含税金额
     */
    public static void systemSourceSaveDataCheck(DynamicObject bill) {
        DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < items.size(); i++) {
            DynamicObject item = items.get(i);
            BigDecimal sum = item.getBigDecimal("amount").add(item.getBigDecimal("tax"));
            if (sum.compareTo(item.getBigDecimal("taxamount")) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s第%2$s行金额与税额之和不等于含税金额", "OriginalBillFormEditUtil_5", "imc-sim-service"), bill.getString("billno"), i + 1));
            }
        }
    }
}
