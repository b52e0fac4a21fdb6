/*
 * Stand-in for the host platform (kd.bos): a control that draws the QR code of an address (shown
 * as its data).
 */
package kd.bos.form.control;

public class QRCode extends Control {

    public void setUrl(String url) {
        setData(url);
    }
}
