/*
 * Stand-in for the host platform (kd.bos): a text field; its caption is recorded by the view (under
 * "captions") and its button's click goes to the click listeners.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.FormView;

public class TextEdit extends Control {

    public void setCaption(LocaleString caption) {
        if (getView() instanceof FormView) {
            ((FormView) getView()).showControlState("captions", getKey(), caption.getLocaleValue());
        }
    }

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
