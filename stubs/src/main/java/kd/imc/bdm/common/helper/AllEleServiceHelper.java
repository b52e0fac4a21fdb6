/*
 * Replacement for the other module (kd.imc.bdm): the all-electronic accounts of the tax platform.
 * An account (bdm_allele_account: taxno, account, loginstatus "1" when logged in) must be logged in
 * before it issues.
 */
package kd.imc.bdm.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AllEleServiceHelper {

    /**
     * True when the seller's account (params salertaxno, account) is not logged in: then the login
     * form (bdm_tax_login) opens and calls the plug-in back.
     */
    public static boolean isNeedLogin(AbstractFormPlugin plugin, Map<String, Object> params) {
        QFilter filter = new QFilter("taxno", "=", params.get("salertaxno"));
        if (params.get("account") != null && !"".equals(params.get("account"))) {
            filter.and(new QFilter("account", "=", params.get("account")));
        }
        DynamicObject account = QueryServiceHelper.queryOne("bdm_allele_account", "account,loginstatus", filter.toArray());
        if (account == null || "1".equals(account.getString("loginstatus"))) {
            return false;
        }
        FormShowParameter login = new FormShowParameter();
        login.setFormId("bdm_tax_login");
        login.getOpenStyle().setShowType(ShowType.Modal);
        login.setCustomParam("taxno", params.get("salertaxno"));
        login.setCustomParam("account", account.getString("account"));
        login.setCloseCallBack(new CloseCallBack(plugin, "bdm_tax_login"));
        plugin.getView().showForm(login);
        return true;
    }
}
