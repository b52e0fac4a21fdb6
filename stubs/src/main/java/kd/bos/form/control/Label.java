/*
 * Stand-in for the host platform (kd.bos): a label; the text set is kept as its data.
 */
package kd.bos.form.control;

public class Label extends Control {

    public void setText(String text) {
        setData(text);
    }
}
