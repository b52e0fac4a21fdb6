/*
 * Lists the enterprise organizations the current user may work with, each with its tax number and
 * a client id, and lets the user start invoice sync tasks for selected rows over a chosen date
 * range. On creation the date range defaults to today and loadResult fills the entry grid.
 * Clicking the begin-sync toolbar item checks permission, validates the dates and the selection,
 * and saves one sync-log record per selected tax number that has no in-progress log. It then hands
 * those records' primary keys to a background task. Any other toolbar item closes the view. The
 * grid's taxno, clientid and orgid columns carry data from loading to syncing.
 */
package kd.imc.sim.formplugin.issuing;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.sim.common.service.AwsSyncInvoiceService;

public class AwsSyncInvoicePlugin extends AbstractListPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        Date today = new Date();
        getModel().setValue("daterangefield_startdate", today);
        getModel().setValue("daterangefield_enddate", today);
        loadResult();

    }

    /**
     * Keeps only organizations flagged as enterprise main org that have a non-empty tax number.
     * Users without all-org permission are further limited to their permitted org ids. If nothing
     * matches, the method returns and leaves the grid empty.
     */
    private void loadResult() {
        QFilter qFilter = new QFilter("enterprisemainorg", "=", "1")
                .and("epinfo.number", "!=", null)
                .and("epinfo.number", "!=", "");
        HasPermOrgResult userHasPermOrgs = PermissionServiceHelper.getUserHasPermOrgs(Long.parseLong(RequestContext.get().getUserId()));
        if (!userHasPermOrgs.hasAllOrgPerm()) {
            qFilter.and(OrgHelper.getIdFilter(userHasPermOrgs.getHasPermOrgs()));
        }
        DynamicObjectCollection orgList = QueryServiceHelper.query("bdm_org", String.join(",", "id", "name", "epinfo.name", "epinfo.number"), qFilter.toArray());
        if (CollectionUtils.isEmpty(orgList)) {
            return;
        }
        Map<String, String> awsConfigMap = ImcConfigUtil.getValue("dim_imc_config_fpy");
        Map<String, String> taxNoClientIdMap = new HashMap<>(orgList.size());
        // When the config flag is "1", every organization gets the single tenant-level client id.
        // Otherwise client ids come from enabled per-tax-number cloud config records, keeping the
        // first on duplicate tax numbers. A tax number with no such record gets a null client id
        // in the grid, which beginSyncAwsInvoice later rejects.
        if ("1".equals(ImcConfigUtil.getValue(awsConfigMap, "use_tenant_clientid", "dim_imc_config_fpy_use_tenant_clientid"))) {
            String clientId = ImcConfigUtil.getValue(awsConfigMap, "clientid", "dim_imc_config_fpy_clientid");
            for (DynamicObject org : orgList) {
                String taxNo = org.getString("epinfo.number");
                taxNoClientIdMap.put(taxNo, clientId);
            }
        } else {
            QFilter enableQFilter = new QFilter("enable", "=", Boolean.TRUE)
                    .and("taxregnum", "in", orgList.stream().map(org -> org.getString("epinfo.number")).toArray());
            DynamicObjectCollection configResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfg", "id,org,taxregnum,firmname,client_id,client_secret,encrypt_key", new QFilter[]{enableQFilter});
            taxNoClientIdMap = configResult.stream().collect(Collectors.toMap(k -> k.getString("taxregnum"), v -> v.getString("client_id"), (v1, v2) -> v1));
        }
        // Rows are created in one batch and then filled by index, so grid row i always corresponds
        // to orgList element i.
        getModel().batchCreateNewEntryRow("entryentity", orgList.size());
        for (int i = 0; i < orgList.size(); i++) {
            DynamicObject dynamicObject = orgList.get(i);
            String taxNo = dynamicObject.getString("epinfo.number");
            getModel().setValue("name", dynamicObject.getString("epinfo.name"), i);
            getModel().setValue("taxno", taxNo, i);
            getModel().setValue("orgname", dynamicObject.getString("name"), i);
            getModel().setValue("orgid", dynamicObject.getString("id"), i);
            getModel().setValue("clientid", taxNoClientIdMap.get(taxNo), i);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners(new String[]{"toolbarap"});

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if ("beginsync".equals(evt.getItemKey())) {
            // The permission check runs before any validation and throws if the user lacks the
            // new-item right on the sync-log entity.
            PermissionHelper.checkPermission("bdm", "bdm_his_sync_log", 0L, ImcPermItemEnum.ITEM_NEW);

            beginSyncAwsInvoice();
        }else {
            this.getView().close();
        }
    }

    /**
     * A selected row with a blank client id aborts the whole request before anything is saved. For
     * example, if rows for tax numbers A and B are selected and B already has an in-progress sim
     * log, one log is saved for A and failCount becomes 1. The message then reports 1 task added
     * and 1 skipped.
     */
    private void beginSyncAwsInvoice() {
        checkSyncDate();
        EntryGrid entryGrid = getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        List<String> taxNoList = new ArrayList<>(selectRows.length);
        for (int rowId : selectRows) {
            String taxNo = (String) getModel().getValue("taxno", rowId);
            taxNoList.add(taxNo);
            String clientid = (String) getModel().getValue("clientid", rowId);
            if (StringUtils.isBlank(clientid)){
                throw new KDBizException(String.format(ResManager.loadKDString("税号%s对应clientid为空，无法同步，请前往系统服务云-》基础资料-》财务数据-》发票云配置中进行相关配置", "AwsSyncInvoicePlugin_0", "imc-sim-formplugin", new Object[0]), taxNo));
            }

        }
        // Status "2" and appid "sim" match what createHisSyncLog writes, so a log from an earlier
        // click blocks duplicates for that tax number until its status changes.
        QFilter filter = new QFilter("status", "=", "2")
                .and("tax_no", "in", taxNoList)
                .and("appid", "=", "sim");
        DynamicObjectCollection hisSyncLogList = QueryServiceHelper.query("bdm_his_sync_log", "tax_no", new QFilter[]{filter});
        Set<String> existTaxNoSet = hisSyncLogList.stream().map((sync)->sync.getString("tax_no")).collect(Collectors.toSet());

        int failCount = 0;
        List<DynamicObject> saveList = new ArrayList<>(selectRows.length);
        for (int rowId : selectRows) {
            String taxNo = (String) getModel().getValue("taxno", rowId);
            if (existTaxNoSet.contains(taxNo)) {
                failCount++;
            } else {
                saveList.add(createHisSyncLog(rowId));
            }
        }
        // When every selected tax number was skipped, nothing is saved or started, but the message
        // is still returned and the view still closes.
        if (!CollectionUtils.isEmpty(saveList)) {
            ImcSaveServiceHelper.save(saveList);
            syncAwsInvoice(saveList.stream().map(DataEntityBase::getPkValue).toArray());
        }
        String msg;
        if(failCount==0){
            msg = String.format(ResManager.loadKDString("成功增加%s个同步任务", "AwsSyncInvoicePlugin_8", "imc-sim-formplugin", new Object[0]), saveList.size());
        }else {
            msg = String.format(ResManager.loadKDString("成功增加%1$s个同步任务,%2$s个在处理中不能重复增加", "AwsSyncInvoicePlugin_9", "imc-sim-formplugin", new Object[0]), saveList.size(), failCount);
        }
        // The summary text goes back to the parent view, which opened this form, before this view
        // closes.
        getView().returnDataToParent(msg);
        getView().close();

    }

    /**
     * Builds an unsaved record for one grid row. Counters and page number start at zero and the
     * status is "2". The header's date range and the row's org, tax number, name and client id are
     * copied in.
     */
    private DynamicObject createHisSyncLog(int rowId) {
        DynamicObject syncLog = BusinessDataServiceHelper.newDynamicObject("bdm_his_sync_log");

        String taxNo = (String) getModel().getValue("taxno", rowId);
        String taxName = (String) getModel().getValue("name", rowId);
        Object orgId = getModel().getValue("orgid", rowId);
        syncLog.set("org", orgId);
        syncLog.set("tax_no", taxNo);
        syncLog.set("company_name", taxName);
        syncLog.set("deal_times", 0);
        syncLog.set("success", 0);
        syncLog.set("page_no", 0);
        syncLog.set("appid", "sim");
        syncLog.set("creater", Long.parseLong(RequestContext.get().getUserId()));
        syncLog.set("data_date", "");
        syncLog.set("start_time", new Date());
        syncLog.set("data_date_end", getModel().getValue("daterangefield_enddate"));
        syncLog.set("data_date_start", getModel().getValue("daterangefield_startdate"));
        syncLog.set("sync_type", "0");
        syncLog.set("status", "2");
        syncLog.set("clientid", getModel().getValue("clientid", rowId));
        return syncLog;
    }

    /**
     * Throws if either end of the date range is missing or if no grid row is selected. It does not
     * check that the start date comes before the end date.
     */
    public void checkSyncDate() {
        Object startDate = getModel().getValue("daterangefield_startdate");
        Object endDate = getModel().getValue("daterangefield_enddate");
        if (startDate == null || endDate == null) {
            throw new KDBizException(ResManager.loadKDString("请选择同步时间", "AwsSyncInvoicePlugin_4", "imc-sim-formplugin", new Object[0]));
        }
        EntryGrid entryGrid = getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length == 0) {
            throw new KDBizException(ResManager.loadKDString("请先选择需要同步发票的企业", "AwsSyncInvoicePlugin_5", "imc-sim-formplugin", new Object[0]));
        }

    }


    /**
     * Captures the caller's request context on the current thread and copies it into the pool
     * thread, so the service runs under the same user and tenant context. The call returns without
     * waiting for the sync to finish.
     */
    public void syncAwsInvoice(Object[] pkValue) {
        RequestContext requestContext = RequestContext.get();
        ThreadPools.executeOnceIncludeRequestContext("imc_issue_syncawsinvoice_asyncBackTask", () -> {
            RequestContext.copyAndSet(requestContext);
            AwsSyncInvoiceService.awsBatchSyncInvoice(pkValue);
        });

    }
}
