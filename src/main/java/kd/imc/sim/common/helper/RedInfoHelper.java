package kd.imc.sim.common.helper;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.dto.allele.AllEleRedConfirmBillUploadResponseDTO;

/**
 * 红字信息表
 */
public class RedInfoHelper {

    /**
     * 红字专票（税控）校验红字信息表（sim_red_info）：存在，价税合计、税额和销方税号与单据一致
     *
     * @param infoCode 红字信息表编号，为空时不校验
     */
    public static void checkRedInfo(String infoCode, DynamicObject bill) {
        if (StringUtils.isBlank(infoCode) || !"-1".equals(bill.getString("billproperties")) || !InvoiceUtils.isSpecialInvoice(bill.getString("invoicetype"))) {
            return;
        }
        String billNo = bill.getString("billno");
        DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", "infocode,totalamount,totaltax,salertaxno",
                new QFilter("infocode", "=", infoCode).toArray());
        if (redInfo == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s的红字信息表%2$s不存在", "RedInfoHelper_0", "imc-sim-common"), billNo, infoCode));
        }
        if (redInfo.getBigDecimal("totalamount").compareTo(bill.getBigDecimal("totalamount")) != 0
                || redInfo.getBigDecimal("totaltax").compareTo(bill.getBigDecimal("totaltax")) != 0
                || !Objects.equals(redInfo.getString("salertaxno"), bill.getString("salertaxno"))) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据%1$s的价税合计、税额或销方税号与红字信息表%2$s不一致", "RedInfoHelper_1", "imc-sim-common"), billNo, infoCode));
        }
    }

    /**
     * 税号所属的税务组织（企业为该税号的组织）的 id，没有时为 0
     */
    public static long getTaxOrgId(String taxNo) {
        DynamicObject enterprise = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "id", new QFilter("number", "=", taxNo).toArray());
        if (enterprise == null) {
            return 0L;
        }
        DynamicObject org = QueryServiceHelper.queryOne("bdm_org", "id", new QFilter("epinfo", "=", enterprise.get("id")).toArray());
        return org == null ? 0L : org.getLong("id");
    }

    /**
     * 单据的操作错误信息
     */
    public static ValidationErrorInfo buildValidationErrorInfo(DynamicObject bill, String message) {
        return new ValidationErrorInfo("", bill.getPkValue(), 0, 0, ErrorType.FAIL.getCode(), "imc", message, ErrorLevel.Error);
    }

    /**
     * 税局返回该蓝票已有红字信息表（16 位编号）时，由红字确认单生成红字信息表（sim_red_info）
     */
    public static void convertRedConfirmBillToRedInfo(DynamicObject redConfirm, AllEleRedConfirmBillUploadResponseDTO response) {
        DynamicObject redInfo = BusinessDataServiceHelper.newDynamicObject("sim_red_info");
        for (String field : new String[]{"org", "applicant", "orderno", "salertaxno", "salername", "buyertaxno", "buyername",
                "originalinvoicecode", "originalinvoiceno", "invoicetype", "invoiceamount", "totaltax", "totalamount"}) {
            redInfo.set(field, redConfirm.get(field));
        }
        redInfo.set("infocode", response.getRedConfirmBillNo());
        for (DynamicObject item : redConfirm.getDynamicObjectCollection("items")) {
            DynamicObject infoItem = redInfo.getDynamicObjectCollection("items").addNew();
            item.values().forEach((name, value) -> {
                if (!"id".equals(name)) {
                    infoItem.set(name, value);
                }
            });
        }
        SaveServiceHelper.save(new DynamicObject[]{redInfo});
    }

    /** 单据所填的红字信息表编号（逗号分隔）须都是本组织已有的红字信息表 */
    public static void checkRedInfoNotNull(String infoCodes, DynamicObject bill) {
        for (String infoCode : infoCodes.split(",")) {
            QFilter filter = new QFilter("infocode", "=", infoCode).and("org", "=", DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")));
            if (!QueryServiceHelper.exists("sim_red_info", filter.toArray())) {
                throw new KDBizException(String.format(ResManager.loadKDString("红字信息表%s不存在", "RedInfoHelper_2", "imc-sim-common"), infoCode));
            }
        }
    }
}
