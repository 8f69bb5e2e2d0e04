package com.norratec.nolatencyaudiotrack;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Audio player allows playing of mono or stereo audio data with no or very little latency
 *
 */

public class NoLatencyAudioTrack {

    //system will reserve 20000 microseconds, i.e. 20 ms, for the hardware DMA granularity
    private static final long AUDIOTRACK_HEAD_GRANULARITY = 20000;

    //load native library
    static {
        System.loadLibrary("gchandle_array_access");
    }

    public native float[] retrieveFloatArray(long handle, int length);

    private AudioTrack audioTrack;

    //init information
    private int sampleRate = 0;

    //latency in microseconds
    private long latency = 100000;
    //frame position playback starts from
    private int startFrame = 0;
    //the size of the clip in frames
    private long frames = 0;
    private boolean isStereo = false;
    //audio samples to play
    private float[] buffer = null;
    private byte[] chunk = null;
    private AudioTimeStampWrapper timeStampHandler = null;

    private long systemSyncTime = 0;
    private Long syncTimeToTrackOffsetSmoothed = null;
    private Long systemTime = null;

    private WriteTask writeTask = new WriteTask();

    /**
     * The AudioTrack is not built here; it is created on the first data load with this sampleRate
     * and channel count.
     */
    public NoLatencyAudioTrack(Context context, int frames, int sampleRate, boolean isStereo) {

        // System.loadLibrary ignores repeat calls for the same name, so this and the static block
        // load it once.
        System.loadLibrary("gchandle_array_access");

        Log.i("NoLatencyAudioTrack", "entering constructor");

        //save basic information
        this.sampleRate = sampleRate;
        this.frames = frames;
        this.isStereo = isStereo;

        //get device capabilities
        boolean lowLatency = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_LOW_LATENCY);
        boolean proAudio = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);
        Long computerLatency = null;
        try {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            Method m = audioManager.getClass().getMethod("getOutputLatency", int.class);
            // getOutputLatency is looked up by reflection and reports milliseconds; 50 ms becomes
            // 50000 µs. Any failure leaves null and falls through to the feature-based guesses.
            computerLatency = (Integer) m.invoke(audioManager, AudioManager.STREAM_MUSIC) * 1000L;
        }
        catch (Exception e) {}

        //set approximation of device latency, first try OS estimate then make something up based on the general capabilities
        if (computerLatency != null) {
            latency = computerLatency;
        }
        else if (proAudio) {
            latency = AUDIOTRACK_HEAD_GRANULARITY;
        }
        else if (lowLatency) {
            latency = 40000;
        }
        else {
            latency = 116500;
        }
        Log.i("NoLatencyAudioTrack", "machine has low latency feature: " + lowLatency + ", pro audio: " + proAudio + ", computer latency: " + latency);
        // The DMA granularity is added to every estimate, so pro audio ends at 40000 µs, low
        // latency at 60000 and the default at 136500.
        latency += AUDIOTRACK_HEAD_GRANULARITY;

        //set accurate sync if the machine is capable of supporting it
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // AudioTrack.getTimestamp exists from API 19; without it getTrackTime uses only the
            // smoothed play-head estimate.
            timeStampHandler = new NewAudioTimeStamp();
            Log.i("NoLatencyAudioTrack", "machine has support for time stamps");
        }
        else {
            timeStampHandler = null;
            Log.i("NoLatencyAudioTrack", "machine does not support time stamps");
        }



    }

    private void createAudioTrack() {

        //select an appropriate buffer size
        int channelConfig = isStereo ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
        int bufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        //ensure buffer size is even
        bufferSize += bufferSize % 2;

        //allocate the temporary buffer that will be used while writing
        //it seems the Java to Native interface is very inefficient while moving data around so doing it in bulk is very important
        //formats to use in the temporary buffer are either float samples or a byte array
        chunk = new byte[bufferSize];

        //allocate the audio track
        if (!isStereo) {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        }
        else {
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
        }

        Log.i("NoLatencyAudioTrack", "intialized audiotrack with samplerate: " + sampleRate + " and clip length: " + frames);
    }

    /**
     * Returns at once; the result arrives through callback on the task's worker thread.
     */
    public void loadDataAsync(long handle, int length, PluginCallback callback) {
        LoadDataTask loadTask = new LoadDataTask();
        loadTask.execute(handle, length, callback);
    }

    public void loadDataAsync(float[] buffer, PluginCallback callback) {
        LoadDataTaskCopy loadTask = new LoadDataTaskCopy();
        loadTask.execute(buffer, callback);
    }

    protected boolean loadAudioData(long handle, int length) {

        //create the audio track if it doesn't exist yet
        if (audioTrack == null) { createAudioTrack(); }

        try {
            // On an exception the previous buffer is kept and the callback gets false.
            buffer = retrieveFloatArray(handle, length);
            return true;
        }
        catch(Exception e) {
            Log.e("NoLatencyAudioTrack", "exception while writing audio data", e);
            return false;
        }

    }

    protected boolean loadAudioData(float[] buffer) {

        //create the audio track if it doesn't exist yet
        if (audioTrack == null) { createAudioTrack(); }

        this.buffer = buffer;
        return true;
    }

    public void play() {

        if (!initialized()) {
            Log.w("NoLatencyAudioTrack", "trying to play an audiotrack without data");
            return;
        }

        if (playing()) {
            return;
        }

        // Zero reference for this run: the fallback clock counts from it and older hardware
        // timestamps are rejected against it.
        systemSyncTime = getSystemTime();
        resetSmoothedPlayHeadOffset();
        resetHardwareTimeStamp();

        // Frames heard before the pause are folded into startFrame so writing resumes from the
        // pause point.
        if (paused()) {
            startFrame += audioTrack.getPlaybackHeadPosition();
        }

        // Drops data queued before the pause so the new write task starts exactly at startFrame.
        audioTrack.flush();
        audioTrack.play();

        // An AsyncTask can execute only once, so each play needs a fresh task.
        writeTask = new WriteTask();
        writeTask.execute(startFrame);

    }

    private void writeBuffer(int frame) {

        // Stereo data is interleaved, so a frame index becomes a sample index: frame 10 -> sample
        // 20. From here frame counts samples.
        if (isStereo) { frame *= 2; }

        int bytesWritten = 0;
        // pause() and stop() change the track state and cancel this task, which interrupts its
        // thread; either ends this loop after the current write, even once play() has restarted the track.
        while(frame < buffer.length && playing() && !Thread.currentThread().isInterrupted()) {

            //fill a chunk of data
            for(int i=0; i<chunk.length; i+=2) {
                int idx = i/2 + frame;
                if (idx >= buffer.length) { break; }

                //encode 16 bit audio data
                float encodeVal = buffer[idx]*32768;
                if (encodeVal > 32767) { encodeVal = 32767; }
                if (encodeVal < -32768) { encodeVal = -32768; }
                short encodeValShort = (short)encodeVal;

                // Low byte first, the little-endian order PCM_16BIT data uses.
                chunk[i] = (byte)encodeValShort;
                chunk[i+1] = (byte)(encodeValShort >> 8);
            }

            //write the chunk to the audiotrack and move onto the next position
            bytesWritten = Math.min(chunk.length, (buffer.length-frame)*2);
            audioTrack.write(chunk, 0, bytesWritten);
            frame += (bytesWritten/2);
        }

        //wait for the audiotrack to finish then stop it
        if (frame == buffer.length) {
            audioTrack.stop();

            // Wait time covers only the last chunk: 4096 bytes stereo -> 1024 frames, at 48000 Hz
            // about 21 ms.
            int finalFrames = isStereo ? (bytesWritten/4) : (bytesWritten/2);
            long waitTimeMillis = finalFrames*1000 / sampleRate;
            try {wait(waitTimeMillis);}
            catch(Exception e) {}

            //clean up audiotrack once it's naturally done playing
            stop();
        }

    }

    public void pause() {

        if (!initialized() || stopped()) {
            Log.w("NoLatencyAudioTrack", "trying to pause a stopped audiotrack");
            return;
        }

        if (paused()) {
            return;
        }

        audioTrack.pause();
        writeTask.cancel(true);
        // Waits for the writer to leave its write, as stop() does.
        synchronized (writeTask) {}

    }

    public void stop() {

        if (!initialized()) {
            Log.w("NoLatencyAudioTrack", "trying to stop an audiotrack without data");
            return;
        }

        audioTrack.stop();
        writeTask.cancel(true);
        // The writer holds its task's lock while it runs, so this waits for it to leave its write;
        // the writer's own stop() at the clip's end takes the lock again and does not wait.
        synchronized (writeTask) {}
        systemSyncTime = 0;
        startFrame = 0;
        resetSmoothedPlayHeadOffset();
        resetHardwareTimeStamp();

    }

    public void seekTo(double seconds) {
        // Uses the clip's rate, the one the track is built with; 1.5 s at 44100 Hz -> frame 66150.
        seekTo((int)(seconds*sampleRate));
    }

    public void seekTo(int frame) {

        if (!initialized()) {
            Log.w("NoLatencyAudioTrack", "tried to seek an audiotrack without data");
            return;
        }

        // frames is the clip length, so the last valid position is frames - 1.
        if (frame < 0 || frame >= frames) {
            Log.w("NoLatencyAudioTrack", "tried to seek a position out of the bounds of the current audio track");
            return;
        }

        boolean isPlaying = playing();
        // stop() resets startFrame to 0, so the new position is set only afterwards.
        stop();
        startFrame = frame;
        if (isPlaying) { play(); }

    }

    public void setVolume(float volume) {

        if (!initialized()) {
            Log.w("NoLatencyAudioTrack", "tryng to stop an audiotrack without data");
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.setVolume(volume);
        }
        else {
            // Before API 21 the same volume is applied to both channels.
            audioTrack.setStereoVolume(volume, volume);
        }

    }

    public boolean initialized() {
        // All controls are no-ops until both a usable track and loaded data exist.
        return audioTrack != null &&
                audioTrack.getState() == AudioTrack.STATE_INITIALIZED &&
                buffer != null;
    }

    public boolean playing() {
        return initialized() && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING;
    }

    public boolean paused() {
        return initialized() && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PAUSED;
    }

    public boolean stopped() {
        return initialized() && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_STOPPED;
    }

    /**
     * Calculates and returns the approximate DAC time of the audio track in microseconds
     *
     * @return   The time offset of the audiotrack
     */
    public long getTrackTime() {

        if (!initialized()) {
            return 0;
        }

        //time is fixed if the playing is stopped
        if (stopped()) {
            return framesToDuration(startFrame);
        }

        //get sync time if it is playing
        else if (playing()) {

            systemTime = getSystemTime();
            if (queryHardwareTimeStamp()) {
                // The timestamp pairs a played frame with the moment it played; elapsed time since
                // then is added. Frame 48000 at 48 kHz, 5 ms ago, startFrame 0 -> 1005000 µs.
                long timeOffset = systemTime - timeStampHandler.getTime();
                long frameOffset =  framesToDuration(timeStampHandler.getFrameNum() + startFrame);
                return timeOffset + frameOffset;
            }
            else {
                //return elapsed time since start + starting clip offset
                //note: there is a latency bias in this calculation, we should adjust accordingly
                //but we also subtract a system specific compensation for hardware offset for the dac
                long timeSinceResume = systemTime - systemSyncTime;
                long playHeadOffset = getSmoothedPlayHeadOffset(timeSinceResume);
                long frameOffset = framesToDuration(startFrame);
                // Fallback: wall time since play, corrected by the smoothed head offset, plus the
                // start offset, minus the device latency estimate.
                return timeSinceResume + playHeadOffset + frameOffset - latency;
            }

        }

        //if paused then return the sync time
        else if (paused()) {

            //return 0 if the player has never started playing
            if (systemTime == null) {
                return 0;
            }

            else if (timeStampHandler != null && timeStampHandler.initialized() && timeStampHandler.getTime() >= systemSyncTime) {
                // Reuses the last systemTime from playback, so the reported time stays frozen
                // while paused.
                long timeOffset = systemTime - timeStampHandler.getTime();
                long frameOffset =  framesToDuration(timeStampHandler.getFrameNum() + startFrame);
                return timeOffset + frameOffset;
            }
            else {
                //return elapsed time since start + starting clip offset
                //note: there is a latency bias in this calculation, we should adjust accordingly
                //but we also subtract a system specific compensation for hardware offset for the dac
                long timeSinceResume = systemTime - systemSyncTime;
                long playHeadOffset = getSmoothedPlayHeadOffset(timeSinceResume);
                long frameOffset = framesToDuration(startFrame);
                return timeSinceResume + playHeadOffset + frameOffset - latency;
            }
        }

        //all other play states are not yet supported
        return 0;
    }

    /**
     * Helper function that returns the elapsed time since play started in seconds
     *
     * @return   The time elapsed since sync time in seconds
     */
    public double getTrackTimeSeconds() {
        return getTrackTime() / 1000000.0;
    }

    /**
     * Reset the system play head smoothed offset as a fresh start
     */
    private void resetSmoothedPlayHeadOffset() {
        syncTimeToTrackOffsetSmoothed = null;
    }

    /**
     * Returns an offset in microseconds that translates sync time to track time
     *
     * The issue here is that the header position is jittery and has poor time resolution.
     * Samples are used only on occasion (every 10ms or so), but more often time samples are used (every system tick). Therefore the head position will have large jitters
     * Ideally the updates of the offset will take into account a expected minimum fraction step for each sample.
     * So normally the difference between syncSampleOffset and syncTimeOffset should be 0, unless they are not linearly related...
     *
     * To calculate DAC time as robustly as possible, we chose to make the offsets between time and sampletime be smooth at all times (except at fresh start)
     * However, because time has much better resolution, it makes sense to grant it more weight in the final result. The filter we chose is:
     * newOffset = (offset*24+head)/25
     *
     * @return   The time offset of the audiotrack
     */
    private long getSmoothedPlayHeadOffset(long timeSinceResume) {
        //convert sample size to microseconds
        long systemPlayHeadOffsetSample = framesToDuration(audioTrack.getPlaybackHeadPosition()) - timeSinceResume;

        //set the smoothed sync time
        if (syncTimeToTrackOffsetSmoothed == null) {
            // The first sample after a reset is taken as is, with no smoothing.
            syncTimeToTrackOffsetSmoothed = systemPlayHeadOffsetSample;
        }
        else {
            // Example: previous 1000, new 3500 -> (24000 + 3500) / 25 = 1100. Long division
            // truncates toward zero.
            syncTimeToTrackOffsetSmoothed = (syncTimeToTrackOffsetSmoothed*24+systemPlayHeadOffsetSample)/25;
        }

        return syncTimeToTrackOffsetSmoothed;
    }

    //conversion between tracktime in microseconds and frames
    private long durationToFrames(long duration) { return duration * sampleRate / 1000000; }
    /**
     * Long arithmetic keeps frames * 1000000 from overflowing; 48000 frames at 48 kHz -> 1000000
     * µs. sampleRate must be above 0.
     */
    private long framesToDuration(long frames) { return frames * 1000000 / sampleRate; }

    //polling functions for hardware time stamp functions
    private boolean queryHardwareTimeStamp() {
        if (timeStampHandler != null) {

            //i wonder if we need to change how we pick the get syncType based on whether the audiotrack is playing?
            if (!timeStampHandler.initialized()) {
                timeStampHandler.initialize(audioTrack);
            }
            else {
                timeStampHandler.update(audioTrack);
            }
            // Timestamps taken before this run's systemSyncTime belong to an earlier run and are
            // ignored.
            return timeStampHandler.initialized() && timeStampHandler.getTime() >= systemSyncTime;
        }
        return false;
    }

    private void resetHardwareTimeStamp() {
        if (timeStampHandler != null) {
            timeStampHandler.reset();
        }
    }

    /**
     * Helper function that returns the current system time
     *
     * @return   The system time in microseconds
     */
    private long getSystemTime() {

        //nanosecond timer converted to microseconds
        return System.nanoTime() / 1000;

    }

    private interface AudioTimeStampWrapper {
        public boolean initialize(AudioTrack track);
        public void reset();
        public boolean update(AudioTrack track);
        public boolean initialized();
        //in microseconds
        public long getTime();
        public long getFrameNum();
    }

    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    private final class NewAudioTimeStamp implements AudioTimeStampWrapper {

        private AudioTimestamp timeStamp = null;

        NewAudioTimeStamp() {
        }

        public boolean initialize(AudioTrack track) {
            timeStamp = new AudioTimestamp();
            // getTimestamp can fail until the track has output audio; the handler then stays
            // uninitialized and is retried on the next query.
            if (track.getTimestamp(timeStamp)) {
                return true;
            }
            timeStamp = null;
            return false;
        }

        public void reset() {
            timeStamp = null;
        }

        public boolean update(AudioTrack track) {
            return track.getTimestamp(timeStamp);
        }

        public boolean initialized() {
            return timeStamp != null;
        }

        public long getTime() {
            if (!initialized()) {
                return 0;
            }
            // AudioTimestamp.nanoTime shares System.nanoTime's clock, so after conversion to µs it
            // compares directly with getSystemTime.
            return timeStamp.nanoTime / 1000;
        }

        public long getFrameNum() {
            if (!initialized()) {
                return 0;
            }
            return timeStamp.framePosition;
        }

    }

    private class WriteTask extends AsyncTask<Integer, Integer, Boolean> {

        protected synchronized Boolean doInBackground(Integer... frame) {
            writeBuffer(frame[0]);
            return true;
        }

    }

    private class LoadDataTask extends AsyncTask<Object, Integer, Boolean> {

        protected Boolean doInBackground(Object... args) {

            long longPtr = (Long) args[0];
            int length = (Integer) args[1];
            PluginCallback callback = (PluginCallback)args[2];

            boolean result = loadAudioData(longPtr, length);

            // Runs on the worker thread, not the UI thread.
            callback.onFinish(result);

            return result;

        }

    }

    private class LoadDataTaskCopy extends AsyncTask<Object, Integer, Boolean> {

        protected Boolean doInBackground(Object... args) {

            float[] buffer = (float[])args[0];
            PluginCallback callback = (PluginCallback)args[1];

            boolean result = loadAudioData(buffer);

            callback.onFinish(result);

            return result;

        }

    }

}
