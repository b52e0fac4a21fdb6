/*
 * Replacement for the other module (kd.imc.bdm): the kinds of call back: a confirm box answered, a shown form closed.
 */
package kd.imc.bdm.common.constant;

public enum CallBackEnum {
    CONFIRM, CLOSED
}
