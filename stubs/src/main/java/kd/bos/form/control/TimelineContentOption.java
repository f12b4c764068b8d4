// Stand-in for the host platform's content of a timeline entry: a title and its texts.
package kd.bos.form.control;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class TimelineContentOption implements Serializable {
    private static final long serialVersionUID = 1L;
    private final LocaleString title;
    private final List<TimelineText> texts = new ArrayList<>();

    public TimelineContentOption(LocaleString title, LocaleString text) {
        this.title = title;
        texts.add(new TimelineText(text, null));
    }

    public TimelineContentOption(LocaleString title, List<TimelineText> texts) {
        this.title = title;
        this.texts.addAll(texts);
    }

    public LocaleString getTitle() {
        return title;
    }

    public List<TimelineText> getTexts() {
        return texts;
    }
}
