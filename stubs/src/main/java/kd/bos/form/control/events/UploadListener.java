/*
 * Stand-in for the host platform (kd.bos): is told of files uploaded to a control.
 */
package kd.bos.form.control.events;

public interface UploadListener {

    default void afterUpload(UploadEvent evt) {
    }
}
