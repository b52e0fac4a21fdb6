package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONObject;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.CheckPhoneEnum;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;

import org.apache.commons.collections.CollectionUtils;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {

    private boolean checkAllEleDeduction(Map<String, String> errMap, Map<String, Object> originalBill, DynamicObject bill, Map<String, FileField> extraFieldMap, Map<String, FileField> fieldMap) {
        //差额征税-差额开票的时候，差额明细必填
        String taxationStyle = (String) originalBill.get("taxationstyle");
        // Bills with any other taxation style need no deduction lines and pass at once.
        if (!TaxedTypeEnum.all_e_deduction.getValue().equals(taxationStyle)) {
            return true;
        }
        // 数据格式校验
        List<Map<String, Object>> deductionList = (List<Map<String, Object>>) originalBill.get("deductions");
        // An all-e-deduction bill with no deduction rows fails, and the error is shown on the
        // taxationstyle column.
        if (CollectionUtils.isEmpty(deductionList)) {
            ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("taxationstyle"), ResManager.loadKDString("征税方式为差额征税-差额开票，差额明细必填", "OriginalBillImportPlugin_244",
                    "imc-sim-formplugin", new Object[0]), errMap);
            return false;
        }
        boolean checkFlag = true;

        HashMap<String, JSONObject> deducInvoiceMap = new HashMap<>();

        for (Map<String, Object> deductionItem : deductionList) {
            Row row = (Row) deductionItem.get("row");
            // The flag holds the result of earlier parsing for this row. The loop still goes on so
            // that every row gets its own error messages.
            if (!(Boolean) deductionItem.get("flag")) {
                checkFlag = false;
            }
            //发票是否已在系统中存在
            boolean flag = false;
            //凭证类型
            String evidenceType = (String) deductionItem.get("evidencetype");
            if (StringUtils.isBlank(evidenceType)) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, extraFieldMap.get("etaxinvoiceno"), ResManager.loadKDString("凭证类型不能为空", "OriginalBillImportPlugin_267", "imc-sim-formplugin", new Object[0]), errMap);
            } else {
                //校验，发票号码、代码是否存在
                // 查询数字发票
                switch (evidenceType) {
                    case "01":
                        // 数电票的校验
                        if (checkMapValueNull(deductionItem, "etaxinvoiceno")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("etaxinvoiceno"), ResManager.loadKDString("数电票号码不能为空", "OriginalBillImportPlugin_245", "imc-sim-formplugin", new Object[0]), errMap);
                            break;
                        }
                        // The code is empty because a digital invoice is looked up by number
                        // alone. The lookup is limited to the current org.
                        QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo("", (String) deductionItem.get("etaxinvoiceno")).and("orgid", "=", RequestContext.get().getOrgId());
                        DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "totalamount", "issuetime"), qFilter.toArray());
                        if (loadSingle != null) {
                            flag = true;
                            // When the invoice is found in the system, its total amount and issue
                            // date are kept. The amount is also written into evidenceamount, which
                            // the checks below read.
                            deductionItem.put("orievidenceamount", loadSingle.getBigDecimal("totalamount"));
                            deductionItem.put("invoicedate", DateUtils.format(loadSingle.getDate("issuetime")));
                            fillInMapValue(deductionItem, "evidenceamount", loadSingle.getBigDecimal("totalamount").stripTrailingZeros().toPlainString());
                        }
                        break;
                    case "02":
                    case "03":
                    case "04":
                        // 按发票代码、号码校验
                        String invoiceCode = (String) deductionItem.get("deductioninvoicecode");
                        String invoiceNo = (String) deductionItem.get("deductioninvoiceno");
                        if (StringUtils.isNotBlank(invoiceCode) && StringUtils.isNotBlank(invoiceNo)) {
                            qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).and("orgid", "=", RequestContext.get().getOrgId());
                            loadSingle = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "totalamount", "issuetime"), qFilter.toArray());
                            if (loadSingle != null) {
                                flag = true;
                                deductionItem.put("orievidenceamount", loadSingle.getBigDecimal("totalamount"));
                                deductionItem.put("invoicedate", DateUtils.format(loadSingle.getDate("issuetime")));
                                fillInMapValue(deductionItem, "evidenceamount", loadSingle.getBigDecimal("totalamount").stripTrailingZeros().toPlainString());
                            }
                        }
                        break;
                    default:
                        break;
                }
                //凭证合计金额必填
                String evidenceAmountStr = (String) deductionItem.get("evidenceamount");
                BigDecimal evidenceAmount = BigDecimal.ZERO;
                if (StringUtils.isBlank(evidenceAmountStr) || !BigDecimalUtil.isNumber(evidenceAmountStr)) {
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidenceamount"), ResManager.loadKDString("凭证合计金额必填", "OriginalBillImportPlugin_246",
                            "imc-sim-formplugin", new Object[0]), errMap);
                    checkFlag = false;
                } else {
                    evidenceAmount = new BigDecimal(evidenceAmountStr);
                }
                //本次扣除金额必填
                String deductionAmountStr = (String) deductionItem.get("deductionamount");
                BigDecimal deductionAmount = BigDecimal.ZERO;
                if (StringUtils.isBlank(deductionAmountStr) || !BigDecimalUtil.isNumber(deductionAmountStr)) {
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionamount"), ResManager.loadKDString("本次扣除金额必填", "OriginalBillImportPlugin_247",
                            "imc-sim-formplugin", new Object[0]), errMap);
                    checkFlag = false;
                } else {
                    deductionAmount = new BigDecimal(deductionAmountStr);
                }
                //本次扣除金额 不能大于凭证合计金额
                if (evidenceAmount.compareTo(BigDecimal.ZERO) != 0 && deductionAmount.compareTo(evidenceAmount) > 0) {
                    ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionamount"), ResManager.loadKDString("本次扣除金额不能大于凭证合计金额", "OriginalBillImportPlugin_248",
                            "imc-sim-formplugin", new Object[0]), errMap);
                    checkFlag = false;
                }


                if (StringUtils.isNotBlank(evidenceType)) {
                    //校验凭证类型是否符合编码规则
                    if (evidenceType.length() != 2 || !evidenceType.startsWith("0")) {
                        ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidencetype"), ResManager.loadKDString("凭证类型错误", "OriginalBillImportPlugin_249",
                                "imc-sim-formplugin", new Object[0]), errMap);
                        checkFlag = false;
                    } else {
                        // Removes every "0". A valid code must leave exactly one digit: "05" gives
                        // "5", "00" gives "" and is rejected. Codes that do not start with "0",
                        // such as "10", are already caught by the length and prefix check above.
                        String substring = evidenceType.replace("0", "");
                        if (substring.length() != 1 || !BigDecimalUtil.isNumber(substring)) {
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("evidencetype"), ResManager.loadKDString("凭证类型错误", "OriginalBillImportPlugin_249",
                                    "imc-sim-formplugin", new Object[0]), errMap);
                            checkFlag = false;
                        }
                    }
                }


                // Reached only when evidenceType is not blank. Codes that fail the format check
                // above still fall through to default, which clears the invoice fields.
                switch (evidenceType) {
                    case "01":
                        if (checkMapValueNull(deductionItem, "invoicedate")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("invoicedate"), ResManager.loadKDString("开票日期不能为空", "OriginalBillImportPlugin_250",
                                    "imc-sim-formplugin", new Object[0]), errMap);
                        }
                        // A digital invoice is identified only by its number, so code and number
                        // are cleared and the stored row does not hold a mix of both.
                        deductionItem.put("deductioninvoicecode", "");
                        deductionItem.put("deductioninvoiceno", "");
                        // Rows that point to the same invoice share one entry in deducInvoiceMap.
                        // When the invoice was found in the system, the deduction is compared to
                        // the original amount by absolute value, so negative amounts are compared
                        // by size.
                        JSONObject json = getJsonObject(deducInvoiceMap, deductionItem, (String) deductionItem.get("etaxinvoiceno"), flag);
                        if (null != json && flag) {
                            BigDecimal orievidenceamount = json.getBigDecimal("orievidenceamount");
                            if (deductionAmount.abs().compareTo(orievidenceamount.abs()) > 0) {
                                // This throws instead of adding a row error, so one deduction that
                                // is too large stops the whole check.
                                throw new MsgException(ResManager.loadKDString("发票代码%1$s、发票号码%2$s,扣除金额超过发票金额", "OriginalBillImportPlugin_261",
                                        "imc-sim-formplugin", new Object[0]));
                            }
                        }
                        break;
                    case "02":
                    case "03":
                    case "04":
                        if (checkMapValueNull(deductionItem, "deductioninvoicecode")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductioninvoicecode"), ResManager.loadKDString("发票代码不能为空", "OriginalBillImportPlugin_252",
                                    "imc-sim-formplugin", new Object[0]), errMap);
                        }
                        if (checkMapValueNull(deductionItem, "deductioninvoiceno")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductioninvoiceno"), ResManager.loadKDString("发票号码不能为空", "OriginalBillImportPlugin_253",
                                    "imc-sim-formplugin", new Object[0]), errMap);
                        }
                        if (checkMapValueNull(deductionItem, "invoicedate")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("invoicedate"), ResManager.loadKDString("开票日期不能为空", "OriginalBillImportPlugin_250",
                                    "imc-sim-formplugin", new Object[0]), errMap);
                        }
                        deductionItem.put("etaxinvoiceno", "");
                        json = getJsonObject(deducInvoiceMap, deductionItem, "" + deductionItem.get("invoicecode") + deductionItem.get("invoiceno"), flag);
                        if (null != json && flag) {
                            BigDecimal orievidenceamount = json.getBigDecimal("orievidenceamount");
                            if (deductionAmount.abs().compareTo(orievidenceamount.abs()) > 0) {
                                throw new MsgException(ResManager.loadKDString("发票代码%1$s、发票号码%2$s,扣除金额超过发票金额", "OriginalBillImportPlugin_261",
                                        "imc-sim-formplugin", new Object[0]));
                            }
                        }

                        break;
                    case "08":
                    case "09":
                        // These codes carry no invoice reference, so the invoice fields are
                        // cleared and the remark is required instead.
                        deductionItem.put("deductioninvoicecode", "");
                        deductionItem.put("deductioninvoiceno", "");
                        deductionItem.put("etaxinvoiceno", "");
                        deductionItem.put("invoicedate", "");
                        if (checkMapValueNull(deductionItem, "deductionremark")) {
                            checkFlag = false;
                            ExcelHelper.setErrorMessage(row, extraFieldMap.get("deductionremark"), ResManager.loadKDString("备注不能为空", "OriginalBillImportPlugin_254",
                                    "imc-sim-formplugin", new Object[0]), errMap);
                        }
                        break;
                    default:
                        deductionItem.put("deductioninvoicecode", "");
                        deductionItem.put("deductioninvoiceno", "");
                        deductionItem.put("etaxinvoiceno", "");
                        deductionItem.put("invoicedate", "");
                        break;
                }
            }
        }


        // The bill's deductions are replaced only when every row passed. On any failure the bill
        // entry is left as it was.
        if (checkFlag) {
            DynamicObjectCollection deductions = bill.getDynamicObjectCollection("deductions");
            // Clearing first means importing again replaces the rows instead of adding to them.
            deductions.clear();
            for (Map<String, Object> deduction : deductionList) {
                DynamicObject billItem = deductions.addNew();
                DynamicObjectUtil.map2DynamicObject(deduction, billItem);
            }
        }

        return checkFlag;
    }

    /**
     * Keeps one entry per invoice key, holding the original amount and the running total of
     * deductions. Items with flag false never create or change an entry. For such an item the
     * existing entry, or null, is returned unchanged.
     */
    private JSONObject getJsonObject(HashMap<String, JSONObject> deduc_invoice_map, Map<String, Object> deductionItem, String key, boolean flag) {
        JSONObject json = deduc_invoice_map.get(key);
        String deductionAmountStr = (String) deductionItem.get("deductionamount");
        BigDecimal deductionAmount = BigDecimal.ZERO;
        // A blank or non-numeric deduction counts as zero, so it adds nothing to the total.
        if (StringUtils.isNotBlank(deductionAmountStr) && BigDecimalUtil.isNumber(deductionAmountStr)) {
            deductionAmount = new BigDecimal(deductionAmountStr);
        }
        if (null == json && flag) {
            json = new JSONObject();
            json.put("orievidenceamount", deductionItem.get("orievidenceamount"));// 原票金额
            json.put("deductionamount", deductionAmount);// 扣除总金额
            deduc_invoice_map.put(key, json);
        } else {
            if (null != json && flag) {
                // 已有该发票重复项，累加扣除金额
                json = deduc_invoice_map.get(key);
                // Adds this row's deduction to the running total. For example, rows of 30 and 20
                // on the same invoice give 50.
                json.put("deductionamount", json.getBigDecimal("deductionamount").add(deductionAmount));
            }
        }
        return json;
    }

    private boolean checkOrigianlBillCustPhoneAndEmail(Map<String, String> errMap, Map<String, Object> originalBill, Map<String, FileField> fieldMap,String checkPhone) {
        String invoiceType = (String) originalBill.get("invoicetype");
        //电子票时，  手机与邮箱至少填一个
        if (InvoiceUtils.isEtcInvoice(invoiceType) && (CheckPhoneEnum.DEFAULT.getCode().equals(checkPhone))) {
            String buyerphone = (String) originalBill.get("buyerphone");
            String buyeremail = (String) originalBill.get("buyeremail");
            // Either contact is enough. The error is shown on the buyerphone column.
            if (StringUtils.isBlank(buyerphone) && StringUtils.isBlank(buyeremail)) {
                ExcelHelper.setErrorMessage((Row) originalBill.get("row"), fieldMap.get("buyerphone"), ResManager.loadKDString("开电子票时交付手机与交付邮箱不能同时为空", "OriginalBillImportPlugin_255",
                        "imc-sim-formplugin", new Object[0]), errMap);
                return false;
            }
        }
        return true;
    }

    /**
     * 根据导入数据数据，填充关联字段
     */
    private void fillInData(List<Map<String, Object>> dataList) {
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> data = dataList.get(i);
            //未填单据编号时，生成默认编号
            String billNo = (String) data.get("billno");
            if (StringUtils.isBlank(billNo)) {
                // The default number uses the current index, which already counts the discount
                // rows inserted so far. It is therefore unique within this list, for example
                // "billno0" or "billno2".
                data.put("billno", "billno" + i);
            }
            // Conversion and defaults run before rowtype and the amounts are read, so the checks
            // below see the converted values.
            convertExcelDataToDbData(data);
            writeDefaultData(data);
            String rowType = (String) data.get("rowtype");
            //折扣行（行性质为折扣时，金额字段为折扣额，及负数，其他字段不填），直接填入折扣行
            if ("1".equals(rowType)) {
                // 折扣金额转为负数
                String discountamount = (String) data.get("amount");
                if (StringUtils.isNotBlank(discountamount) && BigDecimalUtil.isNumber(discountamount)) {
                    // A discount line typed into the sheet is stored as a negative amount with 2
                    // decimals. For example, 3.456 becomes -3.46.
                    BigDecimal bigDecimal = new BigDecimal(discountamount).setScale(2, BigDecimal.ROUND_HALF_UP);
                    if (!MathUtils.bigDecimalIsNegativeValue(bigDecimal)) {
                        bigDecimal = bigDecimal.negate();
                    }
                    data.put("amount", bigDecimal.toPlainString());
                }

                // 上一行为被折扣行
                if (i > 0) {
                    Map<String, Object> mapChange = dataList.get(i - 1);
                    if ("2".equals(mapChange.get("rowtype"))) {
                        mapChange.put("rowtype", "3");
                    }
                }
                clearDiscountRowData(data);
            } else if ("0".equals(rowType)) {
                // 普通票折扣金额直接取折扣金额
                String discountamount = (String) data.get("discountamount");
                if (StringUtils.isNotBlank(discountamount) && BigDecimalUtil.isNumber(discountamount)) {
                    // For "0" rows, the amount comes from the discount amount column, and a blank
                    // or non-numeric value leaves the amount empty.
                    data.put("amount", BigDecimalUtil.transToPoint(discountamount));
                } else {
                    data.put("amount", "");
                }
                clearDiscountRowData(data);
            }
            // clearDiscountRowData always sets rowtype to "1", so the value read from the sheet is
            // put back here. Without this, a "0" row would turn into a discount row.
            data.put("rowtype", rowType);
            //折扣行，新增一行折扣行
            String discountamount = (String) data.get("discountamount");
            if (StringUtils.isNotBlank(discountamount)) {
                // The item row now counts as discounted ("3"). Its discount amount moves to the
                // new row, which clearDiscountRowData marks as "1".
                data.put("discountamount", "");
                data.put("rowtype", "3");
                // The discount row is a copy of the item row, so it keeps the same bill fields
                // such as billno. Clearing fields on the copy leaves the item row unchanged.
                Map<String, Object> discountData = new HashMap<>(data.size());
                data.forEach(discountData::put);
                clearDiscountRowData(discountData);
                discountData.put("tax", "");
                // Rounds half-up to 2 places and always stores the amount as negative. For
                // example, "12.345" becomes 12.35 and then -12.35, while "-5" stays -5.00.
                BigDecimal bigDecimal = new BigDecimal(discountamount).setScale(2, BigDecimal.ROUND_HALF_UP);
                if (!MathUtils.bigDecimalIsNegativeValue(bigDecimal)) {
                    bigDecimal = bigDecimal.negate();
                }
                discountData.put("amount", bigDecimal.toPlainString());
                // Step past the row just inserted so the loop does not treat the new discount row
                // as input and split it again. The list grows as rows are added, and size() is
                // read again on each pass.
                i++;
                // The discount row goes straight after the row it discounts, so the pair stays
                // next to each other.
                dataList.add(i, discountData);
            }
        }
    }

    /**
     * 折扣行，其他的数据需要为空
     */
    private void clearDiscountRowData(Map<String, Object> discountData) {
        discountData.put("unitprice", "");
        discountData.put("taxunitprice", "");
        discountData.put("num", "");
        discountData.put("rowtype", "1");
        discountData.put("discountamount", "");
        discountData.put("discountrate", "");
        discountData.put("specification", "");
        discountData.put("unit", "");
        discountData.put("deduction", "");
    }
}
