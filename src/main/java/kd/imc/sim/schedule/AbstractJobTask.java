/*
 * Lets a background task run directly from a form. formDispatchTask calls execute in the current
 * request context and builds a TaskInfo from the final status and the data the task fed back. It
 * then calls the plugin's closedCallBack with action dispatchTask. dispatchTaskCloseCallback reads
 * success and errMsg from that data and shows a success or an error notification.
 */
package kd.imc.sim.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 带进度的后台任务：进度与结果通过 feedbackProgress、feedbackCustomdata 交给平台
 */
public abstract class AbstractJobTask extends AbstractTask {

    /**
     * 从界面发起本任务：以 request 为任务参数立即执行，结束后以 dispatchTask 动作回调界面插件，返回中的 taskinfo 为任务信息（JSON），
     * 其 data 为任务反馈的结果
     */
    public void formDispatchTask(AbstractFormPlugin plugin, Object request, String title, Map<String, Object> params) {
        // Caller parameters are copied first, so request always overrides a key of the same name.
        Map<String, Object> taskParams = new HashMap<>();
        if (params != null) {
            taskParams.putAll(params);
        }
        taskParams.put("request", request);
        String status = "COMPLETED";
        try {
            execute(RequestContext.get(), taskParams);
        } catch (KDException e) {
            status = "FAILED";
            Map<String, Object> data = new HashMap<>(2);
            data.put("success", false);
            data.put("errMsg", e.getMessage());
            feedbackCustomdata(data);
        }
        // When data is null, the task info carries no data, and the close callback treats that as
        // an empty result.
        Object data = feedback().get("data");
        // The task id is a freshly generated global id; the trace id comes from the current
        // request.
        TaskInfo taskInfo = new TaskInfo(String.valueOf(DBServiceHelper.genGlobalLongId()), status,
                data == null ? null : SerializationUtils.toJsonString(data), RequestContext.get().getTraceId());
        Map<String, Object> result = new HashMap<>(2);
        result.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
        plugin.closedCallBack(new ClosedCallBackEvent(plugin.getView(), "dispatchTask", result));
    }

    /**
     * 以界面返回的数据为请求发起本任务（见formDispatchTask）
     */
    @SuppressWarnings("unchecked")
    public void dispatchTask(AbstractFormPlugin plugin, Object request, String title) {
        // A map request is copied into a new HashMap first, so the task's changes to its top-level
        // keys do not reach the caller's map.
        formDispatchTask(plugin, request instanceof Map ? new HashMap<>((Map<String, Object>) request) : request, title, null);
    }

    /**
     * 任务结束的回调：按任务反馈的结果（success、errMsg）提示成功或错误
     */
    @SuppressWarnings("unchecked")
    public static void dispatchTaskCloseCallback(AbstractFormPlugin plugin, Object returnData) {
        String taskInfo = String.valueOf(((Map<String, Object>) returnData).get("taskinfo"));
        String data = com.alibaba.fastjson.JSON.parseObject(taskInfo).getString("data");
        // With no data the map is empty, so success is missing, the error branch runs and message
        // is the string "null".
        Map<String, Object> result = data == null ? new HashMap<>(1) : com.alibaba.fastjson.JSON.parseObject(data);
        String message = String.valueOf(result.get("errMsg"));
        if (Boolean.TRUE.equals(result.get("success"))) {
            plugin.getView().showSuccessNotification(message);
        } else {
            plugin.getView().showErrorNotification(message);
        }
    }
}
