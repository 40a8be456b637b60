/*
 * Names for the output folder, temp subfolder and file pattern, plus a debug switch.
 */
package com.reactlibrary.constants;

/**
 *变声器的一些常量
 */
public interface IVoiceChangerConstants {
    String NAME_FOLDER_RECORD = "voice_effects";//生成文件的保存文件夹名称
    String TEMP_FOLDER = ".temp";//临时文件夹，生成的临时文件存储在该文件夹中
    /**
     * %1$s takes the first format argument, so formatting with "1" gives voice_1.wav.
     */
    String FORMAT_NAME_VOICE = "voice_%1$s.wav";//最终生成的wav文件名称
    boolean DEBUG = false;//是否调试模式true=调试模式，false=非调试模式
}
