/*
 * Shows voice clips in a RecyclerView where tapping a row downloads its audio, counts down and
 * then plays it, and one Handler makes all view updates. A click stores the row as
 * selectedPosition and rebinds the list. Binding the newly selected row remembers its holder and
 * starts a Downloader, whose callbacks post DOWNLOAD_SUCCESS or DOWNLOAD_ERROR. Success starts a
 * TimeCounter: its PLAY_TICK_COUNT messages update the time text, and its PLAY_TICK_OVER starts
 * SoundPlayer, which later posts PLAY_OVER to reset the row. The static downloaderId and the
 * counter's close call keep results from an earlier selection out of the current row.
 */
package com.fentatra.voice.floatwnd;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fentatra.voice.R;

import java.util.List;

import pl.droidsonroids.gif.GifImageView;

/**
 * List of voice clips where selecting one downloads its file, counts down FloatMainView.tickCount
 * seconds, then plays it.
 */
public class VoiceModelAdapter extends RecyclerView.Adapter<VoiceModelAdapter.ViewHolder> {
    private static final String TAG = "VoiceModelAdapter";
    private List<VoiceModel> dataModelList;
    /**
     * -1 means no row is selected. preSelectedPosition starts at -2 so that the first selection,
     * even of row 0, differs from it and starts a download.
     */
    private int selectedPosition = -1;
    private int preSelectedPosition = -2;
    private TimeCounter timeCounter = null;
    private ViewHolder viewHolder = null;
    /**
     * startDownload sets archiveFile and isEncrypt, and they are read when the countdown ends, so
     * playback uses the latest selection's file.
     */
    private String archiveFile = "";
    private boolean isEncrypt = true;
    /**
     * Static, so every adapter instance shares it. Each download takes the current value, and its
     * callbacks are ignored once the value changes.
     */
    private static int downloaderId = 0;

    public final static int PLAY_TICK_COUNT = 0x0003;
    public final static int PLAY_TICK_OVER = 0x0004;
    public final static int PLAY_OVER = 0x0005;
    private static final int DOWNLOAD_ERROR = 0x0001;
    private static final int DOWNLOAD_SUCCESS = 0x0002;

    /**
     * Created with no Looper argument, so messages are handled on the thread that built the
     * adapter. Every case touches viewHolder, so it must be set before any message arrives, which
     * onBindViewHolder does before it starts a download.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            int tick = 0;
            switch (message.what) {
                case DOWNLOAD_ERROR:
                    Log.d(TAG, "==== DOWNLOAD_ERROR ====");
                    viewHolder.imageGone();
                    viewHolder.downloadingIamgeGone();
                    viewHolder.timeShow();
                    break;
                case DOWNLOAD_SUCCESS:
                    Log.d(TAG, "==== DOWNLOAD_SUCCESS ====");
                    // Passes this same handler, so the countdown's messages come back here.
                    startTickCounter(handler);
                    break;
                case PLAY_TICK_COUNT:
                    viewHolder.timeShow();
                    viewHolder.downloadingIamgeGone();
                    viewHolder.imageGone();
                    tick = message.arg1;
                    viewHolder.setTimeAndColor(tick, Constants.TEXT_SELECTED_COLOR);
                    break;
                case PLAY_TICK_OVER:
                    viewHolder.timeGone();
                    viewHolder.downloadingIamgeGone();
                    viewHolder.imageShow();
                    //开始播放音频
                    SoundPlayer.getInstance().play(archiveFile, isEncrypt, handler);
                    break;
                case PLAY_OVER: // 关闭动画
                    viewHolder.timeShow();
                    viewHolder.downloadingIamgeGone();
                    viewHolder.imageGone();
                    // Resets the row to show the full countdown length again.
                    viewHolder.setTimeAndColor(FloatMainView.tickCount, Constants.TEXT_SELECTED_COLOR);
                    break;
            }
        }
    };

    public VoiceModelAdapter(List<VoiceModel> model) {
        dataModelList = model;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.float_voice_view_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        VoiceModel model = (dataModelList == null) ? null : dataModelList.get(position);
        if (null != model) {
            if (position == selectedPosition) {
                // Only the first bind after a new selection starts a download. A rebind of the
                // same selected row, or a second tap on it, finds the two positions equal and
                // leaves the running download or countdown alone.
                if (preSelectedPosition != selectedPosition) {
                    viewHolder.setWordsColor(Constants.TEXT_SELECTED_COLOR);
                    preSelectedPosition = position;
                    // Later handler messages update this holder, which keeps the selected row.
                    this.viewHolder = viewHolder;
                    viewHolder.setWords(model.text);
                    viewHolder.imageGone();
                    viewHolder.timeGone();
                    viewHolder.downloadingImageShow();

                    //点击后，下载音频文件
                    startDownload(model);
                }
            } else {
                // Rows that are not selected show the shortened text and the default countdown
                // length in the unselected color.
                viewHolder.setWords(getFormatText(model));
                viewHolder.setTime(FloatMainView.tickCount);
                viewHolder.setWordsColor(Constants.TEXT_UNSELECTED_COLOR);
                viewHolder.setTimeColor(Constants.TEXT_UNSELECTED_COLOR);
                viewHolder.imageGone();
                viewHolder.downloadingIamgeGone();
                viewHolder.timeShow();
            }
            viewHolder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the holder's position at click time. notifyDataSetChanged then rebinds
                    // every row, which moves the selected styling and starts the download in
                    // onBindViewHolder.
                    selectedPosition = viewHolder.getAdapterPosition();
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * The selected row has a view type of its own, so the holder that the handler updates is never
     * rebound to another row and is the one given back when the row scrolls into view again.
     */
    @Override
    public int getItemViewType(int position) {
        return (position == selectedPosition) ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return (dataModelList != null) ? dataModelList.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView words;
        public TextView delayTime;
        public GifImageView imageView;
        public ImageView imageDownloading;

        public ViewHolder(View view) {
            super(view);
            words = view.findViewById(R.id.tv_text);
            delayTime = view.findViewById(R.id.tv_time);
            imageView = view.findViewById(R.id.play_img);
            imageView.setImageResource(R.mipmap.play);
            imageDownloading = view.findViewById(R.id.downloading);
        }

        public void setTime(int time) {
            // Shows whole seconds with a suffix, so 5 becomes "5 s".
            delayTime.setText(String.format("%d s", time));
        }

        public void setTimeColor(int color) {
            delayTime.setTextColor(color);
        }

        public void timeGone() {
            delayTime.setVisibility(View.GONE);
        }

        public void timeShow() {
            delayTime.setVisibility(View.VISIBLE);
        }

        public void setTimeAndColor(int time, int color) {
            delayTime.setText(String.format("%d s", time));
            delayTime.setTextColor(color);
        }

        public void setWords(String word) {
            words.setText(word);
        }

        public void setWordsColor(int color) {
            words.setTextColor(color);
        }

        public void setWordsAndColor(String word, int color) {
            words.setText(word);
            words.setTextColor(color);
        }

        public void setClickListener(View.OnClickListener listener) {
            words.setOnClickListener(listener);
        }

        public void imageGone() {
            imageView.setVisibility(View.GONE);
        }

        public void imageShow() {
            imageView.setVisibility(View.VISIBLE);
        }

        public void downloadingIamgeGone() {
            imageDownloading.setVisibility(View.GONE);
        }

        public void downloadingImageShow() {
            imageDownloading.setVisibility(View.VISIBLE);
        }
    }

    private void startTickCounter(Handler handler) {
        // Silences the previous countdown so that its ticks and finish no longer post messages.
        if (null != timeCounter) {
            timeCounter.close();
        }

        // FloatMainView.tickCount is in seconds, so for 5 the timer runs 5000 ms with a tick every
        // 1000 ms.
        timeCounter = new TimeCounter(FloatMainView.tickCount * 1000, 1000, handler);
        timeCounter.start();
    }

    private void startDownload(VoiceModel vm) {
        Log.d(TAG, "====== startDownload =======");
        // An encrypt value of 1 marks an encrypted file, and any other value passes false to the
        // player.
        isEncrypt = (vm.encrypt == 1);
        String url = CfgMgr.getInstance().getDownloadUrl(vm.url);
        archiveFile = CfgMgr.getInstance().getArchiveFilePath(vm.url);
        // Must change before the new Downloader is created so callbacks from older requests no
        // longer match; the countdown of the previous selection is silenced too.
        ++downloaderId;
        if (null != timeCounter) {
            timeCounter.close();
        }
        Log.d(TAG, "=====src: " + url + " dst:" + archiveFile + " ======");
        Downloader downloader = new Downloader(url, archiveFile, downloaderId, new Downloader.DownloadListener() {
            @Override
            public void onError(int rescode, int id, String result) {
                // Both callbacks only post a message, which leaves the view work to the handler,
                // and they do so only while their id is still the latest.
                if (id == downloaderId) {
                    sendMessage(DOWNLOAD_ERROR);
                }
            }

            @Override
            public void onSuccess(int rescode, int id, String result) {
                if (id == downloaderId) {
                    sendMessage(DOWNLOAD_SUCCESS);
                } else {
                    Log.d(TAG, "====== onSuccess:收到已经放弃下载请求，不做处理=======");
                }
            }
        });
        downloader.start();
    }

    private String getFormatText(VoiceModel model) {
        // Texts longer than 10 characters show their first 10 followed by "...", so a 12-character
        // name loses its last 2.
        if (model.text.length() > 10) {
            return model.text.substring(0, 10) + "...";
        } else {
            return model.text;
        }
    }

    private void sendMessage(int what) {
        if (null != handler) {
            Message message = new Message();
            message.what = what;
            handler.sendMessage(message);
        }
    }
}
