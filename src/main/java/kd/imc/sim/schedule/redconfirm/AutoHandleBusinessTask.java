/*
 * Runs every enabled automatic task from bdm_auto_task in a fixed order of types, guarded against
 * overlapping runs, then clears push records through RedConfirmBillMailHelper.
 */
package kd.imc.sim.schedule.redconfirm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.enums.EnableStatusEnum;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillMailHelper;
import kd.imc.sim.schedule.factory.HandleBusinessFacotry;
import kd.imc.sim.schedule.service.BusinessAutoHandle;

import org.apache.commons.lang3.time.StopWatch;

/**
 * Description : 按类型顺序执行已启用的自动任务
 */

public class AutoHandleBusinessTask extends AbstractTask {

	private static Log LOGGER = LogFactory.getLog(AutoHandleBusinessTask.class);
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
		String cacheKey = "AutoHandleBusinessTaskCache";
		// Two guards: the distributed lock, tried with 500, and a cache marker set with a 30 * 60
		// lifetime; the finally block clears the marker on every exit.
		try (DLock lock = DLock.create(cacheKey)) {
			if (lock.tryLock(500L)) {
				// A marker still present means another run is in progress, so this one stops.
				if (StringUtils.isNotBlank(CacheHelper.get(cacheKey))) {
					LOGGER.info("AutoHandleBusinessTask is Running,this task is stopped");
					return;
				}
				CacheHelper.put(cacheKey, "id", 30 * 60);
				LOGGER.info("AutoHandleBusinessTaskStart");
				//根据排序执行
				QFilter filter = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getStatus());

				DynamicObject[] tasks = BusinessDataServiceHelper.load("bdm_auto_task",
						PropertieUtil.getAllPropertiesSplitByComma("bdm_auto_task",true),
						filter.toArray(), "type desc");

				StopWatch stopWatch = new StopWatch();
				stopWatch.start();

				List<String> excuteSeq = new ArrayList<>();
				// The outer loop over this list sets the order (types 1, 5, 2, 0, 3, 4), not the
				// type desc sort of the query; tasks of any other type never run.
				Collections.addAll(excuteSeq, new String[]{"1", "5", "2", "0", "3", "4"});
				for(String type:excuteSeq){
					for (DynamicObject task : tasks) {
						if(type.equals(task.getString("type"))){
							BusinessAutoHandle service = HandleBusinessFacotry.getIssueInvoice(task);
							if (null != service) {
								// A failing task is logged and the loop continues with the next
								// one.
								try {
									service.handleTask(task);
								} catch (Exception e) {
									LOGGER.error("AutoHandleBusinessTask" + e.getMessage(), e);
								}
							}else{
								LOGGER.info("notSupportTaskNumber:"+task.getString("number"));
							}
							stopWatch.split();
							// The stopwatch is never reset, so the logged time is cumulative since
							// the first task started, not per task.
							LOGGER.info(String.format("redConfirmAutoTask,number[%s],time[%s]",task.getString("number"),stopWatch.getTime()));
						}
					}
				}
				// 清理推送记录
				RedConfirmBillMailHelper.deletePushRecord(null);
			}
		}finally {

			CacheHelper.remove(cacheKey);
		}
	}
}
