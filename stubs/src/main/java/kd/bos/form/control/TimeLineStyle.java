// Stand-in for the host platform's style of a timeline text: its colour.
package kd.bos.form.control;

import java.io.Serializable;

public class TimeLineStyle implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String color;

    public TimeLineStyle(String color) {
        this.color = color;
    }

    public String getColor() {
        return color;
    }
}
