/*
 * Stand-in for the host platform (kd.bos): a custom control whose client page shows what the server
 * sends it; every data sent is kept, oldest first.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class CustomControl extends Control {

    private final List<Object> sent = new ArrayList<>();

    @Override
    public void setData(Object data) {
        sent.add(data);
    }

    /** All data sent to the control. */
    @Override
    public Object getData() {
        return sent.isEmpty() ? null : sent;
    }
}
