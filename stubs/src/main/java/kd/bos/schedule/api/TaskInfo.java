/*
 * Stand-in for the host platform (kd.bos): a run of a scheduled task: its state, the data it
 * reported (JSON) and the trace id of the request it ran in. It has ended when it completed,
 * failed or was aborted.
 */
package kd.bos.schedule.api;

public class TaskInfo {

    private final String id;
    private final String status;
    private final String data;
    private final String traceId;

    public TaskInfo(String id, String status, String data, String traceId) {
        this.id = id;
        this.status = status;
        this.data = data;
        this.traceId = traceId;
    }

    public String getId() {
        return id;
    }

    public String getStatus() {
        return status;
    }

    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status) || "ABORTED".equals(status);
    }

    public String getData() {
        return data;
    }

    public String getTraceId() {
        return traceId;
    }
}
