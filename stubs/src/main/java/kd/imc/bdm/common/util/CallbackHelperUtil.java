/*
 * Replacement for the other module (kd.imc.bdm): the business systems that bills come from and
 * their access settings (entity invsm_callback_config: business_system_code, url).
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.EasServer;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CallbackHelperUtil {

    /** The system source codes of EAS systems (setting sim.eas_system_source, comma separated). */
    public static List<String> getEasSystemSource() {
        String codes = ImcConfigUtil.getValue("sim", "eas_system_source");
        return codes == null || codes.trim().isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(codes.trim().split("\\s*,\\s*")));
    }

    public static DynamicObject getAccessConfig(String systemSource) {
        return BusinessDataServiceHelper.loadSingle("invsm_callback_config", "business_system_code,url",
                new QFilter("business_system_code", "=", systemSource).toArray());
    }

    /** Posts the request to the EAS system at the configuration's url and returns its answer. */
    public static String postEas(DynamicObject callBackConfig, String param, String systemSource) {
        return EasServer.post(callBackConfig == null ? null : callBackConfig.getString("url"), param);
    }

    /** A bill from the finance system (its system source code) or from receivables (AR_...). */
    public static boolean isSystemSourceFi(String systemSource) {
        return "KINGDEE_FI".equalsIgnoreCase(systemSource) || kd.imc.bdm.common.helper.BotpHelper.isFromAr(systemSource);
    }

    private static final List<Map<String, Object>> SENT = new ArrayList<>();

    /** Tells the business system that the invoice of the order failed, with the message. */
    public static synchronized void sendErrorCallbackMessage(String message, DynamicObject invoice, String interfaceCode) {
        Map<String, Object> callback = new LinkedHashMap<>();
        callback.put("interface", interfaceCode);
        callback.put("orderno", invoice.getString("orderno"));
        callback.put("message", message);
        SENT.add(callback);
    }

    public static synchronized List<Map<String, Object>> sent() {
        return new ArrayList<>(SENT);
    }

    /**
     * Tells the business system the result of the invoice (its callback log, invsm_callback_log, is
     * what the system was sent: invoicecode, invoiceno, systemsource, businesstype).
     */
    public static void sendCallbackMessage(DynamicObject invoice, String systemSource, String businessType) {
        DynamicObject log = kd.bos.host.Store.newObject("invsm_callback_log");
        log.set("invoicecode", invoice.getString("invoicecode"));
        log.set("invoiceno", invoice.getString("invoiceno"));
        log.set("systemsource", systemSource);
        log.set("businesstype", businessType);
        log.set("createtime", new java.util.Date());
        kd.bos.host.Store.save(new DynamicObject[]{log});
    }

    /** The business system of the code with its callback addresses (callback_url, callback_url_two, callback_url_thr). */
    public static DynamicObject getBusinessSystemByCode(String systemSource) {
        return BusinessDataServiceHelper.loadSingle("invsm_callback_config", "business_system_code,callback_url,callback_url_two,callback_url_thr",
                new QFilter("business_system_code", "=", systemSource).toArray());
    }
}
