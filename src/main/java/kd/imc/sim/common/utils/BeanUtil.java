/*
 * Converts a bean to a map of its getter properties through fastjson, giving an empty JSONObject
 * for null.
 */
package kd.imc.sim.common.utils;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 对象与Map转换
 */
public class BeanUtil {

    /** 对象的属性（按其getter）转为Map */
    public static Map<String, Object> objectToMap(Object bean) {
        return bean == null ? new JSONObject() : (JSONObject) JSON.toJSON(bean);
    }
}
