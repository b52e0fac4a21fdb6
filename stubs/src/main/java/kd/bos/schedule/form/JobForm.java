/*
 * Stand-in for the host platform (kd.bos): dispatches a job from a form. The job's task runs at once
 * with its parameters; what it reported is kept in the view's page cache (key "jobresult", JSON)
 * for the run to print.
 */
package kd.bos.schedule.form;

import java.util.LinkedHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.host.Registry;
import kd.bos.schedule.executor.AbstractTask;

public class JobForm {

    public static void dispatch(JobFormInfo info, IFormView view) {
        AbstractTask task = (AbstractTask) Registry.newInstance(info.getJobInfo().getTaskClassname());
        task.execute(RequestContext.get(), new LinkedHashMap<>(info.getJobInfo().getParams()));
        view.getPageCache().put("jobresult", JSON.toJSONString(task.feedback()));
    }
}
