package kd.imc.sim.formplugin.issuing;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 销项发票查询列表；推送发票文件的任务从这里发起
 */
public class InvoiceQueryListPlugin extends AbstractListPlugin {
}
