/*
 * Stand-in for the host platform (kd.bos): the button that answered a message box.
 */
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No
}
