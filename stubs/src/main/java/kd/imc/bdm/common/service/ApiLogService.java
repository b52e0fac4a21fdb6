/*
 * Replacement for the other module (kd.imc.bdm): a log of an interface call (bdm_api_log: type,
 * billno, content, result).
 */
package kd.imc.bdm.common.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class ApiLogService {

    private final String type;
    private final String billNo;
    private final String content;

    public ApiLogService(String type, String billNo, String content) {
        this.type = type;
        this.billNo = billNo;
        this.content = content;
    }

    public void saveLog(String result) {
        DynamicObject log = Store.newObject("bdm_api_log");
        log.set("type", type);
        log.set("billno", billNo);
        log.set("content", content);
        log.set("result", result);
        log.set("createtime", new Date());
        Store.save(new DynamicObject[]{log});
    }
}
