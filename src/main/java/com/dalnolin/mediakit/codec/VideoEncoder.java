/*
 * Wraps a video MediaCodec encoder that is fed through an input surface; Transcoder drains its
 * output into the muxer and reads endOfStream and lastPtsUs.
 */
package com.dalnolin.mediakit.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.dalnolin.mediakit.log.Logger;

import java.io.IOException;

public class VideoEncoder {

    public Surface inputSurface;
    public MediaCodec codec;
    public boolean started;
    public Muxer muxer;
    public MediaFormat outputFormat;
    public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    public boolean endOfStream;
    public float speed = 1;
    public long lastPtsUs;

    public VideoEncoder(Muxer muxer, Logger logger) {
        this.muxer = muxer;
    }

    public void release() {
        if (codec != null) {
            // stop is called only after start has returned, and the codec is nulled so that
            // configure creates a fresh one.
            if (started)
                codec.stop();
            codec.release();
            codec = null;
        }
    }

    public void configure(MediaFormat outputFormat) {
        try {
            codec = MediaCodec.createEncoderByType(outputFormat.getString(MediaFormat.KEY_MIME));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        codec.configure(outputFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // An encoder's input surface can only be created between configure and start, so configure
        // creates it.
        inputSurface = codec.createInputSurface();
    }

    public void start() {
        if (!started) {
            codec.start();
            started = true;
        }
    }

}
