// Stand-in for the host platform's label of a timeline entry: a title and a subtitle.
package kd.bos.form.control;

import java.io.Serializable;

public class TimelineLabelOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private final TimelineText title;
    private final TimelineText subTitle;

    public TimelineLabelOption(TimelineText title, TimelineText subTitle) {
        this.title = title;
        this.subTitle = subTitle;
    }

    public TimelineText getTitle() {
        return title;
    }

    public TimelineText getSubTitle() {
        return subTitle;
    }
}
