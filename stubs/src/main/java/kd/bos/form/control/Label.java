/*
 * Stand-in for the host platform (kd.bos): a label; the text set on it is recorded by the view
 * (under "texts").
 */
package kd.bos.form.control;

import kd.bos.host.FormView;

public class Label extends Control {

    public void setText(String text) {
        if (getView() instanceof FormView) {
            ((FormView) getView()).showControlState("texts", getKey(), text);
        }
    }
}
