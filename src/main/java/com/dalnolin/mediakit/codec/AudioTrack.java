package com.dalnolin.mediakit.codec;

import android.media.MediaFormat;

import com.dalnolin.mediakit.log.Logger;

/**
 * The audio pipeline: the clips' sound is decoded (AudioDecoder), re-encoded in outputFormat
 * (AudioEncoder) and written to the muxer. Transcoder creates and starts both stages.
 */
public class AudioTrack {

    public final MediaFormat outputFormat;
    public final Logger logger;
    public AudioDecoder decoder;
    public AudioEncoder encoder;
    public AudioDecoder.Output decoderOutput;
    public AudioEncoder.Input encoderInput;

    public AudioTrack(MediaFormat outputFormat, Logger logger) {
        this.outputFormat = outputFormat;
        this.logger = logger;
    }

    /**
     * Finished once the encoder has ended, or at once when no clip has sound (clipIndex -1), so
     * the output then has no audio track.
     */
    public boolean isFinished() {
        return encoder != null && encoder.endOfStream || decoder != null && decoder.clipIndex < 0;
    }

    /**
     * One step of each stage, from the muxer end back to the extractor; true if any moved data.
     */
    public boolean processAudio() {
        if (decoder == null || encoder == null) return false;
        boolean moved = encoder.drain();
        if (decoderOutput.index >= 0) {
            moved |= encoderInput.write(decoderOutput);
            if (!decoderOutput.buffer.hasRemaining()) {
                decoder.releaseOutput();
            }
        } else if (decoderOutput.endOfStream && !encoderInput.endOfStream) {
            moved |= encoderInput.signalEndOfStream();
        }
        moved |= decoder.drainOutput();
        moved |= decoder.feedInput();
        return moved;
    }

    /**
     * Source time of the last written audio sample, as Transcoder.getVideoTimeUs counts video.
     */
    public long getAudioTimeUs() {
        return encoder == null ? 0 : (long) (encoder.lastPtsUs * encoder.speed);
    }

    public void release() {
        if (decoder != null) decoder.release();
        if (encoder != null) encoder.release();
    }
}
