// Stand-in for the host platform's progress bar: once started, the client polls it and shows the percent.
package kd.bos.form.control;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private boolean started;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public boolean isStarted() {
        return started;
    }

    public int getPercent() {
        return percent;
    }

    /** The client polls the started bar: the listeners set the progress, which the bar then shows. */
    public int poll() {
        ProgressEvent e = new ProgressEvent(this);
        fire(ProgresssListener.class, l -> l.onProgress(e));
        percent = e.getProgress();
        return percent;
    }
}
