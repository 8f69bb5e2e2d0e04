/*
 * Tests the low-latency player against Robolectric's shadow track. A listener registered per test
 * decodes each written byte block into written as little-endian 16-bit samples. It then runs
 * onWrite on the writer's thread, which lets a test block or steer the writer in the middle of a
 * write. drain waits out queued loads, play and stop by putting a latch behind them on the serial
 * executor. Results are compared with pcm, which scales floats by 32768 into 16-bit values.
 */
package com.norratec.nolatencyaudiotrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.AudioTrack;
import android.os.AsyncTask;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.util.ReflectionHelpers;
import sun.misc.Unsafe;

@RunWith(RobolectricTestRunner.class)
public class NoLatencyAudioTrackTest {

    /**
     * Seeks by frame are checked against this rate: for example, 2000 frames at 8000 Hz is 250000
     * µs.
     */
    private static final int RATE = 8000;

    // Every 16-bit sample the track received, in order, and what each write does on the writer's thread.
    private final List<Short> written = new ArrayList<>();
    private Consumer<Integer> onWrite = count -> {};
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
        ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // The remaining() > 1 check stops before a lone trailing byte instead of reading past the
        // end.
        while (bytes.remaining() > 1) { written.add(bytes.getShort()); }
        onWrite.accept(written.size());
    };

    {
        // JUnit builds a new instance for each test, so each test registers its own listener; the
        // listener list is static, so @After removes it again.
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void removeListener() {
        ShadowAudioTrack.removeAudioDataListener(listener);
    }

    // Loads, play and stop queue their tasks on AsyncTask's serial executor: this waits for all of them.
    private static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    // Holds the writer inside a write until pause() or stop() interrupts it, then 100 ms more, as a
    // device's blocking write returns some time after the track is paused or stopped.
    private static void holdUntilInterrupted() {
        // Spinning leaves the interrupt flag set, where Thread.sleep would clear it by throwing.
        while (!Thread.currentThread().isInterrupted()) { Thread.onSpinWait(); }
        long end = System.nanoTime() + 100_000_000L;
        while (System.nanoTime() < end) { Thread.onSpinWait(); }
    }

    private static float[] counting(int samples) {
        float[] clip = new float[samples];
        // Values wrap every 30000, so each stays below 1.0 and converts without clipping; for
        // example, index 30001 gives 1/32768, which pcm maps back to 1.
        for (int i = 0; i < samples; i++) { clip[i] = (i % 30000) / 32768f; }
        return clip;
    }

    private static short[] pcm(float[] clip, int from, int to) {
        short[] out = new short[to - from];
        // Casting without clamping is exact only for in-range values such as those from counting;
        // for example, 0.5f becomes 16384.
        for (int i = from; i < to; i++) { out[i - from] = (short) (clip[i] * 32768); }
        return out;
    }

    private short[] writtenSamples() {
        short[] out = new short[written.size()];
        for (int i = 0; i < out.length; i++) { out[i] = written.get(i); }
        return out;
    }

    private static NoLatencyAudioTrack player(float[] clip, boolean stereo) throws InterruptedException {
        NoLatencyAudioTrack player = new NoLatencyAudioTrack(RuntimeEnvironment.getApplication(),
                stereo ? clip.length / 2 : clip.length, RATE, stereo);
        boolean[] result = new boolean[1];
        // The callback runs on the executor, and drain waits for it before result is read.
        player.loadDataAsync(clip, success -> result[0] = success);
        drain();
        assertTrue(result[0]);
        return player;
    }

    @Test
    public void loadsClipFromNativeMemory() throws Exception {
        Unsafe unsafe = ReflectionHelpers.getStaticField(Unsafe.class, "theUnsafe");
        float[] clip = counting(3000);
        long address = unsafe.allocateMemory(clip.length * 4L);
        try {
            for (int i = 0; i < clip.length; i++) { unsafe.putFloat(address + i * 4L, clip[i]); }
            NoLatencyAudioTrack player = new NoLatencyAudioTrack(RuntimeEnvironment.getApplication(), clip.length, RATE, false);
            // result[0] starts true, so assertFalse proves that a count of -1 reported failure;
            // result[1] starts false, so it must have reported success.
            boolean[] result = {true, false};
            player.loadDataAsync(address, -1, success -> result[0] = success);
            drain();
            assertFalse(result[0]);
            assertFalse(player.initialized());

            player.loadDataAsync(address, clip.length, success -> result[1] = success);
            drain();
            assertTrue(result[1]);
            assertTrue(player.initialized());
            player.play();
            drain();
            assertArrayEquals(pcm(clip, 0, clip.length), writtenSamples());
        } finally {
            // Native memory is outside the garbage collector, so it is freed in finally even when
            // an assertion fails.
            unsafe.freeMemory(address);
        }
    }

    @Test
    public void playsMonoClipToItsEndAsClippedPcm() throws Exception {
        NoLatencyAudioTrack player = player(new float[] {0.5f, 2.0f, -2.0f}, false);
        player.play();
        drain();
        // 0.5 gives 16384, while 2.0 and -2.0 lie out of range and are expected clamped to 32767
        // and -32768 rather than wrapped.
        assertArrayEquals(new short[] {16384, 32767, -32768}, writtenSamples());
        assertTrue(player.stopped());
        // Playing to the end leaves the player stopped with its time rewound to 0.
        assertEquals(0, player.getTrackTime());
    }

    @Test
    public void playsEveryInterleavedStereoSampleOnce() throws Exception {
        float[] clip = counting(5000);
        NoLatencyAudioTrack player = player(clip, true);
        player.play();
        drain();
        assertArrayEquals(pcm(clip, 0, clip.length), writtenSamples());
    }

    @Test
    public void resumesAtThePausePoint() throws Exception {
        float[] clip = counting(3000);
        NoLatencyAudioTrack player = player(clip, false);
        long[] lastPlayingTime = new long[1];
        boolean[] writeReturned = new boolean[1];
        CountDownLatch inWrite = new CountDownLatch(1);
        // onWrite replaces itself first, so only the first write blocks and the writes after
        // resuming run freely.
        onWrite = count -> {
            onWrite = c -> {};
            // This is read while the writer sits inside its first write, that is, while playing.
            lastPlayingTime[0] = player.getTrackTime();
            inWrite.countDown();
            holdUntilInterrupted();
            writeReturned[0] = true;
        };
        player.play();
        assertTrue(inWrite.await(20, TimeUnit.SECONDS));
        player.pause();
        // pause() returns only once the writer has left its write.
        assertTrue(writeReturned[0]);
        assertTrue(player.paused());
        int pausedAt = written.size();
        assertTrue(pausedAt < clip.length);

        // The time stays at the last one read while playing.
        assertEquals(lastPlayingTime[0], player.getTrackTime());
        Thread.sleep(5);
        assertEquals(lastPlayingTime[0], player.getTrackTime());
        // The seconds value is the microsecond time divided by 1000000.
        assertEquals(player.getTrackTime() / 1000000.0, player.getTrackTimeSeconds(), 0);

        player.play();
        drain();
        // Written equals the whole clip exactly once, so the resumed writes begin where the paused
        // write ended, with nothing repeated or skipped.
        assertArrayEquals(pcm(clip, 0, clip.length), writtenSamples());
    }

    @Test
    public void seeksWithinTheClipOnly() throws Exception {
        NoLatencyAudioTrack player = player(new float[RATE], false);
        player.seekTo(2000);
        // 2000 frames / 8000 Hz = 0.25 s = 250000 µs; the double overload takes seconds, so 0.5
        // gives 500000.
        assertEquals(250000, player.getTrackTime());
        player.seekTo(0.5);
        assertEquals(500000, player.getTrackTime());
        player.seekTo(-1);
        // -1 and RATE, which is one past the last frame of this 8000-frame clip, are out of range
        // and leave the position at 0.5 s.
        player.seekTo(RATE);
        assertEquals(0.5, player.getTrackTimeSeconds(), 0);
    }

    @Test
    public void seekDuringTheLastWriteGoesOnFromTheNewFrame() throws Exception {
        float[] clip = counting(5000);
        NoLatencyAudioTrack player = player(clip, false);
        CountDownLatch inLastWrite = new CountDownLatch(1);
        onWrite = count -> {
            // The count reaches clip.length only during the write that completes the clip.
            if (count == clip.length) {
                onWrite = c -> {};
                inLastWrite.countDown();
                holdUntilInterrupted();
            }
        };
        player.play();
        assertTrue(inLastWrite.await(20, TimeUnit.SECONDS));
        player.seekTo(1000);
        drain();

        // The expected output is the full clip, then frames 1000 to the end once more: 5000 + 4000
        // = 9000 = 2 * 5000 - 1000.
        short[] expected = new short[2 * clip.length - 1000];
        System.arraycopy(pcm(clip, 0, clip.length), 0, expected, 0, clip.length);
        System.arraycopy(pcm(clip, 1000, clip.length), 0, expected, clip.length, clip.length - 1000);
        assertArrayEquals(expected, writtenSamples());
        assertTrue(player.stopped());
    }

    @Test
    public void stopEndsPlayingAndRewinds() throws Exception {
        float[] clip = counting(5000);
        NoLatencyAudioTrack player = player(clip, false);
        player.seekTo(100);
        // stop is called from inside the first write, on the writer's thread.
        onWrite = count -> player.stop();
        player.play();
        drain();
        assertTrue(player.stopped());
        // Fewer than the 4900 samples left after seeking to 100 shows that playback ended early.
        assertTrue(written.size() < clip.length - 100);
        assertEquals(0, player.getTrackTime());
    }

    @Test
    public void setsTheTrackVolume() throws Exception {
        NoLatencyAudioTrack player = player(new float[10], false);
        player.setVolume(0.25f);
        // Reads private fields by name: the player's audioTrack, then the framework track's
        // mLeftVolume.
        AudioTrack track = ReflectionHelpers.getField(player, "audioTrack");
        assertEquals(0.25f, (float) ReflectionHelpers.getField(track, "mLeftVolume"), 0);
    }

    @Test
    public void controlsDoNothingWithoutData() {
        NoLatencyAudioTrack player = new NoLatencyAudioTrack(RuntimeEnvironment.getApplication(), 10, RATE, false);
        // With no data loaded, every control must leave the player idle and write nothing.
        player.play();
        player.pause();
        player.seekTo(5);
        player.seekTo(0.5);
        player.setVolume(0.5f);
        player.stop();
        assertFalse(player.playing());
        assertEquals(0, player.getTrackTime());
        assertTrue(written.isEmpty());
    }
}
