/*
 * Stand-in for the host platform (kd.bos): a frame that shows a page at an address; the view
 * records the address (under "frames").
 */
package kd.bos.form.control;

import kd.bos.host.FormView;

public class IFrame extends Control {

    private String src;

    public void setSrc(String src) {
        this.src = src;
        if (getView() instanceof FormView) {
            ((FormView) getView()).showControlState("frames", getKey(), src);
        }
    }

    public String getSrc() {
        return src;
    }
}
