/*
 * Tests the recorder class under Robolectric. A shadow microphone source feeds a rising count, and
 * the first test checks that StartRecording followed by repeated GetSamples returns consecutive
 * 256-sample blocks, and that StopRecording leaves the record both stopped and released. The
 * second test checks the debug log line that NativeLog writes.
 */
package com.calnono.trommelsafariaudio.audiolibrary;

import static org.junit.Assert.assertEquals;

import android.media.AudioRecord;
import android.util.Log;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class audioTest {

    /**
     * The source is static shadow state, so it is cleared after each test; otherwise one test's
     * microphone would feed the next.
     */
    @After
    public void clearSource() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsTheMicrophoneIn256SampleBlocks() {
        // The microphone gives 0, 1, 2, ... in order.
        int[] next = new int[1];
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInFloatArray(float[] data, int offset, int size, boolean isBlocking) {
                // next is a one-element array so that the anonymous class can increment it, and
                // each read carries on the count where the last read stopped.
                for (int i = 0; i < size; i++) { data[offset + i] = next[0]++; }
                return size;
            }
        });
        audio recorder = new audio();
        recorder.StartRecording();
        float[] first = recorder.GetSamples();
        float[] second = recorder.GetSamples();
        assertEquals(256, first.length);
        assertEquals(0, first[0], 0);
        assertEquals(255, first[255], 0);
        // A second block that starts at 256 shows that no samples are skipped or repeated between
        // calls.
        assertEquals(256, second[0], 0);
        assertEquals(511, second[255], 0);

        recorder.StopRecording();
        assertEquals(AudioRecord.RECORDSTATE_STOPPED, recorder.itsAudioRecord.getRecordingState());
        // STATE_UNINITIALIZED shows that the record was released as well as stopped.
        assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.itsAudioRecord.getState());
    }

    @Test
    public void nativeLogSaysHelloWorldToUnity() {
        new audio().NativeLog();
        ShadowLog.LogItem item = ShadowLog.getLogsForTag("Unity").get(0);
        assertEquals(Log.DEBUG, item.type);
        assertEquals("HelloWorld", item.msg);
    }
}
