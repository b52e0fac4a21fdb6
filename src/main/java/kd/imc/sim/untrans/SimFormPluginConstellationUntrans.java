package kd.imc.sim.untrans;

/**
 * 标记：插件中的常量文本不做多语言翻译
 */
public interface SimFormPluginConstellationUntrans {
}
