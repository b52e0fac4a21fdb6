/*
 * Handles a click on the download task's entry. If the task has ended with data, it opens a list
 * of sim_red_down_record filtered by the task's trace id. If the task is still running, it opens
 * the modal progress form on the page that started it, or shows a message when that page has been
 * closed.
 */
package kd.imc.sim.schedule.redconfirm;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.AbstractTaskClick;
import kd.bos.schedule.form.event.ClickEventArgs;

public class RedConfirmBillDownloadTaskClick extends AbstractTaskClick {

	@Override
	public void click(ClickEventArgs e) {
		TaskInfo taskInfo = queryTask();// 查询任务信息
		IFormView mainView = getMainView();// 当前页面
		IFormView parentView = getParentView();// 弹出任务的页面，或者点击按钮所在的页面
		if (taskInfo.isTaskEnd()) {// 如果任务执行完毕

			String dataResponse = taskInfo.getData();
			// An ended task with no data opens nothing.
			if (StringUtils.isEmpty(dataResponse)) {
				return;
			}
			ListShowParameter parameter = ShowFormHelper.createShowListForm("sim_red_down_record", false);
			// The download job saves its record under its request trace id, and this filter
			// selects records by that id.
			QFilter baseFilter = new QFilter("taskid", "=", taskInfo.getTraceId());
			parameter.getListFilterParameter().getQFilters().add(baseFilter);
			parameter.setLookUp(false);
			parameter.setCaption(ResManager.loadKDString("红字确认下载记录", "RedConfirmBillDownloadTaskClick_0", "imc-sim-formplugin"));
			mainView.showForm(parameter);
		} else {// 否则打开进度页面
			if (parentView == null) {// 启动任务的页面已关闭
				getMainView().showMessage(ResManager.loadKDString("启动任务的页面已经关闭，不能再打开进度界面",
						"MyTaskClick_1", "bos-schedule-form", new Object[0]));
				return;
			}
			showProgressForm(parentView);// 显示进度框
		}
	}

	private void showProgressForm(IFormView view) {
		// Returns early so a second progress form is not opened over an existing one.
		if (isExistProgressForm()) {
			return;
		}
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("sch_taskprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The job caption is used as the form caption only when it is non-blank; otherwise the
		// form's own caption stands.
		if (StringUtils.isNotBlank(getJobFormInfo().getCaption())) {
			showParameter.setCaption(getJobFormInfo().getCaption());
		}

		// Passes the app id, serialised job info and task id as the custom parameters the progress
		// form is opened with.
		showParameter.getCustomParams().put("ServiceAppId", getJobFormInfo().getJobInfo().getAppId());
		String jobInfoStr = SerializationUtils.toJsonString(getJobFormInfo());// 构建任务信息
		showParameter.getCustomParams().put("sch_clientjobinfo", jobInfoStr);
		showParameter.getCustomParams().put("sch_taskid", getTaskId());
		showParameter.setCloseCallBack(getJobFormInfo().getCloseCallBack());// 进度界面关闭时的回调
		view.showForm(showParameter);
		getMainView().sendFormAction(view);
		setProgressPageId(showParameter.getPageId());// 塞值进度界面id，为了以后返回和关闭进度界面用
	}
}
