/*
 * Stand-in for the host platform (kd.bos): a custom (html) control of a form. What the form sends
 * it is recorded by the view (under "controlData", a list per control).
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.host.FormView;
import kd.bos.host.Json;

public class CustomControl extends Control {

    private final List<Object> data = new ArrayList<>();

    public void setData(Object value) {
        data.add(Json.toJson(value));
        if (getView() instanceof FormView) {
            ((FormView) getView()).showControlState("controlData", getKey(), new ArrayList<>(data));
        }
    }
}
