/*
 * Stand-in for the host platform (kd.bos): a button.
 */
package kd.bos.form.control;

public class Button extends Control {

    /** A button made by a plug-in is known by the key it is given. */
    public void setKey(String key) {
        bind(key, getView());
    }
}
