/*
 * Stand-in for the Android support library's RecyclerView, which no registry here serves. It
 * holds no items: it only hands its window attach and detach on to its layout manager.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class RecyclerView extends ViewGroup {
    private final Recycler recycler = new Recycler();
    private LayoutManager layoutManager;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    public LayoutManager getLayoutManager() {
        return this.layoutManager;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.layoutManager != null) {
            this.layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.layoutManager != null) {
            this.layoutManager.onDetachedFromWindow(this, this.recycler);
        }
    }

    /**
     * Lays out no children in this stub, unlike the support library's RecyclerView, which
     * positions its items through its layout manager here.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public abstract static class LayoutManager {
        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    public static final class Recycler {
    }
}
