/*
 * Stand-in for the host platform (kd.bos): a panel of uploaded files; each is a map (name, url,
 * relativeUrl, size). The files are the control's data, set by the host or a test.
 */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentPanel extends Control {

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getAttachmentData() {
        return getData() == null ? new ArrayList<>() : (List<Map<String, Object>>) getData();
    }
}
