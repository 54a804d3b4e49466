package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Base of the screen presenters: holds a model and a weakly referenced view. initView runs each
 * time a view is bound, so a presenter that outlives its view redraws the next one.
 */
public abstract class BasePresenter<M, V> {

    protected M model;

    @Nullable
    private WeakReference<V> view;

    public void setModel(M model) {
        this.model = model;
    }

    public void bindView(V view) {
        this.view = new WeakReference<>(view);
        if (setupDone()) {
            initView();
        }
    }

    public void unbindView() {
        this.view = null;
    }

    /**
     * The bound view, or null while none is bound.
     */
    @Nullable
    protected V view() {
        return view == null ? null : view.get();
    }

    /**
     * True while a view is bound, so results that arrive late can tell whether to draw.
     */
    protected boolean setupDone() {
        return view() != null;
    }

    /**
     * Draws the current state into the bound view.
     */
    protected abstract void initView();
}
