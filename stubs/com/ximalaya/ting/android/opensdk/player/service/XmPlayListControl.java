// Plain stand-in for the Ximalaya player SDK (not served by any registry): only the play mode enum.
package com.ximalaya.ting.android.opensdk.player.service;

public class XmPlayListControl {
    /** List mode: tracks play in order and stop at either end of the list. */
    public enum PlayMode {
        PLAY_MODEL_LIST
    }
}
