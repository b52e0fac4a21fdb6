/*
 * Carries the 93007 red information download response: the total record count and the list of
 * forms as JSON objects.
 */
package kd.imc.sim.common.model.redinfo;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * 红字信息表下载结果（税控设备接口 93007）：总记录数与红字信息表（字段同 sim_red_info，明细在 items）
 */
public class Resp93007 {

    private Integer zjls;
    /**
     * Starts as an empty list, so it can be iterated without a null check unless the setter
     * replaces it with null.
     */
    private List<JSONObject> hzxxb = new ArrayList<>();

    public Integer getZjls() {
        return zjls;
    }

    public void setZjls(Integer zjls) {
        this.zjls = zjls;
    }

    public List<JSONObject> getHzxxb() {
        return hzxxb;
    }

    public void setHzxxb(List<JSONObject> hzxxb) {
        this.hzxxb = hzxxb;
    }
}
