/*
 * Shared state for the detail-page sections: each subclass receives the hosting activity, its root
 * view and a handler at construction, and gets its content object later through setContentInfo.
 * Subclasses supply the click handling.
 */
package app.vod.detail;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.tellato.xmedia.elements.ElementContentInfo;

/**
 * Base for the sections of the detail page; holds the content being shown.
 */
public abstract class BaseDetailView implements View.OnClickListener {

    protected Activity activity;

    protected View view;

    protected Handler handler;

    protected ElementContentInfo contentInfo;

    public BaseDetailView(Activity activity, View view, Handler handler) {
        this.activity = activity;
        this.view = view;
        this.handler = handler;
    }

    /**
     * Must be called before any subclass method that reads contentInfo; until then the field stays
     * null.
     */
    public void setContentInfo(ElementContentInfo contentInfo) {
        this.contentInfo = contentInfo;
    }
}
