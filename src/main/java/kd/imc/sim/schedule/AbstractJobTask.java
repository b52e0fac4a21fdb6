package kd.imc.sim.schedule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.executor.AbstractTask;

/**
 * 带进度的后台任务：进度与结果通过 feedbackProgress、feedbackCustomdata 交给平台
 */
public abstract class AbstractJobTask extends AbstractTask {

    /**
     * 以页面返回的数据为参数（放在"request"下）执行本任务；任务结束后进度界面关闭，
     * 回调页面的"dispatchTask"，带回任务交回的结果（success、errMsg）
     */
    @SuppressWarnings("unchecked")
    public void dispatchTask(AbstractFormPlugin plugin, Object request, String title) {
        Map<String, Object> params = new HashMap<>(2);
        params.put("request", request instanceof Map ? new HashMap<>((Map<String, Object>) request) : request);
        params.put("title", title);
        execute(RequestContext.get(), params);
        plugin.closedCallBack(new ClosedCallBackEvent(plugin.getView(), "dispatchTask", feedback().get("data")));
    }

    /**
     * 任务结果提示：成功为成功提示，否则为错误提示
     */
    @SuppressWarnings("unchecked")
    public static void dispatchTaskCloseCallback(AbstractFormPlugin plugin, Object returnData) {
        Map<String, Object> result = (Map<String, Object>) returnData;
        String message = String.valueOf(result.get("errMsg"));
        if (Boolean.TRUE.equals(result.get("success"))) {
            plugin.getView().showSuccessNotification(message);
        } else {
            plugin.getView().showErrorNotification(message);
        }
    }
}
