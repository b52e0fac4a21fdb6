/*
 * Runs a popup form that collects the settings for an import of historical invoice data and hands
 * them back to the form that opened it. Field-change events reshape the form. They rebuild the
 * invoice-date and invoice-type dropdowns and switch whether those fields are required. They also
 * show the account selector only when download channel "2" is chosen with exactly one seller. The
 * seller lookup is limited to sellers the current user has permission for. Pressing OK runs the
 * checks, then returns the whole data entity (plus attachment data for file imports) and closes
 * the popup.
 */
package kd.imc.sim.formplugin.issuing.dataimport;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.OrgHelper;
import kd.imc.bdm.common.util.ViewUtil;
import kd.imc.sim.formplugin.issuing.helper.DataSyncHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 历史发票数据导入弹框
 */

public class HistoryInvoiceDataImportPopPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(HistoryInvoiceDataImportPopPlugin.class);

    /**
     * Fills the invoice-date dropdown from the initial time unit and hides the account panel,
     * which stays hidden until a later field change calls controlShowAccountFlex.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Object timeUnit = getModel().getValue("timeunit");
        setInvoiceDate(timeUnit);
        getView().setVisible(false, "flexaccount");
    }

    /**
     * Registers this plugin for the OK click and, only when the seller field exists, for its
     * lookup-open event, so that beforeF7Select can filter the candidates.
     */
    @Override
    public void registerListener(EventObject e) {
        Button btnOk = this.getView().getControl("btnok");
        btnOk.addClickListener(this);
        BasedataEdit basedataEdit = getView().getControl("epinfo");
        if (basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Checks run in a fixed order and any failure stops before data is returned: first the account
     * string, then seller configuration for data type 3, then whether the channel accepts the
     * invoice type. A failed account check only shows a notification and returns, while the later
     * checks throw KDBizException.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if ("btnok".equals(control.getKey())) {
            String issueAccount = (String)this.getModel().getValue("issueaccount");
            if (StringUtils.isNotEmpty(issueAccount)) {
                // Only a non-empty account value is checked here, so an empty account passes
                // straight on to the remaining checks.
                boolean isCheckAccountOk = this.checkAccount(issueAccount);
                if (!isCheckAccountOk) {
                    return;
                }
            }
            String importMethod = (String)getModel().getValue("importmethod");
            String dataType = (String)getModel().getValue("datatype");
            // 下载电子发票文件时，配置地区编码必填
            if ("3".equals(dataType)) {
                MulBasedataDynamicObjectCollection epInfos =
                    (MulBasedataDynamicObjectCollection)getModel().getValue("epinfo");
                if (null != epInfos) {
                    StringBuilder builder = new StringBuilder();
                    StringBuilder accountBuilder = new StringBuilder();
                    // Collects every offending seller name before failing, so one message lists
                    // them all; two sellers missing a region code produce "[A][B]".
                    for (DynamicObject epInfo : epInfos) {
                        DynamicObject taxCity = epInfo.getDynamicObject("fbasedataId").getDynamicObject("tax_city");
                        String name = epInfo.getDynamicObject("fbasedataId").getString("name");
                        String taxNo = epInfo.getDynamicObject("fbasedataId").getString("number");
                        if (null == taxCity) {
                            builder.append('[').append(name).append(']');
                        }
                        // 开票数电账号
                        issueAccount = AllEleAuthHelper.getAccount(taxNo, true, true);
                        if (StringUtils.isBlank(issueAccount)) {
                            accountBuilder.append('[').append(name).append(']');
                        }
                    }

                    // Region-code errors are raised before account errors, so when both kinds
                    // occur only the region message is shown.
                    if (builder.length() > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString(
                            "以下企业未配置地区编码，请前往发票云》基础资料》企业信息进行配置。%s",
                            "HistoryInvoiceDataImportPopPlugin_4", "imc-sim-formplugin", new Object[] {}), builder.toString()));
                    }
                    // 缺少数电票账号
                    if (accountBuilder.length() > 0) {
                        throw new KDBizException(String.format(ResManager.loadKDString(
                            "以下企业未获取到开票数电账号，请前往发票云》基础资料》企业信息进行设置。%s",
                            "HistoryInvoiceDataImportPopPlugin_12", "imc-sim-formplugin", new Object[] {}),
                            accountBuilder.toString()));
                    }
                }
            }
            Object downloadChannel = getModel().getValue("downloadchannel");
            boolean isTaxDownload = "1".equals(importMethod);
            // 乐企通道暂不支持下载机动车销售统一发票、二手车销售统一发票
            if ("1".equals(dataType) && isTaxDownload && !"2".equals(downloadChannel)) {
                Object invoiceType = getModel().getValue("invoicetype");
                /*
                 * 06xdp-机动车销售统一发票
                 * 83xdp-二手车销售统一发票（销售方）
                 * 51xdp-二手车销售统一发票（二手车市场/拍卖企业、经纪机构与拍卖公司）
                 * 84xdp-二手车销售统一发票（买方信息）
                 * 85xdp-二手车销售统一发票（经纪信息）
                 * 86xdp-二手车销售统一发票（汽车拍卖）
                 */
                if (String.valueOf(invoiceType).contains("06xdp") || String.valueOf(invoiceType).contains("83xdp")
                    || String.valueOf(invoiceType).contains("51xdp") || String.valueOf(invoiceType).contains("84xdp")
                    || String.valueOf(invoiceType).contains("85xdp") || String.valueOf(invoiceType).contains("86xdp")
                    || String.valueOf(invoiceType).contains("006") || String.valueOf(invoiceType).contains("036")) {

                    throw new KDBizException(ResManager.loadKDString("乐企通道暂不支持导入机动车和二手车发票", "HistoryInvoiceDataImportPopPlugin_18", "imc-sim-formplugin", new Object[]{}));
                }
            }
            // 要返回的数据
            Map<String, Object> returnMap = new HashMap<>(2);
            // 导入方式为文件时，返回附件数据
            if ("2".equals(importMethod)) {
                // 获取附件面板控件
                AttachmentPanel panel = (AttachmentPanel)this.getControl("attachmentpanel");
                // 获取附件数据
                List<Map<String, Object>> attachmentData = panel.getAttachmentData();
                // Attachment data is added only for file imports (method "2"), so the parent finds
                // the "attachmentpanel" key only in that case.
                returnMap.put("attachmentpanel", attachmentData);
            }
            // The parent receives the form's whole data entity and reads every chosen field from
            // it.
            returnMap.put("paramData", getModel().getDataEntity());
            // 返回数据并关闭当前弹框
            this.getView().returnDataToParent(returnMap);
            // The popup closes only after the data has been handed to the parent.
            this.getView().close();
        }
    }

    /**
     * 获取从当前年份往前若干年的年份列表（倒序）
     */
    private List<String> getLastYearList(int yearsAgo) {
        // 定义日期格式化器
        DateTimeFormatter yearFormatter = DateTimeFormatter.ofPattern("yyyy");
        // 获取今天的日期
        LocalDate currentDate = LocalDate.now();
        // 获取起始年份
        LocalDate fiveYearsAgo = currentDate.minusYears(yearsAgo);
        // 可以生成一个年份列表并按降序排列
        return IntStream.rangeClosed(fiveYearsAgo.getYear(), currentDate.getYear())
            .mapToObj(year -> yearFormatter.format(LocalDate.of(year, 1, 1))).sorted(Comparator.reverseOrder())
            .collect(Collectors.toList());
    }

    /**
     * 获取从当前年份往前若干年的月份列表（倒序）
     */
    private static List<String> getLastYearMonthList(int yearsAgo) {
        DateTimeFormatter monthFormatter = DateTimeFormatter.ofPattern("yyyy-MM");
        LocalDate currentDate = LocalDate.now();
        // Subtracting (current month - 1) months moves back to January, so the range starts on
        // January 1 of the year yearsAgo years back. With yearsAgo 4 and current month 7 of year
        // Y, the stream below yields 4*12+7 = 55 months, from January of Y-4 through July of Y.
        // These are then reversed so the current month comes first.
        LocalDate startDate =
            currentDate.minusYears(yearsAgo).minusMonths(currentDate.getMonthValue() - 1).withDayOfMonth(1);
        // 可以生成一个月份列表并按降序排列
        return IntStream.range(0, yearsAgo * 12 + currentDate.getMonthValue())
            .mapToObj(i -> YearMonth.from(startDate.plusMonths(i)).format(monthFormatter))
            .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
    }

    /**
     * A null, empty or "1" time unit gives year options and anything else gives month options.
     * Both span the current year and the four before it, newest first; for years this is five
     * entries, Y down to Y-4.
     */
    private void setInvoiceDate(Object timeUnit) {
        List<String> dateStrList;
        if (timeUnit == null || StringUtils.isEmpty((String)timeUnit) || "1".equals(timeUnit)) {
            // 获取最近5年的年份
            dateStrList = getLastYearList(4);
        } else {
            // 获取最近5年的月份
            dateStrList = getLastYearMonthList(4);
        }
        List<ComboItem> comboItems = new ArrayList<ComboItem>(dateStrList.size());
        for (String yearStr : dateStrList) {
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(new LocaleString(yearStr));
            comboItem.setValue(yearStr);
            comboItems.add(comboItem);
        }
        ComboEdit comboEdit = this.getControl("invoicedate");
        // Clears the current selection before the options are replaced, so a value left over from
        // the other time unit does not survive into the new list.
        getModel().setValue("invoicedate", null);
        comboEdit.setComboItems(comboItems);
    }

    /**
     * Limits the seller lookup to the ids returned by OrgHelper.getUserHasPermEpPk through an "id
     * in" filter; other lookups are left unfiltered.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("epinfo".equals(name)) {
            List<QFilter> list = new ArrayList<QFilter>();
            // 用户有权限的销方
            Set<Long> permEpSet = OrgHelper.getUserHasPermEpPk();
            list.add(new QFilter("id", "in", permEpSet.toArray()));
            beforeF7SelectEvent.setCustomQFilters(list);
        }
    }

    /**
     * Only the first entry of the change set is used for each field. Every change except one to
     * issueaccount reruns controlShowAccountFlex. A change to the account itself is therefore only
     * validated and does not rerun the logic that can clear it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        if ("epinfo".equals(name)) {
            this.chooseEpinfo(changeSet[0]);
        }
        if ("importmethod".equals(name)) {
            this.changeImportMethod(changeSet[0]);
        }
        if ("timeunit".equals(name)) {
            Object newValue = changeSet[0].getNewValue();
            setInvoiceDate(newValue);
        }
        if ("downloadchannel".equals(name)) {
            chooseChannel(changeSet[0]);
        }
        if ("datatype".equals(name)) {
            this.changeDataType(changeSet[0]);
        }
        // 账号改变
        if ("issueaccount".equals(name)) {
            chooseAccount(changeSet[0]);
        } else {
            controlShowAccountFlex();
        }

    }

    /**
     * 是否显示账号下拉框
     */
    private void controlShowAccountFlex() {
        Object downloadChannel = getModel().getValue("downloadchannel");
        boolean showAccount = false;
        if ("2".equals(downloadChannel)) {
            MulBasedataDynamicObjectCollection epInfos =
                (MulBasedataDynamicObjectCollection)getModel().getValue("epinfo");
            // 当前只有选择1个销方的时候才进行处理
            if (null != epInfos && epInfos.size() == 1) {
                String taxNo = epInfos.get(0).getDynamicObject("fbasedataId").getString("number");
                showAccount = DataSyncHelper.setAccount(this, taxNo, "issueaccount");
            }
        }
        if (!showAccount) {
            getModel().setValue("issueaccount", null);
            ComboEdit comboEdit = this.getControl("issueaccount");
            comboEdit.setComboItems(null);
        }
        getView().setVisible(showAccount, "flexaccount");
    }

    /**
     * 选择了账号
     *
     * @param changeData 更改数据
     */
    private void chooseAccount(ChangeData changeData) {
        // If the new account fails checkAccount, the previous value is restored; an empty new
        // value is accepted without checking.
        String oldValue = (String)changeData.getOldValue();
        String newValue = (String)changeData.getNewValue();
        if (StringUtils.isNotEmpty(newValue)) {
            boolean isOk = this.checkAccount(newValue);
            if (!isOk) {
                this.setOldValue("issueaccount", oldValue);
            }
        }
    }

    /**
     * 更改数据类型
     *
     * @param changeData 更改数据
     */
    private void changeDataType(ChangeData changeData) {
        // 开票日期和发票类型
        MulComboEdit invoiceDateEdit = this.getControl("invoicedate");
        // First rebuilds the invoice-type options for the new data type. A file import with data
        // type 1 makes date and type optional, and any data type other than "3" makes them
        // required; both branches clear the account. Data type "3" leaves the required flags and
        // the account unchanged.
        MulComboEdit invoiceTypeEdit = this.getControl("invoicetype");
        String importMethod = (String)getModel().getValue("importmethod");
        boolean isFile = "2".equals(importMethod);
        Object newValue = changeData.getNewValue();
        // 设置发票类型
        this.initInvoiceType((String)newValue);
        // 导入方式为文件且数据类型为1时，不必填
        if (isFile && "1".equals(newValue)) {
            invoiceDateEdit.setMustInput(Boolean.FALSE);
            invoiceTypeEdit.setMustInput(Boolean.FALSE);
            // 清空账号
            getModel().setValue("issueaccount", null);

        } else if (!"3".equals(newValue)) {
            invoiceDateEdit.setMustInput(Boolean.TRUE);
            invoiceTypeEdit.setMustInput(Boolean.TRUE);
            // 清空账号
            getModel().setValue("issueaccount", null);
        }
    }

    /**
     * 选择通道
     *
     * @param changeData 更改数据
     */
    private void chooseChannel(ChangeData changeData) {
    }

    /**
     * 改变导入方式
     *
     * @param changeData 更改数据
     */
    private void changeImportMethod(ChangeData changeData) {
        // File import ("2") allows only one seller, so a multi-seller selection is cleared
        // entirely and date and type become optional. Any method other than "3" makes them
        // required again, and "3" leaves the flags as they were.
        Object newValue = changeData.getNewValue();
        MulComboEdit invoiceDateEdit = this.getControl("invoicedate");
        MulComboEdit invoiceTypeEdit = this.getControl("invoicetype");
        if ("2".equals(newValue)) {
            DynamicObjectCollection epInfos =
                (DynamicObjectCollection)getModel().getValue("epinfo");
            // 导入方式为：导入电子税局文件时，选择的销方:单选
            if (epInfos != null && epInfos.size() > 1) {
                getModel().setValue("epinfo", null);
            }
            invoiceDateEdit.setMustInput(Boolean.FALSE);
            invoiceTypeEdit.setMustInput(Boolean.FALSE);
        } else if (!"3".equals(newValue)) {
            invoiceDateEdit.setMustInput(Boolean.TRUE);
            invoiceTypeEdit.setMustInput(Boolean.TRUE);
        }
    }

    /**
     * 选择纳税人
     *
     * @param changeData 更改数据
     */
    private void chooseEpinfo(ChangeData changeData) {
        // Blocks selecting more than one seller while the import method is file ("2") by throwing,
        // which stops the change from being accepted quietly.
        String importMethod = (String)getModel().getValue("importmethod");
        DynamicObjectCollection newValueCollection = (DynamicObjectCollection)changeData.getNewValue();
        if (newValueCollection != null) {
            int size = newValueCollection.size();
            boolean isFile = "2".equals(importMethod);
            // 导入方式为：导入电子税局文件时，选择的销方只能一个
            if (size > 1 && isFile) {
                throw new KDBizException(ResManager.loadKDString("导入方式为导入电子税局文件时，只能选择一个销方",
                    "HistoryInvoiceDataImportPopPlugin_0", "imc-sim-formplugin", new Object[] {}));
            }
        }
    }

    private void initInvoiceType(String dataType) {
        // Maps caption to type code in insertion order, so the dropdown keeps this order. The two
        // digital invoice types are always present and five more are added unless the data type is
        // "3". The five vehicle and used-car types are added only for data type 1. That gives 2
        // options for type 3, 12 for type 1, and 7 for any other value, including null.
        Map<String, String> invoiceTypeMap = new LinkedHashMap<String, String>(8); // 保持顺序
        invoiceTypeMap.put(ResManager.loadKDString("数电发票（普通发票）", "HistoryInvoiceDataImportPopPlugin_5", "imc-sim-formplugin", new Object[] {}),
            "10xdp");
        invoiceTypeMap.put(ResManager.loadKDString("数电发票（增值税专用发票）", "HistoryInvoiceDataImportPopPlugin_6", "imc-sim-formplugin", new Object[] {}),
            "08xdp");
        boolean isDownInoviceFile = "3".equals(dataType);
        // 同步数电发票文件不需要以下类型
        if (!isDownInoviceFile) {
            invoiceTypeMap.put(ResManager.loadKDString("电子普通发票", "HistoryInvoiceDataImportPopPlugin_7", "imc-sim-formplugin", new Object[] {}), "026");
            invoiceTypeMap.put(ResManager.loadKDString("电子专用发票", "HistoryInvoiceDataImportPopPlugin_8", "imc-sim-formplugin", new Object[] {}), "028");
            invoiceTypeMap.put(ResManager.loadKDString("纸质普通发票", "HistoryInvoiceDataImportPopPlugin_9", "imc-sim-formplugin", new Object[] {}), "007");
            invoiceTypeMap.put(ResManager.loadKDString("机动车发票", "HistoryInvoiceDataImportPopPlugin_10", "imc-sim-formplugin", new Object[] {}), "006");
            invoiceTypeMap.put(ResManager.loadKDString("纸质专用发票", "HistoryInvoiceDataImportPopPlugin_11", "imc-sim-formplugin", new Object[] {}), "004");
        }
        boolean isDownloadInvoice = "1".equals(dataType);
        if (isDownloadInvoice) {
            invoiceTypeMap.put(
                ResManager.loadKDString("机动车销售统一发票", "HistoryInvoiceDataImportPopPlugin_19", "imc-sim-formplugin", new Object[] {}),
                InvoiceType.PAPER_VEHICLE_INVOICE.getTypeCode());
            invoiceTypeMap.put(ResManager.loadKDString("机动车销售统一发票(数电纸票)", "HistoryInvoiceDataImportPopPlugin_20", "imc-sim-formplugin", new Object[] {}),
                InvoiceType.ALL_E_VEHICLE_NORMAL.getTypeCode());
            invoiceTypeMap.put(ResManager.loadKDString("机动车销售统一发票(数电电票)", "HistoryInvoiceDataImportPopPlugin_14", "imc-sim-formplugin", new Object[] {}),
                InvoiceType.ALL_E_VEHICLE_NORMAL_ELE.getTypeCode());
            invoiceTypeMap.put(ResManager.loadKDString("二手车销售统一发票(数电纸票)", "HistoryInvoiceDataImportPopPlugin_22", "imc-sim-formplugin", new Object[] {}),
                InvoiceType.ALL_E_PAPER_USED_CAR.getTypeCode());
            invoiceTypeMap.put(ResManager.loadKDString("二手车销售统一发票(数电电票)", "HistoryInvoiceDataImportPopPlugin_16", "imc-sim-formplugin", new Object[] {}),
                InvoiceType.ALL_E_PAPER_USED_CAR_ELE.getTypeCode());
        }
        // Replaces the invoicetype dropdown items with the entries of this map.
        ViewUtil.setDropDownViewData(this, "invoicetype", invoiceTypeMap);
    }

    /**
     * 校验选择的电子税局账号
     */
    private boolean checkAccount(String accountValue) {
        // The account value is a comma-joined list. It is rejected when longer than 300
        // characters, and otherwise by the number of pieces after splitting on commas. Up to 2
        // pieces pass for data types 1 and 3, and up to 11 for type 2; "a,b,c" gives 3 pieces and
        // is rejected for type 1 or 3. Other data types are limited only by length.
        String dataType = (String)getModel().getValue("datatype");
        boolean isInvoiceData = "1".equals(dataType);
        boolean isSyncInvoiceFile = "3".equals(dataType);
        boolean isSyncInvoiceUse = "2".equals(dataType);
        if (accountValue.length() > 300) {
            this.getView().showErrorNotification(
                ResManager.loadKDString("电子税局账号选择过多，总长度最多300个字符，请删减", "HistoryInvoiceDataImportPopPlugin_1", "imc-sim-formplugin", new Object[] {}));
            return false;
        }
        String[] newValueArr = accountValue.split(",");
        // 这两个类型只能选择一个电子税局账号
        if ((isInvoiceData || isSyncInvoiceFile) && newValueArr.length > 2) {
            this.getView()
                .showErrorNotification(ResManager.loadKDString("同步发票数据或发票版式文件时，只能选择一个电子税局账号",
                    "HistoryInvoiceDataImportPopPlugin_2", "imc-sim-formplugin", new Object[] {}));
            return false;
        } else if (isSyncInvoiceUse && newValueArr.length > 11) {
            this.getView().showErrorNotification(ResManager.loadKDString("同步发票用途状态时，最多选择10个电子税局账号",
                "HistoryInvoiceDataImportPopPlugin_3", "imc-sim-formplugin", new Object[] {}));
            return false;
        }
        return true;
    }

    /**
     * 给控件设置之前的值
     *
     * @param key 关键
     */
    private void setOldValue(String key, String value) {
        // The set is wrapped in beginInit/endInit so the restore runs in the model's init mode and
        // does not start another propertyChanged round that would check the old value again.
        this.getModel().beginInit();
        this.getModel().setValue(key, value);
        this.getModel().endInit();
    }
}
