/*
 * Stand-in for the host platform (kd.bos): a text field's editor; its caption is kept.
 */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.FormView;

public class TextEdit extends Control {

    private LocaleString caption;

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }
}
