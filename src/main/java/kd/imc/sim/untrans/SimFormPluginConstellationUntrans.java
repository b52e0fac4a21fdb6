package kd.imc.sim.untrans;

/**
 * 标记接口：实现类中的文本不参与多语言翻译
 */
public interface SimFormPluginConstellationUntrans {
}
