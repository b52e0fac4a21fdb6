/*
 * Turns selected sim_declaration_bill records into target bills with sim_original_bill_item rows
 * during a push conversion, working through three callbacks that the conversion framework calls in
 * order. beforeBuildRowCondition checks each selected source bill and stores the ids of bills that
 * fail as a JSON string in the option variable "failPks". afterBuildQueryParemeter reads that
 * variable to leave those ids out of the source query, and it registers the source fields that
 * afterConvert and setRemark later read through getFldProperties. afterConvert runs goods
 * matching, then for each item splits the tax-inclusive amount into net amount, tax and unit
 * prices, builds the remark, matches buyer titles, fills in seller data, and applies the drawer
 * and split/merge rules.
 */
package kd.imc.sim.formplugin.decalaration.convert;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.ReducedHelper;
import kd.imc.bdm.common.helper.UnitTestHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.dto.bgd.config.BgdConfig;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.declarationbill.helper.BgdHelper;
import kd.imc.sim.formplugin.match.BillMatchHelper;

public class Bgd2OriginalBillPlugin extends AbstractConvertPlugIn {

    private Log LOGGER = LogFactory.getLog(Bgd2OriginalBillPlugin.class);

    /**
     * Loads only the fields that the checks below read, plus org for the single-organization
     * check. distinct() drops primary keys that repeat across selected rows, so each source bill
     * is loaded and checked only once.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        String fields = "transmodename,tradecurr,dealexchangerate,dealtotalfromamount,dealtotalamount,issuetotalamount,billno,entryid,"
                +
                "items.issueamount,items.taxrate,items.taxratecodeid,items.gname,org";

        DynamicObject[] bgds = BusinessDataServiceHelper.load("sim_declaration_bill", fields, new QFilter("id",
                        "in",
                        selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue)
                                .distinct().toArray())
                .toArray());
        HashSet<Object> orgPks = new HashSet<>();

        // When the config value is "1", a bill that fails is recorded and skipped, and the other
        // bills still convert. Any other value, including a missing one, rethrows the first
        // failure at once, so the bills after it are never checked.
        boolean isPushSuccessBgd = "1".equals(ImcConfigUtil.getValue("onlyPushSuccessBgd", "onlyPushSuccessBgd"));
        HashSet<Long> failPks = new HashSet<>();
        String errorMsg = "";
        try {
            for (DynamicObject bill : bgds) {
                // The org is collected before the checks, so bills that fail still count toward
                // the one-organization rule below.
                orgPks.add(DynamicObjectUtil.getDynamicObjectLongValue(bill.getDynamicObject("org")));
                try {
                    // Each bill goes through the checks in order and stops at the first one that
                    // fails. Each message carries the billno so the user can find the bill.
                    if (StringUtils.isBlank(bill.getString("billno"))) {
                        throw new KDBizException(ResManager.loadKDString("报关单统一编号不能为空", "Bgd2OriginalBillPlugin_0",
                                "imc-sim-formplugin",
                                new Object[0]));
                    }
                    if (StringUtils.isBlank(bill.getString("transmodename"))) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("报关单：%1$s成交方式必填", "Bgd2OriginalBillPlugin_14", "imc-sim-formplugin",
                                        new Object[0]),
                                bill.getString("billno")));
                    }
                    if (StringUtils.isBlank(bill.getString("entryid"))) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("报关单：%1$s出口报关单号必填", "Bgd2OriginalBillPlugin_15", "imc-sim-formplugin",
                                        new Object[0]),
                                bill.getString("billno")));
                    }
                    if (null == bill.getDynamicObject("tradecurr")) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("报关单：%1$s成交币别必填", "Bgd2OriginalBillPlugin_16", "imc-sim-formplugin",
                                        new Object[0]),
                                bill.getString("billno")));
                    }
                    if (BigDecimalUtil.compareZero(bill.getBigDecimal("dealexchangerate"))) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("报关单：%1$s成交汇率必填", "Bgd2OriginalBillPlugin_17", "imc-sim-formplugin",
                                        new Object[0]),
                                bill.getString("billno")));
                    }
                    if (BigDecimalUtil.compareZero(bill.getBigDecimal("dealtotalfromamount"))) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("报关单：%1$s成交总价（原币）必填", "Bgd2OriginalBillPlugin_18", "imc-sim-formplugin",
                                        new Object[0]),
                                bill.getString("billno")));
                    }
                    if (BigDecimalUtil.compareZero(bill.getBigDecimal("dealtotalamount"))) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("报关单：%1$s成交总价（人民币）必填", "Bgd2OriginalBillPlugin_19", "imc-sim-formplugin",
                                        new Object[0]),
                                bill.getString("billno")));
                    }
                    if (BigDecimalUtil.compareZero(bill.getBigDecimal("issuetotalamount"))) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("报关单：%1$s开票总价（人民币）必填", "Bgd2OriginalBillPlugin_20", "imc-sim-formplugin",
                                        new Object[0]),
                                bill.getString("billno")));
                    }
                    DynamicObjectCollection items = bill.getDynamicObjectCollection("items");
                    if (items.size() == 0) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("报关单：%1$s缺少明细", "Bgd2OriginalBillPlugin_21", "imc-sim-formplugin",
                                        new Object[0]),
                                bill.getString("billno")));
                    }
                    // rowSeq is 1-based so the message names the row as the user sees it. For
                    // example, the third item gives row 3.
                    for (int i = 0; i < items.size(); i++) {
                        DynamicObject item = items.get(i);
                        int rowSeq = i + 1;
                        if (BigDecimalUtil.compareZero(item.getBigDecimal("issueamount"))) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("报关单：%1$s第%2$s行明细开票总价（人民币）必填", "Bgd2OriginalBillPlugin_22",
                                            "imc-sim-formplugin", new Object[0]),
                                    bill.getString("billno"), rowSeq));
                        }
                        if (StringUtils.isBlank(item.getString("gname"))) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("报关单：%1$s第%2$s行明细商品名称必填", "Bgd2OriginalBillPlugin_24",
                                            "imc-sim-formplugin", new Object[0]),
                                    bill.getString("billno"), rowSeq));
                        }
                    }
                } catch (KDBizException e1) {
                    // Only the message of the last failure is kept. It becomes the error shown if
                    // every bill fails.
                    failPks.add(bill.getLong("id"));
                    errorMsg = e1.getMessage();
                    if (!isPushSuccessBgd) {
                        throw e1;
                    }
                }

            }
            // The push is aborted when no bill is left to convert. If no bills were loaded, both
            // counts are zero and the exception carries an empty message.
            if (bgds.length == failPks.size()) {
                throw new KDBizException(errorMsg);
            }
            // The failed ids go to afterBuildQueryParemeter through an option variable because the
            // two callbacks share no other state. An empty string means nothing is excluded.
            String failPksStr = "";
            if (failPks.size() > 0) {
                failPksStr = JSONObject.toJSONString(failPks);
            }

            getOption().setVariableValue("failPks", failPksStr);
            // This runs after failPks is stored, so a mixed-organization selection is rejected
            // even when all of its bills passed the checks.
            if (orgPks.size() > 1) {
                throw new KDBizException(
                        ResManager.loadKDString("只能选择同一个组织的报关单进行下推", "Bgd2OriginalBillPlugin_13", "imc-sim-formplugin",
                                new Object[0]));
            }
        } catch (Exception ex) {
            // When UnitTestHelper.isUnitTest() is true, every exception above is swallowed and the
            // conversion goes on.
            if (!UnitTestHelper.isUnitTest()) {
                throw ex;
            }
        }
    }

    /**
     * Excludes the bills that failed in beforeBuildRowCondition and adds the source fields that
     * afterConvert and setRemark read through getFldProperties. A remark key that is not
     * registered here has no property, and setRemark then shows it as an empty string.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        String failPks = getOption().getVariableValue("failPks");
        if (StringUtils.isNotBlank(failPks)) {
            // The JSON array holds the ids from the earlier callback. A "not in" filter on id
            // removes those bills from the conversion query.
            JSONArray failPkArray = JSONObject.parseArray(failPks);
            Set<Object> failPkSet = new HashSet<Object>(failPkArray);
            e.getQFilters().add(new QFilter("id", "not in", failPkSet));
        }

        // 基础资料带出
        e.addSrcField("billno");
        e.addSrcField("entryid");
        e.addSrcField("iedate");
        e.addSrcField("ddate");
        e.addSrcField("ieportname");
        e.addSrcField("ieport");
        e.addSrcField("custrafmodename");
        e.addSrcField("transportinfo");
        e.addSrcField("supvmodecddename");
        e.addSrcField("cutModeName");
        e.addSrcField("contractno");
        e.addSrcField("curtradenationcodename");
        e.addSrcField("custradecountryname");
        e.addSrcField("distinateportname");
        e.addSrcField("despportcodename");
        e.addSrcField("wraptypename");
        e.addSrcField("attadocucdstr");
        e.addSrcField("markno");
        e.addSrcField("packno");
        e.addSrcField("transmodename");
        e.addSrcField("tradecurr");
        e.addSrcField("dealexchangerate");
        e.addSrcField("dealtotalfromamount");
        e.addSrcField("dealtotalamount");
        e.addSrcField("issuetotalamount");
        e.addSrcField("feecurr");
        e.addSrcField("feeexchangerate");
        e.addSrcField("feeMark");
        e.addSrcField("feeamount");
        e.addSrcField("insurcurr");
        e.addSrcField("insurexchangerate");
        e.addSrcField("insurMark");
        e.addSrcField("insurrate");
        e.addSrcField("insurlocalamount");
        e.addSrcField("othercurr");
        e.addSrcField("feerate");
        e.addSrcField("issuefromamount");
        e.addSrcField("tradecurrcode");
        e.addSrcField("org");
        e.addSrcField("issuerule");
        e.addSrcField("issueamount");
        e.addSrcField("taxrate");
        e.addSrcField("taxratecodeid");
        e.addSrcField("gname");
        e.addSrcField("gmodel");
        e.addSrcField("gunitname");
        e.addSrcField("unit1name");
        e.addSrcField("unit2name");
        e.addSrcField("unit2name");
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        // Target headers are fetched by main entity key and items by item entity key. The work
        // below depends on goods matching finishing before the amounts are computed, and on all
        // headers being complete before title, drawer and merge matching run.
        String tgtName = this.getTgtMainType().getName();
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(tgtName);
        Map<String, DynamicProperty> srcfldPro = e.getFldProperties();

        HashMap<String, DynamicObject> billNoMap = new HashMap<>();
        ArrayList<BillVo> billVos = new ArrayList<>();
        ArrayList<DynamicObject> bills = new ArrayList<>();

        //拉取所有币别向map中赋值
        DynamicObject org = null;
        Long orgPk = null;
        // All currencies are loaded once and keyed by primary key to their name. setRemark uses
        // this map to show currency fields by name.
        DynamicObject[] currencys = BusinessDataServiceHelper.load("bd_currency", "number,name", null);
        Map<Object, String> currencyMap = Arrays.stream(currencys)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o.getString("name")));

        // originalBillItems is one flat array of every bill's items. This cursor moves through it
        // in step with each bill's item loop, so the code relies on the array following the same
        // bill order and the same item order within each bill.
        int itemEntitySeq = 0;
        ExtendedDataEntitySet targetExtDataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] originalBillItems = targetExtDataEntitySet.FindByEntityKey("sim_original_bill_item");
        // Goods matching runs over all target bills before the loop below reads each item's
        // taxrate and policycontants.
        goodsMatch(extendedDataEntities);

        //遍历存入关单
        for (ExtendedDataEntity entity : extendedDataEntities) {
            DynamicObject bill = entity.getDataEntity();
            // Header values are read from the first ConvertSource row through the property map,
            // since all rows of one target bill come from one source bill.
            List<DynamicObject> sourceBillRows = ((List<DynamicObject>) entity.getValue("ConvertSource"));
            DynamicObject sourceRow = sourceBillRows.get(0);
            //同报关单的所有商品含税标志都是同一个，所以直接获取第一条选中的关单拿到报关单的含税标志
            String hsbz = bill.getString("hsbz");
            // hsbz equal to "1" (in any letter case) makes remainvalidamount take the
            // tax-inclusive amount; otherwise it takes the net amount.
            boolean isIncludeTax = "1".equalsIgnoreCase(hsbz);
            BigDecimal invoiceAmount = BigDecimal.ZERO;
            BigDecimal totalAmount = BigDecimal.ZERO;
            BigDecimal totalTax = BigDecimal.ZERO;
            // orgPk is reassigned for each bill, but the org object is loaded only for the first.
            // This works because beforeBuildRowCondition allows only one organization.
            orgPk = (Long) srcfldPro.get("org").getValue(sourceRow);
            if (null == org) {
                org = TaxUtils.getOrgDynamicObject(orgPk);
            }
            bill.set("salername", org.getString("epinfo.name"));
            bill.set("salertaxno", org.getString("epinfo.number"));
            //销方银行字段抬头匹配完后再设置
            bills.add(bill);
            // Customs configs visible to the org are loaded again for each bill and keyed by
            // primary key. The source row's issuerule picks the config that drives remarks,
            // specification and unit.
            QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bdm_customs_config", orgPk);
            DynamicObject[] configs = BusinessDataServiceHelper.load("bdm_customs_config",
                    PropertieUtil.getAllPropertiesSplitByComma("bdm_customs_config"), baseDataFilter.toArray());
            Map<Object, DynamicObject> configMap = Arrays.stream(configs)
                    .collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
            DynamicObjectCollection items = bill.getDynamicObjectCollection("sim_original_bill_item");
            Long issueRulePk = (Long) srcfldPro.get("issuerule").getValue(sourceRow);
            DynamicObject issueRule = configMap.get(issueRulePk);
            BgdConfig baseConfig = BgdHelper.getBaseConfig(issueRule);
            //备注获取
            if (StringUtils.isNotBlank(baseConfig.getRemarkKeys())) {
                setRemark(srcfldPro, sourceRow,baseConfig,bill,currencyMap);
            }
            // isAllEle is true for an all-electronic invoice type or when iselepaper is "1". It is
            // passed to PriceHelper for price calculation.
            boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) || "1".equals(bill.getString("iselepaper"));
            int oriItemsLength = items.size();
            for (int i = 0; i < oriItemsLength; i++) {

                ExtendedDataEntity itemConstruct = originalBillItems[itemEntitySeq];
                itemEntitySeq++;

                DynamicObject item = itemConstruct.getDataEntity();

                DynamicObject source = ((List<DynamicObject>) itemConstruct.getValue("ConvertSource")).get(0);

                // The item's amount field arrives tax-inclusive and is split at 2 decimal places,
                // HALF_UP. For example, 113.00 at taxrate "0.13" gives 113 / 1.13 = 100.00 net and
                // 13.00 tax, and 100.00 gives 88.50 net and 11.50 tax. A blank or non-numeric
                // taxrate makes new BigDecimal throw NumberFormatException.
                String taxRate = item.getString("taxrate");
                // 含税金额
                BigDecimal taxAmount = item.getBigDecimal("amount");
                // 不含税金额
                BigDecimal amount = taxAmount.divide(new BigDecimal(taxRate).add(BigDecimal.ONE),
                        2, RoundingMode.HALF_UP);
                // 税额
                BigDecimal tax = taxAmount.subtract(amount);

                String taxationStype = bill.getString("taxationstyle");
                String policyConstants = item.getString("policycontants");

                // For a reduced taxation style with a special calculation, the tax is recomputed
                // from the net amount and replaces the subtraction result. In that case taxAmount
                // may no longer equal amount plus tax.
                if (ReducedHelper.isReduced(taxationStype) && ReducedHelper.isSpecialCalc(policyConstants)) {
                    tax = ReducedHelper.calcTaxWithoutTax(policyConstants, amount);
                }
                // amount is overwritten with the net value here. It must be read as the inclusive
                // value above before this line changes it.
                item.set("taxamount", taxAmount);
                item.set("amount", amount);
                item.set("tax", tax);

                BigDecimal num = item.getBigDecimal("num");
                // Unit prices are set only when num passes the compareZero test, because it is the
                // divisor. Otherwise the prices stay as they came from the conversion.
                if (!BigDecimalUtil.compareZero(num)) {
                    BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(taxAmount, num, isAllEle);
                    BigDecimal unitPrice = PriceHelper.calcPriceOrNum(amount, num, isAllEle);

                    item.set("taxunitprice", taxUnitPrice);
                    item.set("unitprice", unitPrice);
                }

                // With specConfig "1", gmodel is copied into the specification. It is cut to 40
                // characters for all-electronic invoices and to 40 GBK bytes for other types, and
                // a blank value is still written.
                String specConfig = baseConfig.getSpecConfig();
                if ("1".equals(specConfig)) {
                    String specName = (String) srcfldPro.get("gmodel").getValue(source);
                    if (StringUtils.isNotBlank(specName)) {
                        if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype")) && specName.length() > 40) {
                            specName = specName.substring(0, 40);
                        } else if (!InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))
                                && GBKUtils.getGBKLength(specName) > 40) {
                            specName = GBKUtils.cutGBKString(specName, 40);
                        }
                    }
                    item.set("specification", specName);
                    item.set("orispecification", specName);
                }

                // numConfig "3" takes gunitname and "1" takes unit1name. Any other value,
                // including null, takes unit2name.
                String numConfig = baseConfig.getNumConfig();

                if ("3".equals(numConfig)) {
                    Object unitName = srcfldPro.get("gunitname").getValue(source);
                    item.set("unit", unitName);
                } else if ("1".equals(numConfig)) {
                    Object unitName = srcfldPro.get("unit1name").getValue(source);
                    item.set("unit", unitName);
                } else {
                    Object unitName = srcfldPro.get("unit2name").getValue(source);
                    item.set("unit", unitName);
                }
                item.set("oriunit", item.get("unit"));

                // The remaining fields start at the item's full quantity, tax and amount, because
                // nothing has been invoiced yet.
                item.set("remainvalidnum", num);
                item.set("remainvalidtax", tax);
                if (isIncludeTax) {
                    item.set("remainvalidamount", taxAmount);
                } else {
                    item.set("remainvalidamount", amount);
                }

                item.set("oritaxamount", taxAmount);

                // Per-bill sums: invoiceAmount adds the net amounts and totalAmount adds the
                // inclusive ones. For example, items of 113.00 and 226.00 at 13% give 300.00 net,
                // 339.00 inclusive and 39.00 tax.
                invoiceAmount = invoiceAmount.add(amount);
                totalAmount = totalAmount.add(taxAmount);
                totalTax = totalTax.add(tax);
            }
            // The surplus fields start equal to the totals, and oldtotalamount keeps the inclusive
            // total before any later split or merge.
            bill.set("totalamount", totalAmount);
            bill.set("invoiceamount", invoiceAmount);
            bill.set("oldtotalamount", totalAmount);
            bill.set("totaltax", totalTax);
            bill.set("surplustax", totalTax);
            bill.set("surplusamount", invoiceAmount);
            // The map is keyed by billno so the title results below can be written back. With a
            // repeated billno, the later bill replaces the earlier one in the map.
            billNoMap.put(bill.getString("billno"), bill);
            BillVo billVo = new BillVo();
            billVo.setBuyerName(bill.getString("buyername"));
            billVo.setSellerName(bill.getString("salername"));
            billVo.setBillNo(bill.getString("billno"));
            // buyerproperty must hold an integer string; a blank value makes Integer.parseInt
            // throw.
            billVo.setBuyerProperty(Integer.parseInt(bill.getString("buyerproperty")));
            billVo.setOrgId(orgPk);
            billVos.add(billVo);
        }

        // 抬头匹配推送 根据关单抬头获取系统配置抬头
        DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(orgPk);
        // matchInvTitle fills buyer details into the BillVo objects. The loop below reads them
        // back and copies them onto the matching bill by billno.
        InvTitleMatchHelper.matchInvTitle(billVos, true, invTitleSetting);
        for (BillVo billVo : billVos) {
            DynamicObject bill = billNoMap.get(billVo.getBillNo());
            bill.set("buyertaxno", billVo.getBuyerTaxpayerId());
            //销方名称保持配置，不覆盖
            bill.set("buyeraddr", billVo.getBuyerAddressAndTel());
            bill.set("oribuyeraddr", billVo.getBuyerAddressAndTel());
            // The buyer bank is filled from the buyer-bank getter on the BillVo.
            bill.set("buyerbank", billVo.getBuyerBankAndAccount());
            bill.set("oribuyerbank", billVo.getBuyerBankAndAccount());
            bill.set("oribuyername", billVo.getBuyerName());
        }
        //填入销方信息，这部分不应通过设置填充全部
        BillValidaterHelper.setSaleInfo(bills.get(0));

        for (DynamicObject bill:bills) {
            if (StringUtils.isBlank(bill.getString("salerbank"))){
                bill.set("salerbank",bills.get(0).getString("salerbank"));
            }
            if (StringUtils.isBlank(bill.getString("saleraddr"))){
                bill.set("saleraddr",bills.get(0).getString("saleraddr"));
            }
        }

        // 关单下推，应该正常触发抬头分单规则
        BillMatchHelper billMatchHelper = new BillMatchHelper();
        // 获取所有当前组织所有策略
        DynamicObject[] drawerStrategyArr = DrawerStrategyHelper.queryDrawerStrategyByOrg(orgPk);
        // 默认开票策略
        DynamicObject defaultDrawerStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
        defaultDrawerStrategy.set("drawerstrategy", "1,1,1");
        Set<Map.Entry<String, DynamicObject>> entries = billNoMap.entrySet();
        // Drawer matching runs once per entry in billNoMap, after the buyer and seller fields are
        // final.
        for (Map.Entry<String, DynamicObject> entry : entries) {
            billMatchHelper.matchDrawer(entry.getValue(), drawerStrategyArr, defaultDrawerStrategy);
        }
        // 必须进行发票数据合并
        billMatchHelper.matchSplitOrMergeRule(orgPk, bills, "");

    }
    /**
     * 进行商品代码匹配
     * @param extBills
     */
    private void goodsMatch(ExtendedDataEntity[] extBills) {
        // Collects the target headers and matches goods using the orgid of the first bill. An
        // empty input makes bills.get(0) throw IndexOutOfBoundsException.
        ArrayList<DynamicObject> bills = new ArrayList<>();

        for (ExtendedDataEntity entity : extBills) {
            DynamicObject bill = entity.getDataEntity();
            bills.add(bill);
        }
        BgdConfig config = new BgdConfig();
        // Only the tax class code map is set on this fresh BgdConfig before it is handed to
        // BgdHelper.goodsMatch.
        config.setTaxClassCodeObjMap(TaxClassCodeCheckHelper.getTaxClassCodeObjMap());
        BgdHelper.goodsMatch(bills, DynamicObjectUtil.getDynamicObjectLongValue(bills.get(0).get("orgid")),config);
    }
    //按配置拼接备注，多个备注字段用半角逗号隔开，分隔符配置为换行时使用换行符
    private void setRemark(Map<String, DynamicProperty> srcfldPro, DynamicObject sourceRow , BgdConfig baseConfig, DynamicObject bill,Map<Object, String> currencyMap) {
        // Builds invoiceremark from the comma-separated remarkKeys in order. Each value is read
        // from the source row, formatted by field type, optionally given a label, and joined with
        // the configured separator; the result is then cut to the invoice type's length limit.
        String remarkKeys = baseConfig.getRemarkKeys();
        Map<String,String> showFiledsMap=baseConfig.getShowFiledsMap();
        String showFiledsString=baseConfig.getShowFields();
        String[] array = remarkKeys.split(",");
        StringBuilder remarkBuilder = new StringBuilder();
        int lastIndex = array.length - 1;
        HashSet<String> fields = new HashSet<>();
        // These keys hold currency primary keys, and the values are replaced by currency names
        // from currencyMap.
        Collections.addAll(fields,"feecurr","insurcurr","tradecurr","othercurr");
        HashSet<String> decimalValueSet = new HashSet<>();
        HashSet<String> decimal4ValueSet = new HashSet<>();
        // Exchange-rate keys are shown with 4 decimals, and the amount and rate keys in the next
        // set with 2. Both casts assume the value is a BigDecimal.
        Collections.addAll(decimal4ValueSet,"dealexchangerate","feeexchangerate","insurexchangerate","otherexchangerate","dollarexchangerate");
        Collections.addAll(decimalValueSet, "feerate","insurrate","otherrate","feeamount","insurlocalamount","otherlocalamount",
                "dealtotalfromamount","dealtotalamount","issuefromamount","issuetotalamount"
                ,"totalpushamount","totalunpushamount");

        // The keyword value selects the platform line separator; any other configured string is
        // used as it is.
        String splitRemark = "换行".equalsIgnoreCase((baseConfig.getSplitRemark())) ? System.lineSeparator() : baseConfig.getSplitRemark();
        // The configured separator may arrive HTML-escaped, so "&amp;" is turned back into a plain
        // ampersand before it is used to join remark parts.
        if ("&amp;".equals(splitRemark)) {
            splitRemark = "&";
        }
        // j runs in step with i, and a separator is added after every part except the last. For
        // example, "contractno,markno,packno" produces three values joined by two separators.
        int j = 0;
        for (int i = 0; i < array.length; i++) {
            String key = array[i];

            DynamicProperty dynamicProperty = srcfldPro.get(key);
            Object value;
            //源单没有该字段时显示空
            if (null == dynamicProperty) {
                value = "";
            } else {
                value = srcfldPro.get(key).getValue(sourceRow);
            }
            // 金额字段保留两位小数
            if (decimalValueSet.contains(key) ) {
                if (null != value) {
                    // For example, 2000.745 becomes 2000.75, and 1000 (1E+3 after stripping)
                    // becomes 1000.00.
                    value = (((BigDecimal) value).stripTrailingZeros()).setScale(2,RoundingMode.HALF_UP);
                }
            }else if (decimal4ValueSet.contains(key)) {
                // 汇率字段保留四位小数
                if (null != value) {
                    // For example, 7.12345 becomes 7.1235 and 6.5 becomes 6.5000.
                    value = (((BigDecimal) value).stripTrailingZeros()).setScale(4,RoundingMode.HALF_UP);
                }
            } else if(value instanceof BigDecimal) {
                //其他数值去掉末尾的零
                value = (((BigDecimal) value).stripTrailingZeros()).toPlainString();
            }
            //币别基础资料带出的为主键id，再根据id映射到名字即可
            if (fields.contains(key)){
                // A primary key not found in currencyMap becomes null, which the null check below
                // turns into "".
                value = currencyMap.get(value);
            }
            // Other basedata values arrive as objects and are shown by their name field.
            if (value instanceof DynamicObject) {
                DynamicObject curr = (DynamicObject) value;
                value = curr.getString("name");
            }
            // 时间类型格式转换
            if (value instanceof java.util.Date) {
                value = DateUtils.format((java.util.Date) value,"yyyy-MM-dd");
            }
            // 字段值允许为空显示空 否则报空指针
            if (value == null) {
                value = "";
            }
            //成交金额前加币种代码，例如USD 2000.74
            if ("dealtotalfromamount".equals(key)){
                Object currCode = srcfldPro.get("tradecurrcode").getValue(sourceRow);
                value = currCode + " " + value;
            }
            //根据配置为需要备注的字段添加标签，例如将“合同编号：”，“起运地：” 加在配置备注的前面
            String filedValue = showFiledsMap.get(key);
            // The label is put before the value only for keys that have an entry in showFiledsMap.
            if (null!=filedValue){
                value = filedValue + value;
            }

            remarkBuilder.append(value);
            if (j != lastIndex){
                remarkBuilder.append(splitRemark);
            }
            j++;
        }
        String invoiceRemark = remarkBuilder.toString();

        // All-electronic invoices allow 450 characters. Other types allow 230 bytes measured in
        // GBK, where a Chinese character usually takes two bytes.
        if (InvoiceUtils.isAllEInvoice(bill.getString("invoicetype"))){
            if (invoiceRemark.length() > 450){
                invoiceRemark = invoiceRemark.substring(0,450);
            }
        } else if (GBKUtils.getGBKLength(invoiceRemark) > 230) {
            invoiceRemark = GBKUtils.cutGBKString(invoiceRemark, 230);
        }
        bill.set("invoiceremark",invoiceRemark);

    }
}
