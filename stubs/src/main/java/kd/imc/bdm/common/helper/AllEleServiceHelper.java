/*
 * Replacement for the other module (kd.imc.bdm): calls of the tax service platform. The request
 * goes as JSON to the platform's replacement (kd.imc.bdm.lqpt.service.TaxPlatform), and its answer
 * is read into the response type.
 */
package kd.imc.bdm.common.helper;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
}
