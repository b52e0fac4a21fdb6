/*
 * Prepares and checks imported vehicle invoice rows before the platform stores them. save runs
 * fillAndCheck only when the import option importtype is "new". fillAndCheck builds or reuses the
 * per-thread check state, finds which of the batch's bill numbers already exist in
 * sim_vatinvoice_vehicles, loads the default invoicing point and passes all of it to
 * fillAndvalidBill. That loop fills each row through fillInData, checks it through validBillData
 * and removes failed rows, so super.save receives only the rows that passed. Bill numbers recorded
 * in the thread's check state carry over to later batches on the same thread.
 */
package kd.imc.sim.formplugin.vehicle;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.AsyncCheckDTO;
import kd.imc.sim.common.dto.vehicle.VehicleInvoiceCheckDTO;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.formplugin.issuing.helper.VehicleImportHelper;
import kd.imc.sim.formplugin.vehicle.validator.VehicleInvoiceValidator;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 机动车开票导入功能
 *
 */
public class VehicleDataImportPlugin extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(VehicleDataImportPlugin.class);

    /**
     * Compared with the importtype option in save; only this value turns on the fill and check
     * step.
     */
    public static final String NEW = "new";

    /**
     * Holds the check state for the whole import on this thread, so later save batches on the same
     * thread see the bill numbers and device set from earlier ones. Each import has its own plug-in,
     * so a later import reusing the thread starts with fresh state.
     */
    private ThreadLocal<VehicleInvoiceCheckDTO> checkDtoLocal = new ThreadLocal<>();

    /**
     * Left empty; all row filling and checking happens in save.
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {

    }

    /**
     * 开票点地址相关信息
     */
    private Map<String, String> sellerFieldsOf(SaleAddrAndPayeeDTO saleAddrAndPayeeDTO) {
        // Splits the invoicing point's address text into address and phone, and its bank text into
        // bank name and account; fillInData uses the four map entries as fallback values for
        // issuer, seller and buyer fields.
        final Pair<String, String> addrPhone = AddressSplitHelper.splitAddressAndTel(saleAddrAndPayeeDTO.getInvoiceAddr());
        final Pair<String, String> bankAndAcc = AddressSplitHelper.splitBankAndName(saleAddrAndPayeeDTO.getOpenUserBank());
        HashMap<String, String> sellerFields = new HashMap<>();
        sellerFields.put("saleraddress", addrPhone.getKey());
        sellerFields.put("salerphone", addrPhone.getValue());
        sellerFields.put("salerbankname", bankAndAcc.getKey());
        sellerFields.put("saleraccount", bankAndAcc.getValue());

        return sellerFields;
    }

    /**
     * 填充数据
     */
    private void fillInData(SaleAddrAndPayeeDTO addrAndPayeeDTO, ImportBillData importBillData, Map<String, String> map) {
        // data is the row's own JSON, so every put below changes the imported row in place.
        JSONObject data = importBillData.getData();
        String invoiceType = data.getString("invoicetype");

        // Either used-car invoice type takes this branch; new-vehicle normal types and every other
        // type go to the else branch.
        if (InvoiceType.ALL_E_PAPER_USED_CAR.getDescription().equals(invoiceType) || InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getDescription().equals(invoiceType)) {
            // Drops new-vehicle fields such as certificate and engine numbers so they are not kept
            // on used-car rows.
            String keys = "producingname,certificatenum,importcertificate,commodityinspectionnum,enginenum,version,jqbh,totalton,producingarea,uuid,invoicecopytype";
            removeKey(data, keys.split(","));
            data.put("issuename", addrAndPayeeDTO.getSaleName());
            data.put("issuetaxno", addrAndPayeeDTO.getSaleTaxNo());
            // The electronic account is looked up only when the row leaves it blank; any exception
            // from the lookup is swallowed and the field stays blank.
            if (StringUtils.isBlank(data.getString("account"))) {
                try {
                    String eleAccount = AllEleAuthHelper.getEleAccount(addrAndPayeeDTO.getSaleTaxNo(), true);
                    data.put("account", eleAccount);
                } catch (Exception ignore) {
                }
            }
            // ============买方枚举类型进行转换==============
            String buyerCardType = data.getString("buyercardtype");
            // Card type labels found in cardTypeMap are replaced by the mapped value; values not
            // in the map are kept as typed.
            if (null != VehicleInvoiceValidator.cardTypeMap.get(buyerCardType)) {
                data.put("buyercardtype", VehicleInvoiceValidator.cardTypeMap.get(buyerCardType));
            }
            // 卖方枚举类
            String SalerCardType = data.getString("cardtype");
            if (null != VehicleInvoiceValidator.cardTypeMap.get(SalerCardType)) {
                data.put("cardtype", VehicleInvoiceValidator.cardTypeMap.get(SalerCardType));
            }
            // 开具方信息为空时取默认开票点信息
            if (StringUtils.isBlank(data.getString("issuebankaccount"))) {
                data.put("issuebankaccount", map.get("saleraccount"));
            }
            if (StringUtils.isBlank(data.getString("issuebankname"))) {
                data.put("issuebankname", map.get("salerbankname"));
            }
            if (StringUtils.isBlank(data.getString("issueaddress"))) {
                data.put("issueaddress", map.get("saleraddress"));
            }
            if (StringUtils.isBlank(data.getString("issuephone"))) {
                data.put("issuephone", map.get("salerphone"));
            }
            // The three property labels become codes: 个人 to 1, 企业 to 0, 非企业单位 to 2, for buyer and
            // seller alike; any other value is left as it is.
            if ("个人".equals(data.get("buyerproperty"))) {
                data.put("buyerproperty", "1");
            }
            if ("个人".equals(data.get("salerproperty"))) {
                data.put("salerproperty", "1");
            }
            if ("企业".equals(data.get("buyerproperty"))) {
                data.put("buyerproperty", "0");
            }
            if ("企业".equals(data.get("salerproperty"))) {
                data.put("salerproperty", "0");
            }
            if ("非企业单位".equals(data.get("buyerproperty"))) {
                data.put("buyerproperty", "2");
            }
            if ("非企业单位".equals(data.get("salerproperty"))) {
                data.put("salerproperty", "2");
            }
            // The enterprise nature label, resolved through ResManager, is turned into code 08 or
            // 07 when it matches one of the two labels.
            if (ResManager.loadKDString("二手车经销企业", "VehicleDataImportPlugin_4", "imc-sim-formplugin", new Object[0]).equals(data.getString("usedcarenterprisenature"))) {
                data.put("usedcarenterprisenature", "08");
            }
            if (ResManager.loadKDString("二手车市场", "VehicleDataImportPlugin_5", "imc-sim-formplugin", new Object[0]).equals(data.getString("usedcarenterprisenature"))) {
                data.put("usedcarenterprisenature", "07");
            }
            // When no nature was given, it is taken from the current organisation's enterprise
            // info: tobaccomark 8 gives 08, 9 gives 07, and any other value writes null.
            if (StringUtils.isBlank(data.getString("usedcarenterprisenature"))) {
                DynamicObject currentOrg = BusinessDataServiceHelper
                        .loadSingle(Long.valueOf(RequestContext.get().getOrgId()), "bdm_org");
                if (null != currentOrg) {
// 1.bdm_enterprise 企业信息
                    QFilter qFilter = new QFilter("epinfo", "=",
                            DynamicObjectUtil.getDynamicObjectLongValue(currentOrg.get("epinfo")));
                    // Only the first matching enterprise record is used.
                    DynamicObject[] load = BusinessDataServiceHelper.load("bdm_enterprise_info",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_info", true), qFilter.toArray());
                    if (load.length > 0) {
                        String info = null;
// tobaccomark = 8 二手车经销企业 =9 二手车市场
                        String tobaccomark = load[0].getString("tobaccomark");
                        if ("8".equals(tobaccomark)) {
                            info = "08";
                        }
                        if ("9".equals(tobaccomark)) {
                            info = "07";
                        }
                        data.put("usedcarenterprisenature", info);
                    }
                }

            }
            // Last fallback: a nature still blank after both steps becomes 08.
            if (StringUtils.isBlank(data.get("usedcarenterprisenature"))) {
                data.put("usedcarenterprisenature", "08");
            }

            // The reverse issuing label gives issueway 1; any other value, blank included, gives
            // 0.
            if (ResManager.loadKDString("反向开票", "VehicleDataImportPlugin_3", "imc-sim-formplugin", new Object[0]).equals(data.getString("issueway"))) {
                data.put("issueway", "1");
            } else {
                data.put("issueway", "0");
            }
            String issueway = data.getString("issueway");
            // 二手车销售方/购买方不是个人时，清空国别
            if (!"1".equals(data.getString("salerproperty"))) {
                data.put("nation", null);
            }
            if (!"1".equals(data.getString("buyerproperty"))) {
                data.put("buyernation", null);
            }
            Object usedcarenterprisenature = data.get("usedcarenterprisenature");
            // Only for nature 08 does the default invoicing point become a party: with issueway 0
            // it is the seller, otherwise the buyer. For nature 07 the parties stay as imported.
            if ("08".equals(usedcarenterprisenature)) {
                if ("0".equals(issueway)) {
                    data.put("salername", addrAndPayeeDTO.getSaleName());
                    data.put("salertaxno", addrAndPayeeDTO.getSaleTaxNo());
                    if ("08".equals(data.getString("usedcarenterprisenature"))) {
                        data.put("salerproperty", "0");
                    }
                    if (StringUtils.isBlank(data.getString("saleraccount"))) {
                        data.put("saleraccount", map.get("saleraccount"));
                    }
                    if (StringUtils.isBlank(data.getString("salerbankname"))) {
                        data.put("salerbankname", map.get("salerbankname"));
                    }
                    if (StringUtils.isBlank(data.getString("saleraddress"))) {
                        data.put("saleraddress", map.get("saleraddress"));
                    }
                    if (StringUtils.isBlank(data.getString("salerphone"))) {
                        data.put("salerphone", map.get("salerphone"));
                    }
                } else {
                    // Reverse issuing: the invoicing point becomes the buyer, the seller is marked
                    // individual (1) and the buyer enterprise (0); buyer address and phone fall
                    // back to the point's values.
                    data.put("buyername", addrAndPayeeDTO.getSaleName());
                    data.put("buyertaxno", addrAndPayeeDTO.getSaleTaxNo());
                    String usedCarEnterpriseNature = data.getString("usedcarenterprisenature");
                    if ("08".equals(usedCarEnterpriseNature)) {
                        data.put("salerproperty", "1");
                        data.put("buyerproperty", "0");
                    }
                    if (StringUtils.isBlank(data.getString("buyeraddr"))) {
                        data.put("buyeraddr", map.get("saleraddress"));
                    }
                    if (StringUtils.isBlank(data.getString("buyerphone"))) {
                        data.put("buyerphone", map.get("salerphone"));
                    }
                }
            }
        } else {
            // New-vehicle normal types drop used-car fields but keep buyerproperty, which defaults
            // to 0 when blank and then has its label converted.
            if (InvoiceType.ALL_E_VEHICLE_NORMAL.getDescription().equals(invoiceType) || InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getDescription().equals(invoiceType)) {
                String keys = "issueway,buyercardtype,cardtype,licenseplatenumber,usedcarenterprisenature,buyernation,nation,vehicleadminname,issuephone,issuebankaccount,issuebankname,issuebankaccount,registernumber,issueaddress,salerproperty";
                removeKey(data, keys.split(","));
                // ================================= 枚举转换
                if (StringUtils.isBlank(data.get("buyerproperty"))) {
                    data.put("buyerproperty", "0");
                }
                if ("个人".equals(data.get("buyerproperty"))) {
                    data.put("buyerproperty", "1");
                }
                if ("企业".equals(data.get("buyerproperty"))) {
                    data.put("buyerproperty", "0");
                }
                if ("非企业单位".equals(data.get("buyerproperty"))) {
                    data.put("buyerproperty", "2");
                }
            } else {
                // Every other type also drops buyerproperty.
                String keys = "issueway,buyerproperty,buyercardtype,cardtype,licenseplatenumber,usedcarenterprisenature,buyernation,nation,vehicleadminname,issuephone,issuebankaccount,issuebankname,issuebankaccount,registernumber,issueaddress,salerproperty";
                removeKey(data, keys.split(","));
            }
            // Unlike the used-car branch, which fills only blanks, the seller fields here are
            // always overwritten with the default invoicing point's values.
            data.put("salername", addrAndPayeeDTO.getSaleName());
            data.put("salertaxno", addrAndPayeeDTO.getSaleTaxNo());
            data.put("saleraccount", map.get("saleraccount"));
            data.put("salerbankname", map.get("salerbankname"));
            data.put("saleraddress", map.get("saleraddress"));
            data.put("salerphone", map.get("salerphone"));

            // Only ALL_E_VEHICLE_NORMAL, not its _ELE variant, gets the account lookup in this
            // branch; lookup errors are swallowed.
            if (InvoiceType.ALL_E_VEHICLE_NORMAL.getDescription().equals(invoiceType) && StringUtils
                    .isBlank(data.getString("account"))) {
                try {
                    String eleAccount = AllEleAuthHelper.getEleAccount(addrAndPayeeDTO.getSaleTaxNo(), true);
                    data.put("account", eleAccount);
                } catch (Exception ignore) {

                }
            }
        }

        // Set on every row whatever its type; orderno gets a fresh UUID per row behind the prefix
        // vehicle_, and billsource is 5.
        data.put("orgid", Long.valueOf(RequestContext.get().getOrgId()));
        data.put("taxorg", IssueInvoiceService.getTaxOrgLongValue(addrAndPayeeDTO.getSaleTaxNo()));
        data.put("createtime", new Date());
        data.put("orderno", "vehicle_" + UUID.next());
        data.put("billsource", "5");
        // A batch number is built only when the row has none, in the form 200_ plus
        // UUID.getBatchNumber() plus _0001.
        if (StringUtils.isBlank(data.getString("batchno"))) {
            data.put("batchno", "200_" + UUID.getBatchNumber() + "_0001");
        }
        data.put("invoicestatus", null);
    }

    /**
     * Removes each named key; a key the JSON lacks is simply skipped.
     */
    private void removeKey(JSONObject json, String... arr) {
        for (String s : arr) {
            json.remove(s);
        }
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        LOGGER.info("VehicleDataImportPluginStart");
        // ctx comes from the base plug-in; for any importtype other than new the rows go to
        // super.save unfilled and unchecked.
        String importType = (String) ctx.getOption().get("importtype");
        if (NEW.equals(importType)) {
            try {
                // Errors are logged and rethrown, so super.save is not reached for this batch.
                fillAndCheck(rowdatas, logger);
            } catch (Exception e) {
                LOGGER.error(e.getMessage(), e);
                throw e;
            }
        }
        // By now rowdatas no longer holds rows that failed a check.
        return super.save(rowdatas, logger);
    }

    void fillAndCheck(List<ImportBillData> rowdatas, ImportLogger logger) {
        // 移除
        Iterator<ImportBillData> it = rowdatas.iterator();
        HashMap<String, List<Integer>> billNoMap;
        VehicleInvoiceCheckDTO checkDto = checkDtoLocal.get();
        HashSet<Object> billNos;

        // First batch on the thread: creates the state with an empty bill number set, bill number
        // map and checked list, and loads the device number set for the current organisation's tax
        // number once; later batches reuse these objects.
        if (checkDto == null) {
            checkDto = new VehicleInvoiceCheckDTO();
            checkDtoLocal.set(checkDto);
            billNos = new HashSet<>();
            billNoMap = new HashMap<>();
            List<Integer> checkedRowList = new ArrayList<>();

            checkDto.setBillNoMap(billNoMap);
            checkDto.setBillNos(billNos);
            checkDto.setCheckedList(checkedRowList);

            // 当前授权组织 jsp设备编号
            Set<String> jspSet = VehicleImportHelper.getJspSet(VehicleImportHelper.getCurrentOrgTaxNo(), null);
            checkDto.setJspEquipmentNoSet(jspSet);
        } else {
            billNoMap = checkDto.getBillNoMap();
            billNos = checkDto.getBillNos();
        }

        // Gathers the batch's non-blank bill numbers so a single query can find those already
        // stored.
        HashSet<Object> billSet = new HashSet<>();
        for (ImportBillData rowdata : rowdatas) {
            String billno = rowdata.getData().getString("billno");
            if (StringUtils.isNotBlank(billno)) {
                billSet.add(billno);
            }
        }

        HashSet<Object> repeatBillNos = new HashSet<>();
        // The store is queried only when the batch has at least one bill number.
        if (billSet.size() > 0) {
            QFilter filter = new QFilter("billno", "in", billSet.toArray(new Object[0]));
            // Loads only the billno field; any bill returned means that number already exists.
            DynamicObject[] bills = BusinessDataServiceHelper.load("sim_vatinvoice_vehicles", "billno", filter.toArray());
            for (DynamicObject bill : bills) {
                repeatBillNos.add(bill.getString("billno"));
            }
        }

        // 导入时获取默认开票点 开票人
        SaleAddrAndPayeeDTO saleAddrAndPayeeDTO = TaxUtils.getDefaultAddrAndPayee(null);
        Map<String, String> map = sellerFieldsOf(saleAddrAndPayeeDTO);
        fillAndvalidBill(logger, it, checkDto, billNoMap, billNos, repeatBillNos, saleAddrAndPayeeDTO, map);
    }


    public void fillAndvalidBill(ImportLogger logger, Iterator<ImportBillData> it, VehicleInvoiceCheckDTO checkDto, HashMap<String, List<Integer>> billNoMap, HashSet<Object> billNos, HashSet<Object> repeatBillNos, SaleAddrAndPayeeDTO saleAddrAndPayeeDTO, Map<String, String> map) {
        // Each row is filled before it is validated, so checks see converted codes and defaulted
        // fields. A row whose bill number is already stored fails even when every other check
        // passes; failed rows are logged, removed and counted with logger.fail. Once any row
        // fails, the shared state's success flag is false and nothing here sets it back to true.
        while (it.hasNext()) {
            ImportBillData data = it.next();
            // 填充信息
            fillInData(saleAddrAndPayeeDTO, data, map);
            // 后端校验
            boolean isSuccess = validBillData(data, billNos, logger, billNoMap);

            String billno = data.getData().getString("billno");
            if (repeatBillNos.contains(billno)) {
                isSuccess = false;
                logger.log(data.getStartIndex(), ResManager.loadKDString("该行单据编号已经存在", "VehicleDataImportPlugin_1", "imc-sim-formplugin", new Object[0]));
            }
            if (!isSuccess) {
                checkDto.setCheckSuccess(isSuccess);
                // 验证不通过移除出去
                it.remove();
                logger.fail();
            }
        }
    }

    private boolean validBillData(ImportBillData data, Set<Object> billNos, ImportLogger logger, HashMap<String, List<Integer>> billNoMap) {
        // The row's start index is the position every log message for this row refers to.
        int index = data.getStartIndex();
        JSONObject json = data.getData();
        boolean isValidSuccess = true;
        AsyncCheckDTO dto = new AsyncCheckDTO(true);
        VehicleInvoiceCheckDTO dto2 = new VehicleInvoiceCheckDTO();
        // 校验单据编号
        String billNo = json.getString("billno");
        // 后端校验单据编号是否为空和长度
        String billNoValidResult = VehicleInvoiceValidator.checkNullAndLengthMessage(billNo, 40, ResManager.loadKDString("单据编号", "VehicleDataImportPlugin_0", "imc-sim-formplugin", new Object[0]));
        // appendErrorMessage returns false when the message is non-blank, otherwise the flag as
        // given.
        isValidSuccess = appendErrorMessage(index, logger, billNoValidResult, isValidSuccess);
        // 电子邮箱
        try {
            // checkEmail and checkPhone signal a bad value by throwing MsgException; its message
            // is logged and the row marked failed.
            VehicleInvoiceValidator.checkEmail(json.getString("buyeremail"));
        } catch (MsgException e) {
            appendErrorMessage(index, logger, e.getErrorMsg(), isValidSuccess);
            isValidSuccess = false;
        }
        // 电话
        try {
            VehicleInvoiceValidator.checkPhone(json.getString("recipientphone"));
        } catch (MsgException e) {
            appendErrorMessage(index, logger, e.getErrorMsg(), isValidSuccess);
            isValidSuccess = false;
        }
        // 后端重复校验单据编号
        if (StringUtils.isBlank(billNoValidResult)) {
            billNos.add(billNo);
            List<Integer> list;
            // 后端重复校验单据编号
            if (billNoMap.containsKey(billNo)) {
                list = billNoMap.get(billNo);
                isValidSuccess = appendErrorMessage(index, logger, ResManager.loadKDString("该行单据编号在导入的excel中重复", "VehicleDataImportPlugin_2", "imc-sim-formplugin", new Object[0]), isValidSuccess);

                // For a duplicate the current outcome is passed to commonCheck through dto.
                dto.setSuccess(isValidSuccess);
            } else {
                list = new ArrayList<>();
                billNoMap.put(billNo, list);
            }

            list.add(index);
        }
        // Needs the thread state that fillAndCheck sets before any row is validated; the device
        // set loaded there is handed to commonCheck.
        dto2.setJspEquipmentNoSet(checkDtoLocal.get().getJspEquipmentNoSet());
        dto2.setFrom(VehicleInvoiceCheckDTO.From.ISSUE);
        // commonCheck always runs; the outcome also keeps any earlier failure from the blank,
        // email, phone and duplicate checks.
        isValidSuccess = VehicleImportHelper.commonCheck(logger, data, dto, dto2) && isValidSuccess;
        return isValidSuccess;
    }

    /**
     * Only ever lowers the flag: a blank message returns isSuccess unchanged, a non-blank one is
     * logged for the row and returns false.
     */
    private boolean appendErrorMessage(int rowIndex, ImportLogger logger, String errorMessage, boolean isSuccess) {
        if (StringUtils.isNotBlank(errorMessage)) {
            logger.log(rowIndex, errorMessage);
            isSuccess = false;
        }

        return isSuccess;
    }

}
