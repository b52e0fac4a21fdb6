package kd.imc.sim.formplugin.bill.originalbill.workbench.event;

/**
 * 拆分工作台开票结果页签：同工作台
 */
public class BillSplitIssueResultTabCustomEvent extends BillIssueResultTabCustomEvent {
}
