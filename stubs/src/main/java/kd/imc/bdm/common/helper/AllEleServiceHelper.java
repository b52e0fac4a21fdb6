/*
 * Replacement for the other module (kd.imc.bdm): calls of the tax service platform. The request
 * goes as JSON to the platform's replacement (kd.imc.bdm.lqpt.service.TaxPlatform), and its answer
 * is read into the response type.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.dto.allele.AllEleResponseDTO;
import kd.imc.bdm.common.dto.allele.AllEleResponseListDTO;
import kd.imc.bdm.lqpt.service.TaxPlatform;

public class AllEleServiceHelper {

    public static <T> AllEleResponseDTO<T> doPost(String taxNo, Object request, Class<T> type) {
        JSONObject answer = TaxPlatform.call(taxNo, (JSONObject) JSON.toJSON(request));
        AllEleResponseDTO<T> response = new AllEleResponseDTO<>();
        response.setErrcode(answer.getString("errcode"));
        response.setDescription(answer.getString("description"));
        if (answer.get("data") != null) {
            response.setData(answer.getObject("data", type));
        }
        return response;
    }

    public static <T> AllEleResponseListDTO<T> doPostList(String taxNo, Object request, Class<T> type) {
        JSONObject answer = TaxPlatform.call(taxNo, (JSONObject) JSON.toJSON(request));
        AllEleResponseListDTO<T> response = new AllEleResponseListDTO<>();
        response.setErrcode(answer.getString("errcode"));
        response.setDescription(answer.getString("description"));
        response.setTotalElement(answer.getIntValue("totalElement"));
        JSONArray data = answer.getJSONArray("data");
        if (data != null) {
            List<T> list = new ArrayList<>();
            data.forEach(o -> list.add(((JSONObject) o).toJavaObject(type)));
            response.setData(list);
        }
        return response;
    }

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
