package kd.imc.sim.formplugin.issuing;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 已开发票（sim_vatinvoice）各列表插件的基类
 */
public abstract class AbstractVatInvoiceListPlugin extends AbstractListPlugin {
}
