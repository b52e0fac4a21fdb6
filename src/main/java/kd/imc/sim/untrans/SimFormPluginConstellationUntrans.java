package kd.imc.sim.untrans;

/**
 * 标记接口：插件中的文本不做多语言翻译
 */
public interface SimFormPluginConstellationUntrans {
}
