/*
 * Replacement for the other module (kd.imc.bdm): common constants.
 */
package kd.imc.bdm.common.constant;

public class CommonConstant {

    /** How long a tip notification shows, in milliseconds. */
    public static final int SHOW_TIPNOTIFICATION_TIME = 3000;
}
