package com.dalnolin.mediakit.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * A MediaMuxer that buffers samples written before it starts. Transcoder.drainOutputs adds the
 * tracks and starts it when the video format is known, then writes the buffered samples in the
 * order they came, and later samples go straight through.
 */
public class Muxer {
    private static final String TAG = "MuxRender";
    private static final int BUFFER_SIZE = 64 * 1024;

    public final MediaMuxer mediaMuxer;
    public MediaFormat videoFormat;
    public MediaFormat audioFormat;
    public int videoTrackIndex = -1;
    public int audioTrackIndex = -1;
    public boolean started;
    /**
     * Bytes of the buffered samples back to back, in write mode until the muxer starts.
     */
    public ByteBuffer byteBuffer;
    public final List<SampleInfo> sampleInfoList = new ArrayList<>();

    public Muxer(MediaMuxer mediaMuxer) {
        this.mediaMuxer = mediaMuxer;
    }

    public Muxer(String outputPath) throws IOException {
        this(new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4));
    }

    /**
     * A track cannot be added once started, so a format arriving after the start fails.
     */
    public void setOutputFormat(SampleType sampleType, MediaFormat format) {
        if (started && getTrackIndexForSampleType(sampleType) < 0) {
            throw new IllegalStateException(sampleType + " format arrived after the muxer started");
        }
        if (sampleType == SampleType.VIDEO) {
            videoFormat = format;
        } else {
            audioFormat = format;
        }
    }

    public int getTrackIndexForSampleType(SampleType sampleType) {
        return sampleType == SampleType.VIDEO ? videoTrackIndex : audioTrackIndex;
    }

    public void writeSampleData(SampleType sampleType, ByteBuffer data, MediaCodec.BufferInfo info) {
        if (started) {
            int track = getTrackIndexForSampleType(sampleType);
            if (track < 0) {
                throw new IllegalStateException("No " + sampleType + " track in the muxer");
            }
            mediaMuxer.writeSampleData(track, data, info);
            return;
        }
        data.limit(info.offset + info.size);
        data.position(info.offset);
        if (byteBuffer == null) {
            byteBuffer = ByteBuffer.allocateDirect(Math.max(BUFFER_SIZE, info.size)).order(ByteOrder.nativeOrder());
        } else if (byteBuffer.remaining() < info.size) {
            ByteBuffer larger = ByteBuffer.allocateDirect(Math.max(byteBuffer.capacity() * 2, byteBuffer.position() + info.size))
                    .order(ByteOrder.nativeOrder());
            byteBuffer.flip();
            larger.put(byteBuffer);
            byteBuffer = larger;
        }
        byteBuffer.put(data);
        sampleInfoList.add(new SampleInfo(sampleType, info.size, info));
        Log.d(TAG, "Buffered " + sampleType + " sample of " + info.size + " bytes before start");
    }

    /**
     * Stops a started muxer; one that never started has nothing to finish.
     */
    public void stop() {
        if (started) {
            mediaMuxer.stop();
            started = false;
        }
    }

    public void release() {
        mediaMuxer.release();
    }

    public static class SampleInfo {
        public final SampleType sampleType;
        public final int size;
        public final long presentationTimeUs;
        public final int flags;

        public SampleInfo(SampleType sampleType, int size, MediaCodec.BufferInfo bufferInfo) {
            this.sampleType = sampleType;
            this.size = size;
            presentationTimeUs = bufferInfo.presentationTimeUs;
            flags = bufferInfo.flags;
        }
    }
}
