/*
 * Runs a scripted session that calls the player and recorder as the host game does, printing the
 * outcomes instead of asserting them. A 2 s, 440 Hz sine is loaded twice, once from native memory
 * and once from a float array. It is then played, paused, resumed, sought by frame and by seconds,
 * turned down and stopped, and the state flags and track time are printed after each step. The
 * track listener sleeps for each block's length to keep writes in real time, and a 220 Hz
 * microphone source then feeds two recorder blocks.
 */
package com.norratec.nolatencyaudiotrack;

import android.content.Context;
import com.calnono.trommelsafariaudio.audiolibrary.audio;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import sun.misc.Unsafe;

/**
 * Stand-in for the Unity game that loads this plug-in: it makes the calls that the game makes
 * through AndroidJavaObject and prints what each gave. Robolectric stands in for the device; a
 * data listener paces the track's writes in real time, as a device's blocking write does.
 * Run it with: mvn -B test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    private static final int RATE = 8000;
    /**
     * 2 s of mono audio at 8000 Hz.
     */
    private static final int FRAMES = 2 * RATE;

    @Test
    public void run() throws Exception {
        // Sends Robolectric's log output, including the recorder's NativeLog line, to standard
        // output.
        ShadowLog.stream = System.out;
        Context activity = RuntimeEnvironment.getApplication();

        // A 2 s sine of 440 Hz; the game's pinned float[] is a copy in native memory.
        float[] clip = new float[FRAMES];
        for (int i = 0; i < FRAMES; i++) { clip[i] = (float) (0.5 * Math.sin(2 * Math.PI * 440 * i / RATE)); }
        Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        long address = unsafe.allocateMemory(FRAMES * 4L);
        for (int i = 0; i < FRAMES; i++) { unsafe.putFloat(address + i * 4L, clip[i]); }

        boolean[] firstWrite = {true};
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            if (firstWrite[0]) {
                firstWrite[0] = false;
                System.out.println("first PCM bytes: " + Arrays.toString(Arrays.copyOf(data, 8)));
            }
            // data.length / 2 is the 16-bit sample count: for example, 2048 bytes is 1024 samples,
            // or 128 ms at 8000 Hz. Restoring the interrupt flag keeps an interrupt that arrives
            // during the sleep visible on the writer's thread after the listener returns.
            try { Thread.sleep(data.length / 2 * 1000L / RATE); }
            catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });

        NoLatencyAudioTrack player = new NoLatencyAudioTrack(activity, FRAMES, RATE, false);
        CountDownLatch loads = new CountDownLatch(2);
        player.loadDataAsync(address, FRAMES, ok -> { System.out.println("loadDataAsync(address): " + ok); loads.countDown(); });
        player.loadDataAsync(clip.clone(), ok -> { System.out.println("loadDataAsync(float[]): " + ok); loads.countDown(); });
        // Both loads should call back before the native block is freed; the await result isn't
        // checked, so a timeout simply carries on.
        loads.await(20, TimeUnit.SECONDS);
        // The block is freed only after the load callbacks, because the address overload reads it
        // asynchronously.
        unsafe.freeMemory(address);
        states("loaded", player);

        player.play();
        Thread.sleep(300);
        states("playing", player);
        player.pause();
        states("paused", player);
        Thread.sleep(200);
        states("paused 200 ms later", player);
        player.play();
        // 4000 frames at 8000 Hz is 0.5 s, and the next call moves to 1.5 s using the seconds
        // overload.
        player.seekTo(4000);
        states("seekTo(4000)", player);
        player.seekTo(1.5);
        states("seekTo(1.5)", player);
        player.setVolume(0.5f);
        Thread.sleep(200);
        states("playing after seek", player);
        player.stop();
        states("stopped", player);

        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n = 0;
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean isBlocking) {
                // n lives across reads, so the sine continues across block boundaries; its phase
                // is computed with 24000 as the rate.
                for (int i = 0; i < size; i++, n++) { data[offset + i] = (float) Math.sin(2 * Math.PI * 220 * n / 24000); }
                return size;
            }
        });
        audio recorder = new audio();
        recorder.NativeLog();
        recorder.StartRecording();
        for (int block = 0; block < 2; block++) {
            System.out.println("GetSamples: " + Arrays.toString(Arrays.copyOf(recorder.GetSamples(), 4)) + " ...");
        }
        recorder.StopRecording();
    }

    private static void states(String when, NoLatencyAudioTrack player) {
        System.out.printf("%s: initialized=%b playing=%b paused=%b stopped=%b trackTime=%d us (%.3f s)%n",
                when, player.initialized(), player.playing(), player.paused(), player.stopped(),
                player.getTrackTime(), player.getTrackTimeSeconds());
    }
}
