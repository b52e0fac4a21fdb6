/*
 * Prints one issued paper invoice through the component service of an equipment, after confirming
 * the invoice exists in sim_vatinvoice by code and number. Also prepares the print form's open
 * parameters, with the selected keys normalised to a JSONArray.
 */
package kd.imc.sim.common.helper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.constant.ComponentInterfaceTypeEnum;
import kd.imc.bdm.common.dto.ComponentResponse;
import kd.imc.bdm.common.helper.ComponentServiceHelper;
import kd.imc.sim.common.dto.PrintInvoiceDTO;

/**
 * 纸质发票打印
 */
public class PaperPrintHelper {

    /**
     * 在设备上打印一张已开具的纸票：发票不存在答 5012（未打印），否则交给打印设备
     */
    public static ComponentResponse<String> printInvoice(PrintInvoiceDTO print, String equipmentNo) {
        DynamicObject invoice = QueryServiceHelper.queryOne("sim_vatinvoice", "id", new QFilter("invoicecode", "=", print.getFpdm())
                .and("invoiceno", "=", print.getFphm()).toArray());
        // When no invoice matches the code and number, the method returns code 5012 with a message
        // and sends no request.
        if (invoice == null) {
            return new ComponentResponse<>("5012", ResManager.loadKDString("发票未打印", "PaperPrintHelper_0", "imc-sim-common"), null);
        }
        JSONObject request = new JSONObject();
        request.put("czlx", ComponentInterfaceTypeEnum.PRINTINVOICE.getCzlx());
        // The DTO itself is placed under sjd and serialised by fastjson in toJSONString.
        request.put("sjd", print);
        // The endpoint is resolved from the equipment number, and the response data is typed as
        // String.
        return ComponentServiceHelper.doPost(ComponentServiceHelper.getComponentRequestUrl(equipmentNo), request.toJSONString(), String.class);
    }

    /**
     * 打印界面的打开参数；所选发票（keys）统一为 JSONArray
     */
    public static java.util.Map<String, Object> getCustomParams(kd.bos.form.plugin.AbstractFormPlugin plugin) {
        // Copied into a new map so the keys rewrite below leaves the show parameter's own map
        // unchanged.
        java.util.Map<String, Object> params = new java.util.HashMap<>(plugin.getView().getFormShowParameter().getCustomParams());
        Object keys = params.get("keys");
        if (keys != null && !(keys instanceof com.alibaba.fastjson.JSONArray)) {
            // A value that is not yet a JSONArray, such as a List, is converted with JSON.toJSON;
            // a missing key is left as it is.
            params.put("keys", com.alibaba.fastjson.JSON.toJSON(keys));
        }
        return params;
    }
}
