/*
 * Runs a screen capture as an AsyncTask. doInBackground starts a microphone thread when an audio
 * config is given, builds the video encoder and the AAC encoder, opens an MPEG-4 muxer and points
 * a virtual display at the encoder's input surface, then drains encoded video into the muxer until
 * stop sets the quit flag. The audio thread reads PCM and pushes it through encode, which feeds
 * the audio encoder and drains its output into the same muxer. Both tracks take timestamps from
 * getPTSUs, a shared clock shifted by time spent paused. Samples are written only after
 * resetOutputFormat has added the tracks and started the muxer on the first video format change,
 * and release must be called separately to free codecs, display and muxer.
 */
package com.bratalia.screenrecord.library.recorder;

import android.hardware.display.VirtualDisplay;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Records the screen, and optionally the microphone, into a file using MediaCodec and mMuxer
 */

public class ScreenRecorder extends AsyncTask<Void, Void, Boolean> {
    /**
     * Passed as KEY_I_FRAME_INTERVAL in prepareEncoder, so the video encoder is asked for a key
     * frame every 3 seconds.
     */
    private static final int IFRAME_INTERVAL = 3; // 关键帧间隔（秒）

    private static final String AMIME_TYPE = "audio/mp4a-latm";    // A通道编码类型
    /**
     * Timeout in microseconds for every dequeue call on both codecs, so each poll waits at most 1
     * ms and the loops soon recheck the quit and pause flags.
     */
    private static final long TIMEOUT_US = 1000;

    private static final String TAG = "ScreenRecorder";

    private ConfigVideoEncode mVideoEncodeConfig;
    private ConfigAudioEncode mAudioEncodeConfig;

    //audio
    private AudioThread mAudioThread = null;
    /**
     * Set to false by the audio thread when the recorder is not in the recording state or throws;
     * that ends the audio loop and makes resetOutputFormat skip the audio track if it has not run
     * yet.
     */
    private boolean hasAudioPermission = true;

    private ScreenRecorderListener screenRecorderListener;
    private String mDstPath;

    private MediaProjection mMediaProjection;

    private VirtualDisplay mVirtualDisplay;
    private MediaCodec mEncoder;
    /**
     * The virtual display renders into this surface, so screen frames reach the video encoder
     * directly without passing through this class.
     */
    private static Surface mSurface;

    /**
     * Shared by the video loop and the audio thread; both write samples into it only once
     * mMuxerStarted is true.
     */
    private static MediaMuxer mMuxer;
    /**
     * Gate for the audio thread: it reads the microphone only after resetOutputFormat has added
     * the audio track, so no PCM is encoded before a track exists to receive it.
     */
    private boolean recordIng = false;

    private MediaCodec aEncoder;

    //audio
    private AudioRecord audioRecord = null;

    /**
     * Track indexes returned by addTrack; -1 until resetOutputFormat runs, and the audio index
     * stays -1 when the audio track is skipped.
     */
    private int mVideoTrackIndex = -1;
    private int mAudioTrackIndex = -1;

    /**
     * Reused by each video dequeue; encodeToVideoTrack overwrites its timestamp before writing.
     */
    private MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();
    private MediaCodec.BufferInfo aBufferInfo = new MediaCodec.BufferInfo();

    /**
     * Set once resetOutputFormat has started the muxer; sample writes and mMuxer.stop in release
     * are skipped while it is false.
     */
    private static boolean mMuxerStarted = false;
    /**
     * Stop flag read by the video loop, the audio thread and encode; set by stop or when an
     * end-of-stream sample is written.
     */
    private static AtomicBoolean mQuit = new AtomicBoolean(false);
    /**
     * Checked by the audio thread before each encode; nothing in this class changes it from true.
     */
    private static boolean mIsCapturing = true;

    //音视频同步的变量
    private boolean isRecordIng = true;
    /**
     * offsetPTSUs is subtracted from the clock in getPTSUs to remove paused time; prevOutputPTSUs
     * is the last video timestamp written and the lower bound for new timestamps.
     */
    private long offsetPTSUs = 0, prevOutputPTSUs = 0;
    /**
     * Clock time in microseconds of the last non-empty encoded sample of either track;
     * resumeRecord measures the pause from it and resets it to 0.
     */
    private long mLastPausedTimeUs;


    /**
     * onStart and onStop come from onPreExecute and onPostExecute on the main thread, while
     * onError can be called from the worker thread or the audio thread.
     */
    public interface ScreenRecorderListener {
        void onStart();

        void onStop();

        void onPause();

        void onResume();

        void onError(Exception e);
    }

    /**
     * Only stores the configs and resets the shared quit and muxer-started flags; codecs, muxer
     * and display are created later in doInBackground. A null audio config records video only.
     */
    public ScreenRecorder(ConfigVideoEncode videoEncodeConfig, ConfigAudioEncode audioEncodeConfig,
                          MediaProjection mediaProjection, String dstPath, ScreenRecorderListener listener) {

        this.mVideoEncodeConfig = videoEncodeConfig;
        this.mAudioEncodeConfig = audioEncodeConfig;
        this.screenRecorderListener = listener;
        this.mMediaProjection = mediaProjection;
        this.mDstPath = dstPath;
        this.mQuit = new AtomicBoolean(false);
        this.mMuxerStarted = false;

    }

    /**
     * The audio thread starts before the encoders exist but does not touch aEncoder until
     * resetOutputFormat sets recordIng. The method blocks in recordVirtualDisplay until stop and
     * returns true even when an exception was reported to onError.
     */
    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            /**
             * start audio first
             */
            if (mAudioThread == null && mAudioEncodeConfig != null) {
                mAudioThread = new AudioThread();
            }

            if (mAudioEncodeConfig != null) {
                mAudioThread.start();
            }

            /**
             * then start the video
             */
            prepareEncoder();
            // Created before the display so the muxer exists when the first format change arrives
            // in the video loop.
            mMuxer = new MediaMuxer(mDstPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // Uses density 1 and the encoder surface as target, so every frame drawn on this
            // display goes to the video encoder.
            mVirtualDisplay = mMediaProjection.createVirtualDisplay(
                    "ScreenRecorder-display",
                    mVideoEncodeConfig.width,
                    mVideoEncodeConfig.height,
                    1,
                    mVideoEncodeConfig.virtualDisplayFlag,
                    mSurface,
                    null,
                    null
            );
            Log.d(TAG, "created virtual display: " + mVirtualDisplay);
            // Runs on this background thread until mQuit is set.
            recordVirtualDisplay();
        } catch (Exception e) {
            e.printStackTrace();
            screenRecorderListener.onError(e);
        }

        return true;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (screenRecorderListener != null)
            screenRecorderListener.onStart();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (screenRecorderListener != null)
            screenRecorderListener.onStop();
    }

    /**
     * 是否正在录制
     *
     * @return
     */
    public boolean getRecordIng() {
        // A paused recorder still counts as recording here; only stop makes this false.
        return !mQuit.get();
    }

    /**
     * 是否在暂停
     *
     * @return
     */
    public boolean getIsPause() {
        return !isRecordIng;
    }

    /**
     * 暂停录制
     */
    public final void pauseRecord() {
        // Only clears the flag: the video loop stops dequeuing and the audio thread stops reading
        // while the clock keeps running, and resumeRecord later removes that gap from timestamps.
        isRecordIng = false;
        screenRecorderListener.onPause();
    }

    /**
     * 重新开始录制
     */
    public final synchronized void resumeRecord() {
        // Zero means no sample was written since the last resume, so there is no gap to add.
        if (mLastPausedTimeUs != 0) {
            // mLastPausedTimeUs is the clock time of the last non-empty sample, so the gap since
            // output stopped is added to the offsets of earlier pauses. For example, with no
            // earlier pause, the last sample at 10,000,000 µs and resume at 13,000,000 µs, the
            // offset becomes 3,000,000 and the next timestamp is about 10,000,000.
            offsetPTSUs += (System.nanoTime() / 1000L) - mLastPausedTimeUs;
            mLastPausedTimeUs = 0;
        }
        isRecordIng = true;
        screenRecorderListener.onResume();
    }

    /**
     * 停止录制
     */
    public final void stop() {
        // Both loops see the flag within one poll timeout.
        mQuit.set(true);
        isRecordIng = false;
    }


    /**
     * record of the video
     */
    private void recordVirtualDisplay() {
        try {
            // While paused the loop spins without dequeuing, so encoded frames stay in the codec
            // until resume.
            while (!mQuit.get()) {
                if (isRecordIng) {
                    int index = mEncoder.dequeueOutputBuffer(mBufferInfo, TIMEOUT_US);
                    if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The first format change adds the tracks and starts the muxer; a second
                        // one throws and ends the loop through the catch.
                        resetOutputFormat();
                    } else if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        Log.d(TAG, "retrieving buffers time out!");
                        try {
                            // wait 10ms
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else if (index >= 0) {
                        // Output before the format change cannot be written because no track
                        // exists yet.
                        if (!mMuxerStarted) {
                            throw new IllegalStateException("MediaMuxer dose not call addTrack(format) ");
                        }
                        encodeToVideoTrack(mEncoder, index, mVideoTrackIndex);
                        // Returned to the encoder only after the write, so the buffer is not
                        // reused while the muxer reads it.
                        mEncoder.releaseOutputBuffer(index, false);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (screenRecorderListener != null)
                screenRecorderListener.onError(e);
        }
    }

    private void encodeToVideoTrack(MediaCodec codec, int index, int trackIndex) {
        try {
            ByteBuffer encodedData = codec.getOutputBuffer(index);
            // The encoder's own timestamp is replaced by the shared pause-adjusted clock, so video
            // and audio share one time base.
            mBufferInfo.presentationTimeUs = getPTSUs();
            // codec config data is not written as a sample
            if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                mBufferInfo.size = 0;
            }

            if (mBufferInfo.size == 0) {
                encodedData = null;
            } else {
                Log.d(TAG, "got buffer, info: size=" + mBufferInfo.size
                        + ", presentationTimeUs=" + mBufferInfo.presentationTimeUs
                        + ", offset=" + mBufferInfo.offset);
                // Marks the last real sample; if a pause follows, resumeRecord measures the gap
                // from here.
                mLastPausedTimeUs = System.nanoTime() / 1000L;
            }
            if (encodedData != null && mMuxerStarted) {
                ((Buffer) encodedData).position(mBufferInfo.offset);
                ((Buffer) encodedData).limit(mBufferInfo.offset + mBufferInfo.size);
                mMuxer.writeSampleData(trackIndex, encodedData, mBufferInfo);
                // Kept so getPTSUs never hands out a timestamp below the last video sample.
                prevOutputPTSUs = mBufferInfo.presentationTimeUs;
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // An end-of-stream sample ends both the video loop and the audio thread.
                    mQuit.set(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (screenRecorderListener != null)
                screenRecorderListener.onError(e);
        }
    }

    /**
     * Same write path as encodeToVideoTrack, but the timestamp is set after the size check and
     * shifted 120 ms earlier, and prevOutputPTSUs is not updated here.
     */
    private void encodeToAudioTrack(MediaCodec codec, int index, int trackIndex) {
        try {
            ByteBuffer encodedData = codec.getOutputBuffer(index);
            // codec config data is not written as a sample
            if ((aBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                aBufferInfo.size = 0;
            }
            if (aBufferInfo.size == 0) {
                encodedData = null;
            } else {
                Log.d(TAG, "Audio got buffer, info: size=" + aBufferInfo.size
                        + ", presentationTimeUs=" + aBufferInfo.presentationTimeUs
                        + ", offset=" + aBufferInfo.offset);
                mLastPausedTimeUs = System.nanoTime() / 1000L;
            }
            // 音频与视频使用同一时钟的时间戳，并提前 120ms
            aBufferInfo.presentationTimeUs = getPTSUs() - 120000L;

            if (encodedData != null && mMuxerStarted) {
                ((Buffer) encodedData).position(aBufferInfo.offset);
                ((Buffer) encodedData).limit(aBufferInfo.offset + aBufferInfo.size);
                mMuxer.writeSampleData(trackIndex, encodedData, aBufferInfo);
                if ((aBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mQuit.set(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (screenRecorderListener != null)
                screenRecorderListener.onError(e);
        }
    }

    /**
     * Called from the video loop on its first format change. For example, a sample rate of 44100
     * is at position 4 in the list, so rateIndex is 4, the first byte's low three bits get 4 >> 1
     * = 2 and the second byte's top bit gets 4 & 1 = 0.
     */
    private void resetOutputFormat() {
        if (mMuxerStarted) {
            throw new IllegalStateException("output format already changed!");
        }
        MediaFormat newFormat = mEncoder.getOutputFormat();
        // The video track is always added, and audio joins only if it is ready now, because the
        // muxer accepts no new tracks after start.
        mVideoTrackIndex = mMuxer.addTrack(newFormat);
        if (mAudioThread != null && mAudioEncodeConfig != null) {
            if (hasAudioPermission) {
                MediaFormat audioFormat = aEncoder.getOutputFormat();
                // The encoder reports its codec specific data only with its first output, which
                // comes after the muxer starts, so the AAC config (object type = profile, sample
                // rate index, channels) is set here.
                int rateIndex = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000,
                        22050, 16000, 12000, 11025, 8000, 7350).indexOf(mAudioEncodeConfig.sampleRate);
                audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{
                        (byte) (mAudioEncodeConfig.profile << 3 | rateIndex >> 1),
                        (byte) ((rateIndex & 1) << 7 | mAudioEncodeConfig.channelCount << 3)}));
                mAudioTrackIndex = mMuxer.addTrack(audioFormat);
                // Releases the audio thread to start reading the microphone now that the audio
                // track exists.
                recordIng = true;
            }
        }
        // Started only after every track is added.
        mMuxer.start();
        mMuxerStarted = true;
    }


    /**
     * prepare the MediaCodec to record screen
     *
     * @throws IOException
     */
    private void prepareEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(mVideoEncodeConfig.mimeType, mVideoEncodeConfig.width, mVideoEncodeConfig.height);
        // Surface color format: frames arrive through the input surface, not through input
        // buffers.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mVideoEncodeConfig.bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, mVideoEncodeConfig.framerate);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        Log.e(TAG, "created video format: " + format);
        mEncoder = MediaCodec.createEncoderByType(mVideoEncodeConfig.mimeType);
        mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input surface must be created after configure and before start.
        mSurface = mEncoder.createInputSurface();
        Log.d(TAG, "created input surface: " + mSurface);
        mEncoder.start();

        // 设置 audioformat format
        if (mAudioEncodeConfig != null) {
            // Mono AAC-LC at the configured sample rate and bit rate, matching the mono 16-bit PCM
            // the audio thread reads.
            MediaFormat audioformat = MediaFormat.createAudioFormat(
                    AMIME_TYPE, mAudioEncodeConfig.sampleRate, 1);
            audioformat.setInteger(MediaFormat.KEY_AAC_PROFILE,
                    MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            audioformat.setInteger(MediaFormat.KEY_CHANNEL_MASK,
                    AudioFormat.CHANNEL_IN_MONO);
            audioformat.setInteger(MediaFormat.KEY_BIT_RATE,
                    mAudioEncodeConfig.bitRate);
            audioformat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, 1);
            Log.d(TAG, "created audio format: " + audioformat);
            aEncoder = MediaCodec.createEncoderByType(AMIME_TYPE);
            aEncoder.configure(audioformat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            aEncoder.start();
        }
    }


    /**
     * Copies one PCM chunk into as many encoder input buffers as it needs, all stamped with the
     * same presentationTimeUs, and after each step drains at most one output buffer into the
     * muxer. A length of 0 or less queues one empty end-of-stream buffer and returns. For example,
     * 4096 bytes with 2048-byte input buffers take two passes, offset going 0, 2048, 4096.
     */
    protected void encode(byte[] data, int length, long presentationTimeUs) {
        final ByteBuffer[] inputBuffers = aEncoder.getInputBuffers();
        int offset = 0;
        // The loop also ends when stop sets mQuit, dropping any bytes not yet queued.
        while (!mQuit.get() && (offset < length || length <= 0)) {
            final int inputBufferIndex = aEncoder.dequeueInputBuffer(TIMEOUT_US);
            int inputLength;
            if (inputBufferIndex >= 0) {
                final ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                ((Buffer) inputBuffer).clear();
                inputLength = inputBuffer.remaining();
                // Trims the last piece to the bytes left.
                if (offset + inputLength >= length) {
                    inputLength = length - offset;
                }
                if (inputLength > 0 && data != null) {
                    inputBuffer.put(data, offset, inputLength);
                }
                offset += inputLength;
                if (length <= 0) {
                    aEncoder.queueInputBuffer(inputBufferIndex, 0, 0, presentationTimeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    break;
                } else {
                    aEncoder.queueInputBuffer(inputBufferIndex, 0, inputLength, presentationTimeUs, 0);
                }
            }
            // Drained on every pass so encoder output does not pile up while input is fed;
            // format-change and other negative codes are ignored here.
            int index = aEncoder.dequeueOutputBuffer(aBufferInfo, TIMEOUT_US);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
            } else if (index >= 0) {
                encodeToAudioTrack(aEncoder, index, mAudioTrackIndex);
                aEncoder.releaseOutputBuffer(index, false);
            }
        }
    }

    /**
     * Queues an end-of-stream buffer stamped with the raw clock, not getPTSUs; once the encoder
     * emits it, encodeToAudioTrack sets mQuit.
     */
    protected void signalEndOfInputStream() {
        encode(null, 0, (System.nanoTime()) / 1000L);
    }

    /**
     * Reads mono 16-bit PCM from the microphone in chunks of the minimum buffer size and passes
     * each read to encode with a getPTSUs timestamp, until mQuit is set or audio is turned off.
     */
    class AudioThread extends Thread {
        @Override
        public void run() {
            int audioBufSize = AudioRecord.getMinBufferSize(
                    mAudioEncodeConfig.sampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);

            if (audioRecord == null) {
                audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.MIC,
                        mAudioEncodeConfig.sampleRate,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        audioBufSize);
            } else {
                audioRecord.release();
            }

            byte[] audiodata = new byte[audioBufSize];
            int readsize = 0;

            try {
                audioRecord.startRecording();
                while (!mQuit.get() && hasAudioPermission) {
                    if (isRecordIng) {
                        // A recorder that did not enter the recording state turns audio off for
                        // the rest of the session.
                        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            hasAudioPermission = false;
                            continue;
                        }
                        // Reads only after the audio track exists, so no samples are captured
                        // before the muxer setup.
                        if (recordIng) {
                            readsize = audioRecord.read(audiodata, 0, audioBufSize);
                            if (readsize > 0) {
                                if (!mQuit.get() && mIsCapturing)
                                    ScreenRecorder.this.encode(audiodata, readsize, getPTSUs());
                            }
                        }

                    }
                }
            } catch (Exception e) {
                // A microphone that cannot start keeps the audio track out of the muxer too.
                hasAudioPermission = false;
                e.printStackTrace();
                if (screenRecorderListener != null)
                    screenRecorderListener.onError(e);
            }
        }
    }

    /**
     * Synchronized because the video loop and the audio thread both call it. Example: clock
     * 5,000,000, offset 0, previous 5,000,200: diff is 200, the result becomes 5,000,200 and the
     * offset drops to -200 so later calls stay ahead.
     */
    protected synchronized long getPTSUs() {
        long result = System.nanoTime() / 1000L;
        result -= offsetPTSUs;
        // presentationTimeUs should be monotonic
        // otherwise muxer fail to write
        if (result < prevOutputPTSUs) {
            long diff = prevOutputPTSUs - result;
            result += diff;
            offsetPTSUs -= diff;
        }
        return result;
    }


    /**
     * Nothing in this class calls this, so codecs, display and muxer stay held until a caller
     * does. mMuxer.stop is skipped if the muxer never started, because it throws then.
     */
    public void release() {
        try {
            // Each resource is checked for null first, so release can be called after a start that
            // failed part way.
            if (mEncoder != null) {
                mEncoder.stop();
                mEncoder.release();
                mEncoder = null;
            }
            if (aEncoder != null) {
                aEncoder.stop();
                aEncoder.release();
                aEncoder = null;
            }
            if (audioRecord != null) {
                audioRecord.stop();
                audioRecord.release();
                audioRecord = null;
            }

            if (mAudioThread != null) {
                mAudioThread = null;
            }
            if (mVirtualDisplay != null) {
                mVirtualDisplay.release();
            }
            if (mMuxer != null) {
                if (mMuxerStarted)
                    mMuxer.stop();
                mMuxer.release();
                mMuxer = null;
            }

        } catch (Exception e) {
            // A failure skips the remaining releases and is only logged.
            e.printStackTrace();
        }

    }

}
