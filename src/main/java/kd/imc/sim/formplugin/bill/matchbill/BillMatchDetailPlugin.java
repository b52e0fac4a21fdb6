/*
 * Runs the edit page of a negative-bill match record, where each negative bill item in the
 * sim_original_bill_item grid is matched either to blue invoice lines (the subentryentity sub
 * grid) or to red confirmation bills (the confirmsubentryentity sub grid). Field clicks and
 * toolbar items open filtered lists or dialogs, and closedCallBack routes each returned selection
 * by action id to a handler that fills sub rows and recomputes item statuses, the header
 * matchstatus and the matchamount, matchtax and matchtotalamount totals. beforeDoOperation guards
 * sub-row adds and deletes, and afterDoOperation recomputes once a delete has run. For red-confirm
 * deletes the removed primary keys pass from the first hook to the second through the page cache
 * key deleteSubEntryConfirmPks. Most handlers treat the selected item row (row 0 when nothing is
 * selected) as the parent of the sub rows being edited.
 */
package kd.imc.sim.formplugin.bill.matchbill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IEntryOperate;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SubEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.InvoiceStatus;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.dto.matchconfirm.CheckRedConfirmDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmBillDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmBillItemDTO;
import kd.imc.sim.common.dto.matchconfirm.MatchRedConfirmResultDTO;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.bill.matchbill.control.NegativeBillMatchControl;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;
import kd.imc.sim.formplugin.issuing.control.CreateInvoiceViewCloseCallBackControl;
import kd.imc.sim.formplugin.match.MinusBillMatchHelper;
import kd.imc.sim.formplugin.match.RedConfirmMatchHelper;

/**
 * @ClassName BillMatchDetailPlugin
 * @Description 单据匹配编辑页
 */
public class BillMatchDetailPlugin extends AbstractFormPlugin {
    /**
     * Only closeCallbackChooseBlueItem writes to this log, when an item's amount is fully matched
     * but the blue line's remaining tax falls short.
     */
    private static final Log logger = LogFactory.getLog(BillMatchDetailPlugin.class);

    /**
     * Field clicks on the four keys go to click. Item clicks on the three toolbar keys go to
     * itemClick, where only chooseredconfirm has its own branch.
     */
    @Override
    public void registerListener(EventObject e) {
        addClickListeners("oriinvoiceno", "saleraddr", "buyeraddr", "confirminfocode");
        addItemClickListeners("save", "chooseredconfirm", "advcontoolbarap11");
    }

    /**
     * Selecting item row 0 right after binding gives getBillItemSelectRow and the sub grids a
     * parent row before the user clicks anything. When the page is opened with custom param source
     * "workbench", one field set panel is hidden and three containers are collapsed.
     */
    @Override
    public void afterBindData(EventObject e) {
        EntryGrid entryGrid = this.getControl("sim_original_bill_item");
        entryGrid.selectRows(0);
        String source = (String) this.getView().getFormShowParameter().getCustomParam("source");
        if ("workbench".equals(source)){
            getView().setVisible(false,"fieldsetpanelap3");
            setFlexCollapse("fs_baseinfo","fieldsetpanelap2","flexpanelap3");
        }
    }

    /**
     * Collapses each named container. A key whose control is not found is skipped rather than
     * raising an error.
     */
    private void setFlexCollapse(String ...keys){
        for(String key:keys){
            Container flex = this.getView().getControl(key);
            if(flex!=null){
                flex.setCollapse(true);
            }
        }
    }
    /**
     * Public static helper that builds a batch string by suffixing "red" to the operate batch of a
     * new AllEBillProcessNegativeTabCustomEvent.
     */
    public static String createMatchBatch() {
        return new AllEBillProcessNegativeTabCustomEvent().getOperateBatch() + "red";
    }


    /**
     * Dispatches on the operate key. A guard that fails shows a tip and cancels args, so the
     * platform does not run the add or delete, and afterDoOperation then has nothing to recompute.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate oprate = (FormOperate) args.getSource();
        String operateKey = oprate.getOperateKey();
        if ("newsubentry".equals(operateKey) || "newsubentry2".equals(operateKey)) {
            // 子分录新增按钮
            int selectRow = this.getBillItemSelectRow();
            Object itemMatchStatus = getModel().getValue("itemmatchstatus", selectRow);
            // 匹配成功的明细不能增行
            if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(itemMatchStatus)) {
                getView().showTipNotification(ResManager.loadKDString("匹配成功的明细不能增行。", "BillMatchDetailPlugin_0", "imc-sim-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("deletesubentry".equals(operateKey)) {
            // 子分录删除按钮
            SubEntryGrid subEntryGrid = this.getControl("subentryentity");
            // Element 0 is read directly, so at least one sub row must be selected, and only that
            // first selected row's push status is checked.
            int selectRow = subEntryGrid.getSelectRows()[0];
            Object pushStatus = getModel().getValue("pushstatus", selectRow);
            // Per the code's own comment, pushstatus "1" marks a row already pushed, and such a
            // row must stay.
            if ("1".equals(pushStatus)) {
                // 已下推的不能删除
                getView().showTipNotification(ResManager.loadKDString("已下推的不允许删行 。", "BillMatchDetailPlugin_1", "imc-sim-formplugin", new Object[0]));
                args.setCancel(true);
            }
        } else if ("red".equals(operateKey)) {
            // 生成红字确认单按钮
            DynamicObject bill = getModel().getDataEntity(true);
            // The current bill entity is handed to NegativeBillMatchControl. If that control
            // cancels or opens a confirmation, the answer comes back through confirmCallBack under
            // callback id red.
            new NegativeBillMatchControl().red(this, args, new DynamicObject[]{bill});
        }else if ("deletesubentry1".equals(operateKey)){
            // Unlike the blue-invoice delete, this one checks every selected red-confirm row and
            // refuses the whole delete as soon as one row has confirmissuestatus "0".
            SubEntryGrid subEntryGrid = this.getControl("confirmsubentryentity");
            int[] selectRows = subEntryGrid.getSelectRows();
            Set<Long> redConfirmPks=new HashSet<>();
            // The entry collection read here holds the sub rows under the current item row, so the
            // grid's selected indexes address it directly.
            DynamicObjectCollection entity = getModel().getEntryEntity("confirmsubentryentity");
            for (int selectRow : selectRows) {
                Object issueStatus = getModel().getValue("confirmissuestatus", selectRow);
                if ("0".equals(issueStatus)) {
                    // 已开票的不能删除
                    getView().showTipNotification(ResManager.loadKDString("已开票的不允许删行 。", "BillMatchDetailPlugin_20", "imc-sim-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                Object redConfirmPk = entity.get(selectRow).get("redconfirmpk");
                // The redconfirmpk value may arrive as a bare Long or as a loaded DynamicObject.
                // Both forms reduce to the same long id, and any other value, null included, is
                // skipped.
                if(redConfirmPk instanceof Long){
                    redConfirmPks.add((Long) redConfirmPk) ;
                }else if(redConfirmPk instanceof DynamicObject){
                    redConfirmPks.add(((DynamicObject) redConfirmPk).getLong("id"));
                }
            }
            // The keys are cached only when no selected row blocked the delete. afterDoOperation
            // runs after the rows are gone, and without these ids it could not find every other
            // sub row that points at the same confirmation bills.
            getPageCache().put("deleteSubEntryConfirmPks", JSONObject.toJSONString(redConfirmPks));
        }
    }

    /**
     * Two reactions: clearing oriinvoiceno puts the previous value back, and any change to
     * matchstatus stamps a fresh matchtime from MinusBillMatchHelper.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String oriinvoiceno = "oriinvoiceno";
        if (oriinvoiceno.equals(e.getProperty().getName())) {
            ChangeData changeData = e.getChangeSet()[0];
            SubEntryGrid subEntryGrid = this.getControl("subentryentity");
            // Requires a selected sub row. The restored value goes to that first selected row,
            // which is the row the user was editing.
            int selectRow = subEntryGrid.getSelectRows()[0];
            String newValue = (String) changeData.getNewValue();
            if (StringUtils.isBlank(newValue)) {
                // A blank new value is undone instead of accepted. The invoice number of a sub row
                // can only change by picking a blue invoice through clickOriInvoiceNo.
                getModel().setValue(oriinvoiceno, changeData.getOldValue(), selectRow);
            }
        }
        if ("matchstatus".equals(e.getProperty().getName())) {
            getModel().setValue("matchtime", MinusBillMatchHelper.getMatchTime());
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // The toolbar button opens the same red-confirm picker as clicking the confirminfocode
        // field in click.
        if ("chooseredconfirm".equals(itemKey)) {
            this.clickRedConirmNumber();
        }
    }

    /**
     * Recomputation runs here because by now the platform has removed the sub rows: the
     * blue-invoice delete recomputes from the remaining rows, and the red-confirm delete rebuilds
     * from the keys cached in beforeDoOperation.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        if ("deletesubentry".equals(operateKey)) {
            SubEntryGrid subEntryGrid = this.getControl("subentryentity");
            this.getModel().setValue("matchtime", MinusBillMatchHelper.getMatchTime());
            DynamicObject matchBill = this.getModel().getDataEntity(true);
            DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
            // The remaining sub rows of the selected item decide its status. Any left gives part
            // success for both item and header. None left fails the item, and the header fails
            // only if every item now fails; otherwise it is part success.
            if (subEntryGrid.getEntryData().getDataEntitys().length > 0) {
                this.getModel().setValue("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode(), getBillItemSelectRow());
                this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            } else {
                this.getModel().setValue("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode(), getBillItemSelectRow());
                // Example: three items, the selected one loses its last sub row and the other two
                // already have MATCH_FAIL, so the header becomes MATCH_FAIL. If one of the other
                // two were MATCH_SUCCESS, the header would be MATCH_PART_SUCCESS.
                if (matchItems.stream().allMatch(matchItem -> MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode().equals(matchItem.getString("itemmatchstatus")))) {
                    this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                } else {
                    this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                }
            }
            // Re-adds the fully matched items plus the sub rows of every partly matched item,
            // then stores the sums as negatives. Example: amounts of 30 and 20
            // give a matched amount of -50.
            BigDecimal matchAmount = BigDecimal.ZERO;
            // Bill item amounts are negative, so abs values are summed and negated only when
            // stored, keeping one sign throughout the blue-invoice path.
            BigDecimal matchTax = BigDecimal.ZERO;
            for (DynamicObject matchItem : matchItems) {
                if (MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(matchItem.getString("itemmatchstatus"))) {
                    matchAmount = matchAmount.add(matchItem.getBigDecimal("amount").abs());
                    matchTax = matchTax.add(matchItem.getBigDecimal("tax").abs());
                }
            }
            // The sub rows of every partly matched item are added to this total.
            for (DynamicObject selectItem : matchItems) {
                if (MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode().equals(selectItem.getString("itemmatchstatus"))) {
                    DynamicObjectCollection subItems = selectItem.getDynamicObjectCollection("subentryentity");
                    for (DynamicObject subItem : subItems) {
                        matchAmount = matchAmount.add(subItem.getBigDecimal("oriitemamount").abs());
                        matchTax = matchTax.add(subItem.getBigDecimal("oriitemtax").abs());
                    }
                }
            }
            // Header totals in the blue-invoice path are stored negative.
            // closeCallbackChooseBlueItem relies on this when it adds back a row's old abs value
            // and then adds the new negated amount.
            this.getModel().setValue("matchamount", matchAmount.negate());
            this.getModel().setValue("matchtax", matchTax.negate());
            this.getModel().setValue("matchtotalamount", matchAmount.add(matchTax).negate());
        } else if ("deletesubentry1".equals(operateKey)) {
            //删除负数单据匹配红字确认单后重新认定
          String pksStr = getPageCache().get("deleteSubEntryConfirmPks");
          if(StringUtils.isNotBlank(pksStr)){
              HashSet<Long> redConfirmPks = new HashSet<>();
              JSONArray jsonArray = JSONObject.parseArray(pksStr);
              for (Object o : jsonArray) {
                  redConfirmPks.add((Long) o);
              }
              deleteRedConfirmAndResetView(redConfirmPks);
              // Removing the key right after use keeps a later delete from rebuilding with stale
              // ids.
              getPageCache().remove("deleteSubEntryConfirmPks");
          }
        }
    }
    /**
     * 根据被删除的红字确认单重置
     * @param redConfirmPks
     */
    private void deleteRedConfirmAndResetView(Set<Long> redConfirmPks) {
        DynamicObject matchBillObj = this.getModel().getDataEntity(true);
        BigDecimal matchInvoiceAmount = BigDecimal.ZERO;
        BigDecimal matchTotalTax = BigDecimal.ZERO;
        DynamicObjectCollection parentRowObjs = matchBillObj.getDynamicObjectCollection("sim_original_bill_item");
        HashSet<String> redConfirmNumSet = new HashSet<>();
        for (DynamicObject parentRow : parentRowObjs) {
            DynamicObjectCollection subItems= parentRow.getDynamicObjectCollection("confirmsubentryentity");
            // Removal goes through the iterator because removing from the collection inside a
            // for-each loop would throw ConcurrentModificationException.
            Iterator<DynamicObject> subIterator = subItems.iterator();
            while (subIterator.hasNext()){
                DynamicObject item = subIterator.next();
                Long redConfirmPk = item.getLong("redconfirmpk");
                if(redConfirmPks.contains(redConfirmPk)){
                    subIterator.remove();
                }
            }
            BigDecimal totalItemInvoiceAmount = BigDecimal.ZERO;
            BigDecimal totalItemTax = BigDecimal.ZERO;
            // Only rows left after removal are summed. Their signed amounts are kept as they are,
            // so these totals can be compared directly with the item's amount and tax.
            for (DynamicObject subItem : subItems) {
                totalItemInvoiceAmount = totalItemInvoiceAmount.add(subItem.getBigDecimal("confirmoriitemamount"));
                totalItemTax = totalItemTax.add(subItem.getBigDecimal("confirmoriitemtax"));
                String infoCode = subItem.getString("confirminfocode");
                if(StringUtils.isNotBlank(infoCode)){
                    // Blank info codes are not counted, and because a set is used, a confirmation
                    // bill spread over several rows or items counts once in matchinvoicenum.
                    redConfirmNumSet.add(infoCode);
                }
            }
            BigDecimal itemAmount = parentRow.getBigDecimal("amount");
            BigDecimal itemTax = parentRow.getBigDecimal("tax");
            matchInvoiceAmount = matchInvoiceAmount.add(totalItemInvoiceAmount);
            matchTotalTax = matchTotalTax.add(totalItemTax);
            // Equal amount and equal tax make the item a full match. Example: an item of -100
            // amount and -13 tax, with rows of -60 and -40 amount and -7.8 and -5.2 tax, sums to
            // -100 and -13, giving MATCH_SUCCESS. Otherwise BigDecimalUtil.lessZero on the summed
            // amount chooses part success, else fail.
            if (itemAmount.compareTo(totalItemInvoiceAmount) == 0 && itemTax.compareTo(totalItemTax) == 0) {
                parentRow.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            } else {
                if (BigDecimalUtil.lessZero(totalItemInvoiceAmount)) {
                    parentRow.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                } else {
                    parentRow.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                }
            }
        }
        // The header uses the same rule, but against applyamount and applytax and the sums over
        // all items.
        BigDecimal applyAmount = matchBillObj.getBigDecimal("applyamount");
        BigDecimal applyTax = matchBillObj.getBigDecimal("applytax");
        if (applyAmount.compareTo(matchInvoiceAmount) == 0 && applyTax.compareTo(matchTotalTax) == 0) {
            this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
        } else {
            if (BigDecimalUtil.lessZero(matchInvoiceAmount)) {
                this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            } else {
                this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
            }
        }
        // In the red-confirm path the totals are written with their summed sign, not negated as in
        // the blue-invoice delete path.
        this.getModel().setValue("matchamount", matchInvoiceAmount);
        this.getModel().setValue("matchtax", matchTotalTax);
        this.getModel().setValue("matchtotalamount", matchTotalTax.add(matchInvoiceAmount));
        this.getModel().setValue("matchinvoicenum", redConfirmNumSet.size());
        // The item statuses were set on entities rather than through the model, so the grids and
        // header fields are refreshed explicitly.
        updateRedConfirmMatchFields();
    }

    /**
     * Uses the org field's long id when it is set. When the field is empty it falls back to the
     * org of the current request context.
     */
    private Object getOrgId() {
        Object orgId = this.getModel().getValue("org");
        orgId = orgId == null ? RequestContext.get().getOrgId() : DynamicObjectUtil.getDynamicObjectLongValue(orgId);
        return orgId;
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "oriinvoiceno":
                this.clickOriInvoiceNo();
                break;
            case "saleraddr":
                // The seller address list is narrowed to invoice settings with the same seller tax
                // number, and its result returns under close_call_back_seller_bank_addr.
                QFilter qFilter = new QFilter("taxno", "=", this.getModel().getValue("salertaxno"));
                ViewUtil.openListPage(this, qFilter, "sim_invoice_setting", "close_call_back_seller_bank_addr");
                break;
            case "buyeraddr":
                // The buyer title dialog receives the org id and current buyer name. Its result
                // comes back under close_call_back_buyer_bank_addr and is handled by
                // closeCallBackBuyerAddr.
                Object orgId = getOrgId();
                Map<String, Object> customParams = new HashMap<>();
                customParams.put("orgId", orgId);
                customParams.put("name", this.getModel().getValue("buyername"));
                ViewUtil.openDialog(this, ResManager.loadKDString("购方抬头信息列表", "BillMatchDetailPlugin_21", "imc-sim-formplugin", new Object[0]),
                        customParams, "bdm_invice_title_adr_ctr", "close_call_back_buyer_bank_addr");
                break;
            case "confirminfocode":
                this.clickRedConirmNumber();
                break;
            default:
                break;
        }
    }

    /**
     * Builds the filter for the red-confirm chooser: occupystatus must differ from "1",
     * invoiceamount must be at least the remaining apply amount, and buyer name and buyer tax
     * number apply only when they are filled. The seller tax number always applies, and the
     * invoice type is pinned to one all-e type. The list returns under action id
     * confirmsubentryentity, which closedCallBack sends to checkRedConfirm.
     */
    private void clickRedConirmNumber() {
        // 获得单次最大可匹配的发票总额
        BigDecimal remainAmount = calculateRemainAmount();
        QFilter occupyFilter = new QFilter("occupystatus", "!=", "1");
        // Example: applyamount -1000 and matchamount -400 leave -600, so confirmations with
        // invoiceamount of -600 or more are listed.
        QFilter amountFilter = new QFilter("invoiceamount", ">=", remainAmount);
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(amountFilter);
        String buyerName = (String)this.getModel().getValue("buyername");
        if (StringUtils.isNotBlank(buyerName)) {
            filters.add(new QFilter("buyername", "=", buyerName));
        }
        String buyerTaxNo = (String)this.getModel().getValue("buyertaxno");
        if (StringUtils.isNotBlank(buyerTaxNo)) {
            filters.add(new QFilter("buyertaxno", "=", buyerTaxNo));
        }
        Object salerTaxNo = this.getModel().getValue("salertaxno");
        filters.add(new QFilter("salertaxno", "=", salerTaxNo));
        String invoiceType = (String)this.getModel().getValue("invoicetype");
        // A bill whose type is neither a normal type by InvoiceUtils.isNormalInvoice nor the all-e
        // normal code lists only all-e special confirmations; every other bill lists only all-e
        // normal ones.
        if (!InvoiceUtils.isNormalInvoice(invoiceType) && !InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
            filters.add(new QFilter("invoicetype", "=", InvoiceType.ALL_E_SPECIAL.getTypeCode()));
        } else {
            filters.add(new QFilter("invoicetype", "=", InvoiceType.ALL_E_NORMAL.getTypeCode()));
        }
        for(QFilter filter:filters){
            // Every condition is joined onto occupyFilter, and only occupyFilter is passed to the
            // list page.
            occupyFilter.and(filter);
        }
        ViewUtil.openListPage(this, occupyFilter, "sim_choose_redconfirm", "confirmsubentryentity");
    }

    /**
     * The returned value is applyamount minus the header matchamount, both read from the bill
     * entity. Example: -1000 minus -400 gives -600.
     */
    private BigDecimal calculateRemainAmount() {
        DynamicObject billObj = this.getModel().getDataEntity(true);
        BigDecimal matchAmount = billObj.getBigDecimal("matchamount");
        DynamicObjectCollection parentRowObjs = billObj.getDynamicObjectCollection("sim_original_bill_item");
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (DynamicObject parentRowObj : parentRowObjs) {
            DynamicObjectCollection subCollection = parentRowObj.getDynamicObjectCollection("confirmsubentryentity");
            for (DynamicObject subRow : subCollection) {
                invoiceAmount = invoiceAmount.add(subRow.getBigDecimal("confirmoriitemamount"));
                totalTax = totalTax.add(subRow.getBigDecimal("confirmoriitemtax"));
            }
        }
        BigDecimal applyAmount = billObj.getBigDecimal("applyamount");
        return applyAmount.subtract(matchAmount);
    }

    /**
     * Checks the selected sub row and item row before opening the blue invoice chooser. It stops
     * at the first failing check and shows a tip naming the row.
     */
    private void clickOriInvoiceNo() {
        SubEntryGrid subEntryGrid = this.getControl("subentryentity");
        // Needs a selected sub row, and a pushed row ("1") cannot take a new invoice.
        Object pushStatus = this.getModel().getValue("pushstatus", subEntryGrid.getSelectRows()[0]);
        if ("1".equals(pushStatus)) {
            // 已下推的不能编辑
            getView().showTipNotification(ResManager.loadKDString("已下推的不允许编辑 。", "BillMatchDetailPlugin_3", "imc-sim-formplugin", new Object[0]));
            return;
        }
        int selectRow = this.getBillItemSelectRow();
        // Messages show a one-based row number, so item row 0 is reported as row 1.
        int index = selectRow + 1;
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        BigDecimal itemAmount = (BigDecimal) model.getValue("amount", selectRow);
        BigDecimal itemTax = (BigDecimal) model.getValue("tax", selectRow);
        if (StringUtils.isEmpty(model.getValue("goodscode", selectRow) + "")) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细税收分类编码不能为空", "BillMatchDetailPlugin_13", "imc-sim-formplugin", new Object[0]), index));
            return;
        }
        if (StringUtils.isEmpty(model.getValue("goodsname", selectRow) + "")) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细税收分类编码不能为空", "BillMatchDetailPlugin_13", "imc-sim-formplugin", new Object[0]), index));
            return;
        }
        if (StringUtils.isEmpty(model.getValue("taxrate", selectRow) + "")) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细税率不能为空", "BillMatchDetailPlugin_14", "imc-sim-formplugin", new Object[0]), index));
            return;
        }
        // Amount and tax must both be negative, which is what the later abs-based remainder
        // arithmetic in closeCallbackChooseBlueItem assumes.
        if (MathUtils.isZero(itemAmount)) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细金额不能为0", "BillMatchDetailPlugin_15", "imc-sim-formplugin", new Object[0]), index));
            return;
        }
        if (!MathUtils.bigDecimalIsNegativeValue(itemAmount)) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细金额不能大于0", "BillMatchDetailPlugin_16", "imc-sim-formplugin", new Object[0]), index));
            return;
        }
        if (!MathUtils.bigDecimalIsNegativeValue(itemTax)) {
            view.showTipNotification(String.format(ResManager.loadKDString("第%s行负数单据明细税额不能大于0", "BillMatchDetailPlugin_17", "imc-sim-formplugin", new Object[0]), index));
            return;
        }
        // Blue invoice candidates must share the seller tax number and match the buyer by tax
        // number when it is filled, or else by name. They must have a status in
        // InvoiceStatus.NormalStatusArray, be blue issue type and be among the allowed invoice
        // types, and contain an item with the same tax rate as the selected bill item.
        QFilter qFilter = new QFilter("salertaxno", "=", model.getValue("salertaxno"));
        String buyerTaxNo = (String) model.getValue("buyertaxno");
        if (StringUtils.isNotBlank(buyerTaxNo)) {
            qFilter.and("buyertaxno", "=", buyerTaxNo);
        } else {
            qFilter.and("buyername", "=", model.getValue("buyername"));
        }
        qFilter.and("invoicestatus", "in", InvoiceStatus.NormalStatusArray);
        qFilter.and("issuetype", "=", IssueType.BLUE_INVOICE.getTypeCode());
        String invoiceType = (String) this.getModel().getValue("invoicetype");
        List<String> invoiceTypes = new ArrayList<>();
        invoiceTypes.add(invoiceType);
        // For all-e bills whose match rule has canredtaxcontrol set, the allowed types widen from
        // the bill's own type to the whole normal family or the whole special family, chosen by
        // whether the bill is all-e normal.
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            DynamicObject matchRule = (DynamicObject)model.getValue("matchrule");
            if (matchRule != null) {
                // Only the canredtaxcontrol field of the rule is loaded, by the primary key of the
                // rule referenced on the bill.
                matchRule = BusinessDataServiceHelper.loadSingle("bdm_match_ori_inv_setting", "canredtaxcontrol", (new QFilter("id", "=", matchRule.getPkValue())).toArray());
                if (matchRule != null && matchRule.getBoolean("canredtaxcontrol")) {
                    if (InvoiceType.ALL_E_NORMAL.getTypeCode().equals(invoiceType)) {
                        invoiceTypes.addAll(InvoiceUtils.getNormalInvoiceType());
                    } else {
                        invoiceTypes.addAll(InvoiceUtils.getSpecialInvoiceType());
                    }
                }
            }
        }
        qFilter.and("invoicetype", "in", invoiceTypes);

        String blueInvoiceCode = (String) model.getValue("blueinvoicecode");
        String blueInvoiceNo = (String) model.getValue("blueinvoiceno");
        // When the bill names a blue invoice number, the list is pinned to that invoice's id if it
        // is found under the same seller. If it is not found, no pin is added and the other
        // filters alone decide.
        if (StringUtils.isNotBlank(blueInvoiceNo)) {
            QFilter invoiceQfilter = new QFilter("salertaxno", "=", model.getValue("salertaxno"))
                    .and(InvoiceQFilterUtil.getInvoiceByCodeAndNo(blueInvoiceCode, blueInvoiceNo));
            DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "id", invoiceQfilter.toArray());
            if (invoice != null) {
                qFilter.and("id", "=", invoice.get("id"));
            }
        }
        qFilter.and("items.taxrate", "=", this.getModel().getValue("taxrate", selectRow));
        // The chosen invoice returns under action id oriinvoiceno, goes to jumpChooseBlueItemPage,
        // and the line picked there comes back as sim_choose_invoice_item to
        // closeCallbackChooseBlueItem.
        ViewUtil.openListPage(this, qFilter, "sim_choose_vatinvoice", "oriinvoiceno");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        Object returnData = event.getReturnData();
        // A dialog closed without a selection returns null and changes nothing.
        if (returnData == null) {
            return;
        }
        switch (event.getActionId()) {
            case "oriinvoiceno":
                jumpChooseBlueItemPage((ListSelectedRowCollection) returnData);
                break;
            case "sim_choose_invoice_item":
                closeCallbackChooseBlueItem((JSONObject) returnData);
                break;
            case "close_call_back_seller_bank_addr":
                //销方银行账户信息
                CreateInvoiceViewCloseCallBackControl.handleChooseSaleAddress(event, this.getView());
                break;
            case "close_call_back_buyer_bank_addr":
                closeCallBackBuyerAddr(event);
                break;
            case "confirmsubentryentity":
                checkRedConfirm((ListSelectedRowCollection)returnData);
                break;
            default:
                break;
        }
    }

    /**
     * Loads the selected confirmation bills with the header and item fields RedConfirmMatchHelper
     * needs, but only the first loaded bill is checked and applied.
     */
    private void checkRedConfirm(ListSelectedRowCollection returnData) {
        Object[] redConfirmPks = returnData.getPrimaryKeyValues();
        DynamicObject[] redConfirm = BusinessDataServiceHelper.load("sim_red_confirm_bill", "id,number,redreason,occupystatus,salertaxno,totalamount,invoiceamount,buyertaxno,totaltax,invoicetype,specialtype,originalinvoicecode,originalinvoiceno,originalinvoicetype,items.goodsname,items.simplegoodsname,items.specification,items.unit,items.num,items.unitprice,items.taxunitprice,items.amount,items.taxamount,items.taxrate,items.tax,items.goodscode,items.originseq,items.seq,items.zzstsgl",
                new QFilter("id", "in", redConfirmPks).toArray());
        DynamicObject matchBill = this.getModel().getDataEntity(true);
        RedConfirmMatchHelper redConfirmMatchHelper = new RedConfirmMatchHelper();
        CheckRedConfirmDTO checkRedConfirmDTO = redConfirmMatchHelper.checkRedConfirmCanUsedByMatchBill(matchBill, redConfirm[0]);
        if (!checkRedConfirmDTO.isCanUsed()) {
            // Throwing here ends the callback before resetView, so the model stays as it was and
            // the helper's message reaches the user.
            throw new KDBizException(checkRedConfirmDTO.getErrorMsg());
        }
        MatchRedConfirmBillDTO result = checkRedConfirmDTO.getResult();
        resetView(result);
    }

    /**
     * 选完了红字确认单之后回写各个界面元素值
     * @param result
     */
    private void resetView(MatchRedConfirmBillDTO result) {
        Map<Long, List<MatchRedConfirmResultDTO>> itemPkSubItemsMap =
                result.getItems().stream().collect(Collectors.toMap(MatchRedConfirmBillItemDTO::getMatchOrMergeItemId, MatchRedConfirmBillItemDTO::getMatchResult));
        DynamicObject matchBillObj = this.getModel().getDataEntity(true);
        BigDecimal matchInvoiceAmount = BigDecimal.ZERO;
        BigDecimal matchTotalTax = BigDecimal.ZERO;
        DynamicObjectCollection parentRowObjs = matchBillObj.getDynamicObjectCollection("sim_original_bill_item");
        for (int i = 0; i < parentRowObjs.size(); i++) {
            DynamicObject parentRow = parentRowObjs.get(i);
            long parentRowPk = parentRow.getLong("id");
            // An item absent from the result is skipped before summing, so it keeps its status and
            // adds nothing to the header totals written below.
            List<MatchRedConfirmResultDTO> redConfirmInfos = itemPkSubItemsMap.get(parentRowPk);
            if(null == redConfirmInfos){
                continue;
            }
            for (MatchRedConfirmResultDTO redConfirmInfo : redConfirmInfos) {
                // Results that are not new are already present as sub rows, and creating them
                // again would double the sums that follow.
                if (redConfirmInfo.isNewMatchInfo()) {
                    // 新匹配到的确认单明细，新增子分录行
                    createSubEntity(i, parentRow, redConfirmInfo);
                }
            }
            // The sums include both the rows just created and the rows already present, so the
            // status reflects every confirmation matched to this item.
            DynamicObjectCollection subItems = parentRow.getDynamicObjectCollection("confirmsubentryentity");
            BigDecimal totalItemInvoiceAmount = BigDecimal.ZERO;
            BigDecimal totalItemTax = BigDecimal.ZERO;
            for (DynamicObject subItem : subItems) {
                totalItemInvoiceAmount = totalItemInvoiceAmount.add(subItem.getBigDecimal("confirmoriitemamount"));
                totalItemTax = totalItemTax.add(subItem.getBigDecimal("confirmoriitemtax"));
            }
            BigDecimal itemAmount = parentRow.getBigDecimal("amount");
            BigDecimal itemTax = parentRow.getBigDecimal("tax");
            matchInvoiceAmount = matchInvoiceAmount.add(totalItemInvoiceAmount);
            matchTotalTax = matchTotalTax.add(totalItemTax);
            if (itemAmount.compareTo(totalItemInvoiceAmount) == 0 && itemTax.compareTo(totalItemTax) == 0) {
                parentRow.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
            } else {
                if (BigDecimalUtil.lessZero(totalItemInvoiceAmount)) {
                    parentRow.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
                } else {
                    parentRow.set("itemmatchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
                }
            }
        }
        BigDecimal applyAmount = matchBillObj.getBigDecimal("applyamount");
        BigDecimal applyTax = matchBillObj.getBigDecimal("applytax");
        if (applyAmount.compareTo(matchInvoiceAmount) == 0 && applyTax.compareTo(matchTotalTax) == 0) {
            this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
        } else {
            if (BigDecimalUtil.lessZero(matchInvoiceAmount)) {
                this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            } else {
                this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_FAIL.getCode());
            }
        }
        // Info codes come from every result, new or not, so matchinvoicenum counts each distinct
        // confirmation the result references.
        HashSet<String> redConfirmNumSet = new HashSet<>();
        for (MatchRedConfirmBillItemDTO item : result.getItems()) {
            List<MatchRedConfirmResultDTO> matchResult = item.getMatchResult();
            if(null ==matchResult){
                continue;
            }
            for (MatchRedConfirmResultDTO resultDTO : matchResult) {
                redConfirmNumSet.add(resultDTO.getInfocode());
            }
        }
        this.getModel().setValue("matchamount", matchInvoiceAmount);
        this.getModel().setValue("matchtax", matchTotalTax);
        this.getModel().setValue("matchtotalamount", matchTotalTax.add(matchInvoiceAmount));
        this.getModel().setValue("matchinvoicenum", redConfirmNumSet.size());
        this.getModel().setValue("matchtype", "0");
        this.getModel().setValue("matchtime", MinusBillMatchHelper.getMatchTime());
        updateRedConfirmMatchFields();
    }

    /**
     * Item status changes and row removals made on entities do not go through getModel().setValue,
     * so the affected grids and header fields are pushed to the client here.
     */
    private void updateRedConfirmMatchFields() {
        getView().updateView("confirmsubentryentity");
        getView().updateView("sim_original_bill_item");
        getView().updateView("matchstatus");
        getView().updateView("matchtype");
        getView().updateView("matchamount");
        getView().updateView("matchtax");
        getView().updateView("matchtotalamount");
        getView().updateView("matchtype");
        getView().updateView("matchinvoicenum");
    }

    /**
     * The parent item must be made the current row before createNewEntryRow, because the new
     * confirm sub row is added under the current item row. Every value is then written with both
     * the sub-row index and the parent-row index.
     */
    private void createSubEntity(int parentRowIndex, DynamicObject parentDyn, MatchRedConfirmResultDTO redConfirmInfo) {
        IEntryOperate entryOperate = this.getModel();
        entryOperate.setEntryCurrentRowIndex("sim_original_bill_item",parentRowIndex);
        int subRow = entryOperate.createNewEntryRow("confirmsubentryentity");
        this.getModel().setValue("confirminfocode",redConfirmInfo.getInfocode(),subRow,parentRowIndex);
        this.getModel().setValue("confirmoriinvoicecode",redConfirmInfo.getBlueInvoiceCode(),subRow,parentRowIndex);
        this.getModel().setValue("confirmoriinvoiceno",redConfirmInfo.getBlueInvoiceNo(),subRow,parentRowIndex);
        this.getModel().setValue("confirmoriitemseq",redConfirmInfo.getConfirmOriItemSeq(),subRow,parentRowIndex);
        this.getModel().setValue("confirmoriitemamount",redConfirmInfo.getOriItemAmount(),subRow,parentRowIndex);
        this.getModel().setValue("confirmoriitemtax",redConfirmInfo.getOriItemTax(),subRow,parentRowIndex);
        this.getModel().setValue("confirmoritaxrate",redConfirmInfo.getOriTaxRate(),subRow,parentRowIndex);
        this.getModel().setValue("confirmoriitemnum",redConfirmInfo.getOriItemNum(),subRow,parentRowIndex);
        this.getModel().setValue("confirmoriitemunitprice",redConfirmInfo.getOriItemUnitprice(),subRow,parentRowIndex);
        this.getModel().setValue("confiroriitemtaxunitprice",redConfirmInfo.getOriItemTaxUnitprice(),subRow,parentRowIndex);
        this.getModel().setValue("confirmoriitemgoodsname",redConfirmInfo.getOriitemGoodsName(),subRow,parentRowIndex);
        this.getModel().setValue("conforiitemspecification",redConfirmInfo.getOriItemSpecification(),subRow,parentRowIndex);
        this.getModel().setValue("confirmoriitemunit",redConfirmInfo.getOriItemUnit(),subRow,parentRowIndex);
        this.getModel().setValue("redconfirmpk",redConfirmInfo.getRedConfirmPk(),subRow,parentRowIndex);
        this.getModel().setValue("redconfirmitempk",redConfirmInfo.getRedConfirmItemPk(),subRow,parentRowIndex);
        // New rows get confirmissuestatus "2", not the "0" that beforeDoOperation blocks from
        // deletion, so freshly matched rows can still be removed.
        this.getModel().setValue("confirmissuestatus","2",subRow,parentRowIndex);
    }

    /**
     * The blue line chooser receives the first selected invoice's id and the tax rate of the
     * selected bill item.
     */
    private void jumpChooseBlueItemPage(ListSelectedRowCollection returnData) {
        Long fid = (Long) returnData.getPrimaryKeyValues()[0];
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("blueInvoiceFid", fid);
        customParams.put("taxRate", this.getModel().getValue("taxrate", this.getBillItemSelectRow()));
        ViewUtil.openDialog(this, ResManager.loadKDString("选择蓝票明细", "BillMatchDetailPlugin_22", "imc-sim-formplugin", new Object[0]), customParams,
                "sim_choose_invoice_item", "sim_choose_invoice_item");
    }

    /**
     * Returns the first selected item row, or 0 when nothing is selected, so callers always get a
     * usable index when the grid has rows.
     */
    private int getBillItemSelectRow() {
        EntryGrid entryGrid = this.getControl("sim_original_bill_item");
        int selectRow = 0;
        if (entryGrid.getSelectRows().length > 0) {
            selectRow = entryGrid.getSelectRows()[0];
        }
        return selectRow;
    }

    /**
     * Fills the selected blue sub row from the chosen blue line. It first rejects lines occupied
     * elsewhere or already pushed, then caps the match by both what the bill item still needs and
     * what the blue line still has. Finally it updates header totals, the quantity, the item
     * status and the header status.
     */
    private void closeCallbackChooseBlueItem(JSONObject json) {
        DynamicObject matchBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection matchItems = matchBill.getDynamicObjectCollection("sim_original_bill_item");
        Set<String> invoiceNoSet = new HashSet<>(1);
        Set<String> successPushInvoiceNoSet = new HashSet<>(1);
        Map<String, Boolean> redConfirmIsOpenMap = new HashMap<>(1);
        for (DynamicObject matchItem : matchItems) {
            DynamicObjectCollection subItems = matchItem.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subItem : subItems) {
                // Keys are invoice code plus number for any use in this bill, and code plus number
                // plus line seq for pushed rows, so the occupancy check can tell "used by this
                // batch" from "this exact line already pushed".
                invoiceNoSet.add(subItem.getString("oriinvoicecode") + subItem.getString("oriinvoiceno"));
                if ("1".equals(subItem.getString("pushstatus"))) {
                    successPushInvoiceNoSet.add(subItem.getString("oriinvoicecode") + subItem.getString("oriinvoiceno") + subItem.getString("oriitemseq"));
                }
            }
        }
        if ("1".equals(json.getString("occupystatus"))) { // 当前蓝票信息已占用
            // An occupied blue invoice is acceptable only when this bill already uses it and the
            // chosen line is not one of its pushed rows.
            if (!invoiceNoSet.contains(json.getString("invoicecode") + json.getString("invoiceno"))) {
                getView().showErrorNotification(ResManager.loadKDString("当前蓝票已被其他匹配批次占用，请选择未被占用、或本批次匹配到但未下推红字确认单的蓝票。", "BillMatchDetailPlugin_24", "imc-sim-formplugin", new Object[0]));
                return;
            }
            // 选中的蓝票明细已下推成功的，不允许再选择
            if (successPushInvoiceNoSet.contains(json.getString("invoicecode") + json.getString("invoiceno") + json.getString("oriitemseq"))) {
                getView().showErrorNotification(ResManager.loadKDString("当前蓝票明细下推状态为已下推，请选择未被占用、或本批次匹配到但未下推红字确认单的蓝票。", "BillMatchDetailPlugin_23", "imc-sim-formplugin", new Object[0]));
                return;
            }
        }
        int billItemSelectRow = this.getBillItemSelectRow();
        BigDecimal itemAmount = (BigDecimal) this.getModel().getValue("amount", billItemSelectRow);
        BigDecimal itemTax = (BigDecimal) this.getModel().getValue("tax", billItemSelectRow);
        BigDecimal itemNum = (BigDecimal) this.getModel().getValue("num", billItemSelectRow);
        SubEntryGrid subEntryGrid = this.getControl("subentryentity");
        // The first selected sub row is the one being filled. The sibling rows of the selected
        // item are summed while it is skipped, so refilling a row does not count its old values
        // against the item.
        int selectRow = subEntryGrid.getSelectRows()[0];
        DynamicObject[] dataEntitys = subEntryGrid.getEntryData().getDataEntitys();
        BigDecimal totalOriItemAmount = BigDecimal.ZERO;
        BigDecimal totalOriItemTax = BigDecimal.ZERO;
        BigDecimal totalOriItemNum = BigDecimal.ZERO;
        for (int i = 0; i < dataEntitys.length; i++) {
            if (selectRow != i) {
                DynamicObject dataEntity = dataEntitys[i];
                totalOriItemAmount = totalOriItemAmount.add(dataEntity.getBigDecimal("oriitemamount"));
                totalOriItemTax = totalOriItemTax.add(dataEntity.getBigDecimal("oriitemtax"));
                totalOriItemNum = totalOriItemNum.add(dataEntity.getBigDecimal("oriitemnum"));
            }
        }
        // Example: item amount -100 with sibling rows totalling 30 leaves 70 still to match. Tax
        // and quantity remainders are derived the same way.
        BigDecimal oriItemRemainAmount = itemAmount.abs().subtract(totalOriItemAmount);
        BigDecimal oriItemRemainTax = itemTax.abs().subtract(totalOriItemTax);
        BigDecimal oriItemRemainNum = itemNum.abs().subtract(totalOriItemNum);
        // The header totals are negative, so the old values of the row being filled are added back.
        BigDecimal matchAmount = ((BigDecimal) this.getModel().getValue("matchamount")).add(dataEntitys[selectRow].getBigDecimal("oriitemamount").abs());
        BigDecimal matchTax = ((BigDecimal) this.getModel().getValue("matchtax")).add(dataEntitys[selectRow].getBigDecimal("oriitemtax").abs());
        BigDecimal remainRedAmount = json.getBigDecimal("itemremainredamount");
        BigDecimal remainRedTax = json.getBigDecimal("itemremainredtax");
        BigDecimal remainRedNum = json.getBigDecimal("itemremainrednum");
        // The blue line's reported remaining amount is reduced by every other sub row in the bill
        // that points at the same blue invoice id and line id, except the row being filled and
        // rows whose confirmation redConfirmIsOpen reports as opened.
        for (int i = 0; i < matchItems.size(); i++) {
            DynamicObject mergeItem = matchItems.get(i);
            DynamicObjectCollection subItems = mergeItem.getDynamicObjectCollection("subentryentity");
            for (int j = 0; j < subItems.size(); j++) {
                DynamicObject subItem = subItems.get(j);
                if (i == billItemSelectRow && j == selectRow) {
                    continue;
                }
                if (subItem.getLong("oriinvoiceid") != json.getLong("oriinvoiceid") || subItem.getLong("oriitemid") != json.getLong("oriitemid")) {
                    continue;
                }
                // The map lives only for this call and memoizes one lookup per info code across
                // all the loops.
                if (redConfirmIsOpen(redConfirmIsOpenMap, subItem.getString("infocode"), (String) this.getModel().getValue("invoicetype"))) {
                    continue;
                }
                remainRedAmount = remainRedAmount.subtract(subItem.getBigDecimal("oriitemamount"));
                remainRedTax = remainRedTax.subtract(subItem.getBigDecimal("oriitemtax"));
                remainRedNum = remainRedNum.subtract(subItem.getBigDecimal("oriitemnum"));
            }
        }
        // Zero or less left on the blue line means other rows in this bill have already claimed
        // it.
        if (remainRedAmount.compareTo(BigDecimal.ZERO) <= 0) {
            getView().showErrorNotification(ResManager.loadKDString("当前发票已全部匹配完，无法选择", "BillMatchDetailPlugin_12", "imc-sim-formplugin", new Object[0]));
            return;
        }
        // 保存原蓝发票明细
        IDataModel model = this.getModel();
        // 蓝字发票id
        model.setValue("oriinvoiceid", json.get("oriinvoiceid"), selectRow);
        // 蓝字发票明细发票id
        model.setValue("oriitemid", json.get("oriitemid"), selectRow);
        model.setValue("oriitemseq", json.get("oriitemseq"), selectRow);
        model.setValue("oriinvoicecode", json.get("invoicecode"), selectRow);
        model.setValue("oriinvoiceno", json.get("invoiceno"), selectRow);
        model.setValue("oriitemunitprice", json.get("unitprice"), selectRow);
        model.setValue("oritaxrate", json.get("taxrate"), selectRow);
        model.setValue("oriitemtaxunitprice", json.get("taxunitprice"), selectRow);
        model.setValue("oriitemgoodsname", json.get("goodsname"), selectRow);
        model.setValue("oriitemspecification", json.get("specification"), selectRow);
        model.setValue("oriitemunit", json.get("unit"), selectRow);
        // 设置匹配方式
        this.getModel().setValue("matchtype", "0");
        boolean isAllMatch = false;
        BigDecimal amount = remainRedAmount;
        BigDecimal tax = remainRedTax;
        BigDecimal num = remainRedNum;
        // Full match when the item's need fits in the line's remainder. Example: need 70 and
        // remainder 80 give amount 70 and MATCH_SUCCESS. With need 70 and remainder 50 the else
        // branch keeps 50, and the item becomes part success.
        if (oriItemRemainAmount.compareTo(amount) <= 0) {
            // 明细匹配状态: 明细完全匹配
            isAllMatch = true;
            amount = oriItemRemainAmount.abs();
            // The item's remaining tax is used only when the line can cover it. Otherwise the
            // line's remaining tax stays and the shortfall is logged.
            if (remainRedTax.abs().compareTo(oriItemRemainTax.abs()) >= 0) {
                tax = oriItemRemainTax.abs();
            } else {
                // 理论上应该是金额和税额同时完全匹配，如果不是则记录下日志，因为后面会根据金额重新计算数量
                logger.info(String.format("该行匹配单明细金额完全匹配，原蓝票税额少了，单据剩余税额[%s]，原蓝票明细剩余税额[%s]", remainRedTax.setScale(2, BigDecimal.ROUND_HALF_UP),
                        oriItemRemainTax.setScale(2, BigDecimal.ROUND_HALF_UP)));
            }
            if (remainRedNum.abs().compareTo(oriItemRemainNum.abs()) >= 0) {
                // 可能出现多发的情况，数量以蓝票剩余明细数量为准
                num = oriItemRemainNum.abs();
            }
            // Example: header matchamount -30 plus the old row value 0 plus -70 gives -100.
            matchAmount = matchAmount.add(amount.negate());
            matchTax = matchTax.add(tax.negate());
        } else {
            // In the partial case the header is raised by the capped remainder written to the row.
            matchAmount = matchAmount.add(amount.negate());
            matchTax = matchTax.add(tax.negate());
        }
        // 发票总金额
        model.setValue("matchamount", matchAmount);
        // 发票总税额
        model.setValue("matchtax", matchTax);
        // 发票总金税额
        model.setValue("matchtotalamount", matchAmount.add(matchTax));
        // 匹配金额
        model.setValue("oriitemamount", amount, selectRow);
        // 匹配税额
        model.setValue("oriitemtax", tax, selectRow);
        // 数量校验，数量*不含税单价如果和amount对不上,默认根据金额计算数量并保存
        BigDecimal unitPrice = json.getBigDecimal("unitprice");
        // A null or zero unit price skips this step. Otherwise, when BigDecimalUtil.compare flags
        // num times unitprice against amount under tolerance InvoiceConstant.DIFF_01, the quantity
        // is recomputed from amount by UnitPriceHelper.calcNum.
        if (!MathUtils.isNullOrZero(unitPrice) &&
                BigDecimalUtil.compare(BigDecimalUtil.multiply(num.abs(), unitPrice), amount, InvoiceConstant.DIFF_01)) {
            num = UnitPriceHelper.calcNum(amount, unitPrice);
        }
        // 设置数量
        model.setValue("oriitemnum", num, selectRow);
        // 设置单据明细匹配状态
        this.getModel().setValue("itemmatchstatus",
                isAllMatch ? MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode() : MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode(),
                billItemSelectRow);
        // 如果明细匹配不完整，单号匹配状态为部分匹配
        if (!isAllMatch) {
            this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
            return;
        }
        // The selected item is now a full match, and the header becomes a full match only if every
        // other item is also MATCH_SUCCESS.
        for (int i = 0; i < matchItems.size(); i++) {
            if (billItemSelectRow == i) {
                continue;
            }
            DynamicObject mergeItem = matchItems.get(i);
            isAllMatch = isAllMatch &&
                    MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode().equals(mergeItem.getString("itemmatchstatus"));
        }
        if (isAllMatch) {
            this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_SUCCESS.getCode());
        } else {
            this.getModel().setValue("matchstatus", MatchBillConstant.MatchStatusEnum.MATCH_PART_SUCCESS.getCode());
        }
    }

    /**
     * Address and bank always take the chosen values. Email and phone are filled only when both
     * are empty, so contact details already on the bill are kept.
     */
    private void closeCallBackBuyerAddr(ClosedCallBackEvent event) {
        Map<String, Object> customParams = (Map<String, Object>) event.getReturnData();
        if (customParams != null) {
            this.getModel().setValue("buyeraddr", customParams.get("buyeraddr"));
            this.getModel().setValue("buyerbank", customParams.get("buyerbank"));
            String email = (String) this.getModel().getValue("buyeremail");
            String phone = (String) this.getModel().getValue("buyerphone");
            if (StringUtils.isEmpty(email) && StringUtils.isEmpty(phone)) {
                this.getModel().setValue("buyeremail", customParams.get("buyeremail"));
                this.getModel().setValue("buyerphone", customParams.get("buyerphone"));
            }
        }
    }

    /**
     * A cancelled message box does nothing. A box raised with callback id red forwards to
     * NegativeBillMatchControl.redConfirmCallBack with this bill's primary key.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        if (MessageBoxResult.Cancel.equals(messageBoxClosedEvent.getResult())) {
            return;
        }
        if ("red".equals(messageBoxClosedEvent.getCallBackId())) {
            new NegativeBillMatchControl().redConfirmCallBack(this, messageBoxClosedEvent, new Object[]{this.getModel().getDataEntity().getPkValue()});
        }
    }

    /**
     * 方法描述:红字确认单是否发起过
     */
    private boolean redConfirmIsOpen(Map<String, Boolean> redConfirmIsOpenMap, String infoCode, String invoiceType) {
        if (StringUtils.isEmpty(infoCode)) {
            return false;
        }
        if (redConfirmIsOpenMap.containsKey(infoCode)) {
            return redConfirmIsOpenMap.get(infoCode);
        }
        boolean isOpen = false;
        if (InvoiceUtils.isAllEInvoice(invoiceType)) {
            QFilter filter = new QFilter("number", "=", infoCode).and("issuestatus", "=", "0");
            DynamicObject redConfirm = BusinessDataServiceHelper
                    .loadSingle("sim_red_confirm_bill", "id", filter.toArray());
            if (null != redConfirm) {
                isOpen = true;
            }
        } else {
            QFilter filter = new QFilter("infocode", "=", infoCode).and("status", "=", "4");
            DynamicObject redInfo = BusinessDataServiceHelper.loadSingle("sim_red_info", "id", filter.toArray());
            if (null != redInfo) {
                isOpen = true;
            }
        }
        redConfirmIsOpenMap.put(infoCode, isOpen);
        return isOpen;
    }
}
