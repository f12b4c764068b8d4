// Stand-in for the host platform's entry of a timeline: status, label and content.
package kd.bos.form.control;

import java.io.Serializable;

public class TimelineOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private String status;
    private TimelineLabelOption label;
    private TimelineContentOption content;

    public enum Status {
        WAIT("wait"), PROCESS("process"), FINISH("finish"), ERROR("error");

        private final String value;

        Status(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public TimelineLabelOption getLabel() {
        return label;
    }

    public void setLabel(TimelineLabelOption label) {
        this.label = label;
    }

    public TimelineContentOption getContent() {
        return content;
    }

    public void setContent(TimelineContentOption content) {
        this.content = content;
    }
}
