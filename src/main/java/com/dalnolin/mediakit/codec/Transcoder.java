/*
 * Runs a transcode by polling codecs: clips are decoded onto a given Surface, video is encoded
 * into a muxer shared with the audio encoder, and an audio pipeline is stepped alongside.
 * startDecoding and startEncoding set the parts up before runLoop, which repeats until every
 * present part reports finished or cancelled is set, reporting progress every ten iterations. Each
 * drainOutputs call first empties the encoder into the muxer, starting the muxer at the first
 * format change. It then takes one decoder output and feeds extractor samples. Clip changes,
 * transitions and timeline offsets live in VideoDecoder fields that this class reads and updates.
 */
package com.dalnolin.mediakit.codec;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.opengl.GLES20;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.dalnolin.mediakit.filter.GlFilterRenderer;
import com.dalnolin.mediakit.log.Logger;
import com.dalnolin.mediakit.util.MediaUtils;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Transcoder {

    public AudioTrack audioPipeline;
    public VideoEncoder videoEncoder;
    public VideoDecoder videoDecoder;
    public Logger logger;
    public ProgressListener progressListener;
    /**
     * Volatile so that a cancel set from another thread is seen by runLoop, which checks it before
     * each iteration.
     */
    public volatile boolean cancelled;


    public interface ProgressListener {
        /**
         * Called to notify progress.
         *
         * @param progress Progress in [0.0, 1.0] range, or negative value if progress is unknown.
         */
        void onProgress(double progress);
    }

    public Transcoder(AudioTrack audioPipeline, Logger logger) {
        this.logger = logger;
        this.audioPipeline = audioPipeline;
    }

    /**
     * Output-timeline time reached by video. When an encoder exists, it is the encoder's last
     * muxed timestamp times its speed, so lastPtsUs 3_000_000 at speed 1 gives 3_000_000.
     * Otherwise it is the decoder's last frame time times the current clip's playbackRate. Returns
     * 0 when neither exists.
     */
    public long getVideoTimeUs() {
        long result = 0;
        if (videoEncoder != null) {
            result = (long) (videoEncoder.lastPtsUs * videoEncoder.speed);
        } else if (videoDecoder != null) {
            MediaClip clip = videoDecoder.clips.get(videoDecoder.clipIndex);
            result = clip != null
                    ? (long) (videoDecoder.lastPresentationUs * clip.playbackRate)
                    : videoDecoder.lastPresentationUs;
        }
        return result;
    }

    public boolean isFinished() {
        return (videoEncoder == null || videoEncoder.endOfStream)
                && (videoDecoder == null || videoDecoder.finished)
                && (audioPipeline == null || audioPipeline.isFinished());
    }

    /**
     * Releases the video side: the encoder codec, then every clip's extractor, the clip list and
     * the decoder codec, which is stopped first only when decoderStarted is set. Both video fields
     * end null, so isFinished then counts video as done.
     */
    public void release() {
        if (videoEncoder != null) {
            videoEncoder.release();
            videoEncoder = null;
        }

        if (videoDecoder != null) {
            for (var clip : videoDecoder.clips) {
                clip.extractor.release();
            }

            videoDecoder.clips.clear();

            if (videoDecoder.decoder != null) {
                if (videoDecoder.decoderStarted)
                    videoDecoder.decoder.stop();
                videoDecoder.decoder.release();
                videoDecoder.decoder = null;
            }
            videoDecoder = null;
        }
    }

    /**
     * Needs startDecoding, startEncoding and an audio pipeline, since the loop dereferences all
     * three without null checks. A total duration of zero or less is reported once as unknown
     * progress, -1.
     */
    public void runLoop() {
        if (videoDecoder.getTotalDurationUs() <= 0 && progressListener != null) {
            progressListener.onProgress(-1);
        }
        long iterations = 0;
        while (!cancelled && !isFinished()) {
            // Because || short-circuits, an iteration in which the audio pipeline moved does not
            // drain video; the next iteration does.
            boolean moved = !audioPipeline.isFinished() && audioPipeline.processAudio()
                    || !videoEncoder.endOfStream && drainOutputs();

            ++iterations;
            if (videoDecoder.getTotalDurationUs() > 0 && iterations % 10 == 0) {
                Log.d("TranscodeProgress", "################ duration: " + videoDecoder.getTotalDurationUs() + ", video: " + getVideoTimeUs() + ", audio: " + audioPipeline.getAudioTimeUs());
                // Video counts as 1 only when everything is finished, and audio counts as 1 once
                // the audio pipeline is; each fraction is otherwise capped at 1. With a total of
                // 10_000_000, video at 4_000_000 and audio done, progress is (0.4 + 1.0) / 2 =
                // 0.7.
                double videoProgress = isFinished() ? 1 : Math.min(1.0, (double) getVideoTimeUs() / videoDecoder.getTotalDurationUs());
                double audioProgress = 1.0;
                if (!audioPipeline.isFinished()) {
                    audioProgress = Math.min(1.0, (double) audioPipeline.getAudioTimeUs() / videoDecoder.getTotalDurationUs());
                }
                double progress = (videoProgress + audioProgress) / 2.0;
                if (progressListener != null) {
                    progressListener.onProgress(progress);
                }
            }
            // Sleeping only when idle keeps the loop from spinning while the codecs have nothing
            // ready. An interrupt is ignored, and the loop goes on until cancelled or finished.
            if (!moved) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // nothing to do
                }
            }
        }
    }

    /**
     * Returns true if any encoder output, decoder output or decoder input moved. The encoder is
     * drained until it has nothing ready, then at most one decoder output buffer is taken, then
     * samples are fed until the decoder has no free input buffer or input has ended.
     */
    public boolean drainOutputs() {
        boolean result = false;
        if (videoEncoder != null) {
            // drainStatus 0 means nothing more for now and ends the loop. 1 means a state change
            // or a codec-config buffer, so try again. 2 means a sample went to the muxer. Both 1
            // and 2 count as progress and loop again.
            while (true) {
                VideoEncoder encoder = videoEncoder;
                int drainStatus;
                if (!encoder.endOfStream) {
                    int outputIndex = encoder.codec.dequeueOutputBuffer(encoder.bufferInfo, 0);
                    if (outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        drainStatus = 1;
                    } else if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The first format change starts the muxer; a second one would need a new
                        // track after start, so it throws.
                        if (encoder.outputFormat != null) {
                            throw new RuntimeException("Video output format changed twice.");
                        }
                        MediaFormat format = encoder.outputFormat = encoder.codec.getOutputFormat();
                        encoder.muxer.setOutputFormat(SampleType.VIDEO, format);
                        Muxer muxer = encoder.muxer;
                        // Add the known tracks and start muxing
                        if (muxer.videoFormat != null && muxer.audioFormat != null) {
                            muxer.videoTrackIndex = muxer.mediaMuxer.addTrack(muxer.videoFormat);
                            Log.d("MuxRender", "Added track #" + muxer.videoTrackIndex + " with " + muxer.videoFormat.getString(MediaFormat.KEY_MIME) + " to muxer");
                            muxer.audioTrackIndex = muxer.mediaMuxer.addTrack(muxer.audioFormat);
                            Log.d("MuxRender", "Added track #" + muxer.audioTrackIndex + " with " + muxer.audioFormat.getString(MediaFormat.KEY_MIME) + " to muxer");
                        } else if (muxer.videoFormat != null) {
                            muxer.videoTrackIndex = muxer.mediaMuxer.addTrack(muxer.videoFormat);
                            Log.d("MuxRender", "Added track #" + muxer.videoTrackIndex + " with " + muxer.videoFormat.getString(MediaFormat.KEY_MIME) + " to muxer");
                        }
                        muxer.mediaMuxer.start();
                        muxer.started = true;
                        // flip turns the held bytes into a readable range whose limit is their
                        // total. With nothing held, an empty buffer is allocated so that flip and
                        // limit still work.
                        if (muxer.byteBuffer == null) {
                            muxer.byteBuffer = ByteBuffer.allocate(0);
                        }
                        ((Buffer) muxer.byteBuffer).flip();
                        Log.d("MuxRender", "Output format determined, writing " + muxer.sampleInfoList.size() + " samples / "
                                + muxer.byteBuffer.limit() + " bytes to muxer.");
                        // Write the samples buffered before the muxer was started
                        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                        int offset = 0;
                        // Held samples lie back to back in byteBuffer, so each starts where the
                        // last one ended: sizes 100 and 200 give offsets 0 and 100.
                        for (Muxer.SampleInfo sampleInfo : muxer.sampleInfoList) {
                            info.set(offset, sampleInfo.size, sampleInfo.presentationTimeUs, sampleInfo.flags);
                            muxer.mediaMuxer.writeSampleData(muxer.getTrackIndexForSampleType(sampleInfo.sampleType), muxer.byteBuffer, info);
                            offset += sampleInfo.size;
                        }
                        muxer.sampleInfoList.clear();
                        muxer.byteBuffer = null;
                        drainStatus = 1;
                    } else if (outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                        drainStatus = 0;
                    } else {
                        // A real output buffer before any format change means no track was added
                        // yet, so this fails at once.
                        if (encoder.outputFormat == null) {
                            throw new RuntimeException("Could not determine actual output format.");
                        }
                        int flags = encoder.bufferInfo.flags;
                        // The end-of-stream buffer is passed on with size, offset and time zeroed
                        // but its flags kept. endOfStream then ends this drain loop on the next
                        // pass.
                        if ((flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                            encoder.endOfStream = true;
                            encoder.bufferInfo.set(0, 0, 0, flags);
                        }
                        // Codec-config buffers are released without muxing, because their data
                        // reaches the muxer through the output format given to addTrack.
                        if ((encoder.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                            encoder.muxer.writeSampleData(SampleType.VIDEO, encoder.codec.getOutputBuffer(outputIndex), encoder.bufferInfo);
                            long presentationTimeUs = encoder.bufferInfo.presentationTimeUs;
                            // The zeroed end-of-stream time is not stored, so getVideoTimeUs keeps
                            // the last real frame time instead of falling back to 0.
                            if (presentationTimeUs != 0) {
                                encoder.lastPtsUs = presentationTimeUs;
                            }
                            encoder.codec.releaseOutputBuffer(outputIndex, false);
                            drainStatus = 2;
                        } else {
                            encoder.codec.releaseOutputBuffer(outputIndex, false);
                            drainStatus = 1;
                        }
                    }
                } else {
                    drainStatus = 0;
                }
                if (drainStatus == 0) break;
                result = true;
            }
        }
        // The decoder side loops only while the status is 1, so at most one output buffer is
        // consumed per call.
        if (videoDecoder != null) {
            int drainStatus;
            do {
                VideoDecoder clipDecoder = videoDecoder;
                drainStatus = 0;
                if (!clipDecoder.finished) {
                    MediaClip currentClip = clipDecoder.clips.get(clipDecoder.clipIndex);
                    if (clipDecoder.animator.isRunning()) {
                        // Hand the transition frame over once the animator has produced one
                        synchronized (clipDecoder.frameAvailable) {
                            if (clipDecoder.callback != null && clipDecoder.frameAvailable.get()) {
                                // While a transition runs, no decoder output is taken. Instead,
                                // the animator update blocked in waitForFrame is answered here.
                                // The frame time is the last decoded time plus the animator's
                                // elapsed milliseconds in microseconds, so 5_000_000 plus 500 ms
                                // gives 5_500_000. notifyAll then releases the waiting animator
                                // thread.
                                clipDecoder.callback.onTransitionFrame(clipDecoder.textures[0], clipDecoder.lastPresentationUs + clipDecoder.animator.getCurrentPlayTime() * 1000L);
                                clipDecoder.frameAvailable.set(false);
                                clipDecoder.frameAvailable.notifyAll();
                                drainStatus = 2;
                            }
                        }
                    } else {
                        int[] textures = clipDecoder.textures;
                        // Both textures still being set while the animator is stopped means a
                        // transition has just ended. The images are freed and the next clip is
                        // opened, with the callback for one frame withheld.
                        if (textures[0] != -1 && textures[1] != -1) {
                            clipDecoder.skipNextFrame = true;
                            GLES20.glDeleteTextures(textures.length, textures, 0);
                            Arrays.fill(textures, -1);
                            clipDecoder.advanceClip();
                        }
                        int decoderStatus = clipDecoder.decoder.dequeueOutputBuffer(clipDecoder.bufferInfo, 0);
                        if (decoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED || decoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            drainStatus = 1;  // retry
                        } else if (decoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER) { // decoder output available
                            MediaCodec.BufferInfo bufferInfo = clipDecoder.bufferInfo;
                            // At a clip's end of stream, the next clip is opened directly, or
                            // through the texture check above after a transition. After the last
                            // clip, the listener hears onFinished and the decoder is marked
                            // finished.
                            if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                bufferInfo.size = 0;
                                clipDecoder.decoder.releaseOutputBuffer(decoderStatus, false);
                                if (clipDecoder.clipIndex < clipDecoder.clips.size() - 1) {
                                    if (((GlFilterRenderer) currentClip.effect).hasTransition()) {
                                        clipDecoder.startTransition();
                                    } else {
                                        clipDecoder.advanceClip();
                                    }
                                } else {
                                    if (clipDecoder.callback != null) clipDecoder.callback.onFinished();
                                    clipDecoder.finished = true;
                                }
                            } else {
                                // relativeUs is the time within the current clip on the output
                                // timeline, and frames past endUs / playbackRate are not shown.
                                // With endUs 6_000_000 at rate 2.0, the limit is 3_000_000.
                                long relativeUs = bufferInfo.presentationTimeUs - clipDecoder.ptsOffsetUs;
                                boolean hasFrame = bufferInfo.size > 0 && relativeUs <= (long) (currentClip.endUs / currentClip.playbackRate);

                                // skipNextFrame only withholds onFrameTime for this one buffer;
                                // rendering still follows hasFrame at the release below.
                                if (clipDecoder.skipNextFrame) {
                                    clipDecoder.skipNextFrame = false;
                                } else if (hasFrame) {
                                    // Subtracting the scaled trim start gives the output time,
                                    // clamped to the clip offset. With offset 0, start 2_000_000
                                    // and rate 1, pts 2_500_000 gives 500_000, while pts 1_800_000
                                    // gives 0.
                                    clipDecoder.lastPresentationUs = Math.max(clipDecoder.bufferInfo.presentationTimeUs - (long) (currentClip.startUs / currentClip.playbackRate), clipDecoder.ptsOffsetUs);
                                    // isLoop marks a frame earlier than the trim start. Each such
                                    // frame bumps ptsOffsetUs by 1, so its clamped time differs
                                    // from the one before.
                                    boolean isLoop = clipDecoder.bufferInfo.presentationTimeUs < (long) (currentClip.startUs / currentClip.playbackRate);
                                    if (isLoop) clipDecoder.ptsOffsetUs += 1L; // Force difference on clip loop, even when frames repeat
                                    if (clipDecoder.callback != null) clipDecoder.callback.onFrameTime(clipDecoder.lastPresentationUs, isLoop);
                                } else if (relativeUs > (long) (currentClip.endUs / currentClip.playbackRate)) {
                                    currentClip.extractor.unselectTrack(clipDecoder.videoTrackIndex);
                                }
                                // The frame is rendered to the surface only when hasFrame is true;
                                // other buffers are just returned to the codec.
                                clipDecoder.decoder.releaseOutputBuffer(decoderStatus, hasFrame);
                            }
                            drainStatus = 2;
                        }
                    }
                }
                if (drainStatus != 0) result = true;
            } while (drainStatus == 1);
            // Feeds one sample per free input buffer until none is free or input has ended. The
            // method returns from inside this loop, so the final return is reached only when there
            // is no decoder.
            while (true) {
                VideoDecoder clipDecoder = videoDecoder;
                boolean fed = false;
                if (!clipDecoder.inputEnded) {
                    MediaClip clip = clipDecoder.clips.get(clipDecoder.clipIndex);
                    int sampleTrackIndex = clip.extractor.getSampleTrackIndex();
                    if (sampleTrackIndex < 0 || sampleTrackIndex == clipDecoder.videoTrackIndex) {
                        int decoderInputId = clipDecoder.decoder.dequeueInputBuffer(0);
                        if (decoderInputId >= 0) {
                            if (sampleTrackIndex >= 0) {
                                var sampleSize = clip.extractor.readSampleData(clipDecoder.decoder.getInputBuffer(decoderInputId), 0);
                                boolean isKeyFrame = (clip.extractor.getSampleFlags() & MediaExtractor.SAMPLE_FLAG_SYNC) != 0;
                                // Sample times are divided by playbackRate and shifted by the clip
                                // offset: offset 10_000_000, sample time 4_000_000 and rate 2.0
                                // give 12_000_000.
                                var ptsUsProcessed = clipDecoder.ptsOffsetUs + (long) (clip.extractor.getSampleTime() / clip.playbackRate);
                                clipDecoder.decoder.queueInputBuffer(decoderInputId, 0, sampleSize, ptsUsProcessed, (isKeyFrame ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0));
                                clip.extractor.advance();  //read next
                                fed = true;
                            } else {
                                // With no samples left, the end-of-stream flag is queued once, and
                                // inputEnded stops further feeding until advanceClip resets it.
                                clip.extractor.unselectTrack(clipDecoder.videoTrackIndex);
                                clipDecoder.inputEnded = true;
                                clipDecoder.decoder.queueInputBuffer(decoderInputId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            }
                        }
                    }
                }
                if (!fed) return result;
                result = true;
            }
        }
        return result;
    }

    /**
     * Builds the decoder over the clips, configures it onto inputSurface and starts it. With an
     * audio pipeline, it also builds, configures and starts an AudioDecoder over the same clips
     * and hands its output to the pipeline; in each case configure comes before start.
     */
    public void startDecoding(List<MediaClip> videoClips, Surface inputSurface) {
        videoDecoder = new VideoDecoder(videoClips, logger);
        videoDecoder.configureDecoder(inputSurface);
        if (!videoDecoder.decoderStarted) {
            videoDecoder.decoder.start();
            videoDecoder.decoderStarted = true;
        }
        if (audioPipeline != null) {
            audioPipeline.decoder = new AudioDecoder(videoClips, audioPipeline.logger);
            audioPipeline.decoder.configure();
            AudioDecoder audioDecoder = audioPipeline.decoder;
            if (!audioDecoder.started) {
                audioDecoder.codec.start();
                audioDecoder.started = true;
            }
            audioPipeline.decoderOutput = audioPipeline.decoder.output;
        }
    }

    /**
     * Starts the video encoder and then, with an audio pipeline, an audio encoder that writes into
     * the same muxer.
     */
    public void startEncoding(Muxer muxer, MediaFormat videoFormat) {
        videoEncoder = new VideoEncoder(muxer, logger);
        try {
            videoEncoder.configure(videoFormat);
            videoEncoder.start();
        } catch (MediaCodec.CodecException ex) {
            try {
                // Retry with a copy of the format that has no profile and level
                Method method = MediaFormat.class.getDeclaredMethod("getMap");
                method.setAccessible(true);
                Map<String, Object> map = (Map<String, Object>) method.invoke(videoFormat);
                var mediaFormat = new MediaFormat();
                if (map != null)
                    for (String key : map.keySet()) {
                        if (key.equals(MediaFormat.KEY_PROFILE) || key.equals(MediaFormat.KEY_LEVEL))
                            continue;

                        var val = map.get(key);
                        if (val instanceof Integer) {
                            mediaFormat.setInteger(key, (Integer) val);
                        } else if (val instanceof Float) {
                            mediaFormat.setFloat(key, (Float) val);
                        } else if (val instanceof Long) {
                            mediaFormat.setLong(key, (Long) val);
                        } else if (val instanceof String) {
                            mediaFormat.setString(key, (String) val);
                        }
                    }
                try {
                    videoEncoder.release();
                    videoEncoder.configure(mediaFormat);
                    videoEncoder.start();
                } catch (MediaCodec.CodecException retry) {
                    // Retry once more with a size the encoder supports
                    var mime = videoFormat.getString(MediaFormat.KEY_MIME);
                    var width = videoFormat.getInteger(MediaFormat.KEY_WIDTH);
                    var height = videoFormat.getInteger(MediaFormat.KEY_HEIGHT);
                    // A format without a MIME type is clamped as AVC.
                    Size newSize = MediaUtils.clampSize(mime != null ? mime : VideoCodecType.AVC.mimeType, width, height);
                    videoFormat.setInteger(MediaFormat.KEY_WIDTH, newSize.getWidth());
                    videoFormat.setInteger(MediaFormat.KEY_HEIGHT, newSize.getHeight());
                    videoEncoder.release();
                    videoEncoder.configure(videoFormat);
                    videoEncoder.start();
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                //skip
            }
        }
        if (audioPipeline != null) {
            AudioEncoder audioEncoder = new AudioEncoder(muxer, 1.0F, false, audioPipeline.logger);
            audioPipeline.encoder = audioEncoder;
            MediaFormat outputFormat = audioPipeline.outputFormat;
            MediaCodec codec;
            try {
                // The audio encoder's MIME type comes from the pipeline's output format, and a
                // creation failure is rethrown unchecked.
                codec = audioEncoder.codec = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.input.encoder = audioEncoder.codec;
            if (!audioEncoder.started) {
                audioEncoder.codec.start();
                audioEncoder.started = true;
            }
            audioPipeline.encoderInput = audioPipeline.encoder.input;
        }
    }
}
