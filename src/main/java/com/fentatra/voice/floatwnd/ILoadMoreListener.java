/*
 * Callback FloatVoiceView hands to LoadMoreRecyclerView.setLoadMoreListener to request more
 * entries.
 */
package com.fentatra.voice.floatwnd;

public interface ILoadMoreListener {
    public void onLoadMore();
}
