// Stand-in for the host platform's text of a timeline entry, with its style.
package kd.bos.form.control;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineText implements Serializable {
    private static final long serialVersionUID = 1L;
    private LocaleString text;
    private TimeLineStyle style;

    public TimelineText() {
    }

    public TimelineText(LocaleString text, TimeLineStyle style) {
        this.text = text;
        this.style = style;
    }

    public LocaleString getText() {
        return text;
    }

    public void setText(LocaleString text) {
        this.text = text;
    }

    public TimeLineStyle getStyle() {
        return style;
    }

    public void setStyle(TimeLineStyle style) {
        this.style = style;
    }
}
