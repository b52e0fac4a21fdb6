/*
 * Drives a dialog where each row, built from one match bill passed in the "data" custom parameter,
 * is assigned either a blue invoice (matchtype "0") or one or more red-letter confirmation bills
 * (matchtype "1"). Clicking the infocode or blueinvoiceno field caches the selected row index and
 * opens a chooser, and closedCallBack writes the chosen value back into that row. On btn_ok,
 * specifyDataProcess checks every row while holding a per-org distributed lock. saveSpecifyData
 * then marks the chosen invoices and confirmation bills occupied, saves them and hands the built
 * sim_match_bill objects back to the parent view. The "data" and "orgid" custom parameters are
 * read by several methods.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.service.WideInvoiceSevice;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.originalbill.control.InvoiceOriginalFormControl;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;

/**
 * @ClassName InvoiceSpecifyWorkbenchPlugin
 * @Description 发票指定页面插件
 */
public class InvoiceSpecifyWorkbenchPlugin extends AbstractFormPlugin {

    /**
     * 匹配类型 0-蓝票 1-红字确认单
     */
    private static final String MATCH_TYPE = "matchtype";

    /**
     * 进项发票类型
     */
    private static final String[] PURCHASE_LIST = new String[]{"02", "E16", "E24"};

    /**
     * Both text-edit keys and btn_ok arrive in click under their own keys, so the switch there
     * must use the same strings.
     */
    @Override
    public void registerListener(EventObject e) {
        InvoiceOriginalFormControl.addTextEditClickListener(this, "infocode", "blueinvoiceno");
        addClickListeners("btn_ok");
    }

    @Override
    public void click(EventObject evt) {
        // Both chooser cases take the first selected grid row, so they expect a row to be selected
        // when the field is clicked.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        EntryGrid entryEntity = this.getView().getControl("entryentity");
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("entryentity");
        switch (key){
            case "infocode" :
                // The row index goes into the page cache because the chooser answers later through
                // closedCallBack, which reads "selectRow" to know which row to fill.
                this.getPageCache().put("selectRow", String.valueOf(entryEntity.getSelectRows()[0]));
                this.openRedConfirmBillView(entrys.get(entryEntity.getSelectRows()[0]));
                break;
            case "blueinvoiceno":
                this.getPageCache().put("selectRow", String.valueOf(entryEntity.getSelectRows()[0]));
                this.openVatInvoiceListView(entrys.get(entryEntity.getSelectRows()[0]));
                break;
            case "btn_ok":
                this.specifyDataProcess();
                break;
        }
    }
    /**
     * 指定数据
     */
    private void specifyDataProcess(){
        // The "orgid" parameter keys the lock and restricts the blue invoice lookup to the same
        // org.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        String orgId = params.get("orgid").toString();
        // The lock is per org, so two submissions for the same org cannot check and occupy bills
        // at the same time; try-with-resources releases it. If tryLock fails within the timeout,
        // the method returns without any message.
        try (DLock lock = DLock.create("SpecifyMatch:" + orgId)) {
            if (!lock.tryLock(1000)) {
                return;
            }
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // Each chosen blue invoice number goes into this set and also raises blueNum. After
            // the loop a size smaller than the count means a repeat, e.g. rows choosing A, B, A
            // give size 2 against count 3.
            Set<String> blueInvoice = Sets.newHashSetWithExpectedSize(0);
            Set<String> redConfirm = Sets.newHashSetWithExpectedSize(0);
            int blueNum = 0;
            int redNum = 0;
            // Maps matchbillid to the invoice or confirmation bills loaded for that row, which
            // saveSpecifyData reads back by the same key.
            Map<String, DynamicObjectCollection> specifyDataCollection = Maps.newHashMapWithExpectedSize(0);
            for(DynamicObject entry : entryEntity){
                // Stays empty for a row whose matchtype is neither "0" nor "1", yet it is still
                // put into the map.
                DynamicObjectCollection objects = new DynamicObjectCollection();
                //指定蓝票
                if("0".equals(entry.getString(MATCH_TYPE))){
                    if (StringUtils.isEmpty(entry.getString("blueinvoiceno")) ||
                            StringUtils.isEmpty(entry.getString("redreason"))){
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，指定蓝票与红冲原因不能为空",
                                        "InvoiceSpecifyWorkbenchPlugin_0", "imc-sim-formplugin"), entry.getString("seq")));
                        return;
                    }
                    String invoiceNo = entry.getString("blueinvoiceno");
                    // The invoice is found by number within the dialog's org only.
                    DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                            PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice",true),
                            new QFilter("invoiceno", "=", invoiceNo).and("orgid", "=", Long.parseLong(orgId)).toArray());
                    if (invoice == null){
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，发票号码填写有误",
                                "InvoiceSpecifyWorkbenchPlugin_4", "imc-sim-formplugin"), entry.getString("seq")));
                        return;
                    }
                    else if ("1".equals(invoice.getString("occupystatus"))){
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%1$s]行，发票[%2$s]已被占用，请重新选择",
                                "InvoiceSpecifyWorkbenchPlugin_10", "imc-sim-formplugin"), entry.getString("seq"), invoiceNo));
                        return;
                    }
                    else if (entry.getBigDecimal("amount").abs().compareTo(invoice.getBigDecimal("remainredamount").abs()) != 0){
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，指定蓝票金额与填写金额不匹配",
                                "InvoiceSpecifyWorkbenchPlugin_5", "imc-sim-formplugin"), entry.getString("seq")));
                        return;
                    }
                    else if(entry.getBigDecimal("tax").abs().compareTo(invoice.getBigDecimal("canredtaxamount").abs()) != 0){
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，指定蓝票税额与填写税额不匹配",
                                "InvoiceSpecifyWorkbenchPlugin_8", "imc-sim-formplugin"), entry.getString("seq")));
                        return;
                    }
                    objects.add(invoice);
                    blueInvoice.add(entry.getString("blueinvoiceno"));
                    blueNum++;
                }
                //指定红字确认单
                if("1".equals(entry.getString(MATCH_TYPE))){
                    if(StringUtils.isEmpty(entry.getString("infocode"))){
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，指定红字确认单不能为空",
                                "InvoiceSpecifyWorkbenchPlugin_1", "imc-sim-formplugin"), entry.getString("seq")));
                        return;
                    }
                    // infocode holds comma-separated bill numbers, e.g. "R1, R2" becomes
                    // ["R1","R2"] after trimming, and each counts toward redNum for the repeat
                    // check.
                    String[] billNos = entry.getString("infocode").split(",");
                    for(int i = 0; i < billNos.length; i++){
                        billNos[i] = billNos[i].trim();
                        redConfirm.add(billNos[i]);
                        redNum++;
                    }
                    // All bills whose number is in the list are loaded together; the error below
                    // is shown only when the query returns no bill at all.
                    DynamicObject[] redConfirmBills = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                            PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                            new QFilter("number", "in", billNos).toArray());
                    if(redConfirmBills == null || redConfirmBills.length == 0){
                        this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，红字确认单填写有误",
                                "InvoiceSpecifyWorkbenchPlugin_2", "imc-sim-formplugin"), entry.getString("seq")));
                        return;
                    }
                    // Amount and tax are summed across every bill of the row, and any bill already
                    // occupied aborts the whole submit.
                    BigDecimal amount = BigDecimal.ZERO, tax = BigDecimal.ZERO;
                    BigDecimal needAmount = entry.getBigDecimal("amount");
                    for(DynamicObject redConfirmBill: redConfirmBills){
                        if("1".equals(redConfirmBill.getString("occupystatus"))){
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%1$s]行，红字确认单[%2$s]已被占用，请重新选择",
                                    "InvoiceSpecifyWorkbenchPlugin_11", "imc-sim-formplugin"),
                                    entry.getString("seq"), redConfirmBill.getString("number")));
                            return;
                        }
                        amount = amount.add(redConfirmBill.getBigDecimal("invoiceamount"));
                        tax = tax.add(redConfirmBill.getBigDecimal("totaltax"));
                        objects.add(redConfirmBill);
                    }
                    // The tolerance comes from the system parameter "negativebilldiff" of the org
                    // of the first loaded bill.
                    BigDecimal negativeBillDiff = SystemParameterHelper.getSimParameterBigDecimal(DynamicObjectUtil.getDynamicObjectLongValue(redConfirmBills[0].get("org")), "negativebilldiff");
                    // With zero tolerance the summed amount and tax must equal the row values
                    // exactly, with their signs, since no abs is applied here.
                    if(MathUtils.isZero(negativeBillDiff)){
                        if(amount.compareTo(needAmount) != 0){
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，指定红字确认单金额与填写金额不匹配",
                                    "InvoiceSpecifyWorkbenchPlugin_3", "imc-sim-formplugin"), entry.getString("seq")));
                            return;
                        }
                        else if(tax.compareTo(entry.getBigDecimal("tax")) != 0){
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("第[%s]行，指定红字确认单税额与填写税额不匹配",
                                    "InvoiceSpecifyWorkbenchPlugin_9", "imc-sim-formplugin"), entry.getString("seq")));
                            return;
                        }
                    }else {
                        // With a non-zero tolerance only tax is checked. E.g. tolerance 0.06,
                        // summed tax 13.05 and row tax 13.00 give a difference of 0.05, which
                        // passes, while row tax 12.98 gives 0.07 and throws. This case throws
                        // KDBizException instead of showing a notification.
                        BigDecimal configDiff = negativeBillDiff.abs();    //允容差金额
                        //实际差异
                        BigDecimal redConfirmDiff = tax.abs().subtract(entry.getBigDecimal("tax").abs()).abs();
                        if (configDiff.subtract(redConfirmDiff).compareTo(BigDecimal.ZERO) < 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString("第[%1$s]行，税额与红字确认单存在税额差异为：%2$s，允许容差范围±%3$s",
                                    "InvoiceSpecifyWorkbenchPlugin_12", "imc-sim-formplugin")
                                    , entry.getString("seq"), redConfirmDiff.stripTrailingZeros().toPlainString(), configDiff));
                        }
                    }
                }
                // The map is keyed by matchbillid, so two rows with the same id would leave only
                // the later row's objects.
                specifyDataCollection.put(entry.getString("matchbillid"), objects);
            }
            // The repeat checks run only after every row passed its own checks.
            if(blueInvoice.size() != blueNum){
                this.getView().showErrorNotification(ResManager.loadKDString("不可重复选择同一张蓝票", "InvoiceSpecifyWorkbenchPlugin_6",
                        "imc-sim-formplugin"));
                return;
            }
            if(redConfirm.size() != redNum){
                this.getView().showErrorNotification(ResManager.loadKDString("不可重复选择同一张红字确认单", "InvoiceSpecifyWorkbenchPlugin_7",
                        "imc-sim-formplugin"));
                return;
            }
            // The view closes right after saving, whether or not saveSpecifyData returned early.
            this.saveSpecifyData(entryEntity, specifyDataCollection);
            this.getView().close();
        }
    }

    /**
     * 保存指定数据
     * @param entryEntity
     * @param specifyDataMap
     */
    private void saveSpecifyData(DynamicObjectCollection entryEntity, Map<String, DynamicObjectCollection> specifyDataMap){
        // Confirmation bills and invoices are gathered across all rows so each kind is saved in
        // one call at the end.
        List<DynamicObject> matchBillList = Lists.newArrayListWithCapacity(0);
        Set<String> redConfirmBillNo = Sets.newHashSetWithExpectedSize(0);
        DynamicObjectCollection redConfirmBillCollection = new DynamicObjectCollection();
        DynamicObjectCollection invoiceCollection = new DynamicObjectCollection();
        for(DynamicObject entry : entryEntity){
            Set<String> invoiceNo = Sets.newHashSetWithExpectedSize(0);
            // The "data" JSON whose id equals the row's matchbillid is copied into a fresh
            // sim_match_bill; rows and JSON entries are paired only through that id.
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            List<JSONObject> jsonArray = (List<JSONObject>) params.get("data");
            DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
            for(JSONObject jsonObject : jsonArray){
                if(jsonObject.getString("id").equals(entry.getString("matchbillid"))){
                    DynamicObjectUtil.json2DynamicObjectContainItems(jsonObject, matchBill, true);
                    break;
                }
            }
            // If no JSON matched, billno stays null and the whole method returns. Nothing is then
            // saved or returned to the parent, including rows already processed.
            if(null == matchBill.get("billno")){
                return;
            }
            // Relies on specifyDataProcess having stored a collection under every row's
            // matchbillid.
            DynamicObjectCollection specifyDataCollection = specifyDataMap.get(entry.getString("matchbillid"));
            DynamicObjectCollection items = matchBill.getDynamicObjectCollection("sim_original_bill_item");
            // Blue path: matchtarget "3", and the single loaded invoice sits at index 0 of the
            // row's collection.
            if("0".equals(entry.getString(MATCH_TYPE))){
                matchBill.set("matchtarget", "3");
                DynamicObject invoice = specifyDataCollection.get(0);
                invoice.set("occupystatus", "1");     //占用状态占用
                invoiceCollection.add(invoice);
                invoiceNo.add(invoice.getPkValue().toString());
                //原始单明细关联发票信息
                for(DynamicObject item : items){
                    item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                    DynamicObjectCollection subEntryEntity = item.getDynamicObjectCollection("subentryentity");
                    DynamicObject entryData = subEntryEntity.addNew();
                    entryData.set("oriinvoiceid", invoice.getPkValue());
                    entryData.set("oriitemseq", -1);
                    entryData.set("oriinvoicecode", invoice.getString("invoicecode"));
                    entryData.set("oriinvoiceno", invoice.getString("invoiceno"));
                    entryData.set("pushstatus", "-1");
                    entryData.set("oriitemamount", invoice.getBigDecimal("invoiceamount"));
                    entryData.set("oriitemtax", invoice.getBigDecimal("totaltax"));
                }
                //匹配单
                matchBill.set("redreason", entry.getString("redreason"));
                matchBill.set("matchamount", entry.getBigDecimal("amount"));
                matchBill.set("matchtax", entry.getBigDecimal("tax"));
                // invoiceNo holds only this invoice's primary key here, so the count is 1 for a
                // blue row.
                matchBill.set("matchinvoicenum", invoiceNo.size());
                // Total is tax plus amount, e.g. amount 100.00 and tax 13.00 give 113.00.
                matchBill.set("matchtotalamount", entry.getBigDecimal("tax").add(entry.getBigDecimal("amount")));
            }
            // Red path: matchtarget "2". Because the bill loop sits inside the item loop, every
            // item links every confirmation bill, and each bill is added to
            // redConfirmBillCollection once per item.
            if("1".equals(entry.getString(MATCH_TYPE))){
                matchBill.set("matchtarget", "2");
                for(DynamicObject item : items){
                    item.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
                    DynamicObjectCollection redConfirmEntryEntity = item.getDynamicObjectCollection("confirmsubentryentity");
                    for(DynamicObject redConfirmBill : specifyDataCollection){
                        redConfirmBill.set("occupystatus", "1");
                        redConfirmBillCollection.add(redConfirmBill);
                        redConfirmBillNo.add(redConfirmBill.getString("number"));
                        invoiceNo.add(redConfirmBill.getString("number"));
                        DynamicObject entryData = redConfirmEntryEntity.addNew();
                        entryData.set("confirminfocode", redConfirmBill.getString("number"));
                        entryData.set("redconfirmpk", redConfirmBill.getPkValue());
                        entryData.set("confirmoriinvoicecode", redConfirmBill.getString("originalinvoicecode"));
                        entryData.set("confirmoriinvoiceno", redConfirmBill.getString("originalinvoiceno"));
                    }
                }
                matchBill.set("matchamount", entry.getBigDecimal("amount"));
                // invoiceNo is declared inside the row loop, so this count includes only the
                // confirmation bills of the current row.
                matchBill.set("matchinvoicenum", invoiceNo.size());
                matchBill.set("matchtax", entry.getBigDecimal("tax"));
                matchBill.set("matchtotalamount", entry.getBigDecimal("tax").add(entry.getBigDecimal("amount")));
            }
            // These fields are set for every row, including rows whose matchtype is neither "0"
            // nor "1".
            matchBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            matchBill.set("matchtype", "0");
            matchBill.set("matchtime", MinusBillMatchHelper.getMatchTime());
            matchBillList.add(matchBill);
        }
        // Only the occupied confirmation bills and invoices are saved here. The match bills are
        // not saved but passed to the parent through returnDataToParent.
        SaveServiceHelper.save(redConfirmBillCollection.toArray(new DynamicObject[redConfirmBillCollection.size()]));
        SaveServiceHelper.save(invoiceCollection.toArray(new DynamicObject[invoiceCollection.size()]));
        // The saved invoices are passed to WideInvoiceSevice.dealWideInvoiceOccupyStatus after
        // their own save.
        WideInvoiceSevice.dealWideInvoiceOccupyStatus(invoiceCollection);
        this.getView().returnDataToParent(matchBillList);
    }

    /**
     * 打开红字确认单视图
     */
    private void openRedConfirmBillView(DynamicObject bill){
        // The chooser gets the row's buyer and seller fields, the trimmed confirmation numbers,
        // the bill's original blue invoice code and number, and the org. Its result returns under
        // action id "infocode".
        Map<String, Object> fatherParams = this.getView().getFormShowParameter().getCustomParams();
        Object org = fatherParams.get("orgid");
        HashMap<String,Object> params=new HashMap<>();
        params.put("buyername",bill.get("buyername"));
        params.put("buyertaxno",bill.get("buyertaxno"));
        params.put("salertaxno",bill.get("salertaxno"));
        // An empty infocode splits into one empty string, so the chooser still receives a
        // one-element array.
        String[] split = bill.getString("infocode").split(",");
        for(int i = 0; i < split.length; i++){
            split[i] = StringUtils.trim(split[i]);
        }
        params.put("infocode",split);
        params.put("originalinvoicecode", bill.get("billblueinvoicecode"));
        params.put("originalinvoiceno", bill.get("billblueinvoiceno"));
        params.put("org", Long.parseLong(String.valueOf(org)));
        ViewUtil.openDialog(this, null, params, "sim_redconfirmbill_choose", "infocode", true);
    }

    /**
     * 打开增值票查询界面
     */
    private void openVatInvoiceListView(DynamicObject bill){
        // Candidates are either invoices where the row's buyer is the seller and specialtype is in
        // PURCHASE_LIST, or invoices where the row's buyer is the buyer and specialtype is outside
        // it.
        QFilter purchaseInvoice = new QFilter("salername", "=", bill.getString("buyername")).and("specialtype", "in", PURCHASE_LIST);
        QFilter notPurchaseInvoice = (new QFilter("buyername", "=", bill.getString("buyername"))).and("specialtype", "not in", PURCHASE_LIST);
        QFilter qFilter = purchaseInvoice.or(notPurchaseInvoice);
        // The list excludes occupied and non-normal invoices and is limited to issuetype "0" and
        // the same org.
        qFilter.and("occupystatus","!=","1");
        qFilter.and("invoicestatus", "in", InvoiceStatus.NormalStatusArray);
        qFilter.and("issuetype", "=", "0");
        qFilter.and("orgid", "=", Long.parseLong(String.valueOf(this.getView().getFormShowParameter().getCustomParams().get("orgid"))));
        // Remaining red amount and tax must equal the absolute row values, the same equality that
        // specifyDataProcess checks again on submit.
        qFilter.and("remainredamount", "=", bill.getBigDecimal("amount").abs());
        qFilter.and("canredtaxamount", "=", bill.getBigDecimal("tax").abs());
        //按原始单发票类型限定票种
        if (InvoiceType.ALL_E_SPECIAL.getTypeCode().equals(bill.getString("invoicetype"))) {
            qFilter.and("invoicetype", "in", new String[] { "028", "004", "08xdp" });
        }
        if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(bill.getString("invoicetype"))) {
            qFilter.and("invoicetype", "in", new String[] { "026", "007", "10xdp", "025" });
        }
        String billBlueInvoiceNo = bill.getString("billblueinvoiceno");
        // When the bill already names a blue invoice number, the list is narrowed to that code and
        // number.
        if (StringUtils.isNotBlank(billBlueInvoiceNo)) {
            String billBlueInvoiceCode = bill.getString("billblueinvoicecode");
            qFilter.and(InvoiceQFilterUtil.getInvoiceByCodeAndNo(billBlueInvoiceCode, billBlueInvoiceNo));
        }
        ViewUtil.openListPage(this, qFilter, "sim_choose_vatinvoice", "blueinvoiceno");
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        // A null result, such as a dialog closed without choosing, leaves the row unchanged.
        if(null == returnData){
            return;
        }
        // Reads back the row index cached in click; the cache entry must exist before any chooser
        // returns.
        int selectRow = Integer.parseInt(this.getPageCache().get("selectRow"));
        switch (actionId){
            case "infocode":
                // The first and last characters of the result's string form are dropped. A form
                // like "[R1, R2]" becomes "R1, R2", which specifyDataProcess later splits on
                // commas and trims.
                this.getModel().setValue("infocode", returnData.toString().substring(1, returnData.toString().length() - 1), selectRow);
                break;
            case "blueinvoiceno":
                // Only the first selected list row is used; its invoice is reloaded by primary key
                // to obtain the invoice number.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(((ListSelectedRowCollection) returnData).get(0).getPrimaryKeyValue(), "sim_vatinvoice");
                this.getModel().setValue("blueinvoiceno", dynamicObject.getString("invoiceno"), selectRow);
                break;
        }
    }

    public void afterCreateNewData(EventObject e){
        // One entry row is created per JSON object in "data", in list order.
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        List<JSONObject> jsonArray = (List<JSONObject>) params.get("data");
        IDataModel model = this.getModel();
        for(JSONObject object : jsonArray){
            int row = this.getModel().createNewEntryRow("entryentity");
            model.setValue("billno", object.getString("billno"), row);
            // matchbillid stores the JSON id, which saveSpecifyData uses to find the same JSON
            // again and which keys the specify map.
            model.setValue("matchbillid", object.getString("id"), row);
            model.setValue("buyername", object.getString("buyername"), row);
            model.setValue("buyertaxno", object.getString("buyertaxno"), row);
            model.setValue("salertaxno", object.getString("salertaxno"), row);
            // Amount and tax are rounded half-up to two decimals, e.g. 100.005 becomes 100.01. The
            // exact checks against invoices and confirmation bills use these rounded values.
            model.setValue("amount", object.getBigDecimal("applyamount").setScale(2, RoundingMode.HALF_UP).toPlainString(), row);
            model.setValue("tax", object.getBigDecimal("applytax").setScale(2, RoundingMode.HALF_UP).toPlainString(), row);
            model.setValue("invoicetype", object.getString("invoicetype"), row);
            // Keeps the bill's own red reason so propertyChanged can copy it into redreason when
            // blue matching is chosen.
            model.setValue("oriredreason", object.getString("redreason"), row);
            model.setValue("billblueinvoicecode", object.getString("blueinvoicecode"), row);
            model.setValue("billblueinvoiceno", object.getString("blueinvoiceno"), row);
        }
    }

    public void propertyChanged(PropertyChangedArgs e){
        // Only matchtype changes are handled, and each change applies to the first selected grid
        // row.
        String eventName = e.getProperty().getName();
        EntryGrid entryEntity = this.getView().getControl("entryentity");
        //蓝票或红字确认单
        if(MATCH_TYPE.equals(eventName)){
            // Choosing a blue invoice clears the confirmation numbers. If the bill carries its own
            // red reason, that reason is filled in and the field is locked so the user cannot
            // change it.
            if("0".equals(this.getModel().getValue(MATCH_TYPE))){
                this.getModel().setValue("infocode", "", entryEntity.getSelectRows()[0]);
                if(StringUtils.isNotBlank(this.getModel().getValue("oriredreason"))){
                    this.getModel().setValue("redreason", this.getModel().getValue("oriredreason"), entryEntity.getSelectRows()[0]);
                    this.getView().setEnable(false, entryEntity.getSelectRows()[0],"redreason");
                }
            }
            else {
                // Any other match type clears the blue invoice number and red reason, which the
                // red path does not use.
                this.getModel().setValue("blueinvoiceno", "", entryEntity.getSelectRows()[0]);
                this.getModel().setValue("redreason", "", entryEntity.getSelectRows()[0]);
            }
        }
    }
}
