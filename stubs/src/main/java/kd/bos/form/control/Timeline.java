// Stand-in for the host platform's timeline control: it keeps the entries the form shows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class Timeline extends Control {
    private final List<TimelineOption> options = new ArrayList<>();

    public void setClientTimelineOptions(List<TimelineOption> options) {
        this.options.clear();
        this.options.addAll(options);
    }

    /** The entries the timeline shows. */
    public List<TimelineOption> getTimelineOptions() {
        return options;
    }
}
