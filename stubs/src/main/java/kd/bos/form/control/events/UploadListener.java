// Stand-in for the host platform's upload listener.
package kd.bos.form.control.events;

public interface UploadListener {
    default void beforeUpload(java.util.EventObject evt) {
    }

    void upload(UploadEvent evt);
}
