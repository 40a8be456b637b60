/*
 * Binds a list of DirModel entries to rows that show a shortened name and a bracketed count, and
 * highlights the row last tapped. Tapping a row does one of two things. If DataMgr already holds
 * voice entries for that directory, it asks the float service handler to open a voice view.
 * Otherwise it asks DataMgr to fetch the entries. The list is held by reference, so its owner can
 * refill it and call notifyDataSetChanged to redraw. The static request flags are shared by every
 * adapter instance.
 */
package com.fentatra.voice.floatwnd;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.fentatra.voice.R;

import java.util.List;

public class DirModelAdapter extends RecyclerView.Adapter<DirModelAdapter.ViewHolder> {
    private List<DirModel> dataModelList;
    /**
     * Adapter position of the tapped row; -1 means no row is highlighted.
     */
    private int selectedPosition = (-1);
    private Handler floatServiceHandler = null;
    /**
     * Request lock, set to 1 while a voice-data request is outstanding. reqestDataCount counts
     * clicks since the lock was taken. Both fields are static, so all adapters share them.
     */
    public static volatile int reqestData = 0;
    public static volatile int reqestDataCount = 0;

    public DirModelAdapter(List<DirModel> dataModelList, Handler floatServiceHandler) {
        super();
        this.floatServiceHandler = floatServiceHandler;
        this.dataModelList = dataModelList;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView textView;
        private TextView countView;

        public ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.tv_name);
            countView = itemView.findViewById(R.id.tv_count);
        }

        public void setName(String name) {
            textView.setText(name);
        }

        public void setCount(String count) {
            countView.setText(count);
        }

        public void setTextColor(int textColor) {
            textView.setTextColor(textColor);
            countView.setTextColor(textColor);
        }

        /**
         * Only the name view reacts to taps; tapping the count view does nothing.
         */
        public void setClickListener(View.OnClickListener listener) {
            textView.setOnClickListener(listener);
        }
    }

    @NonNull
    @Override
    public DirModelAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.float_main_view_item, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull DirModelAdapter.ViewHolder viewHolder, int position) {
        DirModel model = null;
        if (null != dataModelList)
            model = dataModelList.get(position);
        if (null == model) {
            return;
        }

        viewHolder.setName(getFormatText(model));
        viewHolder.setCount("(" + model.count + ")");
        if (position == selectedPosition) {
            viewHolder.setTextColor(Constants.TEXT_SELECTED_COLOR);
        } else {
            viewHolder.setTextColor(Constants.TEXT_UNSELECTED_COLOR);
        }
        final DirModel dirModel = model;
        viewHolder.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time because the bound position can be stale after
                // the list changes. notifyDataSetChanged then recolours every row.
                selectedPosition = viewHolder.getAdapterPosition();
                notifyDataSetChanged();

                // Entries already cached are shown at once in a new voice list; only an empty
                // directory triggers a network request.
                if (0 < DataMgr.getInstance().getVoiceDataSize(dirModel.id)) {
                    sendFloatServiceMessage(FloatService.NOTIFY_MSG_CREATE_VOICE_VIEW, dirModel.id);
                } else {
                    // Only one request at a time; the lock is released after a few ignored clicks.
                    if(0 == reqestData) {
                        reqestData = 1;
                        reqestDataCount = 1;
                        // A negative result frees the lock at once, so the next tap can try again.
                        if(0 > DataMgr.getInstance().requestVoiceData(dirModel.id))
                            reqestData = 0;
                    } else {
                        // Trace: the first tap takes the lock with count 1. Taps two and three
                        // raise the count to 2 and 3. Tap four reaches 4 and frees the lock
                        // without sending anything, so tap five sends a new request.
                        reqestDataCount++;
                        if(4 == reqestDataCount) {
                            reqestData = 0;
                            reqestDataCount = 0;
                        }
                    }
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return (null != dataModelList ? dataModelList.size() : 0);
    }

    /**
     * Names longer than 10 characters keep their first 10 characters plus "...", so a 12-character
     * name shows as 13 characters.
     */
    private String getFormatText(DirModel model) {
        String text = model.name;
        if (10 < model.name.length()) {
            text = text.substring(0, 10) + "...";
        }
        return text;
    }

    /**
     * The message carries only what and arg1; without a handler nothing is sent.
     */
    private void sendFloatServiceMessage(int what, int arg1) {
        Message message;
        if (null != floatServiceHandler) {
            message = new Message();
            message.what = what;
            message.arg1 = arg1;
            floatServiceHandler.sendMessage(message);
        }
    }

}
