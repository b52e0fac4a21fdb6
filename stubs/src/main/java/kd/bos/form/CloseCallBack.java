/*
 * Stand-in for the host platform (kd.bos): the callback of a form when the form it opened closes.
 */
package kd.bos.form;

public class CloseCallBack {
}
