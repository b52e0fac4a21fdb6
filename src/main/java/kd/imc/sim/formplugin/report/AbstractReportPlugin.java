/*
 * Form-side base for invoice report pages: it prefills the date and organisation criteria, fills
 * the issuedevice dropdown from the devices listed on organisations, and checks the dates and
 * organisation before a query runs. initDeviceList and propertyChanged both feed
 * filterAndSetComboItem, the first with the login organisation and the second with the newly
 * chosen organisations. propertyChanged also copies the seller number and name onto the form for
 * one named report plugin. The criterion keys come from AbstractReportDataPlugin, so both sides
 * read the same fields.
 */
package kd.imc.sim.formplugin.report;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;

public abstract class AbstractReportPlugin extends AbstractReportFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(AbstractReportPlugin.class);

    //开票设备
    private static final String ISSUE_DEVICE = "issuedevice";
    //组织
    private static final String ORG = "org";

    public static String[] invoiceTypeArray = new String[]{"026", "028", "004", "007", "025", "006", "005", "08xdp", "10xdp"};

    /**
     * 初始化开票设备下拉框
     **/
    protected void initDeviceList() {
        //获取登录企业id
        long orgId = RequestContext.get().getOrgId();
        //组装条件, 先过滤出登录企业所对应基础数据的id
        QFilter orgFilter = new QFilter("id", "=", orgId);
        // The login organisation id is used directly as the bdm_org primary key.
        filterAndSetComboItem(orgFilter);
    }

    private void filterAndSetComboItem(QFilter orgFilter) {
        //过滤出登录企业组织的设备id，并存起来
        DynamicObject[] array = BusinessDataServiceHelper.load("bdm_org", "devlist_tag", orgFilter.toArray());
        ComboEdit comboEdit = this.getControl(ISSUE_DEVICE);
        if (null == comboEdit) {
            return;
        }
        // When no organisation row matches, the dropdown is emptied rather than keeping the items
        // of an earlier selection.
        if (array.length == 0) {
            List<ComboItem> items = new ArrayList<>();
            comboEdit.setComboItems(items);
            return;
        }
        HashSet<String> devNoSet = new HashSet<>();
        for (DynamicObject object : array) {
            String devList = object.getString("devlist_tag");
            if (StringUtils.isBlank(devList)) {
                continue;
            }
            // devlist_tag holds comma-separated device ids, and edge commas are cut before
            // splitting; ",101,102," and "102,103" from two organisations merge into {101, 102,
            // 103}.
            if (devList.startsWith(",")) {
                devList = devList.substring(1);
            }
            if (devList.endsWith(",")) {
                devList = devList.substring(0, devList.length() - 1);
            }
            String[] split = devList.split(",");
            Collections.addAll(devNoSet, split);
        }
        // With no device ids the dropdown is cleared.
        if (devNoSet.size() == 0) {
            comboEdit.setComboItems(new ArrayList<>());
            return;
        }
        LOGGER.error(String.format("设备列表:%s", devNoSet));
        //装换数组类型
        long[] devIds = devNoSet.stream().mapToLong(Long::parseLong).toArray();
        //过滤条件
        QFilter equipmentNoFilter = new QFilter("id", "in", devIds);
        // Every collected id must parse as a long or parseLong throws NumberFormatException; the
        // ids are then resolved to bdm_tax_equipment rows for their name and number.
        DynamicObject[] equips = BusinessDataServiceHelper.load("bdm_tax_equipment", "equipmentname,equipmentno", equipmentNoFilter.toArray());
        // The map is keyed by equipment number, so devices sharing a number keep only the last
        // name read. Each combo item's value is the number and its caption is the name, listed in
        // HashMap order rather than any sorted order.
        HashMap<String, String> map = new HashMap<>();
        for (DynamicObject equipment : equips) {
            String name = equipment.getString("equipmentname");
            String deviceNo = equipment.getString("equipmentno");
            map.put(deviceNo, name);
        }
        ArrayList<ComboItem> items = Lists.newArrayListWithCapacity(array.length);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            items.add(new ComboItem(new LocaleString(entry.getValue()), entry.getKey()));
        }
        //设置开票设备内容
        comboEdit.setComboItems(items);
        //设置默认开票设备
        DynamicObject defaultDev = EquipmentUtil.getDefaultDev(RequestContext.get().getOrgId());
        // The default device for the login organisation is preselected only if its number is among
        // the listed ones, so the field only receives a value the dropdown offers.
        if (defaultDev != null && map.containsKey(defaultDev.getString("equipmentno"))) {
            this.getView().getControl(ISSUE_DEVICE).getModel().setValue(ISSUE_DEVICE, defaultDev.getString("equipmentno"));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a change to the org field triggers work here.
        String propertyName = e.getProperty().toString();
        //选取组织时刷新开票设备
        if (ORG.equals(propertyName)) {
            ChangeData[] set = e.getChangeSet();
            HashSet<Object> idSet = new HashSet<>();
            for (ChangeData changeData : set) {
                // Each new value is cast to a collection of multi-select rows whose fbasedataid
                // holds the chosen organisation. Their primary keys are gathered across every
                // change entry, and repeats collapse in the set.
                DynamicObjectCollection collection = (DynamicObjectCollection) changeData.getNewValue();
                if (collection.size() > 0) {
                    for (int i = 0; i < collection.size(); i++) {
                        idSet.add(((DynamicObject) collection.get(i).get("fbasedataid")).getPkValue());
                    }
                }
            }
            // With no organisation chosen, the dropdown keeps its current items.
            if (idSet.size() > 0) {
                Object[] idSetArr = idSet.toArray();
                QFilter idsFilter = new QFilter("id", "in", idSetArr);
                filterAndSetComboItem(idsFilter);
                //如果是报表中心-金税客户端发票汇总报表，设置销售方名称，销售方识别号
                if (this.getPluginName().contains("SimGoldenTaxReportFormPlugin")) {
                    // The seller fields use the first element of the HashSet array, whose order is
                    // not the selection order, so with several organisations any one of them may
                    // supply the seller number and name.
                    initSellTaxNoAndNameFilter(Long.parseLong(idSetArr[0].toString()));
                }
            }
        }

    }

    /**
     * 时间校验
     *
     * @Param [queryParam]
     **/
    protected boolean timeVerify(ReportQueryParam queryParam) {
        FilterInfo filter = queryParam.getFilter();
        Date startDate = filter.getDate(AbstractReportDataPlugin.KEY_SEARCH_CRITERIA_START_DATE);
        Date endDate = filter.getDate(AbstractReportDataPlugin.KEY_SEARCH_CRITERIA_END_DATE);
        // Both dates are required. The checks then run in this order: span length, start after
        // end, start in the future, organisation present. The first failure shows a tip and
        // returns false.
        if (null != startDate && null != endDate) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(endDate);

            // The allowed span in months comes from reportQueryConfig/reportTimeRange and defaults
            // to 1 when blank or not an integer. With 3 and an end on the 20th, the earliest
            // allowed start is the 20th three months earlier, and a start one day before that
            // fails.
            String timeRange = ImcConfigUtil.getValue("reportQueryConfig", "reportTimeRange");
            int month = 1;
            if (StringUtils.isNotBlank(timeRange)) {
                try {
                    month = Integer.parseInt(timeRange);
                } catch (Exception e) {
                    month = 1;
                }
            }
            calendar.add(Calendar.MONTH, -month);
            Date oneMonthAgo = calendar.getTime();
            // A start after the end passes this span test, because the limit then lies before the
            // start, and is caught by the next check.
            if (oneMonthAgo.after(startDate)) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("查询时间段不能超过%s个月", "AbstractReportPlugin_2", "imc-sim-formplugin", new Object[0]), month),
                        Integer.valueOf(3000));
                return false;
            }
            if (startDate.after(endDate)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("开始日期需小于结束日期", "AbstractReportPlugin_3", "imc-sim-formplugin", new Object[0]),
                        Integer.valueOf(3000));
                return false;
            }
            if (startDate.after(new Date())) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("开始日期需小于当前时间", "AbstractReportPlugin_4", "imc-sim-formplugin", new Object[0]),
                        Integer.valueOf(3000));
                return false;
            }
            // The organisation is checked only after the date checks pass, so date problems are
            // reported first.
            DynamicObjectCollection orgs = filter.getDynamicObjectCollection(AbstractReportDataPlugin.KEY_SEARCH_CRITERIA_ORG);
            if (null == orgs || orgs.size() == 0) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("组织信息必填", "AbstractReportPlugin_5", "imc-sim-formplugin", new Object[0]),
                        Integer.valueOf(3000));
                return false;
            }
        } else {
            this.getView().showTipNotification(
                    ResManager.loadKDString("查询日期起止不能为空", "AbstractReportPlugin_1", "imc-sim-formplugin", new Object[0]),
                    Integer.valueOf(3000));
            return false;
        }
        return true;
    }

    /**
     * 初始化销售方名称、销售方识别号
     *
     * @Param [orgid]
     **/
    protected void initSellTaxNoAndNameFilter(long orgid) {
        // An id of 0 is replaced by the login organisation.
        if (orgid == 0) {
            orgid = RequestContext.get().getOrgId();
        }
        // The enterprise number and name of the bdm_org row fill seller_taxno and seller_name, the
        // fields AbstractReportDataPlugin reads for its seller filters.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(orgid, "bdm_org");
        this.getModel().setValue("seller_taxno", object.getString("epinfo.number"));
        this.getModel().setValue("seller_name", object.getString("epinfo.name"));
    }

    /**
     * 初始化开始日期
     **/
    protected void initStartDayFilter() {
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(new Date());
        this.getModel().setValue(AbstractReportDataPlugin.KEY_SEARCH_CRITERIA_START_DATE, firstDateOfMonth);
    }

    /**
     * 初始化结束日期
     **/
    protected void initEndDayFilter() {
        this.getModel().setValue(AbstractReportDataPlugin.KEY_SEARCH_CRITERIA_END_DATE, new Date());
    }

    /**
     * 初始化基础组织
     **/
    protected void initBaseOrgParamFilter() {
        //获取登录企业id
        QFilter idFilter = new QFilter("id", "=", RequestContext.get().getOrgId());
        DynamicObject[] load = BusinessDataServiceHelper.load("bos_org", "id,name", idFilter.toArray());
        if (null != load && load.length > 0) {
            // The org field takes an array holding the login organisation's bos_org key, so the
            // multi-select starts with that one organisation; if no row is found, the field keeps
            // its value.
            this.getModel().setValue(AbstractReportDataPlugin.KEY_SEARCH_CRITERIA_ORG, new Object[]{load[0].getPkValue()});
        }
    }

    /**
     * 组织数据修复
     **/
    protected void repairOrgData() {
        //组装组织树数据
        QFilter levelFilter = new QFilter("level", "=", 0L).or(new QFilter("status", "!=", "C"));
        // Rows are picked when they are at level 0 or have a status other than "C". Each is
        // rewritten to level 1 and status "C", so once saved it no longer matches and later calls
        // skip it.
        String fields = "id,parentid,basename,parent,name,level,isleaf,status,enable";
        DynamicObject[] ids = BusinessDataServiceHelper.load("bdm_org_tree_list", fields, levelFilter.toArray());
        if (null != ids && ids.length > 0) {
            for (DynamicObject org : ids) {
                DynamicObject orgParent = BusinessDataServiceHelper.newDynamicObject("bdm_org_tree_list");
                // The parent reference is a new bdm_org_tree_list object carrying only parentid as
                // its id, or -1 when parentid is empty; a non-numeric parentid makes parseLong
                // throw.
                String parentId = org.getString("parentid");
                if (StringUtils.isEmpty(parentId)) {
                    parentId = "-1";
                }
                orgParent.set("id", Long.parseLong(parentId));
                org.set("parent", orgParent);
                // The display name is copied from basename and the row is marked non-leaf and
                // enabled; all rows are then saved in one call.
                org.set("name", org.getString("basename"));
                org.set("level", 1);
                org.set("isleaf", 0);
                org.set("status", "C");
                org.set("enable", "1");
            }
        }
        SaveServiceHelper.save(ids);
    }

    protected QFilter getOrgNameFilter(String orgName) {
        // Unlike the data plugin's name filter, this matches the name exactly and keeps no shared
        // organisation set; when nothing matches, it returns null.
        QFilter nameFilter = new QFilter("name", "=", orgName);
        DynamicObject[] objs = BusinessDataServiceHelper.load("bdm_org", "id", nameFilter.toArray());
        if (null != objs && 0 != objs.length) {
            Object[] ids = new Object[objs.length];
            for (int i = 0; i < objs.length; i++) {
                ids[i] = objs[i].get("id");
            }
            return new QFilter("orgid", "in", ids);
        } else {
            return null;
        }
    }

    /**
     * 构造日期相关过滤条件
     **/
    protected QFilter getDateFilter(Date startDate, Date endDate) {
        //时间维度
        if (null != startDate && null != endDate) {
            // Same rule as the data plugin: the dates are used only as a pair with the end moved
            // to the end of its day, otherwise the first day of this month up to the end of today,
            // bounded by ">=" start and "<" end.
            endDate = DateUtils.getDayEnd(endDate);
        } else {
            Date now = new Date();
            startDate = DateUtils.getFirstDateOfMonth(now);
            endDate = DateUtils.getDayEnd(now);
        }
        QFilter startFilter = new QFilter("issuetime", ">=", startDate);
        QFilter endFilter = new QFilter("issuetime", "<", endDate);
        return startFilter.and(endFilter);
    }

}
