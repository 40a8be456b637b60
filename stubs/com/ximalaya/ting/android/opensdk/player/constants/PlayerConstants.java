// Plain stand-in for the Ximalaya player SDK (not served by any registry): player status values (the stand-in's own numbers).
package com.ximalaya.ting.android.opensdk.player.constants;

public class PlayerConstants {
    public static final int STATE_ERROR = -1;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_STARTED = 3;
    public static final int STATE_STOPPED = 4;
    public static final int STATE_PAUSED = 5;
    public static final int STATE_COMPLETED = 6;
}
