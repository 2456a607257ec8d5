/*
 * A RecyclerView that clears its adapter whenever it is detached from a window.
 */
package com.mivorio.dev607411.app862272;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The null adapter drops the view's reference to it, and true removes and recycles the
        // current item views; a new adapter must be set after reattaching.
        swapAdapter(null, true);
    }
}
