package com.dalnolin.mediakit.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.dalnolin.mediakit.filter.GlFilterRenderer;
import com.dalnolin.mediakit.log.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes the sound of the clips with sound, one after another, to PCM. It reads each clip's
 * audio track from the extractor the video decoder shares, so it takes a sample only when the
 * extractor is on its track. Output times follow the video timeline: each clip starts at the
 * sum of the earlier clips' durations (plus 2 s per transition, as VideoDecoder counts them).
 */
public class AudioDecoder {
    private static final String TAG = "AudioDecoder";

    public final List<MediaClip> clips = new ArrayList<>();
    public final Logger logger;
    public MediaCodec codec;
    public boolean started;
    public final Output output = new Output();
    public final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public int clipIndex = -1;
    public int trackIndex = -1;
    public boolean inputEnded;
    public long ptsOffsetUs;

    /**
     * The decoded buffer the encoder is consuming (index -1 when none) and the PCM layout.
     */
    public static class Output {
        public int index = -1;
        public ByteBuffer buffer;
        public long presentationTimeUs;
        public int consumedBytes;
        public int sampleRate = 44100;
        public int channelCount = 2;
        public boolean endOfStream;
    }

    public AudioDecoder(List<MediaClip> clips, Logger logger) {
        this.clips.addAll(clips);
        this.logger = logger;
    }

    /**
     * Configures a decoder for the first clip with sound; start() is the caller's. With no sound
     * at all there is nothing to start and the output has ended already.
     */
    public void configure() {
        if (!openClip(0)) {
            started = true;
            output.endOfStream = true;
        }
    }

    private boolean openClip(int from) {
        for (int i = from; i < clips.size(); i++) {
            MediaClip clip = clips.get(i);
            int track = clip.hasAudio ? findAudioTrack(clip.extractor) : -1;
            if (track < 0) continue;
            MediaFormat format = clip.extractor.getTrackFormat(track);
            clip.extractor.selectTrack(track);
            clip.extractor.seekTo(clip.startUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
            try {
                codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            codec.configure(format, null, null, 0);
            readLayout(format);
            ptsOffsetUs = offsetOf(i);
            clipIndex = i;
            trackIndex = track;
            inputEnded = false;
            logger.debug(TAG, "decoding audio of clip " + i + " from " + ptsOffsetUs + " us");
            return true;
        }
        return false;
    }

    private long offsetOf(int index) {
        long offset = 0;
        for (int i = 0; i < index; i++) {
            MediaClip clip = clips.get(i);
            offset += clip.durationUs;
            if (clip.effect instanceof GlFilterRenderer && ((GlFilterRenderer) clip.effect).hasTransition()) {
                offset += 2_000_000L;
            }
        }
        return offset;
    }

    private void readLayout(MediaFormat format) {
        if (format.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            output.sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
        }
        if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            output.channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
        }
    }

    public static int findAudioTrack(MediaExtractor extractor) {
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) return i;
        }
        return -1;
    }

    /**
     * Feeds one sample of the current clip (or its end) to the codec; true if it did.
     */
    public boolean feedInput() {
        if (inputEnded || clipIndex < 0) return false;
        MediaClip clip = clips.get(clipIndex);
        MediaExtractor extractor = clip.extractor;
        int sampleTrack = extractor.getSampleTrackIndex();
        if (sampleTrack >= 0 && sampleTrack != trackIndex) {
            return false; // the video decoder's sample comes first
        }
        long sampleUs = extractor.getSampleTime();
        if (sampleTrack >= 0 && sampleUs < clip.startUs) {
            extractor.advance(); // before the clip range
            return true;
        }
        int index = codec.dequeueInputBuffer(0);
        if (index < 0) return false;
        int size = sampleTrack < 0 || sampleUs > clip.endUs ? -1 : extractor.readSampleData(codec.getInputBuffer(index), 0);
        if (size < 0) {
            // No more samples, or past the range: the video side gets the rest of the extractor
            extractor.unselectTrack(trackIndex);
            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            inputEnded = true;
            return true;
        }
        long ptsUs = ptsOffsetUs + (long) ((sampleUs - clip.startUs) / clip.playbackRate);
        codec.queueInputBuffer(index, 0, size, ptsUs, 0);
        extractor.advance();
        return true;
    }

    /**
     * Takes the next decoded buffer into output when the previous one is consumed; at a clip's
     * end it moves to the next clip with sound, after the last it marks the end of stream.
     */
    public boolean drainOutput() {
        if (output.index >= 0 || output.endOfStream || clipIndex < 0) return false;
        int index = codec.dequeueOutputBuffer(bufferInfo, 0);
        if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            readLayout(codec.getOutputFormat());
            return true;
        }
        if (index == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) return true;
        if (index < 0) return false;
        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
            codec.releaseOutputBuffer(index, false);
            codec.stop();
            codec.release();
            codec = null;
            started = false;
            if (openClip(clipIndex + 1)) {
                codec.start();
                started = true;
            } else {
                output.endOfStream = true;
            }
            return true;
        }
        if (bufferInfo.size <= 0) {
            codec.releaseOutputBuffer(index, false);
            return true;
        }
        ByteBuffer buffer = codec.getOutputBuffer(index);
        buffer.limit(bufferInfo.offset + bufferInfo.size);
        buffer.position(bufferInfo.offset);
        output.index = index;
        output.buffer = buffer;
        output.presentationTimeUs = bufferInfo.presentationTimeUs;
        output.consumedBytes = 0;
        return true;
    }

    /**
     * Gives the consumed output buffer back to the codec.
     */
    public void releaseOutput() {
        if (output.index >= 0) {
            codec.releaseOutputBuffer(output.index, false);
            output.index = -1;
            output.buffer = null;
        }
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
