/*
 * Stand-in for the host platform (kd.bos): dispatches a job from a form. The job's task runs at once
 * with its parameters; then its progress dialog closes, as the platform's does when the job ends,
 * and the dialog's close callback gets {"taskinfo": the run (TaskInfo, JSON) with the data the task
 * reported}, for the form's plug-in to show.
 */
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Registry;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DBServiceHelper;

public class JobForm {

    public static void dispatch(JobFormInfo info, IFormView view) {
        AbstractTask task = (AbstractTask) Registry.newInstance(info.getJobInfo().getTaskClassname());
        String status = "COMPLETED";
        try {
            task.execute(RequestContext.get(), new LinkedHashMap<>(info.getJobInfo().getParams()));
        } catch (KDException e) {
            status = "FAILED";
        }
        Object data = task.feedback().get("data");
        TaskInfo taskInfo = new TaskInfo(String.valueOf(DBServiceHelper.genGlobalLongId()), status,
                data == null ? null : SerializationUtils.toJsonString(data), RequestContext.get().getTraceId());
        Map<String, Object> result = new HashMap<>(2);
        result.put("taskinfo", SerializationUtils.toJsonString(taskInfo));
        CloseCallBack callBack = info.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), result));
        }
    }
}
