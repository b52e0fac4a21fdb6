/*
 * Lets a user attach already-issued invoices to one or more original bills, either per whole
 * invoice (edit type "1") or per bill item (edit type "2"). afterCreateNewData reads the
 * comma-separated bill ids and the org from the show parameters and keeps them in the page cache.
 * In read-only mode it also loads the saved links into the grid. Field edits, the invoice picker
 * and its closed callback fill the grid rows, and cofirmAddRelateInvs only validates them. A chain
 * of confirm dialogs then leads to save, which writes link rows, writes back to and closes the
 * bills, and publishes callback logs after its transaction. Page-cache keys (old edit type,
 * invoice id per code+number, confirm text) carry state between these separate events.
 */
package kd.imc.sim.formplugin.bill.originalbill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.BillRelateInvoicesConstant;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.dto.CallBackProcessVo;
import kd.imc.bdm.common.dto.CallbackLogVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.CallBackLogTypeEnum;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.bill.BillHelper;
import kd.imc.bdm.common.helper.callback.CallBackLogHelper;
import kd.imc.bdm.common.util.CallbackHelperUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MqPublishUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.RandomString;
import kd.imc.bdm.common.util.RegexUtil;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.SimCommonConstant;
import kd.imc.sim.common.dto.FillInInvoiceRequestDTO;
import kd.imc.sim.common.dto.FillInInvoiceResponseDTO;
import kd.imc.sim.common.helper.FillInInvoiceHelper;
import kd.imc.sim.common.helper.issueinvoice.writeback.IssuedInvoiceWriteBackHelper;

/**
 * 发票回填插件
 *
 */
public class OriginalBillAddRelateInvoicesPlugin extends AbstractFormPlugin {
    /**
     * 传参，原始单据id
     */
    private static final String ORIGINAL_BILL_PRIMARY_KEY = "originalBillPrimaryKey";
    /**
     * 发票号码
     */
    private static final String INVOICENO = "invoiceno";

    /**
     * 发票代码
     */
    private static final String INVOICECODE = "invoicecode";

    /**
     * 选择发票
     */
    private static final String INVOICECHOOSE = "invoicechoose";

    private static final Log LOGGER = LogFactory.getLog(OriginalBillAddRelateInvoicesPlugin.class);

    /**
     * Same key is read from the custom params and written to the page cache. getOrgId falls back
     * to the request's org when it is absent or blank.
     */
    public static final String ORG_ID_KEY = "orgId";

    /**
     * Runs once when the form data is created. editType must be "1" or "2". Any other value shows
     * a message and returns before the edit type, caches, tips or grid are set.
     * customParams.get("editType") must not be null, because toString() is called on it.
     * primaryKey is a comma-separated list of Long ids, parsed by getPkList.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

        Label notice = this.getView().getControl("notice");
        notice.setText(ResManager.loadKDString("勾选多个单据时，默认为多个单据合并开票。点击【确认】视为开票结束，开票结束后不可再次回填发票。", "OriginalBillAddRelateInvoicesPlugin_0", "imc-sim-formplugin", new Object[0]));
        // 传参数据处理
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 主键用于查询数据
        Object primaryKey = customParams.get("primaryKey");
        // Only the string "false" (after String.valueOf) switches to read-only viewing. A missing
        // parameter gives "null", so the form stays editable.
        Object permitEdit = customParams.get("permitEdit");
        // 添加编辑类型参数
        String editType = customParams.get("editType").toString();
        if (!checkBillEditType(editType)) {
            this.getView().showMessage(String.format(ResManager.loadKDString("回填方式:%s,不存在", "OriginalBillAddRelateInvoicesPlugin_1", "imc-sim-formplugin", new Object[0]), editType));
            return;
        }
        this.getModel().setValue("billedittype", editType);
        // The org is cached only when non-blank, so later calls to getOrgId use the request org
        // otherwise.
        String orgId = customParams.get(ORG_ID_KEY) == null ? null : String.valueOf(customParams.get(ORG_ID_KEY));
        if (StringUtils.isNotBlank(orgId)) {
            this.getPageCache().put(ORG_ID_KEY, orgId);
        }
        // 先存起来等保存的时候用
        this.getPageCache().put(ORIGINAL_BILL_PRIMARY_KEY, String.valueOf(primaryKey));

        // 数据处理
        Object[] pkList = getPkList(primaryKey);
        // 原始单据
        DynamicObject[] billDynamicObjects = BusinessDataServiceHelper.load(pkList, EntityMetadataCache.getDataEntityType("sim_original_bill"));
        // 原始单据投影
        Map<Object, List<DynamicObject>> originalBillMapById = Stream.of(billDynamicObjects).collect(Collectors.groupingBy(DataEntityBase::getPkValue));
        // 原单价税合计
        BigDecimal oriTotalAmount = BigDecimal.ZERO;
        // 原单税额
        BigDecimal oriTotalTax = BigDecimal.ZERO;
        // 原单发票金额
        BigDecimal oriInvoiceAmount = BigDecimal.ZERO;
        // Sums run over every selected bill, so signs mix. For example, bills of 100.00 and -20.00
        // give a batch total of 80.00.
        for (DynamicObject oriBill : billDynamicObjects) {
            oriTotalAmount = oriTotalAmount.add(oriBill.getBigDecimal("totalamount"));
            oriTotalTax = oriTotalTax.add(oriBill.getBigDecimal("totaltax"));
            oriInvoiceAmount = oriInvoiceAmount.add(oriBill.getBigDecimal("invoiceamount"));
        }

        // 单据含税合计
        Label billTips = this.getView().getControl("billtips");
        // Rounding to 2 places half-up is only for the tip text. For example, 12.345 is shown as
        // 12.35, while the sums stay unrounded.
        billTips.setText(String.format(ResManager.loadKDString("本批次单据不含税金额合计：%1$s元，税额合计：%2$s元，价税合计：%3$s元", "OriginalBillAddRelateInvoicesPlugin_39", "imc-sim-formplugin", new Object[0]), oriInvoiceAmount.setScale(2, BigDecimal.ROUND_HALF_UP), oriTotalTax.setScale(2, BigDecimal.ROUND_HALF_UP), oriTotalAmount.setScale(2, BigDecimal.ROUND_HALF_UP)));

        // Read-only branch: buttons are hidden, the mode is locked, and the grid shows what was
        // already saved instead of accepting new input.
        if ("false".equals(String.valueOf(permitEdit))) {
            //查看单据，隐藏取消和确认按钮，禁止修改回填方式
            this.getView().setVisible(Boolean.FALSE, new String[]{"cancel", "cofirmaddrelateinvs"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"billedittype"});
            // 查询已回填的记录
            DynamicObject[] dbRelate = getDbRelate(pkList, editType);
            // 当前新增行的行号
            int index = 0;
            for (DynamicObject invoiceDynamicObject : dbRelate) {
                this.getModel().createNewEntryRow("entryentity");
                // 已回填的数据不可编辑
                this.getView().setEnable(Boolean.FALSE, index, new String[]{"invoicetype", INVOICECODE, INVOICENO, "issuetime", "invoiceamount", "totaltax", "totalamount"});
                this.getModel().setValue("invoicetype", invoiceDynamicObject.get("invoicetype"), index);
                this.getModel().setValue(INVOICECODE, invoiceDynamicObject.get(INVOICECODE), index);
                this.getModel().setValue(INVOICENO, invoiceDynamicObject.get(INVOICENO), index);
                // Amounts go through trimEndZero, so a stored 100.5000 is shown as "100.5" and 100
                // as "100".
                this.getModel().setValue("invoiceamount", trimEndZero(invoiceDynamicObject.get("invoiceamount")), index);
                this.getModel().setValue("totaltax", trimEndZero(invoiceDynamicObject.get("totaltax")), index);
                this.getModel().setValue("totalamount", trimEndZero(invoiceDynamicObject.get("totalamount")), index);
                this.getModel().setValue("issuetime", invoiceDynamicObject.get("issuetime"), index);
                // 按明细回填时带出单据明细信息
                if (("2").equals(editType)) {
                    // Links were loaded with originalbillid in pkList, so the bill lookup finds a
                    // group for each link in detail mode.
                    DynamicObject originalBill = originalBillMapById.get(invoiceDynamicObject.getLong("originalbillid")).get(0);
                    DynamicObjectCollection originalBillItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");
                    this.getModel().setValue("billno", originalBill.getString("billno"), index);
                    // 按明细id分组
                    Map<Object, List<DynamicObject>> billItemMapById = originalBillItems.stream().collect(Collectors.groupingBy(item -> item.get("id").toString()));
                    String billDetailId = invoiceDynamicObject.getString("billdetailid");
                    this.getModel().setValue("billdetailid", billDetailId, index);
                    List<DynamicObject> dynamicObjects = billItemMapById.get(billDetailId);
                    // 对应的明细可能不存在
                    if (dynamicObjects != null) {
                        DynamicObject billItem = dynamicObjects.get(0);
                        Object goodsName = billItem.get("goodsname");
                        String num = billItem.getString("num");
                        this.getModel().setValue("num", trimEndZero(num), index);
                        Object specification = billItem.get("specification");
                        Object taxAmount = billItem.get("taxamount");
                        this.getModel().setValue("goodsname", goodsName, index);
                        this.getModel().setValue("specification", specification, index);
                        this.getModel().setValue("taxamount", trimEndZero(taxAmount), index);
                    }
                }
                index++;
            }
        }
        //按回填方式控制字段和按钮的显示
        updateFieldVisableByEditType(editType);
        updateButtonVisableByEditType(editType);
    }

    /**
     * Only "1" (invoice mode) and "2" (detail mode) are accepted. Other strings, including null,
     * return false.
     */
    private boolean checkBillEditType(String editType) {
        return "1".equals(editType) || "2".equals(editType);
    }

    /**
     * Returns the saved links for the bills. In invoice mode saveByInvoice writes the same set of
     * invoices for every bill, so reading only the first bill's rows lists each invoice once
     * instead of once per bill.
     */
    private DynamicObject[] getDbRelate(Object[] pkList, String editType) {
        // 查询已回填的记录
        List<Object> billIds = new ArrayList<>();
        if (("1").equals(editType)) {
            billIds.add(pkList[0]);
        } else {
            billIds = Arrays.asList(pkList);
        }
        // Rows are limited to the given bill ids and to BillHelper.notCancelFilter(), so cancelled
        // links are left out.
        DynamicObject[] dbRelate = BusinessDataServiceHelper.load("sim_bill_add_invoice", PropertieUtil.getAllPropertiesSplitByComma("sim_bill_add_invoice", false), new QFilter("originalbillid", "in", billIds).and(BillHelper.notCancelFilter()).toArray());
        return dbRelate;

    }

    /**
     * Returns "" for null or an empty string. Anything else is parsed as a BigDecimal, so
     * non-numeric text throws NumberFormatException. For example, "12.3400" becomes "12.34", and
     * "100" becomes 1E+2 after stripping but is printed as "100".
     */
    private String trimEndZero(Object num) {
        //null 转为空字符串
        if (null == num || StringUtils.isEmpty(num.toString())) {
            return "";
        }
        //去掉末尾的0
        BigDecimal result = new BigDecimal(num.toString()).stripTrailingZeros();
        //科学计数法转为原始数
        return result.toPlainString();
    }

    /**
     * Reloads the bills from the database on each call. Later callers (save, invokeBillCenter)
     * therefore see values already updated inside the current transaction rather than a copy from
     * form creation.
     */
    private DynamicObject[] getBillByPk(Object primaryKey) {
        Object[] pkList = getPkList(primaryKey);
        return BusinessDataServiceHelper.load(pkList, EntityMetadataCache
                .getDataEntityType("sim_original_bill"));
    }

    /**
     * Splits on commas and parses each part as Long. For example, "101,102" gives [101, 102]. A
     * trailing comma is dropped by split, but an empty or space-padded part throws
     * NumberFormatException.
     */
    private Object[] getPkList(Object primaryKey) {
        String[] originalBillIdArr = String.valueOf(primaryKey).split(",");
        return Arrays.stream(originalBillIdArr).map(Long::parseLong).toArray();
    }

    /**
     * Toolbar clicks go to itemClick. Clicks on the invoice number and code cells go to click,
     * which opens the invoice list.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap1");
        TextEdit invoiceNoEdit = this.getView().getControl(INVOICENO);
        invoiceNoEdit.addClickListener(this);
        TextEdit invoiceCodeNoEdit = this.getView().getControl(INVOICECODE);
        invoiceCodeNoEdit.addClickListener(this);
    }

    /**
     * Both the number cell and the code cell open the same picker. The chosen row comes back
     * through closedCallBack under INVOICECHOOSE.
     */
    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (INVOICENO.equals(key) || INVOICECODE.equals(key)) {
            // 发票列表
            openVatInvoiceListView();
        }
    }

    /**
     * Confirm only starts validation. Nothing is written until the user accepts the final dialog
     * handled in confirmCallBack under "add".
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "cofirmaddrelateinvs":
                LOGGER.info("发票回填开始");
                cofirmAddRelateInvs();
                break;
            case "cancel":
                this.getView().close();
                break;
            default:
                break;
        }
    }

    /**
     * Only the first entry of the change set is handled. A change spanning several rows therefore
     * updates only the first row's dependent fields.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData changeData = e.getChangeSet()[0];
        // 1.获取当前修改的行号
        int editIndex = changeData.getRowIndex();
        switch (name) {
            case "invoicetype":
                // 发票类型变更
                autoWriteDiscountInvoiceType(editIndex);
                break;
            case INVOICENO:
                // 发票号码变更
                autoWriteAmount(editIndex, name);
                break;
            case INVOICECODE:
                // 发票代码变更
                autoWriteAmount(editIndex, name);
                break;
            case "invoiceamount":
                //不含税金额变更后，自动更新价税合计
                writeTotalAmount(editIndex);
                break;
            case "totaltax":
                //税额变更后，自动更新价税合计
                writeTotalAmount(editIndex);
                break;
            case "billedittype":
                // The edit type is a header field, so the row index from the change is not used
                // here.
                changeEditType(changeData);
                break;
            default:
                break;
        }
    }

    /**
     * The old mode is stored under "billedittypeoldValue" before any dialog, so confirmCallBack
     * can restore it if the user declines. With an empty grid, initBillGoods reads the new value
     * from the model and overwrites that cache key with it.
     */
    private void changeEditType(ChangeData changeData) {
        //如果没发票数据，直接切换
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("changeEditType", this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("否", "OriginalBillAddRelateInvoicesPlugin_7", "imc-sim-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("是", "OriginalBillAddRelateInvoicesPlugin_8", "imc-sim-formplugin", new Object[0]));
        // getOldValue() must be non-null. A first assignment with no old value would throw here.
        String oldValue = changeData.getOldValue().toString();
        this.getPageCache().put("billedittypeoldValue", oldValue);
        String newValue = changeData.getNewValue().toString();
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (entryEntity.size() != 0) {
            // 如果已经有发票数据，显示提示框
            String content = ResManager.loadKDString("切换后，本次按%s的数据将被清空，是否继续？", "OriginalBillAddRelateInvoicesPlugin_9", "imc-sim-formplugin", new Object[0]);
            // The placeholder names the mode being left, because that mode's rows are the ones
            // cleared. Any transition other than 1→2 or 2→1 only shows an error and leaves the new
            // value in place.
            if (("1").equals(oldValue) && ("2").equals(newValue)) {
                content = String.format(content, ResManager.loadKDString("\"发票回填\"", "OriginalBillAddRelateInvoicesPlugin_10", "imc-sim-formplugin", new Object[0]));
            } else if (("2").equals(oldValue) && ("1").equals(newValue)) {
                content = String.format(content, ResManager.loadKDString("\"明细回填\"", "OriginalBillAddRelateInvoicesPlugin_11", "imc-sim-formplugin", new Object[0]));
            } else {
                this.getView().showMessage(ResManager.loadKDString("切换回填方式异常", "OriginalBillAddRelateInvoicesPlugin_12", "imc-sim-formplugin", new Object[0]));
                return;
            }
            //切换提示框
            this.getView().showConfirm(content, "", MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        } else {
            //如果已经无发票数据，则重新初始化数据
            initBillGoods();
        }
    }

    /**
     * A null amount or tax counts as missing rather than zero, unless the other one is present.
     * For example, 100 and 13 give 113.00; tax 13 alone gives 13.00; amount 100 alone gives
     * 100.00; both null give null.
     */
    private void writeTotalAmount(int editIndex) {
        // 不含税金额
        BigDecimal invoiceAmount = (BigDecimal) this.getView().getModel().getValue("invoiceamount", editIndex);
        // 税额
        BigDecimal totalTax = (BigDecimal) this.getView().getModel().getValue("totaltax", editIndex);
        BigDecimal totalAmount;
        if (null == invoiceAmount) {
            totalAmount = (null == totalTax) ? null : totalTax.setScale(2, RoundingMode.HALF_UP);
        } else {
            totalAmount = (null == totalTax) ? invoiceAmount.setScale(2, RoundingMode.HALF_UP) : invoiceAmount.add(totalTax).setScale(2, RoundingMode.HALF_UP);
        }
        this.getView().getModel().setValue("totalamount", totalAmount, editIndex);
    }

    /**
     * For the all-electronic invoice group, the code cell is cleared and locked, and a number that
     * fails the all-electronic number pattern is cleared. Other types unlock the code. The mode is
     * read from the page cache, not from the model.
     */
    private void autoWriteDiscountInvoiceType(int editIndex) {
        String invoiceType = (String) this.getView().getModel().getValue("invoicetype", editIndex);
        String invoiceNo = (String) this.getView().getModel().getValue(INVOICENO, editIndex);
        String billEditType = this.getPageCache().get("billedittypeoldValue");
        // Clearing code and number through updateTableField does not fire propertyChanged, so no
        // invoice lookup runs for these blanked values.
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            updateTableField(editIndex, INVOICECODE, "");
            // 号码不符合数电票格式时清空
            if (StringUtils.isNotEmpty(invoiceNo) && !RegexUtil.isAllElectricInvoiceNo(invoiceNo)) {
                updateTableField(editIndex, INVOICENO, "");
            }
            this.getView().setEnable(Boolean.FALSE, editIndex, new String[]{INVOICECODE});
        } else {
            this.getView().setEnable(Boolean.TRUE, editIndex, new String[]{INVOICECODE});
        }
        //如果是明细回填需要同步数据
        if ("2".equals(billEditType)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // 当前总行数
            int size = entryEntity.size();
            // 不是最后一行且下一行为折扣行时，同步数据到下一行
            if (editIndex < size - 1) {
                int nextIndex = editIndex + 1;
                DynamicObject nextObject = entryEntity.get(nextIndex);
                if ("1".equals(nextObject.getString("rowtype"))) {
                    //自动同步发票类型
                    updateTableField(nextIndex, "invoicetype", invoiceType);
                    if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                        updateTableField(nextIndex, INVOICECODE, "");
                    }
                }
            }
        }
    }

    /**
     * Sets one cell without raising propertyChanged, because beginInit/endInit wrap the write.
     * Without this, blanking the code or number would re-run autoWriteAmount. Because events are
     * suppressed, the cell is pushed to the client explicitly with updateView.
     */
    private void updateTableField(int editIndex, String fieldName, String value) {
        this.getModel().beginInit();
        this.getModel().setValue(fieldName, value, editIndex);
        this.getModel().endInit();
        // 前端表格更新
        this.getView().updateView(fieldName, editIndex);
    }


    /**
     * Looks up a stored invoice by number alone for the all-electronic group, or by code and
     * number for other types. On a match it fills the row and caches the invoice pk under
     * code+number; createNewDynamicObj later reads that key as invoiceid. These setValue calls
     * fire propertyChanged themselves, so the final total is rebuilt by writeTotalAmount from
     * amount plus tax. For example, 100 and 13 end as 113.00.
     */
    private void autoWriteAmount(int editIndex, String name) {
        String invoiceCode = (String) this.getView().getModel().getValue(INVOICECODE, editIndex);
        String invoiceNo = (String) this.getView().getModel().getValue(INVOICENO, editIndex);
        String invoiceType = (String) this.getView().getModel().getValue("invoicetype", editIndex);
        // issuetime is unlocked first, so a row whose code or number no longer matches an invoice
        // becomes editable again. It is locked again only when a match is found.
        this.getView().setEnable(Boolean.TRUE, editIndex, new String[]{"issuetime"});
        DynamicObject invoice = null;
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            // This check only fails when the number cell was the one edited. Editing another field
            // of an all-electronic row still goes on to the query.
            if (checkInvoiceNo(name, invoiceNo)) {
                return;
            }
            QFilter filter = new QFilter(INVOICENO, "=", invoiceNo);
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), filter.toArray());
        } else if (StringUtils.isNotBlank(invoiceCode) && StringUtils.isNotBlank(invoiceNo)) {
            if (checkInvoiceCodeAndNo(name, invoiceCode, invoiceNo, invoiceType)) {
                return;
            }
            QFilter filter = new QFilter(INVOICECODE, "=", invoiceCode).and(INVOICENO, "=", invoiceNo);
            invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), filter.toArray());

        }
        if (invoice != null) {
            this.getModel().setValue("invoiceamount", trimEndZero(invoice.get("invoiceamount")), editIndex);
            this.getModel().setValue("totalamount", trimEndZero(invoice.get("totalamount")), editIndex);
            this.getModel().setValue("totaltax", trimEndZero(invoice.get("totaltax")), editIndex);
            // Setting invoicetype here re-enters propertyChanged, which runs
            // autoWriteDiscountInvoiceType for this row with the stored invoice's type.
            this.getModel().setValue("invoicetype", invoice.getString("invoicetype"), editIndex);
            this.getModel().setValue("issuetime", invoice.getString("issuetime"), editIndex);
            // The key is the code followed by the number. An all-electronic row whose code was
            // cleared to "" is keyed by its number alone.
            this.getPageCache().put(invoiceCode.concat(invoiceNo), String.valueOf(invoice.getPkValue()));
            // 如果填入有效的发票号和发票代码,禁用发票开具日期这一列
            this.getView().setEnable(Boolean.FALSE, editIndex, new String[]{"issuetime"});
        }
        // 如果是明细回填需要同步数据
        String billEditType = this.getPageCache().get("billedittypeoldValue");
        // The discount row below receives type, code and number even when no stored invoice was
        // found, so the two rows always carry the same invoice identity.
        if ("2".equals(billEditType)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            // 当前总行数
            int size = entryEntity.size();
            // 不是最后一行且下一行为折扣行时，同步数据到下一行
            if (editIndex < size - 1) {
                int nextIndex = editIndex + 1;
                DynamicObject nextObject = entryEntity.get(nextIndex);
                if ("1".equals(nextObject.getString("rowtype"))) {
                    //自动同步发票类型,发票号码,发票代码
                    this.getModel().beginInit();
                    this.getModel().setValue("invoicetype", invoiceType, nextIndex);
                    this.getModel().setValue(INVOICECODE, invoiceCode, nextIndex);
                    this.getModel().setValue(INVOICENO, invoiceNo, nextIndex);
                    this.getModel().endInit();
                    this.getView().updateView("invoicetype", nextIndex);
                    this.getView().updateView(INVOICECODE, nextIndex);
                    this.getView().updateView(INVOICENO, nextIndex);
                }
            }
        }
    }

    /**
     * Returns true after showing a tip when the edited field is the number and it fails the
     * all-electronic number pattern. Edits to other fields always return false.
     */
    private boolean checkInvoiceNo(String name, String invoiceNo) {
        if (INVOICENO.equals(name) && !RegexUtil.isAllElectricInvoiceNo(invoiceNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("数电票号码只允许输入20位数字", "OriginalBillAddRelateInvoicesPlugin_13", "imc-sim-formplugin", new Object[0]));
            return true;
        }
        return false;
    }

    /**
     * Checks depend on which field was edited. A number edit checks only the number pattern, and a
     * code edit checks the code pattern for types 028/026 or 004/007. Other types get no
     * code-format check here, so the lookup still runs. A true result stops autoWriteAmount before
     * the lookup.
     */
    private boolean checkInvoiceCodeAndNo(String name, String invoiceCode, String invoiceNo, String invoiceType) {
        if (INVOICENO.equals(name) && !RegexUtil.isInvoiceNo(invoiceNo)) {
            this.getView().showTipNotification(ResManager.loadKDString("发票号码只允许输入8位数字", "OriginalBillAddRelateInvoicesPlugin_14", "imc-sim-formplugin", new Object[0]));
            return true;
        }
        if (INVOICECODE.equals(name)) {
            if (("028".equals(invoiceType) || "026".equals(invoiceType)) && !RegexUtil.isEtcInvoiceCode(invoiceCode)) {
                this.getView().showTipNotification(ResManager.loadKDString("电票发票号码只允许输入12位数字", "OriginalBillAddRelateInvoicesPlugin_15", "imc-sim-formplugin", new Object[0]));
                return true;
            }
            if (("004".equals(invoiceType) || "007".equals(invoiceType)) && !RegexUtil.isPaperInvoiceCode(invoiceCode)) {
                this.getView().showTipNotification(ResManager.loadKDString("纸票发票号码只允许输入10位数字", "OriginalBillAddRelateInvoicesPlugin_16", "imc-sim-formplugin", new Object[0]));
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the first selected grid row, so a row must be selected. If the row already has a
     * number, the list is limited to invoices with that number and no other filters apply.
     */
    private void openVatInvoiceListView() {
        // 调用发票列表获得发票数据
        EntryGrid grid = this.getView().getControl("entryentity");
        // 1.获取当前选中的行号
        int selectRow = grid.getSelectRows()[0];
        // 如果发票号码已经回填
        String invoiceNo = this.getModel().getValue(INVOICENO, selectRow).toString();
        if (StringUtils.isNotEmpty(invoiceNo)) {
            QFilter qFilter = new QFilter(INVOICENO, "=", invoiceNo);
            ViewUtil.openListPage(this, qFilter, "sim_vatinvoice", INVOICECHOOSE, true, true, null);
        } else {
            // 过滤已经回填的发票
            DynamicObject[] dbRelate = BusinessDataServiceHelper.load("sim_bill_add_invoice", PropertieUtil.getAllPropertiesSplitByComma("sim_bill_add_invoice", false), new QFilter("createtime", ">=", DateUtils.addMonth(new Date(), -2)).and(BillHelper.notCancelFilter()).toArray());
            List<Long> invoiceIdList = new ArrayList<>(4);
            for (DynamicObject dynamicObject : dbRelate) {
                String invoiceId = dynamicObject.getString("invoiceid");
                if (StringUtils.isNotBlank(invoiceId)) {
                    invoiceIdList.add(Long.parseLong(invoiceId));
                }
            }
            // 组织
            Long org = getOrgId();
            // 1、开票组织
            QFilter qFilter1 = new QFilter("orgid", "=", org).and("invoicestatus", "in", InvoiceStatus.NormalStatusArray);
            // 2、发票类型
            String invoiceType = (String) this.getModel().getValue("invoicetype");
            // A blank type adds no type filter. A type in none of the three groups aborts with an
            // error, and no list is opened.
            if (StringUtils.isNotBlank(invoiceType)) {
                if (InvoiceUtils.isNormalInvoice(invoiceType)) {
                    qFilter1.and("invoicetype", "in", InvoiceUtils.getNormalInvoiceType());
                } else if (InvoiceUtils.isSpecialInvoice(invoiceType)) {
                    qFilter1.and("invoicetype", "in", InvoiceUtils.getSpecialInvoiceType());
                } else if (InvoiceUtils.isAllEInvoice(invoiceType)) {
                    qFilter1.and("invoicetype", "in", InvoiceUtils.getAllEInvoiceType());
                } else {
                    this.getView().showErrorNotification(ResManager.loadKDString("不支持的发票类型, 请手工输入", "OriginalBillAddRelateInvoicesPlugin_17", "imc-sim-formplugin", new Object[0]));
                    return;
                }
            }
            // 明细回填时按单据属性过滤蓝票或红票
            Object editType = this.getModel().getValue("billedittype");
            // In detail mode the selected row's bill number finds its bill. billproperties "-1"
            // switches the issue-type filter to red invoices; otherwise, including when no bill is
            // found, blue invoices are required.
            if ("2".equals(editType)) {
                EntryGrid entryGrid = this.getView().getControl("entryentity");
                int[] rows = entryGrid.getSelectRows();
                String billNo = (String) this.getModel().getValue("billno", rows[0]);
                DynamicObject[] bills = BusinessDataServiceHelper.load("sim_original_bill", "billproperties", new QFilter("billno", "=", billNo).toArray());
                QFilter issueTypeFilter = new QFilter("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
                if (bills.length > 0 && "-1".equals(bills[0].getString("billproperties"))) {
                    issueTypeFilter = new QFilter("issuetype", "=", IssueType.RED_INVOICE.getTypeCode());
                }
                qFilter1 = qFilter1.and(issueTypeFilter);
            }
            // 3、排除已经回填
            QFilter qFilter2 = new QFilter("id", "not in", invoiceIdList.toArray());
            QFilter qFilter;
            //配置了简单过滤时，不排除已回填的发票
            if ("1".equals(ImcConfigUtil.getValue(CacheKeyEnum.SIM_RELATE_INV_SIMPLE_FILTER))) {
                qFilter = qFilter1.and("buyertype", "!=", "4");
            } else {
                qFilter = qFilter1.and(qFilter2).and("buyertype", "!=", "4");
            }
            ViewUtil.openListPage(this, qFilter, "sim_vatinvoice", INVOICECHOOSE, true, true, null);
        }
    }

    /**
     * Detail mode: closedCallBack lets through exactly one chosen invoice, which is written into
     * the first selected row. The type is set before code and number, so the lookup that
     * propertyChanged triggers for them runs with the chosen type.
     */
    private void setChooseInvoiceForEditByGoods(DynamicObjectCollection invoiceObjs) {
        // 将选中的发票填入当前选中行
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        int[] rows = entryGrid.getSelectRows();
        this.getModel().setValue("invoicetype", invoiceObjs.get(0).get("invoicetype"), rows[0]);
        String invoiceCode = invoiceObjs.get(0).getString(INVOICECODE);
        String invoiceNo = invoiceObjs.get(0).getString(INVOICENO);
        QFilter filter = new QFilter(INVOICECODE, "=", invoiceCode);
        filter.and(new QFilter(INVOICENO, "=", invoiceNo));
        // The id is fetched again by code and number and cached under code+number, so the link row
        // saved later gets this invoice's id.
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id", filter.toArray());
        this.getPageCache().put(invoiceCode + invoiceNo, String.valueOf(invoice.get("id")));
        this.getModel().setValue(INVOICECODE, invoiceCode, rows[0]);
        this.getModel().setValue(INVOICENO, invoiceNo, rows[0]);
        this.getModel().setValue("invoiceamount", invoiceObjs.get(0).get("invoiceamount"), rows[0]);
        this.getModel().setValue("totaltax", invoiceObjs.get(0).get("totaltax"), rows[0]);
        this.getModel().setValue("totalamount", invoiceObjs.get(0).get("totalamount"), rows[0]);
        this.getModel().setValue("issuetime", invoiceObjs.get(0).get("issuetime"), rows[0]);

    }

    /**
     * Invoice mode: rows already in the grid are merged with the chosen invoices, keyed by
     * code+number, and an invoice already present is not added twice. Rows lacking a number (or,
     * outside the all-electronic group, a code) are not put in the map, so they disappear when the
     * grid is rebuilt.
     */
    private void setChooseInvoiceForEditByInvoice(DynamicObjectCollection invoiceObjs) {
        // 将所有发票数据装入map缓存,发票代码+发票号码唯一
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int size = entryEntity.size();
        // Rebuilt rows follow HashMap iteration order, not the order in which the rows were picked
        // or typed.
        Map<String, DynamicObject> map = new HashMap<>(size);
        if (size > 0) {
            for (DynamicObject object : entryEntity) {
                String invoiceCode = object.getString("invoicecode");
                String invoiceNo = object.getString("invoiceno");
                if (InvoiceUtils.isAllEInvoice(object.getString("invoicetype"))) {
                    if (StringUtils.isBlank(invoiceNo)) {
                        continue;
                    }
                } else {
                    if (StringUtils.isBlank(invoiceCode) || StringUtils.isBlank(invoiceNo)) {
                        continue;
                    }
                }
                if (!map.containsKey(invoiceCode + invoiceNo)) {
                    map.put(invoiceCode + invoiceNo, object);
                }
            }
        }
        // 向map中加入新选择的发票的数据，相同的发票不重复添加
        for (DynamicObject invoiceObj : invoiceObjs) {
            String invoiceCode = String.valueOf(invoiceObj.get(INVOICECODE));
            String invoiceNo = String.valueOf(invoiceObj.get(INVOICENO));
            if (map.containsKey(invoiceCode + invoiceNo)) {
                continue;
            }
            DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            invoiceDynamicObject.set("invoicetype", invoiceObj.get("invoicetype"));
            invoiceDynamicObject.set("invoiceamount", invoiceObj.get("invoiceamount"));
            invoiceDynamicObject.set("totaltax", invoiceObj.get("totaltax"));
            invoiceDynamicObject.set("totalamount", invoiceObj.get("totalamount"));
            invoiceDynamicObject.set(INVOICECODE, invoiceCode);
            invoiceDynamicObject.set(INVOICENO, invoiceNo);
            invoiceDynamicObject.set("issuetime", invoiceObj.get("issuetime"));
            // Each newly picked invoice's id is cached under its code+number key for
            // createNewDynamicObj. Rows kept from the grid keep whatever id was cached earlier.
            this.getPageCache().put(invoiceCode + invoiceNo, String.valueOf(invoiceObj.get("id")));
            map.put(invoiceCode + invoiceNo, invoiceDynamicObject);
        }
        //删除所有原来的数据
        this.getModel().deleteEntryData("entryentity");
        //新建行
        this.getModel().createNewEntryRow("entryentity");
        int index = 0;
        //将新的所有数据加入entity
        for (Map.Entry<String, DynamicObject> entry : map.entrySet()) {
            DynamicObject invoiceDynamicObject = entry.getValue();
            this.getModel().setValue("invoicetype", invoiceDynamicObject.get("invoicetype"), index);
            String invoiceCode = invoiceDynamicObject.getString(INVOICECODE);
            String invoiceNo = invoiceDynamicObject.getString(INVOICENO);
            this.getModel().setValue(INVOICECODE, invoiceCode, index);
            this.getModel().setValue(INVOICENO, invoiceNo, index);
            this.getModel().setValue("invoiceamount", invoiceDynamicObject.get("invoiceamount"), index);
            this.getModel().setValue("totaltax", invoiceDynamicObject.get("totaltax"), index);
            this.getModel().setValue("totalamount", invoiceDynamicObject.get("totalamount"), index);
            this.getModel().setValue("issuetime", invoiceDynamicObject.get("issuetime"), index);
            if (index < map.size() - 1) {
                this.getModel().createNewEntryRow("entryentity");
            }
            index++;
        }
    }

    /**
     * Validates the grid and builds the confirm text, but saves nothing. A KDBizException raised
     * by any check is shown as a tip with its row-numbered message. Any other exception is logged
     * and shown as a generic failure.
     */
    private void cofirmAddRelateInvs() {
        try {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
            int size = entryEntity.size();
            if (0 == size) {
                this.getView().showMessage(ResManager.loadKDString("请先填写发票信息", "OriginalBillAddRelateInvoicesPlugin_18", "imc-sim-formplugin", new Object[0]));
                return;
            }

            // The ids cached in afterCreateNewData are the only link back to the bills. Without
            // them the confirm cannot proceed.
            String originalBillIds = String.valueOf(this.getPageCache().get(ORIGINAL_BILL_PRIMARY_KEY));
            if (StringUtils.isBlank(originalBillIds)) {
                throw new KDBizException(ResManager.loadKDString("保存失败请稍后再试", "OriginalBillAddRelateInvoicesPlugin_19", "imc-sim-formplugin", new Object[0]));
            }
            long currentOrgId = getOrgId();
            String userId = RequestContext.get().getUserId();
            // 用户选中的原始单据集合
            DynamicObject[] billDynamicObjects = getBillByPk(originalBillIds);
            // 查询数据库所有回填过的数据
            DynamicObject[] dbRelate = BusinessDataServiceHelper.load("sim_bill_add_invoice", PropertieUtil.getAllPropertiesSplitByComma("sim_bill_add_invoice", false), new QFilter("originalbillid", "in", getPkList(originalBillIds)).and(BillHelper.notCancelFilter()).toArray());
            // 原始金额合计
            BigDecimal oriTotalAmount = BigDecimal.ZERO;
            for (DynamicObject oriBill : billDynamicObjects) {
                oriTotalAmount = oriTotalAmount.add(oriBill.getBigDecimal("totalamount"));
            }
            HashMap<String, String> addInvoices = new HashMap<>();
            BigDecimal addTotalAmount = BigDecimal.ZERO;
            // 获取回填方式
            String editType = (String) this.getModel().getValue("billedittype");
            boolean isItemFillIn = "2".equalsIgnoreCase(editType);
            //查询条件
            HashSet<String> invoiceCodeNoSet = new HashSet<>(size);
            QFilter filter = null;
            for (int i = 0; i < size; i++) {
                // 新增行数据
                DynamicObject relateInvoice = BusinessDataServiceHelper.newDynamicObject("sim_bill_add_invoice");
                DynamicObject object = entryEntity.get(i);
                // 折扣行不做校验
                if ("1".equals(object.getString("rowtype"))) {
                    continue;
                }
                // 校验发票类型
                Object invoiceType = object.get("invoicetype");
                checkInvoiceType(invoiceType, i);
                relateInvoice.set("invoicetype", invoiceType);
                // 校验发票号码
                String invoiceNo = object.getString("invoiceno");
                String invoiceCode = object.getString("invoicecode");
                // 有代码发票号码和代码合并为唯一 无代码发票号码为唯一
                String key = StringUtils.isBlank(invoiceCode) ? invoiceNo : invoiceCode + invoiceNo;
                if (!invoiceCodeNoSet.contains(key)) {
                    if (null == filter) {
                        // 发票号码
                        filter = new QFilter(INVOICENO, "=", invoiceNo);
                        if (StringUtils.isNotBlank(invoiceCode)) {
                            filter = filter.and(INVOICECODE, "=", invoiceCode);
                        }
                    } else {
                        QFilter otherFilter = new QFilter(INVOICENO, "=", invoiceNo);
                        if (StringUtils.isNotBlank(invoiceCode)) {
                            otherFilter = otherFilter.and(INVOICECODE, "=", invoiceCode);
                        }
                        filter = filter.or(otherFilter);
                    }
                    invoiceCodeNoSet.add(key);
                }
                // 校验发票号码和发票代码
                boolean isInvoiceNo;
                boolean isInvoiceCode;
                // invoiceType is non-null here because checkInvoiceType has already thrown for a
                // null type.
                if (InvoiceUtils.isAllEInvoice(invoiceType.toString())) {
                    isInvoiceNo = RegexUtil.isAllElectricInvoiceNo(invoiceNo);
                    isInvoiceCode = true;
                } else {
                    isInvoiceNo = RegexUtil.isInvoiceNo(invoiceNo);
                    isInvoiceCode = RegexUtil.isInvoiceCode(invoiceCode);
                }
                // 下面校验
                showCheckTip(isInvoiceNo, ResManager.loadKDString("发票号码", "OriginalBillAddRelateInvoicesPlugin_20", "imc-sim-formplugin", new Object[0]), i);
                showCheckTip(isInvoiceCode, ResManager.loadKDString("发票代码", "OriginalBillAddRelateInvoicesPlugin_21", "imc-sim-formplugin", new Object[0]), i);
                relateInvoice.set(INVOICENO, invoiceNo);
                checkRepeatAdd(invoiceCode, invoiceNo, dbRelate, addInvoices, i);
                relateInvoice.set("invoicecode", invoiceCode);
                // 校验金额
                BigDecimal totalTax = object.getBigDecimal("totaltax");
                // A missing tax is treated as zero, while a missing untaxed amount or total is
                // rejected.
                if (null == object.getBigDecimal("totaltax")) {
                    totalTax = BigDecimal.ZERO;
                }
                relateInvoice.set("totaltax", totalTax);
                BigDecimal invoiceAmount = object.getBigDecimal("invoiceamount");
                if (null == invoiceAmount) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行%2$s不能为空", "OriginalBillAddRelateInvoicesPlugin_40", "imc-sim-formplugin", new Object[0]), i + 1, ResManager.loadKDString("发票金额", "OriginalBillAddRelateInvoicesPlugin_24", "imc-sim-formplugin", new Object[0])));
                }
                // 价税合计
                BigDecimal totalAmount = object.getBigDecimal("totalamount");
                if (null == totalAmount) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行%2$s不能为空", "OriginalBillAddRelateInvoicesPlugin_40", "imc-sim-formplugin", new Object[0]), i + 1, ResManager.loadKDString("价税合计", "OriginalBillAddRelateInvoicesPlugin_25", "imc-sim-formplugin", new Object[0])));
                }
                // compareTo ignores scale, so 100.00 + 13 matches 113.0. A total of 113.01 is
                // rejected for that row.
                if (totalTax.add(invoiceAmount).compareTo(totalAmount) != 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%s行\"价税合计\"不等于\"发票金额\"加\"税额\"", "OriginalBillAddRelateInvoicesPlugin_26", "imc-sim-formplugin", new Object[0]), i + 1));
                }
                // 检查明细回填是否与发票金额一致
                BigDecimal taxAmount = (BigDecimal) object.get("taxamount");
                //下个条目是否为折扣条目
                if (i + 1 < size && "1".equals(entryEntity.get(i + 1).getString("rowtype"))) {
                    BigDecimal nextRowTaxAmount = entryEntity.get(i + 1).getBigDecimal("taxamount");
                    taxAmount = taxAmount.add(nextRowTaxAmount);
                }
                // isItemFillIn is tested first, so in invoice mode a null item amount is never
                // compared. Setting FORCE_CHECK_ITEM_AMOUNT to "1" turns this comparison off.
                if (isItemFillIn && taxAmount.compareTo(totalAmount) != 0 && !"1".equals(ImcConfigUtil.getValue(CacheKeyEnum.FORCE_CHECK_ITEM_AMOUNT))) {
                    throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行回填的发票价税合计必须等于该明细行的价税合计(若下一行为折扣行，则该行回填的发票价税合计必须等同于该行和折扣行的价税合计之和)", "OriginalBillAddRelateInvoicesPlugin_43", "imc-sim-formplugin", new Object[0]), i + 1));
                }
                relateInvoice.set("invoiceamount", invoiceAmount);
                relateInvoice.set("org", currentOrgId);
                relateInvoice.set("creator", userId);
                // Adds tax plus untaxed amount, which equals the row total after the check above.
                addTotalAmount = addTotalAmount.add(totalTax);
                addTotalAmount = addTotalAmount.add(invoiceAmount);
            }
            // Runs only after every row has passed, so any row error is reported before the sign
            // check.
            checkOriAmountAndAddAmount(oriTotalAmount, addTotalAmount);
            String content;
            // Compares absolute values. For example, bills totalling 113 and invoices totalling
            // 100 give a difference of 13.00 in the message. Bills of -50 with invoices of -50 get
            // the plain end-of-billing question.
            if (oriTotalAmount.abs().compareTo(addTotalAmount.abs()) != 0) {
                BigDecimal sub = oriTotalAmount.abs().subtract(addTotalAmount.abs()).abs();
                content = String.format(ResManager.loadKDString("单据总金额和已填写发票价税合计相差%s元，是否确认开票结束？", "OriginalBillAddRelateInvoicesPlugin_41", "imc-sim-formplugin", new Object[0]), sub.setScale(2, BigDecimal.ROUND_HALF_UP));
            } else {
                content = ResManager.loadKDString("开票结束后不可再次回填发票，是否确认开票结束？", "OriginalBillAddRelateInvoicesPlugin_29", "imc-sim-formplugin", new Object[0]);
            }
            // Kept so that, after the buyer warning is accepted, confirmCallBack can show the same
            // question without redoing the checks.
            this.getPageCache().put("addContent", content);
            // filter stays null only when no non-discount row was seen, and then the buyer check
            // is skipped.
            if (null != filter) {
                DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice"), filter.toArray());
                // When a mismatch warning is shown, the final question is deferred to its
                // "checkBuyerInfo" callback.
                if (checkBuyerInfoShowTip(billDynamicObjects, invoices)) return;
            }
            showTip(content);
        } catch (KDBizException e) {
            this.getView().showTipNotification(e.getMessage(), SimCommonConstant.SHOW_TIME);
        } catch (Exception e) {
            LOGGER.error(e.getMessage(), e);
            this.getView().showErrorNotification(ResManager.loadKDString("保存失败", "OriginalBillAddRelateInvoicesPlugin_30", "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * Shows the final question with callback id "add". confirmCallBack runs save only for
     * MessageBoxResult.Yes.
     */
    private void showTip(String content) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("add", this);
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("否", "OriginalBillAddRelateInvoicesPlugin_7", "imc-sim-formplugin", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("是", "OriginalBillAddRelateInvoicesPlugin_8", "imc-sim-formplugin", new Object[0]));
        this.getView().showConfirm(content, "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }

    /**
     * Every found invoice is compared with the first selected bill's buyer name and tax number
     * only. For special type "02" the invoice's seller fields are compared instead, and "（个人）" is
     * stripped from the invoice name first. Returns true when a warning dialog was shown, and the
     * caller must then stop.
     */
    private boolean checkBuyerInfoShowTip(DynamicObject[] billDynamicObjects, DynamicObject[] invoices) {
        if (billDynamicObjects.length == 0 || invoices.length == 0) {
            return false;
        }
        String billBuyerName = billDynamicObjects[0].getString("buyername");
        String billBuyerTaxNo = billDynamicObjects[0].getString("buyertaxno");
        StringBuilder tip = new StringBuilder();
        for (DynamicObject invoice : invoices) {
            String buyerName = invoice.getString("buyername");
            String buyerTaxNo = invoice.getString("buyertaxno");
            String specialType = invoice.getString("specialtype");
            if ("02".equals(specialType)) {
                buyerName = invoice.getString("salername");
                buyerTaxNo = invoice.getString("salertaxno");
            }
            // 去掉发票购买方名称中的（个人）
            if (String.valueOf(buyerName).contains("（个人）")) {
                buyerName = buyerName.replace("（个人）", "");
            }
            if (!billBuyerName.equals(buyerName) || !billBuyerTaxNo.equals(buyerTaxNo)) {
                tip.append(invoice.getString("invoiceno")).append(ResManager.loadKDString("发票与单据抬头信息不一致", "OriginalBillAddRelateInvoicesPlugin_46", "imc-sim-formplugin", new Object[0])).append(System.lineSeparator());
            }
        }
        if (tip.length() > 0) {
            //直接弹出警告，提示需要确认回填发票
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("checkBuyerInfo", this);
            tip.append(ResManager.loadKDString("确认回填发票吗？", "OriginalBillAddRelateInvoicesPlugin_47", "imc-sim-formplugin", new Object[0]));
            this.getView().showConfirm(tip.toString(), "", MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks, null);
            return true;
        }
        //正常情况直接展示选择框
        return false;
    }

    /**
     * Rejects only opposite non-zero signs. For example, bills of 100 with invoices of -100 throw
     * the positive-total message. A zero on either side passes.
     */
    private void checkOriAmountAndAddAmount(BigDecimal oriTotalAmount, BigDecimal addTotalAmount) {
        // 单据合计与发票合计符号不同时不允许回填
        int oriFlag = oriTotalAmount.signum();
        int addFlag = addTotalAmount.signum();
        if (oriFlag != 0 && addFlag != 0 && oriFlag != addFlag) {
            throw new KDBizException(oriFlag == 1 ? ResManager.loadKDString("单据合计为正，请填写正数发票及正数金额", "OriginalBillAddRelateInvoicesPlugin_31", "imc-sim-formplugin", new Object[0]) : ResManager.loadKDString("单据合计为负，请填写负数发票及负数金额", "OriginalBillAddRelateInvoicesPlugin_32", "imc-sim-formplugin", new Object[0]));
        }
    }

    /**
     * Only null is rejected. The type's value is checked later through InvoiceUtils and the number
     * and code patterns.
     */
    private void checkInvoiceType(Object invoiceType, int rowIndex) {
        if (null == invoiceType) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行发票类型不能为空", "OriginalBillAddRelateInvoicesPlugin_33", "imc-sim-formplugin", new Object[0]), rowIndex + 1));
        }
    }

    /**
     * Turns a failed check into a KDBizException naming the 1-based row and the field.
     */
    private void showCheckTip(boolean success, String fieldName, int rowIndex) {
        if (success) {
            return;
        }
        throw new KDBizException(String.format(ResManager.loadKDString("第%1$s行%2$s有误", "OriginalBillAddRelateInvoicesPlugin_42", "imc-sim-formplugin", new Object[0]), rowIndex + 1, fieldName));
    }

    /**
     * Refuses an invoice whose code and number match a saved, non-cancelled link of any selected
     * bill. The row is reported 1-based.
     */
    private void checkRepeatAdd(String invoiceCode, String invoiceNo, DynamicObject[] dbRelate, HashMap<String, String> addInvoices, int rowIndex) {
        // 判断是否已经回填过原始单据，不能多次回填
        for (DynamicObject object : dbRelate) {
            if (object.getString("invoicecode").equals(invoiceCode) && object.getString("invoiceno").equals(invoiceNo)) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行发票数据已经关联过该原始单据", "OriginalBillAddRelateInvoicesPlugin_35", "imc-sim-formplugin", new Object[0]), rowIndex + 1));
            }
        }
        if (addInvoices.containsKey(invoiceNo)
                && invoiceCode.equals(addInvoices.get(invoiceNo))) {
            throw new KDBizException(String.format(ResManager.loadKDString("第%s行发票代码号码重复",
                    "OriginalBillAddRelateInvoicesPlugin_36", "imc-sim-formplugin", new Object[0]),
                    rowIndex + 1));
        }
    }


    /**
     * Routes the three confirm dialogs by callback id. For "add", save rethrows KDBizException
     * after rolling back, so the break keeps the form open and nothing is returned to the parent.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case "add":
                // 保存的逻辑
                if (MessageBoxResult.Yes.equals(result)) {
                    try {
                        save();
                    } catch (KDBizException e) {
                        break;
                    }
                    this.getView().returnDataToParent("SUCCESS");
                    this.getView().close();
                }
                break;
            case "changeEditType":
                if (MessageBoxResult.Yes.equals(result)) {
                    // Rows are cleared before initBillGoods, which reads the new mode from the
                    // model and rebuilds detail rows if needed.
                    this.getModel().deleteEntryData("entryentity");
                    // 刷新数据
                    initBillGoods();
                } else {
                    // Events are suppressed so restoring the old mode does not fire
                    // propertyChanged and open the switch dialog again.
                    this.getModel().beginInit();
                    //恢复旧的value值
                    String oldValue = getPageCache().get("billedittypeoldValue");
                    this.getModel().setValue("billedittype", oldValue);
                    this.getModel().endInit();
                    this.getView().updateView("billedittype");
                    //恢复字段和按钮的显示
                    updateFieldVisableByEditType(oldValue);
                    updateButtonVisableByEditType(oldValue);
                }
                break;
            case "checkBuyerInfo":
                if (MessageBoxResult.Yes.equals(result)) {
                    String content = this.getPageCache().get("addContent");
                    showTip(content);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Detail mode shows the bill number and item columns. Invoice mode hides them. Any other value
     * changes nothing.
     */
    private void updateFieldVisableByEditType(String editType) {
        //依据回填类型，控制表头和按钮
        if ("2".equals(editType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"billno", "goodsname", "specification", "num", "taxamount"});
        } else if ("1".equals(editType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"billno", "goodsname", "specification", "num", "taxamount"});
        }
    }

    /**
     * New and delete are hidden in detail mode because its rows come from bill items. Invoice mode
     * lets the user add and remove rows freely.
     */
    private void updateButtonVisableByEditType(String editType) {
        //依据回填类型，控制表头和按钮
        if ("2".equals(editType)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"new", "delete"});
        } else if ("1".equals(editType)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"new", "delete"});
        }
    }

    /**
     * Sets the visibility and records the current mode under "billedittypeoldValue", which the
     * field handlers read. Only detail mode creates rows: one per item of each bill, in bill
     * order, with index running across bills. For example, bills with 2 and 3 items fill rows 0 to
     * 4. Invoice mode leaves the grid as it is.
     */
    private void initBillGoods() {
        String billEditType = this.getModel().getDataEntity().get("billedittype").toString();
        updateFieldVisableByEditType(billEditType);
        updateButtonVisableByEditType(billEditType);
        this.getPageCache().put("billedittypeoldValue", billEditType);
        //数据初始化
        if ("2".equals(billEditType)) {
            String primaryKey = this.getPageCache().get(ORIGINAL_BILL_PRIMARY_KEY);
            DynamicObject[] originalBills = getBillByPk(primaryKey);
            int index = 0;
            for (DynamicObject originalBill : originalBills) {
                DynamicObjectCollection billItems = originalBill.getDynamicObjectCollection("sim_original_bill_item");
                for (DynamicObject billItem : billItems) {
                    this.getModel().createNewEntryRow("entryentity");
                    //设置行类型
                    String rowType = billItem.getString("rowtype");
                    this.getModel().setValue("rowtype", rowType, index);
                    //明细字段从原始单据中带出
                    this.getModel().setValue("billno", originalBill.getString("billno"), index);
                    String billDetailId = billItem.get("id").toString();
                    this.getModel().setValue("billdetailid", billDetailId, index);
                    this.getModel().setValue("goodsname", billItem.getString("goodsname"), index);
                    String num = billItem.getString("num");
                    this.getModel().setValue("num", trimEndZero(num), index);
                    this.getModel().setValue("specification", billItem.getString("specification"), index);
                    this.getModel().setValue("taxamount", trimEndZero(billItem.getString("taxamount")), index);
                    //折扣行控制
                    if ("1".equals(rowType)) {
                        this.getView().setEnable(Boolean.FALSE, index, new String[]{"invoicetype", INVOICECODE, INVOICENO, "issuetime", "invoiceamount", "totaltax", "totalamount"});
                    }
                    index++;
                }
            }
        }
    }

    /**
     * Handles the picker result. It stops with a 7-second tip if any chosen invoice already has a
     * non-cancelled link to any bill. Otherwise it loads the chosen invoices and fills the grid
     * according to the mode.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        String actionId = event.getActionId();
        Object returnData = event.getReturnData();
        if (INVOICECHOOSE.equals(actionId)) {
            ListSelectedRowCollection list = checkReturnData(returnData);
            if (null == list) {
                return;
            }
            // 如果选中的发票已经回填了其他单据, 则提示重新选择
            Object[] pks = list.getPrimaryKeyValues();
            // Ids are compared as strings because link rows store invoiceid as the string cached
            // in the page cache.
            Set<String> pkStrSet = Arrays.stream(pks).map(String::valueOf).collect(Collectors.toSet());
            QFilter filter = new QFilter("invoiceid", "in", pkStrSet).and(BillHelper.notCancelFilter());
            DynamicObject[] dbRelate = BusinessDataServiceHelper.load(
                    "sim_bill_add_invoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_bill_add_invoice", false),
                    filter.toArray()
            );
            StringBuilder invoiceNoBuilder = new StringBuilder(ResManager.loadKDString("发票:", "OriginalBillAddRelateInvoicesPlugin_44", "imc-sim-formplugin", new Object[0]));
            for (DynamicObject dynamicObject : dbRelate) {
                invoiceNoBuilder.append("[").append(dynamicObject.getString(INVOICENO)).append("]");
            }
            invoiceNoBuilder.append(ResManager.loadKDString("已回填其他单据，请重新选择", "OriginalBillAddRelateInvoicesPlugin_45", "imc-sim-formplugin", new Object[0]));
            if (dbRelate.length > 0) {
                this.getView().showTipNotification(invoiceNoBuilder.toString(), 7000);
                return;
            }
            // QueryServiceHelper returns plain rows. Their fields are copied into the grid, and
            // the ids go into the page cache.
            QFilter invoiceFilter = new QFilter("id", "in", list.getPrimaryKeyValues());
            DynamicObjectCollection invoiceObjs = QueryServiceHelper.query("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), invoiceFilter.toArray());
            if (null == invoiceObjs || invoiceObjs.isEmpty()) {
                return;
            }
            //填入数据,根据回填方式不同填入逻辑不同
            String billEditType = this.getModel().getDataEntity().getString("billedittype");
            if (("1").equals(billEditType)) {
                setChooseInvoiceForEditByInvoice(invoiceObjs);
            } else {
                //如果选择的发票数据超过1条并且是按明细回填，提示只能回填一条数据
                if (list.size() > 1) {
                    this.getView().showMessage(ResManager.loadKDString("按\"明细回填\"每次只能选择一张发票", "OriginalBillAddRelateInvoicesPlugin_37", "imc-sim-formplugin", new Object[0]));
                    return;
                }
                setChooseInvoiceForEditByGoods(invoiceObjs);
            }
        }
    }

    /**
     * Returns null when nothing was returned or the selection is empty, so closedCallBack exits
     * without changes.
     */
    private ListSelectedRowCollection checkReturnData(Object returnData) {
        if (null == returnData) {
            return null;
        }
        ListSelectedRowCollection list = (ListSelectedRowCollection) returnData;
        if (list.size() == 0) {
            return null;
        }
        return list;
    }

    /**
     * Writes everything in one new transaction: link rows and callback logs for the mode, the
     * write-back to the bills, the bills' status "09", and the bill-center callbacks. Callback
     * messages are published only after that block closes.
     */
    private void save() {
        // 获取表格行
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        long currentOrgId = getOrgId();
        String userId = RequestContext.get().getUserId();
        String originalBillIds = String.valueOf(this.getPageCache().get(ORIGINAL_BILL_PRIMARY_KEY));
        // 用户选中的原始单据集合
        DynamicObject[] originalBills = getBillByPk(originalBillIds);
        List<DynamicObject> callbackLogs = new ArrayList<>(1);
        //生成数据后要插入发票关联关系表
        //对应不同的回填逻辑进行相关的处理
        String billEditType = this.getModel().getDataEntity().getString("billedittype");
        // Runs in its own new transaction. Any exception inside rolls back every save made below
        // (relation rows, bill updates, callback logs), clears the callback list and shows the
        // message. It is then rethrown, so the caller in confirmCallBack keeps the form open and
        // returns nothing to the parent.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                // 生成回填批次号
                String randomStr = RandomString.nextString(3, true, false);
                String fillInBatchNo = "FillIn" + DateUtils.format(new Date(), "yyyyMMddHHmmss") + randomStr;
                FillInInvoiceResponseDTO response;
                if (("1").equals(billEditType)) {
                    // Invoice mode links every grid row to every bill. The bills are only modified
                    // in memory there, so they are written at the update below after the
                    // write-back.
                    callbackLogs = saveByInvoice(entryEntity, currentOrgId, userId, originalBills, fillInBatchNo);
                    //生成回填请求并回填发票
                    FillInInvoiceRequestDTO request = FillInInvoiceHelper.generateInvoiceFillInRequest(entryEntity, originalBills);
                    response = FillInInvoiceHelper.fillInvoice(request);
                } else if (("2").equals(billEditType)) {
                    // Detail mode saves links and updates each bill inside saveByGoods. The
                    // response is then built from the same grid and bills for the common
                    // write-back.
                    callbackLogs = saveByGoods(entryEntity, currentOrgId, userId, originalBills, fillInBatchNo);
                    //修改原始单据明细的回填情况
                    response = FillInInvoiceHelper.getDetailFillInInvoiceResponse(entryEntity, originalBills);
                } else {
                    throw new KDBizException(ResManager.loadKDString("不存在该回填方式", "OriginalBillAddRelateInvoicesPlugin_38", "imc-sim-formplugin", new Object[0]));
                }
                //回写原始单据
                IssuedInvoiceWriteBackHelper.fillInInvoiceWriteBack2OriginalBill(originalBills, response, fillInBatchNo, false);

                //修改订单状态为已完成
                for (DynamicObject originalBill : originalBills) {
                    originalBill.set("comprehensivestatus", "09");
                }
                // 修改原始单据
                SaveServiceHelper.update(originalBills);
                if (!CollectionUtils.isEmpty(callbackLogs)) {
                    // Callback logs are stored inside the transaction, so a rollback also removes
                    // them.
                    ImcSaveServiceHelper.save(callbackLogs);
                }
                //调用业务单据回写
                invokeBillCenter(originalBillIds, entryEntity);
            } catch (Exception e) {
                // 业务捕获异常
                callbackLogs.clear();
                this.getView().showErrorNotification(e.getMessage());
                tx.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
        // Publishing after the transaction block means messages go out only when the save was not
        // rolled back; a rollback leaves the method by rethrowing first.
        if (!CollectionUtils.isEmpty(callbackLogs)) {
            for (DynamicObject callbackLog : callbackLogs) {
                CallbackLogVo callbackLogVo = DynamicObjectUtil.dynamicObject2Bean(CallbackLogVo.class, callbackLog);
                MqPublishUtils.publish("imc", "imc.sim.api_queue", JSONObject.toJSONString(callbackLogVo));
            }
        }
    }

    /**
     * Calls the bill-center callback service once per grid row for bills whose systemsource is
     * "BILL_CENTER" and whose textfield1 is non-blank. The row's invoice is found by number, plus
     * code when present. Rows without a stored invoice are skipped.
     */
    private void invokeBillCenter(String originalBillIds, DynamicObjectCollection invoiceObjectCollection) {
        if (StringUtils.isBlank(originalBillIds)) {
            LOGGER.error("invokeBillCenter, 反写账单中心时开票申请单的主键id值列表为空！");
            return;
        }
        // 用户选中的原始单据集合
        DynamicObject[] billDynamicObjects = getBillByPk(originalBillIds);
        for (DynamicObject originalBillObject : billDynamicObjects) {
            Long originalId = originalBillObject.getLong("id");
            String systemSource = originalBillObject.getString("systemsource");
            String systemCode = originalBillObject.getString("textfield1");
            LOGGER.info("invokeBillCenter, originalId:{}, systemSource:{}, systemCode:{}", originalId, systemSource, systemCode);
            // 仅账单中心来源的单据回写
            if ("BILL_CENTER".equals(systemSource) && StringUtils.isNotBlank(systemCode)) {
                // All grid rows are used, including discount rows. A discount row carries the same
                // code and number as the row above, so the same invoice can be called twice.
                for (DynamicObject invoiceItemObject : invoiceObjectCollection) {
                    String invoiceNo = invoiceItemObject.getString("invoiceno");
                    String invoiceCode = invoiceItemObject.getString("invoicecode");
                    QFilter qFilter = new QFilter("invoiceno", "=", invoiceNo);
                    if (StringUtils.isNotBlank(invoiceCode)) {
                        qFilter = qFilter.and("invoicecode", "=", invoiceCode);
                    }
                    DynamicObject invoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", qFilter.toArray());
                    if (invoiceObject != null) {
                        DispatchServiceHelper.invokeBizService("imc", "sim", "BillCenterCallBackServiceImpl",
                                "callbackByOpType", new Object[]{invoiceObject.getPkValue(), originalId, "callbackByFillIn"});
                        LOGGER.info("invokeBillCenter, invoiceNo:{}, invoiceCode:{}, 回写账单中心完成!", invoiceNo, invoiceCode);
                    }
                }
            }
        }
    }

    /**
     * Grid rows are grouped by bill number, and each bill is linked only to its own rows. Every
     * bill, even one with no rows, is marked with validstate "2" and given the code and number of
     * its last row (null if none) and is updated at once. Returns the callback logs for save to
     * persist.
     */
    private List<DynamicObject> saveByGoods(DynamicObjectCollection entryEntity, long currentOrgId, String userId, DynamicObject[] billDynamicObjects, String serialno) {

        Map<String, List<DynamicObject>> entryEntityMapByBillNo = entryEntity.stream().collect(Collectors.groupingBy(entry -> entry.getString("billno")));
        List<DynamicObject> objs = new ArrayList<>();
        // 已生成回调记录的发票id
        Set<String> createCallbackBusinessFids = new HashSet<>(entryEntity.size());
        List<DynamicObject> callbackLogs = new ArrayList<>(objs.size());
        for (DynamicObject originalBill : billDynamicObjects) {
            // objs is reused per bill. It is saved and passed to addFillinCallBackRecords before
            // the next iteration clears it.
            objs.clear();
            String invoiceNo = null;
            String invoiceCode = null;
            if (entryEntityMapByBillNo.containsKey(originalBill.getString("billno"))) {
                List<DynamicObject> entryEntityByBillNo = entryEntityMapByBillNo.get(originalBill.getString("billno"));
                for (DynamicObject entryObj : entryEntityByBillNo) {
                    DynamicObject relateInvoice = createNewDynamicObj(entryObj, originalBill, serialno, currentOrgId, userId);
                    String billDetailId = entryObj.getString("billdetailid");
                    if (StringUtils.isNotEmpty(billDetailId)) {
                        relateInvoice.set("billdetailid", billDetailId);
                    }
                    // 保存查询出来的invoiceNo和invoiceCode
                    invoiceNo = entryObj.getString(INVOICENO);
                    invoiceCode = entryObj.getString(INVOICECODE);
                    objs.add(relateInvoice);
                }
                setOriginalBillIssueTime(originalBill, entryEntityByBillNo);
            }
            // 记录原始单据关联的发票数据行
            ImcSaveServiceHelper.save(objs);
            // 回填记录
            callbackLogs.addAll(addFillinCallBackRecords(originalBill, objs, createCallbackBusinessFids, serialno));
            // 设置原始单据不在参与勾选
            originalBill.set("validstate", "2");
            originalBill.set("invoicecode", invoiceCode);
            originalBill.set(INVOICENO, invoiceNo);
            // 修改原始单据
            SaveServiceHelper.update(originalBill);
        }
        return callbackLogs;
    }

    /**
     * Sets the bill's issue time to the latest non-null row date. For example, rows dated d1 < d2
     * give d2. With no dates, the bill keeps its current value.
     */
    private void setOriginalBillIssueTime(DynamicObject originalBill, List<DynamicObject> entryEntityByBillNo) {
        Object[] objects = entryEntityByBillNo.stream().filter(entry -> null != entry.getDate("issuetime")).map(entry -> entry.getDate("issuetime")).sorted().toArray();
        if (0 != objects.length) {
            Object issueTime = objects[objects.length - 1];
            originalBill.set("issuetime", issueTime);
        }
    }

    /**
     * Every bill is linked to every grid row. For example, 2 bills and 3 rows give 6 link rows in
     * one batch. Each bill also takes the last row's code and number and the latest issue date.
     * Bills are only changed in memory here.
     */
    private List<DynamicObject> saveByInvoice(DynamicObjectCollection entryEntity, long currentOrgId, String userId, DynamicObject[] billDynamicObjects, String fillInBatchNo) {
        List<DynamicObject> objs = new ArrayList<>();
        // 已生成回调记录的发票id
        Set<String> createCallbackBusinessFids = new HashSet<>(entryEntity.size());
        List<DynamicObject> callbackLogs = new ArrayList<>(objs.size());
        for (DynamicObject originalBill : billDynamicObjects) {
            objs.clear();
            String invoiceNo = null;
            String invoiceCode = null;
            for (DynamicObject entryObj : entryEntity) {
                DynamicObject relateInvoice = createNewDynamicObj(entryObj, originalBill, fillInBatchNo, currentOrgId, userId);
                objs.add(relateInvoice);
                // 保存查询出来的invoiceNo和invoiceCode
                invoiceNo = entryObj.getString(INVOICENO);
                invoiceCode = entryObj.getString(INVOICECODE);
            }
            // 记录原始单据关联的发票数据行
            ImcSaveServiceHelper.save(objs);
            // 回填记录
            callbackLogs.addAll(addFillinCallBackRecords(originalBill, objs, createCallbackBusinessFids, fillInBatchNo));
            // 设置原始单据不在参与勾选
            originalBill.set("validstate", "2");
            originalBill.set("invoicecode", invoiceCode);
            originalBill.set(INVOICENO, invoiceNo);
            setOriginalBillIssueTime(originalBill, entryEntity);
        }

        return callbackLogs;
    }

    /**
     * Chooses the callback URLs from the bill's source. AR gets one blank URL and "XKQJ" gets a
     * fixed label. A null source, an FI source or a billsource other than "2" gets none. Any other
     * source uses the business system's up to three non-blank URLs. One log is then created per
     * URL for each linked invoice not yet in createCallbackBusinessFids.
     */
    private List<DynamicObject> addFillinCallBackRecords(DynamicObject originalBill, List<DynamicObject> objs, Set<String> createCallbackBusinessFids, String fillInBatchNo) {
        List<DynamicObject> callbackLogs = new ArrayList<>(objs.size());
        String systemSource = originalBill.getString("systemsource");
        String billSource = originalBill.getString("billsource");
        // 1. 判断是否应该回调
        List<String> urls = new ArrayList<>(4);
        if (BotpHelper.isFromAr(systemSource)) {
            // 如果是AR的系统,不配置URL
            urls.add("");
        } else if ("XKQJ".equals(systemSource)) {
            urls.add("星空旗舰版");
        } else if (systemSource == null || CallbackHelperUtil.isSystemSourceFi(systemSource) || !"2".equals(billSource)) {
            return callbackLogs;
        } else {
            DynamicObject businessSystem = CallbackHelperUtil.getBusinessSystemByCode(systemSource);
            if (businessSystem == null) {
                return callbackLogs;
            }
            urls.add(businessSystem.getString("callback_url"));
            urls.add(businessSystem.getString("callback_url_two"));
            urls.add(businessSystem.getString("callback_url_thr"));
            urls.removeIf(StringUtils::isBlank);
            if (CollectionUtils.isEmpty(urls)) {
                return callbackLogs;
            }
        }

        for (DynamicObject obj : objs) {
            String invoiceId = obj.getString("invoiceid");
            // Rows without a cached invoice id are skipped, so invoices typed in by hand without a
            // match produce no callback.
            if (StringUtils.isBlank(invoiceId) || createCallbackBusinessFids.contains(invoiceId)) {
                continue;
            }
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle(Long.parseLong(invoiceId), "sim_vatinvoice");
            // 判断是否是红冲发票
            String businessCode;
            // Red invoices get the INVOICE_RED code and all others INVOICE_OPEN. The log's
            // business type is overwritten with INVOICE_FILL_IN below.
            if (IssueType.RED_INVOICE.getTypeCode().equals(invoice.getString("issuetype"))) {
                businessCode = OpenApiCallbackInterfaceCodeEnum.INVOICE_RED.getCode();
            } else {
                businessCode = OpenApiCallbackInterfaceCodeEnum.INVOICE_OPEN.getCode();
            }
            for (String url : urls) {
                CallBackProcessVo vo = new CallBackProcessVo(invoice, systemSource, businessCode, url);
                vo.setCallbackno(fillInBatchNo);
                DynamicObject callbackLog = CallBackLogHelper.createCallBackObj(vo, invoice.getString("issuetype"), true);
                if (callbackLog != null) {
                    callbackLog.set("callbacktype", CallBackLogTypeEnum.fillin.getValue());
                    callbackLog.set("business_type", OpenApiCallbackInterfaceCodeEnum.INVOICE_FILL_IN.getCode());
                    callbackLogs.add(callbackLog);
                }
            }
            createCallbackBusinessFids.add(invoiceId);
        }
        return callbackLogs;
    }

    /**
     * Copies one grid row into a new link row for the given bill. invoiceid comes from the
     * page-cache key code+number set by autoWriteAmount or the picker, so a row never matched to a
     * stored invoice gets null there. The write-back flag and the cancel flag both start as NO.
     */
    private DynamicObject createNewDynamicObj(DynamicObject entryObj, DynamicObject originalBill, String serialno, long currentOrgId, String userId) {
        DynamicObject relateInvoice = BusinessDataServiceHelper.newDynamicObject("sim_bill_add_invoice");
        relateInvoice.set("serialno", serialno);
        // 发票类型
        Object invoiceType = entryObj.get("invoicetype");
        relateInvoice.set("invoicetype", invoiceType);
        // 发票号码
        String invoiceNo = entryObj.getString(INVOICENO);
        relateInvoice.set(INVOICENO, invoiceNo);
        // 发票代码
        String invoiceCode = entryObj.getString(INVOICECODE);
        relateInvoice.set(INVOICECODE, invoiceCode);
        // 税额和发票金额
        BigDecimal totalTax = entryObj.getBigDecimal("totaltax");
        relateInvoice.set("totaltax", totalTax);
        BigDecimal invoiceAmount = entryObj.getBigDecimal("invoiceamount");
        relateInvoice.set("invoiceamount", invoiceAmount);
        // 总金额
        BigDecimal totalAmount = entryObj.getBigDecimal("totalamount");
        relateInvoice.set("totalamount", totalAmount);
        // 组织
        relateInvoice.set("org", currentOrgId);
        //原始单据
        relateInvoice.set("originalbillid", originalBill.getPkValue());
        // 原始单据编号
        relateInvoice.set("billno", originalBill.getString("billno"));
        // 创建人
        relateInvoice.set("creator", userId);
        relateInvoice.set("createtime", new Date());
        //发票id
        relateInvoice.set("invoiceid", this.getPageCache().get(invoiceCode.concat(invoiceNo)));
        // 开票日期
        relateInvoice.set("issuetime", entryObj.get("issuetime"));
        // 是否已回写原始单据
        relateInvoice.set("writebacklable", BillRelateInvoicesConstant.WriteBackEnum.NO);
        // 默认为否
        relateInvoice.set("iscancel", BillRelateInvoicesConstant.IsCancelEnum.NO);
        return relateInvoice;
    }

    /**
     * Uses the org cached from the show parameters when present, otherwise the current request's
     * org.
     */
    private long getOrgId() {
        return StringUtils.isBlank(this.getPageCache().get(ORG_ID_KEY)) ? RequestContext.get().getOrgId() : DynamicObjectUtil.getDynamicObjectLongValue(this.getPageCache().get(ORG_ID_KEY));
    }
}
