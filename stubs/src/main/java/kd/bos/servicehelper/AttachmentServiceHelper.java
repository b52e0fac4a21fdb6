/*
 * Stand-in for the host platform (kd.bos): the files attached to a bill's attachment panel, records
 * of the store's bos_attachment (entity, billid, panel, name, url, relativeUrl).
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {

    public static List<Map<String, Object>> getAttachments(String entity, Object pk, String panel) {
        List<Map<String, Object>> files = new ArrayList<>();
        for (DynamicObject file : Store.find("bos_attachment", new QFilter("entity", "=", entity).and("billid", "=", pk).and("panel", "=", panel).toArray())) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("name", file.getString("name"));
            one.put("url", file.getString("url"));
            one.put("relativeUrl", file.getString("relativeUrl"));
            files.add(one);
        }
        return files;
    }
}
