/*
 * Stand-in for the host platform (kd.bos): a control that draws the QR code of an address; the view
 * records the address (under "qrcodes").
 */
package kd.bos.form.control;

import kd.bos.host.FormView;

public class QRCode extends Control {

    public void setUrl(String url) {
        if (getView() instanceof FormView) {
            ((FormView) getView()).showControlState("qrcodes", getKey(), url);
        }
    }
}
