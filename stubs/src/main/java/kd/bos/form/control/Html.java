/*
 * Stand-in for the host platform (kd.bos): a piece of HTML; its content is recorded by the view
 * (under "texts").
 */
package kd.bos.form.control;

import kd.bos.host.FormView;

public class Html extends Control {

    public void setConent(String content) {
        if (getView() instanceof FormView) {
            ((FormView) getView()).showControlState("texts", getKey(), content);
        }
    }
}
