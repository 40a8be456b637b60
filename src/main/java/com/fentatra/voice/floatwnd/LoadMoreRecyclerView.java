/*
 * A RecyclerView that turns scrolling down onto the last row into load-more callbacks. The loading
 * flag blocks repeats: onScrolled sets it when the listener fires. It is cleared when the scroll
 * goes idle or when the owner calls setLoadingFinish after new rows are in.
 */
package com.fentatra.voice.floatwnd;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls its listener once per scroll that reaches the last row: it calls again after the scroll
 * settles or after setLoadingFinish().
 */
public class LoadMoreRecyclerView extends RecyclerView {
    private ILoadMoreListener loadMoreListener = null;
    private boolean loading = false;

    public LoadMoreRecyclerView(@NonNull Context context) {
        super(context);
    }

    public LoadMoreRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public LoadMoreRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLoadMoreListener(ILoadMoreListener listener) {
        this.loadMoreListener = listener;
    }

    public void setLoadingFinish() {
        loading = false;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (SCROLL_STATE_IDLE == state)
            loading = false;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // Only downward scrolls count, so scrolling up at the end or a layout pass with dy 0 never
        // triggers a load.
        if (loading || null == loadMoreListener || 0 >= dy)
            return;
        LayoutManager layoutManager = getLayoutManager();
        Adapter adapter = getAdapter();
        // GridLayoutManager extends LinearLayoutManager.
        if (!(layoutManager instanceof LinearLayoutManager) || null == adapter)
            return;
        int count = adapter.getItemCount();
        // Fires when the last adapter position is visible, and an empty adapter never fires.
        // Example: with 20 items, a last visible position of 19 calls the listener once, until
        // loading is cleared.
        if (0 < count && count - 1 == ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition()) {
            loading = true;
            loadMoreListener.onLoadMore();
        }
    }
}
