/*
 * Stand-in for the host platform (kd.bos): the answer to a query of the organizations that base
 * data is assigned to: data id -> organization ids, or an error message.
 */
package kd.bos.entity.basedata;

import java.util.List;
import java.util.Map;

public class AssignQueryResponse {

    private final String errorMsg;
    private final Map<Long, List<Long>> data;

    public AssignQueryResponse(String errorMsg, Map<Long, List<Long>> data) {
        this.errorMsg = errorMsg;
        this.data = data;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Map<Long, List<Long>> getData() {
        return data;
    }
}
