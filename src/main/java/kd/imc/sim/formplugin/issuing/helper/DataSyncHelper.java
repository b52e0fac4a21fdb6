package kd.imc.sim.formplugin.issuing.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票数据同步：电子税局账号、发票用途状态和红字信息预查询
 */
public class DataSyncHelper {

    /**
     * 销方的电子税局账号（企业 eleaccount，多个以逗号分隔）设为下拉框选项
     *
     * @return 有账号时 true
     */
    public static boolean setAccount(AbstractFormPlugin plugin, String taxNo, String field) {
        DynamicObject ep = QueryServiceHelper.queryOne("bdm_enterprise_baseinfo", "eleaccount", new QFilter("number", "=", taxNo).toArray());
        List<ComboItem> items = new ArrayList<>();
        for (String account : (ep == null ? "" : ep.getString("eleaccount")).split(",")) {
            if (StringUtils.isNotBlank(account)) {
                items.add(new ComboItem(new LocaleString(account.trim()), account.trim()));
            }
        }
        ComboEdit comboEdit = plugin.getView().getControl(field);
        comboEdit.setComboItems(items);
        return !items.isEmpty();
    }
}
