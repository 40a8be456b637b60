/*
 * Robolectric tests that drive the library's audio modules through the Host harness, using
 * synthetic audio built in memory. tone makes 16-bit mono PCM at 44100 Hz, wav wraps it in a
 * 44-byte header, and file writes it under the app's files directory. Results that modules report
 * through a Callback or a Host.Result are read back synchronously. data and freq check a produced
 * WAV's header and estimate its pitch. Shadowed MediaPlayer, AudioRecord and AudioManager handle
 * playback, recording and audio focus, and each test calls Host.start before fetching a module.
 */
package com.st.dyvoicechangelibrary;

import android.app.Application;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.facebook.react.bridge.Callback;
import com.fentatra.voice.Host;
import com.un4seen.bass.BASS;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.Consumer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
import static org.robolectric.shadows.util.DataSource.toDataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioModulesTest {

    static File dir() {
        return RuntimeEnvironment.getApplication().getFilesDir();
    }

    /**
     * Builds n sine samples at hz with amplitude 10000, as little-endian 16-bit values at 44100
     * samples per second, so tone(440, 44100) is one second and 88200 bytes.
     */
    static byte[] tone(double hz, int n) {
        ByteBuffer b = ByteBuffer.allocate(2 * n).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++)
            b.putShort((short) (10000 * Math.sin(2 * Math.PI * hz * i / 44100)));
        return b.array();
    }

    static byte[] wav(byte[] pcm) {
        // Header fields in order: RIFF size 36 plus data length, a 16-byte fmt chunk, PCM format
        // 1, one channel, 44100 Hz, byte rate 88200 (44100 samples times 2 bytes), block align 2
        // and 16 bits, then the data size and the samples.
        ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(44100).putInt(88200).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(pcm.length).put(pcm);
        return b.array();
    }

    static File file(String name, byte[] data) throws Exception {
        // Files.write creates or truncates the file, so reusing a name replaces its contents.
        File f = new File(dir(), name);
        Files.write(f.toPath(), data);
        return f;
    }

    static byte[] read(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    // asserts a 44-byte 44100 Hz mono 16-bit header whose sizes match the file; returns the data
    static byte[] data(byte[] w) {
        ByteBuffer b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(w, 0, 4));
        assertEquals("WAVEfmt ", new String(w, 8, 8));
        assertEquals("data", new String(w, 36, 4));
        // The expected values pair by position with the reads at byte offsets 4, 16, 20, 22, 24,
        // 28, 32, 34 and 40.
        assertArrayEquals(new int[]{w.length - 8, 16, 1, 1, 44100, 88200, 2, 16, w.length - 44},
                new int[]{b.getInt(4), b.getInt(16), b.getShort(20), b.getShort(22), b.getInt(24), b.getInt(28),
                        b.getShort(32), b.getShort(34), b.getInt(40)});
        return Arrays.copyOfRange(w, 44, w.length);
    }

    // zero crossings per second / 2
    static double freq(byte[] pcm) {
        ByteBuffer b = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN);
        // A sample of zero counts as non-negative; a 440 Hz tone over 44100 samples changes sign
        // about 880 times, giving 880 * 44100 / 44100 / 2 = 440.
        int n = pcm.length / 2, z = 0;
        for (int i = 1; i < n; i++)
            if ((b.getShort(2 * i - 2) < 0) != (b.getShort(2 * i) < 0))
                z++;
        return z * 44100.0 / n / 2;
    }

    static String get(Consumer<Callback> f) {
        // Works only when the method invokes the callback before returning; otherwise the result
        // is null, and a non-String first argument throws ClassCastException.
        String[] r = new String[1];
        f.accept(a -> r[0] = (String) a[0]);
        return r[0];
    }

    static long pos(Consumer<Callback> f) throws Exception {
        // The 60 ms wait gives playback time to advance between readings; a null result makes
        // Long.parseLong throw.
        Thread.sleep(60);
        return Long.parseLong(get(f));
    }

    static AudioManager.OnAudioFocusChangeListener focus() {
        Application app = RuntimeEnvironment.getApplication();
        // The listener of the most recent focus request, used to check which module asked for
        // focus.
        return shadowOf((AudioManager) app.getSystemService(Application.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
    }

    static MediaPlayer[] player() {
        MediaPlayer[] p = new MediaPlayer[1];
        // The array stays empty until the shadow reports a new MediaPlayer, letting a test assert
        // that none was created yet.
        ShadowMediaPlayer.setCreateListener((mp, s) -> p[0] = mp);
        return p;
    }

    static void played(MediaPlayer[] p, String path) {
        ShadowMediaPlayer s = shadowOf(p[0]);
        assertEquals(toDataSource(path), s.getDataSource());
        assertEquals(STARTED, s.getState());
    }

    @Test
    public void audioUtilLoadsAndPlaysAFile() throws Exception {
        Host.start();
        AudioUtilModule m = Host.module(AudioUtilModule.class);
        m.SetAudioFilePath(file("a.wav", wav(tone(440, 132300))).getPath(), false);
        // 132300 samples of two bytes each give 264600, so GetLength reports the PCM data size in
        // bytes.
        assertEquals("264600", get(m::GetLength));
        m.Play(0);
        long p = pos(m::GetCurrentPos);
        assertTrue(p > 0);
        m.Pause();
        p = pos(m::GetCurrentPos);
        // While paused, two readings 60 ms apart must match.
        assertEquals(p, pos(m::GetCurrentPos));
        m.Resume();
        assertTrue(pos(m::GetCurrentPos) > p);
        m.Stop();
        assertEquals("0", get(m::GetCurrentPos));
    }

    @Test
    public void encryptedFileHasThePlainLengthAndNoFileGivesZero() throws Exception {
        Host.start();
        AudioUtilModule m = Host.module(AudioUtilModule.class);
        // Before any path is set, both getters report 0.
        assertEquals("0", get(m::GetLength));
        assertEquals("0", get(m::GetCurrentPos));
        byte[] w = wav(tone(440, 1000)), key = "(*()_)+_SF_TMC@#$&%^".getBytes();
        // Every byte of the WAV, header included, is XORed with the repeating key, so the module
        // must undo it to report the 2000-byte data size of the 1000 samples.
        for (int i = 0; i < w.length; i++)
            w[i] ^= key[i % key.length];
        m.SetAudioFilePath(file("e.wav", w).getPath(), true);
        assertEquals("2000", get(m::GetLength));
    }

    @Test
    public void transientFocusLossReplays() throws Exception {
        Host.start();
        AudioUtilModule m = Host.module(AudioUtilModule.class);
        m.SetAudioFilePath(file("a.wav", wav(tone(440, 44100))).getPath(), false);
        // Play2 only requests focus with the module as listener; the position stays 0 until a
        // transient loss arrives, and that loss starts playback.
        m.Play2();
        assertSame(m, focus());
        assertEquals("0", get(m::GetCurrentPos));
        m.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(pos(m::GetCurrentPos) > 0);

        DyVoiceChangeNative d = Host.module(DyVoiceChangeNative.class);
        String path = file("p.wav", wav(tone(440, 4410))).getPath();
        // Registers a 100 ms duration with no preparation delay so the shadow player can open this
        // path.
        ShadowMediaPlayer.addMediaInfo(toDataSource(path), new ShadowMediaPlayer.MediaInfo(100, 0));
        MediaPlayer[] p = player();
        d.playAudio2(path);
        assertSame(d, focus());
        // playAudio2 likewise creates no player until the focus callback.
        assertNull(p[0]);
        d.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        played(p, path);
    }

    @Test
    public void recordUtilRecordsSavesAndPlays() throws Exception {
        Host.start();
        RecordUtilModule r = Host.module(RecordUtilModule.class);
        Host.Result none = new Host.Result();
        r.Save(none); // nothing recorded yet
        // Saving before any recording rejects the result.
        assertNotNull(none.error);
        byte[] in = tone(440, 44100);
        // Feeds the tone to BASS recording as its input, so the saved data can be compared with
        // it.
        BASS.BASS_RecordSetInput(in);
        long t0 = System.nanoTime();
        r.Record();
        Thread.sleep(1300);
        r.Pause();
        long t1 = System.nanoTime();
        Thread.sleep(500);
        long t2 = System.nanoTime();
        r.Resume();
        Thread.sleep(1300);
        // active is the wall time from the first Record call to this point, minus the paused gap.
        r.Record();
        long active = System.nanoTime() - t0 - (t2 - t1);
        // More than 200000 bytes means over about 2.27 s of 16-bit mono audio at 88200 bytes per
        // second.
        assertTrue(Long.parseLong(get(r::GetLength)) > 200000);
        Host.Result saved = new Host.Result();
        long sec = System.currentTimeMillis() / 1000;
        r.Save(saved);
        String path = (String) saved.value;
        // The saved file is voice_<digits>.wav in a voice_effects folder under the files
        // directory.
        assertTrue(path, path.matches(new File(dir(), "voice_effects").getPath() + "/voice_\\d+\\.wav"));
        long s = Long.parseLong(new File(path).getName().replaceAll("\\D", ""));
        // The digits are a Unix time in seconds taken during Save.
        assertTrue(s >= sec && s <= System.currentTimeMillis() / 1000);
        byte[] d = data(read(path));
        // The data cannot exceed the active time at 88200 bytes per second; for example, 2.6 s
        // allows at most 229320 bytes.
        assertTrue(d.length > 200000 && d.length <= active * 88200 / 1000000000L);
        // The recording must begin with the fed tone, byte for byte.
        assertArrayEquals(in, Arrays.copyOf(d, in.length));
        r.Play();
        assertTrue(pos(r::GetCurrentPos) > 0);
    }

    @Test
    public void dyVoiceChangeRecordsConvertsAndChanges() throws Exception {
        Host.start();
        DyVoiceChangeNative d = Host.module(DyVoiceChangeNative.class);
        Host.Result yes = new Host.Result(), no = new Host.Result();
        // Host.Result keeps what the module resolved in value and what it rejected in error.
        d.TestPromises(true, yes);
        d.TestPromises(false, no);
        assertEquals("true", yes.value);
        assertEquals("false", no.error);
        assertEquals("DyVoiceChangeNative", get(d::GetNativeClass));
        d.TestToast("hi");
        assertEquals("hi", ShadowToast.getTextOfLatestToast());

        byte[] in = tone(440, 44100);
        // Hands the tone to the recorder once, then returns 0 bytes per read after it is used up.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int at;

            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                int n = Math.min(len, in.length - at);
                System.arraycopy(in, at, b, off, n);
                at += n;
                return n;
            }
        });
        File pcm = new File(dir(), "r.pcm");
        // An empty path comes first, then the real one, whose file must end up holding exactly the
        // tone.
        d.startRecordAudio("");
        d.startRecordAudio(pcm.getPath());
        // Polls every 10 ms until all 88200 bytes have reached the file or 5 s pass.
        for (long end = System.currentTimeMillis() + 5000; pcm.length() < in.length && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        d.stopRecordAudio();
        ShadowAudioRecord.clearSource();
        assertArrayEquals(in, read(pcm.getPath()));

        String w = file("r.wav", new byte[100000]).getPath(), out = new File(dir(), "o.wav").getPath();
        // An empty input path must leave the existing 100000-byte target untouched.
        d.doPcmToWav("", w);
        assertEquals(100000, new File(w).length());
        d.doPcmToWav(pcm.getPath(), w);
        assertArrayEquals(in, data(read(w)));
        // Tempo 100 halves the duration, so 44100 samples become 22050 (44100 bytes), while the
        // pitch stays at 440 Hz.
        d.doVoiceChange(w, out, 100, 0, 0);
        byte[] o = data(read(out));
        assertEquals(44100, o.length, 100);
        assertEquals(440, freq(o), 10);

        // A 500 ms duration lets the shadow player open the converted file.
        ShadowMediaPlayer.addMediaInfo(toDataSource(out), new ShadowMediaPlayer.MediaInfo(500, 0));
        MediaPlayer[] p = player();
        d.playAudio("");
        // An empty path must not create a player.
        assertNull(p[0]);
        d.playAudio(out);
        played(p, out);
    }

    @Test
    public void voiceChangeScalesDurationAndPitch() throws Exception {
        Host.start();
        DyVoiceChangeNative d = Host.module(DyVoiceChangeNative.class);
        String in = file("t.wav", wav(tone(440, 44100))).getPath(), out = new File(dir(), "c.wav").getPath();
        // tempo %, semitones, rate % -> duration (samples), frequency
        float[][] cases = {{0, 12, 0, 44100, 880}, {0, 0, 100, 22050, 880}, {-50, 0, 0, 88200, 440},
                {100, -12, 0, 22050, 220}};
        // Worked cases: +12 semitones keeps 44100 samples and doubles 440 Hz to 880 Hz. Rate +100
        // halves the length and doubles the pitch. Tempo -50 doubles the length to 88200 at the
        // same pitch. Tempo +100 with -12 semitones gives 22050 samples at 220 Hz.
        for (float[] c : cases) {
            d.doVoiceChange(in, out, c[0], c[1], c[2]);
            byte[] o = data(read(out));
            // Length is checked in samples within 1 percent and pitch within 2 percent, for
            // example ±441 samples and ±17.6 Hz for the 880 Hz cases.
            assertEquals(Arrays.toString(c), c[3], o.length / 2, c[3] / 100);
            assertEquals(Arrays.toString(c), c[4], freq(o), c[4] / 50);
        }
    }
}
