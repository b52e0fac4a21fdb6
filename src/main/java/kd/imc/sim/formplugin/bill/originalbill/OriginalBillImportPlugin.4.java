package kd.imc.sim.formplugin.bill.originalbill;
import com.google.common.collect.Sets;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.SaleAddrAndPayeeDTO;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ExcelHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.DrawerStrategyDTO;
import kd.imc.bdm.common.model.FileField;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.model.invoice.CoalTypeCodeEnum;
import kd.imc.sim.untrans.SimFormPluginConstellationUntrans;
import org.apache.poi.ss.usermodel.Row;

public class OriginalBillImportPlugin extends AbstractOriginalBillImportPlugin implements SimFormPluginConstellationUntrans {
    private static final Log LOGGER = LogFactory.getLog(OriginalBillImportPlugin.class);

    /**
     * 校验普通型明细
     *
     * @param fieldMap             字段值
     * @param errMap               错误信息
     * @param isSplit              是否拆分
     * @param isHint               是否提示
     * @param isTobaccoEnterprise  是否卷烟企业
     * @param tobaccoHashSet       卷烟标识
     * @param originalItemMap      明细
     * @param row                  行信息
     * @param isAllEle             全电标识
     * @param originalBill         原始单据
     * @return boolean
     */
    private boolean normalRowType(Map<String, FileField> fieldMap, Map<String, String> errMap,
                                  boolean isSplit, boolean isHint, boolean isTobaccoEnterprise, HashSet<Integer> tobaccoHashSet,
                                  Map<String, Object> originalItemMap, Row row, boolean isAllEle,Map<String, Object> originalBill) {
        boolean checkFlag = true;

        // 明细校验
        if (!checkItemCommon(originalItemMap, fieldMap, errMap, isHint, isSplit)) {
            checkFlag = false;
        }
        String goodsCode = (String) originalItemMap.get("goodscode");
        //获取税收分类代码
        DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(goodsCode);
        if (taxClassCode == null) {
            checkFlag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"), ResManager.loadKDString("该行税收分类编码有误，应为19位有效税收分类编码", "OriginalBillImportPlugin_148", "imc-sim-formplugin", new Object[0]), errMap);
        } else {
            // 补充税收分类编码ID和商品简码
            originalItemMap.put("taxratecodeid", taxClassCode.getPkValue());
            originalItemMap.put("goodssimplename", taxClassCode.getString("simplename"));
            if(TaxUtils.isTobaccoGoods(goodsCode)){
                // Each row adds 1 for tobacco goods and 0 for other goods. The set ends up holding
                // both values when an import mixes the two kinds.
                tobaccoHashSet.add(1);
                // invoicetype must be present, because toString() on a missing value throws.
                // Tobacco rows on fully electronic invoices are accepted even when the enterprise
                // is not a tobacco enterprise.
                if(!InvoiceUtils.isAllEInvoice(originalItemMap.get("invoicetype").toString()) && !isTobaccoEnterprise){
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("goodscode"), ResManager.loadKDString("开具卷烟发票：非卷烟企业，不允许开卷烟明细发票。", "OriginalBillImportPlugin_149", "imc-sim-formplugin", new Object[0]), errMap);
                }
            }else{
                tobaccoHashSet.add(0);
            }

            // 销方非Lqpt渠道且商品编码属于煤炭类时，煤炭种类必填
            if (!EnterpriseHelper.isLqptChannel(originalBill.get("salertaxno") + "") && CoalTypeCodeEnum.coalTypeGoodsCode.contains(goodsCode) && StringUtils.isEmpty(originalItemMap.get("coaltypecode") + "")) {
                checkFlag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("coaltypecode"), ResManager.loadKDString("煤炭种类必填", "OriginalBillImportPlugin_317", "imc-sim-formplugin", new Object[0]), errMap);
            }
        }

        // 校验优惠政策标识和税率
        if (!checkTaxpremarkAndTaxRate(originalItemMap, fieldMap, errMap)) {
            checkFlag = false;
        }

        // 校验数量与单价
        if (!checkPriceNum(originalItemMap, fieldMap, errMap, isAllEle)) {
            checkFlag = false;
        }

        // 校验通过的作为有效的数据进行处理
        if (checkFlag) {

            String specialType = (String) originalItemMap.get("specialtype");
            Object isElePaper = originalItemMap.get("iselepaper");
            boolean elePaper = InvoiceUtils.isAllEInvoice((String) originalItemMap.get("invoicetype")) || AllEleAuthHelper.isElePaper(isElePaper);
            // 全电或电子纸质发票，特定业务类型为E06或E05且行性质为2时，单价与数量不能为空
            if (elePaper && ("E06".equals(specialType) || "E05".equals(specialType)) && "2".equals(originalItemMap.get("rowtype"))) {
                String unitPrice = (String) originalItemMap.get("unitprice");
                if (StringUtils.isBlank(unitPrice)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unitprice"), ResManager.loadKDString("不动产特定业务类型单价不能为空", "OriginalBillImportPlugin_150", "imc-sim-formplugin", new Object[0]), errMap);
                }
                String num = (String) originalItemMap.get("num");
                if (StringUtils.isBlank(num)) {
                    checkFlag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("num"), ResManager.loadKDString("不动产特定业务类型数量不能为空", "OriginalBillImportPlugin_151", "imc-sim-formplugin", new Object[0]), errMap);
                }
            }
        }
        return checkFlag;
    }

    /**
     * 开票人、收款人、复核人
     *
     * @param strategy          开票人策略
     * @param devDynamicObject  开票配置信息
     * @param originalBill      原始单据
     */
    private void fillInDrawerInfo(DrawerStrategyDTO strategy, DynamicObject devDynamicObject, Map<String, Object> originalBill) {
        originalBill.put("drawer",getDrawer(strategy, devDynamicObject, originalBill,"drawer"));
        originalBill.put("payee",getDrawer(strategy, devDynamicObject, originalBill,"payee"));
        originalBill.put("reviewer",getDrawer(strategy, devDynamicObject, originalBill,"reviewer"));
    }
    private String getDrawer(DrawerStrategyDTO strategy, DynamicObject devDynamicObject, Map<String, Object> originalBill,String key) {
        String str = (String) originalBill.get(key);
        // Strategies: "0" is the current user. "1" keeps the imported value, and if it is blank
        // the drawer falls back to the current user while payee and reviewer become empty. "2"
        // reads the device configuration. "3" and "4" use the named user from the strategy. Any
        // other value keeps the imported value unchanged.
        switch (getStrategy(strategy,key)) {
            case "0":
                str = RequestContext.get().getUserName();
                break;
            case "1":
                String currentName = RequestContext.get().getUserName();
                if ("payee".equals(key) || "reviewer".equals(key)) {
                    currentName = "";
                }
                str = StringUtils.isBlank(str) ?  currentName : str;
                break;
            case "2":
                str = devDynamicObject.getString(key);
                break;
            case "3":
            case "4":
                str = getSPecialUser(strategy,key);
                break;
            default:
                break;
        }
        return str;
    }
    //获取策略
    private String getStrategy(DrawerStrategyDTO strategy,String key){
        // A key other than drawer, reviewer or payee falls back to "0", the current user.
        String strategyStr = "0";
        switch (key){
            case "drawer":
                strategyStr =  strategy.getDrawerStrategy();
                break;
            case "reviewer":
                strategyStr =  strategy.getReviewerStrategy();
                break;
            case "payee":
                strategyStr =  strategy.getPayeeStrategy();
                break;
            default:
                break;
        }
        return strategyStr;
    }
    //获取指定人
    private String getSPecialUser(DrawerStrategyDTO strategy,String key){
        String speicialUser = "";
        switch (key) {
            case "drawer":
                speicialUser =  strategy.getDrawerName();
                break;
            case "reviewer":
                speicialUser =  strategy.getReviewerName();
                break;
            case "payee":
                speicialUser =  strategy.getPayeeName();
                break;
            default:
                break;
        }
        return speicialUser;
    }

    /**
     * 校验明细通用校验, 校验项目名称、单位、规格型号
     *
     * @param originalItemMap    明细行
     * @param fieldMap           字段映射
     * @param errMap             错误信息缓存
     * @param isHint             是否确认提示
     * @param isSplit            是否确认拆分
     * @return 是否校验通过
     */
    private boolean checkItemCommon(Map<String,Object>originalItemMap, Map<String, FileField> fieldMap, Map<String, String> errMap, boolean isHint, boolean isSplit) {
        boolean flag = true;
        Row row = (Row) originalItemMap.get("row");
        String goodsName = (String) originalItemMap.get("goodsname");

        if (StringUtils.isBlank(goodsName)) {
            flag = false;
            ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), ResManager.loadKDString("商品名称不能为空", "OriginalBillImportPlugin_152", "imc-sim-formplugin", new Object[0]), errMap);
        }

        String unit = (String) originalItemMap.get("unit");
        // The limit is counted in GBK bytes, not characters, so 11 Chinese characters already
        // reach 22. When split is on, the value is cut quietly. When split is off and isHint is
        // off, an overlong value passes with no error.
        if (StringUtils.isNotBlank(unit) && GBKUtils.getGBKLength(unit) > 22) {
            if (isSplit) {
                originalItemMap.put("unit", GBKUtils.cutGBKString(unit, 22));
            } else {
                if (isHint) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("unit"), ApiErrCodeEnum.INVOICE_OPEN_GOODUNIT.getMsg(), errMap);
                }
            }
        }

        String specification = (String) originalItemMap.get("specification");
        // This uses the same rule as the unit, with a 40 GBK byte limit.
        if (StringUtils.isNotBlank(specification) && GBKUtils.getGBKLength(specification) > 40) {
            if (isSplit) {
                originalItemMap.put("specification", GBKUtils.cutGBKString(specification, 40));
            } else {
                if (isHint) {
                    flag = false;
                    ExcelHelper.setErrorMessage(row, fieldMap.get("specification"), ApiErrCodeEnum.INVOICE_OPEN_SPECIFICATION.getMsg(), errMap);
                }
            }
        }

        // 项目拆分
        String simpleName = "*" + originalItemMap.get("goodssimplename") + "*";
        // With split on, the name is cut to its first 100 characters after the "*simplename*"
        // prefix is added. For example, a 4 character simple name adds 6 characters, so only 94
        // characters of the goods name remain. Without split, only the bare goods name is measured
        // against 100, and a long name is reported only when isHint is set.
        if ((simpleName + goodsName).length() > 100 && isSplit) {
            originalItemMap.put("goodsname", StringUtils.substring(simpleName + goodsName, 0, 100));
        } else {
            if (goodsName != null && goodsName.length() > 100 && isHint) {
                flag = false;
                ExcelHelper.setErrorMessage(row, fieldMap.get("goodsname"), ApiErrCodeEnum.INVOICE_OPEN_GOODNAMELENGTH.getMsg(), errMap);
            }
        }

        return flag;
    }
    /**
     * 匹配原始单据的销方信息、购方抬头及开票项
     *
     * @param invoiceList           发票集合
     * @param saleAddrAndPaye       销方地址及收款人信息
     * @param orgId                 组织id
     */
    private void matchingOriginalBill(List<Map<String, Object>> invoiceList,SaleAddrAndPayeeDTO saleAddrAndPaye, long orgId) {
        try {
            BillValidaterHelper.setSaleInfoByTaxNo(invoiceList, saleAddrAndPaye);
            LOGGER.info("匹配购方抬头：{}", invoiceList.size());
            // 赋值购方抬头
            InvTitleMatchHelper.matchInvTitle(invoiceList, orgId);
            // 赋值商品编码
            boolean goodsInfoSwitch = getGoodsInfoSwitch(orgId);
            boolean isCompletion = MaterialToGoodsInfoHelp.getCompletion(orgId);
            LOGGER.info(String.format("OriginalBillImportPlugin checkOriginalBill: %s", goodsInfoSwitch));
            Map<String, List<DynamicObject>> goodsNameMap = new HashMap<>(invoiceList.size());
            Map<String, List<DynamicObject>> goodsCodeMap = new HashMap<>(invoiceList.size());
            if(goodsInfoSwitch || isCompletion){
                Set<String> codeSet = Sets.newHashSet();
                Set<String> nameSet = Sets.newHashSet();
                Set<String> materialTypeSet = Sets.newHashSet();
                MaterialToGoodsInfoHelp.intiQuerySet(codeSet,nameSet,materialTypeSet,invoiceList);
                MaterialInfoUtil.getInstance(orgId, nameSet, codeSet, materialTypeSet, false);
                goodsNameMap = GoodsInfoCacheHelper.getGoodsInfoList("name", orgId, nameSet);
                goodsCodeMap = GoodsInfoCacheHelper.getGoodsInfoList("number", orgId, codeSet);
            }
            // 同名称明细已匹配到的商品编码
            Map<String, String> checkGoodsCodeMap = new HashMap<>(8);
            if (goodsInfoSwitch) {
                for (Map<String, Object> detail : invoiceList) {
                    String spbm = (String) detail.get("spbm");
                    String goodsName = (String) detail.get("goodsname");
                    // 数据已完整则无需映射开票项
                    if (checkGoodsInfo(detail)) {
                        LOGGER.info(String.format("编号：%s，名称：%s数据已完整，不需要进行开票项映射", spbm, goodsName));
                        continue;
                    }
                    // 先按商品编码、名称匹配开票项
                    fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, false, false);
                    // The row is skipped when either its code or its name is a key in the lookup
                    // maps, whether or not fillInGoodsInfo actually changed the row. Both maps
                    // stay empty when neither switch is on, but this loop runs only when
                    // goodsInfoSwitch is set.
                    if(goodsCodeMap.containsKey(spbm)||goodsNameMap.containsKey(goodsName)){
                        LOGGER.info(String.format("名称作为开票项已经匹配完成，直接返回 code:%s name:%s", spbm, goodsName));
                        continue;
                    }
                    // 记录匹配日志
                    MaterialToGoodsInfoHelp.matchGoodsInfoJournal(detail, spbm, goodsName);
                    // 同名称明细已匹配过商品编码则直接使用
                    String goodsCode = checkGoodsCodeMap.get(goodsName);
                    if(StringUtils.isBlank(goodsCode)){
                        MaterialToGoodsInfoHelp.setGoodsInfoByInstitute(detail, checkGoodsCodeMap);
                    }else {
                        detail.put("goodscode", goodsCode);
                    }
                }
            } else if (isCompletion) {
                boolean isCompletionPolicylogo = MaterialToGoodsInfoHelp.getCompletionPolicylogo(orgId);
                for (Map<String, Object> detail : invoiceList) {
                    fillInGoodsInfo(detail, goodsNameMap, goodsCodeMap, true, isCompletionPolicylogo);
                }
            }
        } catch (MsgException msg){
            throw msg;
        } catch (Exception e) {
            LOGGER.error("开票申请单导入匹配物料异常 " + e.getMessage());
        } finally {
            // This runs on every path, including the rethrow, so the material data loaded by
            // MaterialInfoUtil.getInstance does not outlive this call.
            MaterialInfoUtil.clear();
        }
    }



    // 写入默认的数据
    private void writeDefaultData(Map<String, Object> map) {
        // 默认字段：创建人、机器编号、确认状态、校验状态、拆分状态、优先级、来源
        map.put("creator", RequestContext.get().getUserId());
        map.put("jqbh", getModel().getValue("jqbh"));
        map.put("confirmstate", "0");
        map.put("validstate", "0");
        // These literal codes are the default states for a newly imported bill. The model's jqbh
        // is copied onto every bill in the import.
        map.put("split", "1");
        map.put("priority", "0");
        map.put("billsource", "1");
        map.put("systemsource", "Kingdee_Excel");
        map.put("billsourcetype", "A");
    }

    // 写入主单的数据
    private void writeBillMainData(DynamicObject obj, BigDecimal invoiceAmount, BigDecimal totalTax, BigDecimal totalTaxAmount) {
        obj.set("billdate", new Date());
        obj.set("createdate", new Date());
        obj.set("buyertaxno", obj.getString("buyertaxno").toUpperCase());
        // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, so totals are cut to two decimals with
        // halves rounded away from zero, for example 10.005 becomes 10.01 and -10.005 becomes
        // -10.01. The same rounded value is written to both totalamount and oldtotalamount.
        totalTaxAmount = totalTaxAmount.setScale(2, 4);
        obj.set("totalamount", totalTaxAmount);
        obj.set("oldtotalamount", totalTaxAmount);
        invoiceAmount = invoiceAmount.setScale(2, 4);
        obj.set("invoiceamount", invoiceAmount);
        obj.set("surplusamount", invoiceAmount);
        totalTax = totalTax.setScale(2, 4);
        obj.set("totaltax", totalTax);
        obj.set("surplustax", totalTax);
        // The bill is marked "1" when the rounded total including tax is zero or positive and "-1"
        // when it is negative. A zero total therefore counts as a positive bill.
        obj.set("billproperties", totalTaxAmount.compareTo(BigDecimal.ZERO) >= 0 ? "1" : "-1");
        obj.set("producttype", "1");
    }

    private void writeBillShowConfig(DynamicObject obj,Set<String> importFieLdSet){
        // The system parameter of the current organisation is used when the column was not
        // imported or its cell is empty. A value that was actually imported is never overwritten.
        if (!importFieLdSet.contains("showbuyerbank") || obj.get("showbuyerbank") == null) {
            obj.set("showbuyerbank", SystemParameterHelper.getBdmParameterBoolean(RequestContext.get().getOrgId(), "showbuyerbank"));
        }
        if (!importFieLdSet.contains("showbuyeraddresstel") || obj.get("showbuyeraddresstel") == null) {
            obj.set("showbuyeraddresstel", SystemParameterHelper.getBdmParameterBoolean(RequestContext.get().getOrgId(), "showbuyeraddresstel"));
        }
        if (!importFieLdSet.contains("showsalerbank") || obj.get("showsalerbank") == null) {
            obj.set("showsalerbank", SystemParameterHelper.getBdmParameterBoolean(RequestContext.get().getOrgId(), "showsalerbank"));
        }
        if (!importFieLdSet.contains("showsaleraddresstel") || obj.get("showsaleraddresstel") == null) {
            obj.set("showsaleraddresstel", SystemParameterHelper.getBdmParameterBoolean(RequestContext.get().getOrgId(), "showsaleraddresstel"));
        }
    }

// 写入明细的剩余可开数据
    private void writeRemainAmount(Map<String, Object> originalBill, DynamicObject originalItem) {
        originalItem.set("taxamount", originalItem.getBigDecimal("taxamount").setScale(2, 4));
        originalItem.set("amount", originalItem.getBigDecimal("amount").setScale(2, 4));
        originalItem.set("tax", originalItem.getBigDecimal("tax").setScale(2, 4));

        String hsbz = (String) originalBill.get("hsbz");
        // When hsbz is "0", the remaining amount is the amount without tax. Any other value,
        // including a missing one, uses the amount with tax. All three values were rounded to two
        // decimals just above, before they are copied.
        originalItem.set("remainvalidamount", "0".equals(hsbz) ? originalItem.get("amount") : originalItem.get("taxamount"));
        originalItem.set("remainvalidtax", originalItem.get("tax"));
        originalItem.set("remainvalidnum", originalItem.get("num"));
    }}
