/*
 * Stand-in for the host platform (kd.bos): the button that answered a message box.
 */
package kd.bos.form;

public enum MessageBoxResult {
    None, OK, Cancel, Yes, No;

    /** The platform's number of the button. */
    public int getValue() {
        switch (this) {
            case OK:
                return 1;
            case Cancel:
                return 2;
            case Yes:
                return 6;
            case No:
                return 7;
            default:
                return 0;
        }
    }
}
