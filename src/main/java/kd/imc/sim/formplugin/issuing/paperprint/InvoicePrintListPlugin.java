/*
 * Prints paper invoices from a page that is opened with the selected invoice ids in the "keys"
 * custom parameter. On open it loads and lists those invoices, then sets up one of two paths: an
 * HTML panel for vehicle, used-car or "elePaper" invoices, or a printer list for component
 * printing. Component printing runs on a pool thread that sends each invoice printnum times and
 * writes progress JSON to the page cache, which the front-end control reads back through
 * "foreachData" and "closePrint" events. On the HTML path, the panel calls back with
 * "queryPrintInfo" and "stepFinish" for each invoice. The page-cache keys "invoicetype",
 * "printType" and "salertaxno" carry state between events, and getInvoice needs "printType", which
 * afterCreateNewData caches first.
 */
package kd.imc.sim.formplugin.issuing.paperprint;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.PrintTypeEnum;
import kd.imc.bdm.common.constant.allele.AllEleInterfaceTypeEnum;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.helper.AllEleServiceHelper;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.dto.allele.AllElePaperPrintRequestDTO;
import kd.imc.sim.common.dto.allele.AllElePaperPrintResponseDTO;
import kd.imc.sim.common.helper.PaperPrintHelper;
import kd.imc.sim.formplugin.bill.originalbill.util.SelectDeviceUtil;
import kd.imc.sim.formplugin.issuing.paperprint.control.PrintInvoiceControl;

import org.apache.commons.lang3.StringUtils;

public class InvoicePrintListPlugin extends AbstractFormPlugin{

    private static final Log LOGGER = LogFactory.getLog(InvoicePrintListPlugin.class);
    /**
     * 打印控件
     */
    private static final String COMPONENTFLEX = "epnamequery";
    private static final String ELE_PAPER_PRINT = "elepaperprint";

    /**
     * 打印设置
     */
    private static final String PRINT_SETUP = "printsetup";
    /**
     * 打印
     */
    private static final String PRINT = "print";

    /**
     * Prefixes for page-cache keys that get the page id appended, so records stay per page. The
     * first key holds the current progress record and the second holds the record of the invoice
     * that failed.
     */
    private static final String IMC_SIM_PRINT_CACHE = "imc_sim_print_cache_";
    private static final String IMC_SIM_PRINT_DEFEAT_CACHE = "imc_sim_print_defeat_cache_";


    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(PRINT_SETUP, PRINT);
    }

    @Override
    public void click(EventObject evt) {
        // Only the print button does anything here. The permission org and the seller tax number
        // are both read from the first loaded invoice only.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if(PRINT.equals(key)){
            DynamicObject[] vatInvoiceList = getInvoice();
            FormShowParameter formShowParameter = this.getView().getFormShowParameter();
            String GuestPrint = (String) formShowParameter.getCustomParam("GuestPrint");
            boolean isGuestPrint = "GuestPrint".equalsIgnoreCase(GuestPrint);
            if (!isGuestPrint) {
                PermissionHelper.checkPermission("sim", "sim_vatinvoice", DynamicObjectUtil.getDynamicObjectLongValue(vatInvoiceList[0].get("orgid")), ImcPermItemEnum.INVOICE_PRINT);
            }
            // The button is disabled before either print path starts, and nothing in this class
            // enables it again.
            this.getView().setEnable(false, PRINT);//禁用打印按钮
            String invoiceType = getPageCache().get("invoicetype");
            // This repeats the condition in afterCreateNewData, so the click takes the path the
            // page was prepared for when it opened.
            if (InvoiceUtils.isAllEPaperVehicleInvoice(invoiceType)
                    || "1".equals(this.getView().getFormShowParameter().getCustomParam("elePaper"))
                    || InvoiceUtils.isAllEPapperUsedCarInvoice(invoiceType)) {
                getPageCache().put("salertaxno",vatInvoiceList[0].getString("salertaxno"));
                Map<String,Object> param = new HashMap<>(4);
                param.put("salertaxno",vatInvoiceList[0].getString("salertaxno"));
                param.put("account",this.getModel().getValue("account"));
                // When a login is needed, printing stops here. closedCallBack restarts it once the
                // "bdm_tax_login" form closes with return data.
                if (AllEleServiceHelper.isNeedLogin(this,param)){
                    return;
                }
                startElePaperPrint(vatInvoiceList);
                return;
            }
            // 其余发票通过打印组件打印
            startPrint(vatInvoiceList);
        }
    }


    private DynamicObject[] getInvoice() {
        // Invoices are reloaded from storage on every call, with all properties of the form id
        // mapped from the cached printType. They are sorted by invoiceno ascending, so print order
        // follows invoice number rather than the order of the ids. The call depends on "printType"
        // already being in the page cache.
        Map<String, Object> customParams = PaperPrintHelper.getCustomParams(this);
        JSONArray arr = (JSONArray) customParams.get("keys");
        String tableFormId = PrintInvoiceControl.getFormId(this.getPageCache().get("printType"));
        DynamicObject[] vatInvoiceList = BusinessDataServiceHelper.load(tableFormId
                , PropertieUtil.getAllPropertiesSplitByComma(tableFormId)
                , new QFilter("id", "in", arr.toArray()).toArray(), MessageFormat.format("{0} asc", "invoiceno"));
        return vatInvoiceList;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The invoice list is shown read-only, and the account area stays hidden unless a later
        // helper call shows it.
        this.getView().setEnable(false, "entryentity");
        this.getView().setVisible(false,"accountflex");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();

        String invoiceType = (String) formShowParameter.getCustomParam("invoicetype");
        String printType = (String) formShowParameter.getCustomParam("type");

        String GuestPrint = (String) formShowParameter.getCustomParam("GuestPrint");
        boolean isGuestPrint = "GuestPrint".equalsIgnoreCase(GuestPrint);

        // The copies field appears only for list (QD) printing. In that case the count last saved
        // by startPrint for this org and user is restored; the count is kept for 7 days.
        if (!PrintTypeEnum.QD_PRINT.getType().equals(printType)) {
            this.getView().setVisible(false,"printnumflex");
        } else {
            String printNum = CacheHelper.get("detail_print_num" + RequestContext.get().getOrgId() + RequestContext.get().getUserId());
            if (StringUtils.isNotBlank(printNum)) {
                this.getModel().setValue("printnum", Integer.parseInt(printNum));
            }
        }

        // Both values must be cached before getInvoice runs, because it reads "printType"; later
        // events also read these keys.
        this.getPageCache().put("invoicetype", invoiceType);
        this.getPageCache().put("printType", printType);

        DynamicObject[] vatInvoiceList = getInvoice();
        // With no invoices, the page keeps only the disabled list, with no printer or panel setup.
        if(vatInvoiceList == null || vatInvoiceList.length == 0) {
            return;
        }

        // Here only the vehicle invoice form gets a permission check; other forms are checked when
        // print is clicked.
        if (!isGuestPrint){
            // 非游客打印机动车发票时校验打印权限
            if ("sim_vatinvoice_vehicles".equals(PrintInvoiceControl.getFormId(printType))) {
                PermissionHelper.checkPermission("sim", "sim_vatinvoice_vehicles", DynamicObjectUtil.getDynamicObjectLongValue(vatInvoiceList[0].get("orgid")), ImcPermItemEnum.INVOICE_PRINT);
            }
        }

        this.getView().setVisible(false, COMPONENTFLEX);//隐藏打印控件
        PrintInvoiceControl.initListViewAndShowSummation(this, printType, vatInvoiceList);
        if (InvoiceUtils.isAllEPaperVehicleInvoice(invoiceType)
                || "1".equals(formShowParameter.getCustomParam("elePaper"))
                || InvoiceUtils.isAllEPapperUsedCarInvoice(invoiceType)) {
            // An empty map is bound so the HTML panel starts with no data. The real invoice list
            // is bound only by startElePaperPrint, and the component print area is hidden for this
            // path.
            ViewUtil.bindDataToHtml(this,new HashMap<>(),ELE_PAPER_PRINT);
            this.getView().setVisible(false, "printflex");
            SelectDeviceUtil.setAccount(this, vatInvoiceList[0].getString("salertaxno"), "");
            return;
        }

        //初始化进度条
        sendData2CustomView("0", "************", "************", "1", ResManager.loadKDString("开始打印","InvoicePrintListPlugin_0",
                "imc-sim-formplugin",
                new Object[0]));

        //获取打印机名称缓存key
        String printName = PrintInvoiceControl.getPrinterNameCacheKey(printType, vatInvoiceList[0].getString("jqbh"));
        // The printer query uses the first invoice's machine number jqbh and org. The cache key
        // built above uses the same jqbh, so the printer saved by startPrint can be matched on the
        // next open.
        JSONObject printMachineResponseJson;
        try {
            printMachineResponseJson = PrintInvoiceControl.sendGetPrintMachineRequest(vatInvoiceList[0].getString("jqbh"), DynamicObjectUtil.getDynamicObjectLongValue(vatInvoiceList[0].get("orgid")));
        } catch (MsgException msgException) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("获取打印机列表失败：%s","InvoicePrintListPlugin_1",
                    "imc-sim-formplugin",
                    new Object[0]), msgException.getErrorMsg()));
            return;
        }
        LOGGER.info("getMachineInfo:" + printMachineResponseJson);
        // The printer list is filled only when errcode equals the success code; any other code
        // reports jqbh together with the description.
        if (ErrorType.SUCCESS.getCode().equals(printMachineResponseJson.getString("errcode"))) {
            PrintInvoiceControl.handleGetPrinterMachineResponse(this, printMachineResponseJson, printName);
        } else {
            this.getView().setEnable(Boolean.FALSE, PRINT);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("获取打印机列表失败:%1$s errMsg:%2$s","InvoicePrintListPlugin_10",
                    "imc-sim-formplugin",
                    new Object[0]), vatInvoiceList[0].getString("jqbh"), printMachineResponseJson.getString("description")));
        }
    }

    /**
     * @param printSeq  打印序号
     * @param invoiceCode 发票代码
     * @param invoiceNo   发票号码
     * @param timeFlag  进度标识
     * @param printType 打印类型描述
     */
    private void sendData2CustomView(String printSeq, String invoiceCode, String invoiceNo, String timeFlag, String printType) {
        // Pushes one progress state to the hidden epnamequery control. startPrint uses timeFlag
        // "1" for in progress and "0" for finished.
        Map<String, Object> map = PrintInvoiceControl.getSendCustomViewData(printSeq, invoiceCode, invoiceNo, timeFlag, printType);
        CustomControl printControl = (CustomControl) this.getView().getControl(COMPONENTFLEX);
        printControl.setData(map);
    }


    /**
     * 纸票打印
     */
    private void startPrint(DynamicObject[] invoiceList) {
        // Shows the progress control that afterCreateNewData hid before the background run starts.
        this.getView().setVisible(true, COMPONENTFLEX);

        String printType = this.getPageCache().get("printType");
        LOGGER.info("startPrint printType: " + printType);
        String printTypeStr = printType.equals(PrintTypeEnum.QD_PRINT.getType()) ? "打印清单" : "打印发票";
        //打印机名称信息
        String printmerName = this.getView().getControl("printmer").getModel().getValue("printmer").toString();
        LOGGER.info("startPrint 在执行打印的打印机printmerName：" + printmerName);
        // Page-scoped cache keys shared with customEvent, which reads them while the worker thread
        // writes them.
        String printCache = IMC_SIM_PRINT_CACHE + this.getView().getPageId();
        String printErrCache = IMC_SIM_PRINT_DEFEAT_CACHE + this.getView().getPageId();

        String printNameCacheKey = PrintInvoiceControl.getPrinterNameCacheKey(printType,invoiceList[0].getString("jqbh"));

        LOGGER.info("startPrint cachePrintNameKey: "+ printNameCacheKey);
        // The chosen printer is kept for 2592000 seconds (30 days) under the key that
        // afterCreateNewData also builds, so the next open can find it.
        CacheHelper.put(printNameCacheKey,printmerName,2592000);

        // Printing runs once on a pool thread, so this request returns at once. The page learns of
        // progress only through the cache records that customEvent reads on "foreachData".
        ThreadPools.executeOnce("for:paper-print", () -> {
            String componentRequestUrl;
            BigDecimal printNum;
            int successFlag = 0;

            // A first record with printseq 1 is stored before any request is sent, so an early
            // poll already finds progress data.
            JSONObject jObject = JSONObject.parseObject("{}");
            jObject.put("printseq", successFlag + 1);
            jObject.put("invoicecode", invoiceList[0].getString("invoicecode"));
            jObject.put("invoiceno", invoiceList[0].getString("invoiceno"));
            jObject.put("timeflag", "1");
            jObject.put("printtype", printTypeStr);
            this.getPageCache().put(printCache, jObject.toJSONString());

            sendData2CustomView("1", invoiceList[0].getString("invoicecode"), invoiceList[0].getString("invoiceno"), "1", printTypeStr);

            componentRequestUrl = ComponentServiceHelper.getComponentRequestUrl(invoiceList[0].getString("jqbh"));

            // The copy count is read on the worker thread and saved for 604800 seconds (7 days)
            // per org and user. For example, printnum 2 sends each invoice twice.
            printNum = (BigDecimal) this.getModel().getValue("printnum");
            CacheHelper.put("detail_print_num" + RequestContext.get().getOrgId() + RequestContext.get().getUserId(), String.valueOf(printNum.intValue()), 604800);

            for (DynamicObject obj : invoiceList) {
                // successFlag is the 1-based number of the invoice now printing, so the third
                // invoice is reported as printseq 3.
                successFlag++;

                jObject.put("printseq", successFlag);
                jObject.put("invoicecode", obj.getString("invoicecode"));
                jObject.put("invoiceno", obj.getString("invoiceno"));
                jObject.put("timeflag", "1");
                jObject.put("printtype", printTypeStr);
                this.getPageCache().put(printCache, jObject.toJSONString());
                LOGGER.info(String.format("startPrint 批量打印的发票代码：%s 号码：%s", obj.getString("invoicecode"), obj.getString("invoiceno")));

                boolean printRequest = true;
                // An error message from the component marks failure but the remaining copies are
                // still sent. An exception stops this invoice's copies at once. Either way the
                // whole run ends after this invoice.
                for (int i = 0; i < printNum.intValue(); i++) {
                    try {
                        //组装印票机打印所需的发票信息
                        String requestData = PrintInvoiceControl.makeComponentReqJSON(obj, printType, printmerName).toJSONString();
                        String errorMsg = PrintInvoiceControl.sendPrintInvoiceRequest(requestData, componentRequestUrl, obj);
                        if (!StringUtils.isEmpty(errorMsg)) {
                            this.getPageCache().put("printErrorMsg", errorMsg);
                            printRequest = false;
                        }

                    } catch (Exception e) {
                        printRequest = false;
                        LOGGER.error(String.format("startPrint 发票号码%s打印失败", obj.getString("invoiceno")), e);
                        break;
                    }
                }

                // On failure the record, with timeflag "0", moves to the failure key and the
                // progress key is removed. The next "foreachData" then finds no progress data and
                // opens the error page. Invoices after this one are never sent.
                if (!printRequest) {
                    if(LOGGER.isInfoEnabled()) {
                        LOGGER.info("batchPrintDefault:" + this.getPageCache().get(printCache));
                    }
                    jObject.put("timeflag", "0");
                    this.getPageCache().put(printErrCache, jObject.toJSONString());
                    this.getPageCache().remove(printCache);

                    sendData2CustomView(jObject.getString("printseq"), jObject.getString("invoicecode"), jObject.getString("invoiceno"), "0", printTypeStr);
                    return;
                }

                // After the last invoice succeeds, the record stays under the progress key with
                // timeflag "0" and no failure key is set. A "closePrint" of "finish" therefore
                // shows the success page.
                if (successFlag == invoiceList.length) {
                    jObject.put("timeflag", "0");
                    this.getPageCache().put(printCache, jObject.toJSONString());

                    sendData2CustomView(jObject.getString("printseq"), jObject.getString("invoicecode"), jObject.getString("invoiceno"), "0", printTypeStr);
                }
            }
        });
    }


    private void startElePaperPrint(DynamicObject[] vatInvoiceList) {
        this.getView().setVisible(true, ELE_PAPER_PRINT);
        // The table name comes from the first invoice and decides the category branch for the
        // whole list.
        String tableName = vatInvoiceList[0].getDynamicObjectType().getName();
        // Builds one DTO per invoice with code, number, category, e-tax number and issue time.
        // Category: a vehicle-form invoice is 87 if it is a vehicle type and 88 otherwise; another
        // form's paper normal invoice is 86; anything else is 85.
        List<AllElePaperPrintResponseDTO> list = new ArrayList<>(vatInvoiceList.length);
        for (DynamicObject inv : vatInvoiceList) {
            AllElePaperPrintResponseDTO paperPrint = new AllElePaperPrintResponseDTO();
            paperPrint.setInvoiceCode(inv.getString("invoicecode"));
            paperPrint.setInvoiceNo(inv.getString("invoiceno"));
            if ("sim_vatinvoice_vehicles".equals(tableName)) {
                // 87:机动车发票 88:二手车发票
                if (InvoiceUtils.isAllEPaperVehicleInvoice(inv.getString("invoicetype"))) {
                    paperPrint.setInvoiceCategory("87");
                } else {
                    paperPrint.setInvoiceCategory("88");
                }
            } else if (InvoiceType.PAPER_NOMAL_INVOICE.getTypeCode().equals(inv.getString("invoicetype"))) {
                // 86:纸质普票
                paperPrint.setInvoiceCategory("86");
            } else {
                // 85:其他纸质发票
                paperPrint.setInvoiceCategory("85");
            }
            paperPrint.setEtaxInvoiceNo(inv.getString("alletaxinvoiceno"));
            paperPrint.setInvoiceDate(DateUtils.format(inv.getDate("issuetime"),"yyyy-MM-dd HH:mm:ss"));
            list.add(paperPrint);
        }
        Map<String, Object> param = new HashMap<>(4);
        param.put("errCode","0000");
        param.put("eventKey","print");
        param.put("invoiceList",list);
        // Binding with eventKey "print" hands the list to the HTML panel. Per-invoice callbacks
        // then come back through customEvent.
        ViewUtil.bindDataToHtml(this,param,ELE_PAPER_PRINT);
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        // Event args may be empty, and the event names are matched exactly.
        String args = e.getEventArgs();
        String printCache = IMC_SIM_PRINT_CACHE + this.getView().getPageId();
        String printErrCache = IMC_SIM_PRINT_DEFEAT_CACHE + this.getView().getPageId();

        switch (e.getEventName()) {
            case "foreachData":
                // A progress record is sent to the control only when args is non-blank. With no
                // record, the run has either failed, in which case the failure key opens the error
                // page, or never stored progress, in which case a generic error is shown.
                String data = this.getPageCache().get(printCache);
                if (StringUtils.isNotBlank(data)) {
                    JSONObject dObject = JSONObject.parseObject(data);
                    if (StringUtils.isNotBlank(args)) {
                        sendData2CustomView(dObject.getString("printseq"), dObject.getString("invoicecode"),
                                dObject.getString("invoiceno"), dObject.getString("timeflag"), dObject.getString("printtype"));
                    }
                } else {
                    this.getView().setVisible(false, COMPONENTFLEX);

                    if (this.getPageCache().get(printErrCache) != null) {
                        PrintInvoiceControl.jumpShowPrintSuccessOrErrorPage(this, printErrCache, false);
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("打印出错，请联系管理员或重试","InvoicePrintListPlugin_8",
                                "imc-sim-formplugin",
                                new Object[0]));
                    }
                }
                break;
            case "closePrint":
                // "finish" chooses the result page by whether a failure record exists. "close"
                // while progress exists and no failure is recorded only shows a warning and keeps
                // the panel open.
                if (args.equals("finish")) {
                    this.getView().setVisible(false, COMPONENTFLEX);

                    if (this.getPageCache().get(printErrCache) != null) {
                        PrintInvoiceControl.jumpShowPrintSuccessOrErrorPage(this, printErrCache, false);
                    } else {
                        PrintInvoiceControl.jumpShowPrintSuccessOrErrorPage(this, null, true);
                    }
                } else if (args.equals("close") && this.getPageCache().get(printCache) != null &&
                        this.getPageCache().get(printErrCache) == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("发票打印中，请勿强行关闭","InvoicePrintListPlugin_9",
                            "imc-sim-formplugin",
                            new Object[0]));
                } else if(args.equals("close") && this.getPageCache().get(printCache) == null){
                    this.getView().setVisible(false, COMPONENTFLEX);
                }
                break;
            case "queryPrintInfo":
                queryPrintInfo(args);
                break;
            case "stepFinish":
                updateInvoicePrinted(args);
                break;
            case "showError":
                this.getView().showErrorNotification(args);
                break;
            case "showSuccess":
                this.getView().showSuccessNotification(args);
                break;
            default:
                break;
        }
    }

    private void updateInvoicePrinted(String args) {
        // args is JSON for the response DTO, and both code and number must be non-blank. Only
        // printflag is loaded, from the form mapped from the cached printType; when no invoice
        // matches, nothing is saved.
        AllElePaperPrintResponseDTO requestParam = JSONObject.parseObject(args, AllElePaperPrintResponseDTO.class);
        if(StringUtils.isNotBlank(requestParam.getInvoiceCode()) && StringUtils.isNotBlank(requestParam.getInvoiceNo())){
            String tableFormId = PrintInvoiceControl.getFormId(this.getPageCache().get("printType"));
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(tableFormId,"printflag",new QFilter("invoicecode", "=", requestParam.getInvoiceCode()).and("invoiceno","=",requestParam.getInvoiceNo()).toArray());
            if(invoice != null){
                invoice.set("printflag","1");
                ImcSaveServiceHelper.update(invoice);
            }
        }
    }

    private void queryPrintInfo(String args) {
        // Builds a paper-print query with the account field and the salertaxno cached on click,
        // using print type 0. The invoice fields come from the panel's callback.
        AllElePaperPrintResponseDTO requestParam = JSONObject.parseObject(args, AllElePaperPrintResponseDTO.class);
        AllElePaperPrintRequestDTO request = new AllElePaperPrintRequestDTO();
        request.setAccount((String)this.getModel().getValue("account"));
        request.setRequest_path(AllEleInterfaceTypeEnum.PAGER_PRINT_QUERY.getRequestPath());
        request.setSalerTaxNo(this.getPageCache().get("salertaxno"));
        request.setGovInvoiceType(requestParam.getInvoiceCategory());
        request.setInvoiceCode(requestParam.getInvoiceCode());
        request.setInvoiceNo(requestParam.getInvoiceNo());
        request.setEtaxInvoiceNo(requestParam.getEtaxInvoiceNo());
        request.setInvoiceDate(requestParam.getInvoiceDate());
        request.setPrintType(0);
        this.getView().showTipNotification(String.format(ResManager.loadKDString("发票代码:[%1$s],发票号码:[%2$s]正在打印","InvoicePrintListPlugin_11",
                "imc-sim-formplugin",
                new Object[0]),requestParam.getInvoiceCode(),requestParam.getInvoiceNo()));
        AllEleResponseDTO<JSONObject> response = AllEleServiceHelper.doPost(this.getPageCache().get("salertaxno"),request, JSONObject.class);
        // On a failed response only the description is shown and nothing is bound, so the panel
        // gets no data for this invoice.
        if(!response.getSuccess()){
            this.getView().showErrorNotification(response.getDescription());
            return;
        }
        JSONObject data = response.getData();
        // The code, number and e-tax number are added to the reply so the panel can match it to
        // the invoice it asked about.
        data.put("invoiceCode",requestParam.getInvoiceCode());
        data.put("invoiceNo",requestParam.getInvoiceNo());
        data.put("etaxInvoiceNo",requestParam.getEtaxInvoiceNo());
        Map<String, Object> param = new HashMap<>(4);
        param.put("eventKey","queryPrintInfo");
        param.put("errCode", "0000");
        param.put("data",data);
        ViewUtil.bindDataToHtml(this, param,ELE_PAPER_PRINT);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Closing the success page returns "colse" to the parent and closes this page. After
        // login, a null return means no retry; otherwise the invoices are reloaded and the list is
        // bound again.
        String actionId = closedCallBackEvent.getActionId();
        if ("sim_print_success".equals(actionId)) {
            this.getView().returnDataToParent("colse");
            this.getView().close();
        } else if ("bdm_tax_login".equals(actionId)) {
            // 登录之后重新打印
            if (closedCallBackEvent.getReturnData() == null) {
                return;
            }
            startElePaperPrint(getInvoice());
        }
    }
}
