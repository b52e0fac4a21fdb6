/*
 * Stand-in for the host platform (kd.bos): what a click on a task in the task list runs. The host
 * joins it to the task (a record of the store's sch_task: status, data, traceid), the job's form
 * info, the view clicked in and the view that started the job (null once that page is closed).
 */
package kd.bos.schedule.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.host.Store;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

public abstract class AbstractTaskClick {

    private String taskId;
    private JobFormInfo jobFormInfo;
    private IFormView mainView;
    private IFormView parentView;
    private String progressPageId;

    /** Called by the host before the click. */
    public void initialize(String taskId, JobFormInfo jobFormInfo, IFormView mainView, IFormView parentView) {
        this.taskId = taskId;
        this.jobFormInfo = jobFormInfo;
        this.mainView = mainView;
        this.parentView = parentView;
    }

    public abstract void click(ClickEventArgs e);

    public TaskInfo queryTask() {
        DynamicObject task = Store.get("sch_task", taskId);
        return task == null ? null : new TaskInfo(taskId, task.getString("status"), task.getString("data"), task.getString("traceid"));
    }

    public String getTaskId() {
        return taskId;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public boolean isExistProgressForm() {
        return progressPageId != null;
    }

    public void setProgressPageId(String progressPageId) {
        this.progressPageId = progressPageId;
    }
}
