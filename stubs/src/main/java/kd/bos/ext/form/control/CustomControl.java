/*
 * Stand-in for the host platform (kd.bos): a custom (html) control of a form. It keeps each data
 * sent to it, in order, as the data it shows.
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.host.Json;

public class CustomControl extends Control {

    private final List<Object> sent = new ArrayList<>();

    @Override
    public void setData(Object data) {
        sent.add(Json.toJson(data));
        super.setData(new ArrayList<>(sent));
    }
}
