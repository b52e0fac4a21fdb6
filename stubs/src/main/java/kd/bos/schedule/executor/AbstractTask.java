/*
 * Stand-in for the host platform (kd.bos): a scheduled task; the host calls execute with the
 * current request and the task's parameters.
 */
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    private final List<String> progress = new ArrayList<>();
    private Map<String, Object> customData;

    /** The task tells its progress (a percentage and a text); the host keeps it. */
    public void feedbackProgress(int percent, String description, Map<String, Object> data) {
        progress.add(percent + "% " + description);
    }

    /** The task hands its result to the page that started it; the host keeps it. */
    public void feedbackCustomdata(Map<String, Object> data) {
        customData = data;
    }

    public List<String> getProgress() {
        return progress;
    }

    public Map<String, Object> getCustomData() {
        return customData;
    }
}
