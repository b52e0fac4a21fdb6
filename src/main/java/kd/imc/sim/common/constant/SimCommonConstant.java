package kd.imc.sim.common.constant;

/**
 * 通用常量
 */
public class SimCommonConstant {

    /** 提示显示时长（毫秒） */
    public static final int SHOW_TIME = 3000;
}
