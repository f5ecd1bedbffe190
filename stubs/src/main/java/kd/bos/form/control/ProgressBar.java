// Stand-in for the host platform: a progress bar that ticks its listeners while started.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>(2);
    private boolean running;
    private int percent;

    public ProgressBar(String key, IFormView view) {
        super(key, view);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int getPercent() {
        return percent;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    /** Host action: the client asks for progress once; a stopped bar does not tick. */
    public ProgressEvent tick() {
        ProgressEvent event = new ProgressEvent(this);
        event.setProgress(percent);
        if (running) {
            listeners.forEach(listener -> listener.onProgress(event));
            percent = event.getProgress();
        }
        return event;
    }
}
