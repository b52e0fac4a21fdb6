/*
 * Stand-in for the host platform (kd.bos): a scheduled task; the host calls execute with the
 * current request and the task's parameters.
 */
package kd.bos.schedule.executor;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    private final Map<String, Object> feedback = new LinkedHashMap<>();

    /** Reports progress (percent and text) to the platform, which keeps the last one. */
    public void feedbackProgress(int progress, String desc, Map<String, Object> param) {
        feedback.put("progress", progress);
        feedback.put("desc", desc);
    }

    /** Reports the task's result data to the platform, which keeps it with the task. */
    public void feedbackCustomdata(Map<String, Object> data) {
        feedback.put("data", data);
    }

    /** What the task reported (for the host): progress, desc and data. */
    public Map<String, Object> feedback() {
        return feedback;
    }
}
