package kd.imc.sim.schedule;

import kd.bos.schedule.executor.AbstractTask;

/**
 * 带进度的后台任务：进度与结果通过 feedbackProgress、feedbackCustomdata 交给平台
 */
public abstract class AbstractJobTask extends AbstractTask {
}
