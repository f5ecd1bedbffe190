// Stand-in for the host platform: an image that takes uploads.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Image extends Control {

    private final List<UploadListener> listeners = new ArrayList<>(2);
    private String url = "";

    public Image(String key, IFormView view) {
        super(key, view);
    }

    public void addUploadListener(UploadListener listener) {
        listeners.add(listener);
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** Host action: a user uploads files (URLs in the file service) to this control. */
    public void upload(String... urls) {
        UploadEvent event = new UploadEvent(this, urls);
        listeners.forEach(listener -> listener.upload(event));
    }
}
