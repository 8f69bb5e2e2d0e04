/*
 * Records mono microphone audio at 24000 Hz as float PCM and returns it in 256-sample blocks.
 * StartRecording builds and starts the AudioRecord that GetSamples reads from and that
 * StopRecording stops and releases, so StartRecording must run first. Calling StartRecording again
 * after StopRecording builds a fresh recorder.
 */
package com.calnono.trommelsafariaudio.audiolibrary;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

public class audio {

    public void NativeLog() {
        Log.d("Unity", "HelloWorld");
    }

    AudioRecord itsAudioRecord;

    int itsSamplingRate = 24000;
    int itsChannelConfiguration = AudioFormat.CHANNEL_IN_MONO;
    int itsAudioEncoding = AudioFormat.ENCODING_PCM_FLOAT;
    int itsBlockSize = 256;

    public void StartRecording() {
        Log.d("Unity", "StartRecording: ");
        int minBufferSize = AudioRecord.getMinBufferSize(itsSamplingRate, itsChannelConfiguration, itsAudioEncoding);
        itsAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, itsSamplingRate, itsChannelConfiguration, itsAudioEncoding, minBufferSize);
        itsAudioRecord.startRecording();
    }

    public void StopRecording() {
        Log.d("Unity", "StopRecording: ");
        itsAudioRecord.stop();
        itsAudioRecord.release();
    }

    public float[] GetSamples() {
        float[] samples = new float[itsBlockSize];
        // The non-blocking read returns at once with whatever samples are buffered, so slots it
        // does not fill stay at 0.0.
        itsAudioRecord.read(samples, 0, samples.length, AudioRecord.READ_NON_BLOCKING);

        return samples;
    }

}
