/*
 * Holds the closed and confirm callbacks of the all-e invoice workbench; each method's
 * CallBackAnnotation names the child form or callback id it serves and whether it handles a closed
 * form or a confirm box. Closed callbacks take the child form's return data, reshape it or store
 * it in the page cache, then push it to the custom control under an event name for the front end.
 * Most confirm callbacks stop on Cancel and otherwise hand the confirmed action to the all-e tab
 * event classes. Every method receives the form plugin as a parameter, and the class keeps no
 * field but its logger, so shared state lives in the plugin's page cache and view.
 */
package kd.imc.sim.formplugin.bill.originalbill.workbench.callback;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.annotation.CallBackAnnotation;
import kd.imc.bdm.common.constant.CallBackEnum;
import kd.imc.bdm.common.dto.BillRelationDTO;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AbstractAllEBillWorkbenchCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillPreviewNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillProcessNegativeTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillTabCustomEvent;
import kd.imc.sim.formplugin.bill.originalbill.workbench.alleevent.AllEBillWorkbenchCacheHelper;
import kd.imc.sim.formplugin.bill.originalbill.workbench.pluginworkutils.BillProcessTabUtil;
import kd.imc.sim.formplugin.bill.originalbill.workbench.task.AutoBillMatchTask;

import org.apache.commons.lang3.StringUtils;

public class OriginalBillAllEWorkbenchCallBack {

    private static final Log LOGGER = LogFactory.getLog(OriginalBillAllEWorkbenchCallBack.class);

    @CallBackAnnotation(value = "sim_bill_split_quantity", callback = CallBackEnum.CLOSED)
    public void splitByQuantityCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // A null return means the child form closed without data, and the control is then left
        // untouched.
        if (event.getReturnData() != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // The split map is built by the non-all-e callback class and sent under the
            // changeSplitRule event, not under the form id.
            Map<String, Object> alleMap = new OriginalBillWorkbenchCallBack().getSplitByQuantityMap(that, returnData, true);
            AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(that, alleMap, "process/positive/changeSplitRule");
        }
    }

    @CallBackAnnotation(value = "process/positive/openFixedQuantity", callback = CallBackEnum.CLOSED)
    public void fixedQuantityCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            @SuppressWarnings("unchecked")
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(that, returnData, "process/positive/openFixedQuantity");
        } else {
            // Unlike most closed callbacks here, a close without data still reaches the control,
            // through the error path under the same event name.
            AbstractAllEBillWorkbenchCustomEvent.updateCustomControlError(that, null, "process/positive/openFixedQuantity");
        }
    }


    @SuppressWarnings("unchecked")
    @CallBackAnnotation(value = "sim_process_custom_split_amount", callback = CallBackEnum.CLOSED)
    public void customAllESplitAmountCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            // The return data must carry "invoiceList", a map from a key to a list of invoice
            // maps, and "invoiceRelationMap"; the casts assume exactly these shapes.
            Map<String, Object> invoiceMap = (Map<String, Object>) returnData.get("invoiceList");
            Set<Map.Entry<String, Object>> entries = invoiceMap.entrySet();
            // 把返回的发票列表和对应的数量存进缓存中
            for (Map.Entry<String, Object> entry : entries) {
                List<Map<String, Object>> invoiceList = (List<Map<String, Object>>) entry.getValue();
                // Each key K yields two entries: K+"invoice" holds the JSON list and K+"count" its
                // size. For example, key "1001" with three invoices gives "1001invoice" and
                // "1001count" = "3".
                AbstractAllEBillWorkbenchCustomEvent.putPageCache(that, entry.getKey()+"invoice", SerializationUtils.toJsonString(invoiceList));
                AbstractAllEBillWorkbenchCustomEvent.putPageCache(that, entry.getKey()+"count", String.valueOf(invoiceList.size()));
            }
            Map<String, Object> invoiceRelationMap = (Map<String, Object>) returnData.get("invoiceRelationMap");
            Set<Map.Entry<String, Object>> relationEntries = invoiceRelationMap.entrySet();
            for (Map.Entry<String, Object> entry : relationEntries) {
                // Relations are cached under key+"relation", next to the invoice and count entries
                // above.
                AbstractAllEBillWorkbenchCustomEvent.putPageCache(that, entry.getKey()+"relation", SerializationUtils.toJsonString(entry.getValue()));
            }
            // billNoMap is dropped so it is not passed on to the control with the rest of the
            // return data.
            returnData.remove("billNoMap");
            that.getView().showSuccessNotification(ResManager.loadKDString("本单据已切换成自定义金额拆分，请在右侧查看单据对应发票", "OriginalBillWorkbenchCallBack_0", "imc-sim-formplugin", new Object[0]));
            AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(that, returnData, "process/positive/changeSplitRule");
        }
    }

    @CallBackAnnotation(value = "process/positive/queryBuyer", callback = CallBackEnum.CLOSED)
    public void queryBuyerCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            // Only the first selected row is used; its primary key selects one invoice title
            // record.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            String filed = "taxno,name,addr,openingbank,mobilephone,email,idcode,buyertype";
            DynamicObject buyer = QueryServiceHelper.queryOne("bdm_invice_title_strate",
                    filed, new QFilter("id", "=", returnData.get(0).getPrimaryKeyValue()).toArray());
            Map<String, Object> buyerMap = DynamicObjectUtil.dynamicObjectToMap(buyer);
            // The cached context of the queryBuyer event is merged after the queried fields, so a
            // key present in both keeps the cached value.
            buyerMap.putAll(JSONObject.parseObject(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "process/positive/queryBuyer")));
            AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(that, buyerMap, "process/positive/queryBuyer");
        }
    }

    @CallBackAnnotation(value = "process/positive/queryPlace", callback = CallBackEnum.CLOSED)
    public void openQueryPlaceListCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        BillProcessTabUtil.handleCustomEventopenQueryPlaceList(that, event, "process/positive/queryPlace");
    }

    /**
     * 跳转指定发票面板回调
     * @param that 表单
     * @param event 回调事件
     */
    @SuppressWarnings("unchecked")
    @CallBackAnnotation(value = "specify", callback = CallBackEnum.CLOSED)
    public void openSpecifyPageCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            AllEBillProcessNegativeTabCustomEvent allEBillProcessNegativeTabCustomEvent = new AllEBillProcessNegativeTabCustomEvent();
            // The return data is taken as a list of match bills and saved through the negative
            // process tab before the control is told to refresh.
            allEBillProcessNegativeTabCustomEvent.saveMatchInvioce(that, (List<DynamicObject>) event.getReturnData(), false);
            AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(that, null, "process/negative/invSpecify/return");
        }
    }

    /**
     * 选择红字原因自动匹配回调
     * @param that 表单
     * @param event 回调事件
     */
    @SuppressWarnings("unchecked")
    @CallBackAnnotation(value = "chooseRedReason", callback = CallBackEnum.CLOSED)
    public void autoMatchChooseRedReason(AbstractFormPlugin that, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            Map<String, Object> params = (Map<String, Object>)event.getReturnData();
            // 手工匹配过的条数
            int manuallySize = (int)params.get("manuallySize");
            // 选出的所有条数
            int allSize = (int)params.get("allSize");
            // 走异步匹配任务
            new AutoBillMatchTask().formDispatchTaskFromSim(that, params,
                    ResManager.loadKDString("自动匹配", "OriginalBillAllEWorkbenchProcessPlugin_2",
                            "imc-sim-formplugin", new Object[0]), AutoBillMatchTask.class.getName());
            // The tip is shown only when some rows were matched by hand; the auto-matchable count
            // is allSize minus manuallySize, so 10 rows with 3 manual give 3 and 7.
            if (manuallySize != 0) {
                that.getView().showTipNotification(String.format(ResManager.loadKDString("已手工指定%1$s条数据，可自动匹配%2$s条。", "AllEBillPreviewNegativeTabCustomEvent_15",
                        "imc-sim-service", new Object[0]), manuallySize, allSize - manuallySize));
            }
        }
    }


    /**
     * 自动匹配回调
     * @param that 当前表单
     * @param event 回调事件
     */
    @SuppressWarnings("unchecked")
    @CallBackAnnotation(value = "dispatchTask", callback = CallBackEnum.CLOSED)
    public void autoMatchCallBack(AbstractFormPlugin that, ClosedCallBackEvent event) {
        if (event.getReturnData() != null) {
            Map<String, Object> result = (Map<String, Object>)event.getReturnData();
            String taskInfoStr = (String)result.get("taskinfo");
            // A blank task info skips all processing, but the control is still notified at the
            // end.
            if (StringUtils.isNotBlank(taskInfoStr)) {
                TaskInfo taskInfo = SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                // Only a finished task's data is read; an unfinished task saves nothing.
                if (taskInfo.isTaskEnd()) {
                    // 处理结果 需要从data中获取 转换为map
                    if (StringUtils.isNotBlank(taskInfo.getData())) {
                        Map<String, Object> data = (Map<String, Object>) SerializationUtils.fromJsonString(taskInfo.getData(), Map.class);
                        Boolean success = (Boolean)data.get("success");
                        if (success) {
                            List<DynamicObject> matchBillSuccessList = Lists.newArrayListWithCapacity(0);
                            // Each entry is the JSON of one sim_match_bill, rebuilt with its
                            // entries into a new dynamic object before all of them are saved
                            // together.
                            List<String> matchBillSuccessListStr = (List<String>)data.get("matchBillList");
                            for (String matchBillJson : matchBillSuccessListStr) {
                                DynamicObject matchBill = BusinessDataServiceHelper.newDynamicObject("sim_match_bill");
                                DynamicObjectUtil.json2DynamicObjectContainItems(JSONObject.parseObject(matchBillJson), matchBill, true);
                                matchBillSuccessList.add(matchBill);
                            }
                            AllEBillProcessNegativeTabCustomEvent allEBillProcessNegativeTabCustomEvent = new AllEBillProcessNegativeTabCustomEvent();
                            allEBillProcessNegativeTabCustomEvent.saveMatchInvioce(that, matchBillSuccessList, false);
                        } else {
                            // On failure the task's errMsg is shown and nothing is saved.
                            that.getView().showTipNotification((String)data.get("errMsg"));
                        }
                    }
                }
            }
            AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(that, null, "process/negative/autoMatch/return");
        }
    }

    /**
     * 修改匹配单回调参数
     * @param that 当前表单
     * @param event 参数
     */
    @CallBackAnnotation(value = "process/negative/modifyMatchBill", callback = CallBackEnum.CLOSED)
    public void modifyMatchBill(AbstractFormPlugin that, ClosedCallBackEvent event) {
        // The id comes from the "modifyId" page cache entry, and this runs whether or not the
        // child form returned data.
        Long matchBillId = Long.parseLong(AbstractAllEBillWorkbenchCustomEvent.getPageCacheVal(that, "modifyId"));
        // 在后端找不到匹配单时直接移除
        if(!QueryServiceHelper.exists("sim_match_bill"
                ,new QFilter("id", "=", matchBillId).toArray())) {
            List<BillRelationDTO> matchRelationList = AllEBillWorkbenchCacheHelper.getCacheMatchBillRelations(that);
            new AllEBillProcessNegativeTabCustomEvent().notExsitMatchBillCancel(that, matchRelationList, matchBillId);
        } else {
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(matchBillId, EntityMetadataCache.getDataEntityType("sim_match_bill"));
            AbstractAllEBillWorkbenchCustomEvent.putPageCache(that, String.valueOf(matchBillId),
                    SerializationUtils.toJsonString(bill));
        }
        // The refresh uses the autoMatch return event, the same one the async match callback
        // sends.
        AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(that, null, "process/negative/autoMatch/return");
    }

    /**
     * 下一步
     * @param that 当前表单
     * @param event 回调事件
     */
    @CallBackAnnotation(value = "nextstep", callback = CallBackEnum.CONFIRM)
    public void nextStep(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Only Cancel stops here; any other answer, No included, runs the next step. The same
        // Cancel-only guard is used by the confirm callbacks below.
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        new AllEBillTabCustomEvent().nextStep(that);
    }

    /**
     * 关闭页面
     * @param that 当前表单
     * @param event 回调事件
     */
    @CallBackAnnotation(value = "close0", callback = CallBackEnum.CONFIRM)
    public void close0(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        that.getView().close();
    }


    /**
     * 取消匹配确认
     * @param that 表单
     * @param event 回调事件
     */
    @CallBackAnnotation(value = "cancel_match", callback = CallBackEnum.CONFIRM)
    public void cancelMatch(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        new AllEBillProcessNegativeTabCustomEvent().cancelMatch(that);
    }

    /**
     * 拒绝红字
     * @param that 当前插件
     * @param event 回调事件
     */
    @CallBackAnnotation(value = "refuse", callback = CallBackEnum.CONFIRM)
    public void refuse(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        // 拒绝红字申请
        new AllEBillPreviewNegativeTabCustomEvent().refuseRedConfirm(that);
    }


    /**
     * 撤回红字申请
     * @param that 当前表
     * @param event 回调事件
     */
    @CallBackAnnotation(value = "revoke", callback = CallBackEnum.CONFIRM)
    public void revoke(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        // 撤回红字申请
        new AllEBillPreviewNegativeTabCustomEvent().revokeRedConfirm(that);
    }

    /**
     * 申请并确认开红
     * @param that 当前表
     * @param event 回调事件
     */
    @CallBackAnnotation(value = "confirm_apply", callback = CallBackEnum.CONFIRM)
    public void uploadAndConfirmRed(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        new AllEBillPreviewNegativeTabCustomEvent().uploadRedConfirm(that);
    }

    /**
     * 直接冲红
     * @param that 当前表
     * @param event 回调事件
     */
    @CallBackAnnotation(value = "issue_negative", callback = CallBackEnum.CONFIRM)
    public void issueNegative(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (MessageBoxResult.Cancel.equals(event.getResult())) {
            return;
        }
        // 直接冲红
        new AllEBillPreviewNegativeTabCustomEvent().negativeIssue(that, "");
    }

    /**
     * 风控校验回调
     * @param that 当前表
     * @param event 回调事件
     */
    @CallBackAnnotation(value = "bill/mergebill", callback = CallBackEnum.CONFIRM)
    public void riskCallback(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // Cancel on the risk prompt closes the whole view instead of only skipping the merge.
        if (event.getResult() == MessageBoxResult.Cancel) {
            that.getView().close();
            return;
        }
        // The key follows the "risk_control_check_" plus event name pattern, so the merge is rerun
        // with the argument cached for "bill/mergebill".
        String param = that.getView().getPageCache().get("risk_control_check_bill/mergebill");
        new AllEBillTabCustomEvent().mergeBill(that, param);
    }


    /**
     * 仅发蓝票
     * @param that 当前表
     * @param event 回调事件
     */
    @CallBackAnnotation(value = "onlypositive", callback = CallBackEnum.CONFIRM)
    public void onlyPositiveIssue(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        if (event.getResult() == MessageBoxResult.Cancel) {
            // Cancel drops the "onlypositive" big object; any other answer runs the next step with
            // it still cached.
            that.getPageCache().removeBigObject("onlypositive");
            return;
        }
        new AllEBillTabCustomEvent().nextStep(that);
    }

    /**
     * 更改规格型号确认回调
     * @param that 当前表
     * @param event 回调事件
     */
    @CallBackAnnotation(value = "process/positive/changeSpecification", callback = CallBackEnum.CONFIRM)
    public void changeSpecialfication(AbstractFormPlugin that, MessageBoxClosedEvent event) {
        // The cache key is the page id plus "changeSpecification". The stored JSON is copied into
        // a new map, and "confirm" is true only for Yes, so No and Cancel both send false; the
        // control is updated whatever the answer.
        String changeSpecificationJson = that.getPageCache().get(that.getView().getPageId() + "changeSpecification");
        Map<String, Object> returnData = new HashMap<>(4);
        returnData.putAll(JSONObject.parseObject(changeSpecificationJson));
        returnData.put("confirm", event.getResult() == MessageBoxResult.Yes);
        AbstractAllEBillWorkbenchCustomEvent.updateCustomControl(that, returnData, "process/positive/changeSpecification");
    }

}
