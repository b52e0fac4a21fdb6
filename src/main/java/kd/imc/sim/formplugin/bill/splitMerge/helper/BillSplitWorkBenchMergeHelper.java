/*
 * Deep-copies a JSON object by serialising and reparsing it; a null source yields a new empty
 * object.
 */
package kd.imc.sim.formplugin.bill.splitMerge.helper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * 拆分工作台合并处理
 */
public class BillSplitWorkBenchMergeHelper {

    /** 深拷贝（嵌套的明细、关系一并复制），改动拷贝不影响原对象 */
    public static JSONObject cloneJSONObject(JSONObject source) {
        return source == null ? new JSONObject() : JSON.parseObject(source.toJSONString());
    }
}
