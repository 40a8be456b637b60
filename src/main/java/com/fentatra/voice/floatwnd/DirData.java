/*
 * Holds one directory's id, text, declared count and the voice entries loaded so far, merging each
 * fetched page while skipping entries whose id it already holds.
 */
package com.fentatra.voice.floatwnd;

import java.util.ArrayList;
import java.util.List;

public class DirData {
    int id = -1;
    String text = null;
    ArrayList<VoiceData> voiceList = new ArrayList<VoiceData>();
    int count = 0;
    int currentCount = 0;
    int pageIndex = 0;

    public DirData() {
    }

    public DirData(String text, int count, int id) {
        this.text = text;
        this.id = id;
        this.count = count;
    }

    /**
     * Appends each entry whose id is absent and adds one to currentCount per append. Any non-empty
     * page advances pageIndex, even when every entry was a duplicate, while an empty page leaves
     * it unchanged. Always returns 0.
     */
    public int addData(List<VoiceData> list) {
        int i;
        for (i = 0; i < list.size(); i += 1) {
            VoiceData data = list.get(i);
            if (0 == checkDataExist(data.id)) {
                voiceList.add(data);
                currentCount++;
            }
        }
        if (0 < list.size())
            pageIndex++;
        return 0;
    }

    // Returns 1 if an entry with this id is already in the list, 0 otherwise.
    private int checkDataExist(int id) {
        int i;
        for (i = 0; i < voiceList.size(); i += 1) {
            if (id == voiceList.get(i).id) {
                return 1;
            }
        }
        return 0;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return this.pageIndex;
    }
}
