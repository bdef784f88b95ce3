package com.dalnolin.mediakit.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;

import com.dalnolin.mediakit.log.Logger;

import java.nio.ByteBuffer;

/**
 * Encodes PCM to the output audio format (AAC) and writes it to the muxer. Times are divided
 * by speed; a muted encoder writes silence of the same length.
 */
public class AudioEncoder {
    private static final String TAG = "AudioEncoder";

    public final Muxer muxer;
    public final float speed;
    public final boolean mute;
    public final Logger logger;
    public MediaCodec codec;
    public boolean started;
    public final Input input = new Input();
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public MediaFormat outputFormat;
    public boolean endOfStream;
    public long lastPtsUs;

    public AudioEncoder(Muxer muxer, float speed, boolean mute, Logger logger) {
        this.muxer = muxer;
        this.speed = speed;
        this.mute = mute;
        this.logger = logger;
    }

    /**
     * Copies decoded PCM into the encoder's input buffers.
     */
    public class Input {
        public MediaCodec encoder;
        public boolean endOfStream;

        /**
         * Writes as much of output's buffer as one input buffer takes; true if it wrote.
         */
        public boolean write(AudioDecoder.Output output) {
            int index = encoder.dequeueInputBuffer(0);
            if (index < 0) return false;
            ByteBuffer target = encoder.getInputBuffer(index);
            target.clear();
            ByteBuffer source = output.buffer;
            int size = Math.min(target.remaining(), source.remaining());
            // Time of the first byte: the buffer's time plus the PCM already taken from it
            int frameBytes = 2 * Math.max(1, output.channelCount);
            long ptsUs = output.presentationTimeUs
                    + (long) output.consumedBytes / frameBytes * 1_000_000L / output.sampleRate;
            if (mute) {
                target.put(new byte[size]);
                source.position(source.position() + size);
            } else {
                ByteBuffer slice = source.duplicate();
                slice.limit(source.position() + size);
                target.put(slice);
                source.position(source.position() + size);
            }
            output.consumedBytes += size;
            encoder.queueInputBuffer(index, 0, size, (long) (ptsUs / speed), 0);
            return true;
        }

        public boolean signalEndOfStream() {
            int index = encoder.dequeueInputBuffer(0);
            if (index < 0) return false;
            encoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            endOfStream = true;
            return true;
        }
    }

    /**
     * Moves one encoder output to the muxer; true if something was handled.
     */
    public boolean drain() {
        if (endOfStream) return false;
        int index = codec.dequeueOutputBuffer(bufferInfo, 0);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            outputFormat = codec.getOutputFormat();
            muxer.setOutputFormat(SampleType.AUDIO, outputFormat);
            logger.debug(TAG, "audio output format " + outputFormat);
            return true;
        }
        if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) return true;
        if (index < 0) return false;
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            endOfStream = true;
        }
        // Codec config goes into the format, not the samples
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0) {
            muxer.writeSampleData(SampleType.AUDIO, codec.getOutputBuffer(index), bufferInfo);
            lastPtsUs = bufferInfo.presentationTimeUs;
        }
        codec.releaseOutputBuffer(index, false);
        return true;
    }

    public void release() {
        if (codec != null) {
            if (started) codec.stop();
            codec.release();
            codec = null;
            started = false;
        }
    }
}
