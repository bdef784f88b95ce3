/*
 * Plays a list of video clips through one ExoPlayer and draws each decoded frame with OpenGL,
 * applying a per-clip set of edits (crop, rotation, flips, fit mode, trim) before display. Public
 * calls keep two maps in step, media items and filter configs keyed by media id, and any change
 * that needs a new player goes through openVideo. openVideo only proceeds once the GL surface
 * exists; it queues resetSurface on the GL thread, which rebuilds the FrameQueue and then posts
 * reinitializePlayer to the UI thread so the new player can target the queue's input surface. The
 * inner FrameRenderer passes each frame from the player's callback thread to the GL thread under
 * one shared lock. It also raises the prepared, completion and error callbacks.
 */
package com.dalnolin.mediakit.render.gl;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Size;

import com.dalnolin.mediakit.codec.FrameQueue;
import com.dalnolin.mediakit.filter.Effect;
import com.dalnolin.mediakit.config.FilterConfig;
import com.dalnolin.mediakit.filter.GlFilterRenderer;
import com.dalnolin.mediakit.log.DefaultLogger;
import com.dalnolin.mediakit.render.filter.GlFilterConfig;
import com.dalnolin.mediakit.render.filter.GlFilterType;
import com.dalnolin.mediakit.util.MediaUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GlMergeVideoView extends GLSurfaceView {
    /**
     * One of the five AudioManager focus constants accepted by setAudioFocusRequest;
     * AUDIOFOCUS_NONE means focus is neither requested nor abandoned.
     */
    public int audioFocusType;
    /**
     * Session id kept across player rebuilds: the first player's id is stored here and handed to
     * every later player.
     */
    public int audioSession;
    /**
     * True between onSurfaceCreated and onPause; openVideo does nothing while it is false.
     */
    public boolean surfaceCreated;
    /**
     * Whether the caller asked for playback via start(); when false the frame callback pauses the
     * player right after its first frame.
     */
    public boolean playWhenReady;
    public float aspectRatio;
    /**
     * Volume to restore in start(); the player itself is kept at 0 until then.
     */
    public float volume;

    public SimpleExoPlayer player;
    public AudioManager audioManager;
    /**
     * Single renderer instance that serves as GL renderer and as every player listener.
     */
    public FrameRenderer renderer;
    /**
     * Frame pipeline the player decodes into; created and released only through resetSurface and
     * releaseSurface.
     */
    public FrameQueue surface;
    /**
     * Keyed by media id in a HashMap, so player positions follow the map's iteration order rather
     * than the order items were added.
     */
    public Map<String, MediaItem> mediaItemList;
    public Map<String, GlFilterConfig> configList;

    public PreparedListener onPreparedListener;
    public CompletionListener onCompletionListener;
    public ErrorListener onErrorListener;

    /**
     * Set by onRenderedFirstFrame and cleared after each frame handoff, so the
     * pause-after-first-frame step fires once per such event.
     */
    public boolean renderedFirstFrame;

    public GlMergeVideoView(Context context) {
        this(context, null);
    }

    public GlMergeVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceCreated = false;
        playWhenReady = false;
        volume = 0;

        mediaItemList = new HashMap<>();
        configList = new HashMap<>();

        renderedFirstFrame = false;

        aspectRatio = 0;
        audioFocusType = AudioManager.AUDIOFOCUS_GAIN;

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        renderer = new FrameRenderer();

        setEGLContextClientVersion(2);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Convenience overload that wraps one item in a list.
     */
    public void addMediaSource(GlMediaItem mediaSource) {
        addMediaSource(Collections.singletonList(mediaSource));
    }

    /**
     * Each item gets a default empty config when none is given, and clipRange may already reopen
     * the player per clipped item; the final openVideo covers items without a clip.
     */
    public void addMediaSource(List<GlMediaItem> mediaSourceList) {
        for (GlMediaItem mediaItem : mediaSourceList) {
            // The stored item is rebuilt from id and URI only; clip bounds are added afterwards by
            // clipRange.
            mediaItemList.put(mediaItem.getMediaId(), new MediaItem.Builder()
                    .setMediaId(mediaItem.getMediaId())
                    .setUri(mediaItem.getMediaUri())
                    .build());

            GlFilterConfig filterConfig = mediaItem.getConfig();
            configList.put(mediaItem.getMediaId(),
                    filterConfig == null ? new GlFilterConfig.Builder().build() : filterConfig);

            clipRange(mediaItem.getMediaId());
        }
        openVideo();
    }

    /**
     * Clears the player's list too, so indexes there stay aligned with the now empty maps.
     */
    public void clearMediaSource() {
        if (player != null) {
            player.clearMediaItems();
        }
        configList.clear();
        mediaItemList.clear();
    }

    public void current(String mediaId) {
        if (player != null) {
            // An id not in the map yields 0, so an unknown id jumps to the first item.
            int index = toMediaIndex(mediaId);
            if (index >= 0) {
                player.seekToDefaultPosition(index);
                player.play();
            }
        }
    }

    public String currentMediaItem() {
        if (player != null) {
            MediaItem mediaItem = player.getCurrentMediaItem();
            if (mediaItem != null) {
                return mediaItem.mediaId;
            }
        }
        return "";
    }

    public void openVideo() {
        // Without a created GL surface there is nothing to render into; onSurfaceCreated calls
        // this again later.
        if (mediaItemList.size() != 0 && surfaceCreated) {
            if (audioFocusType != AudioManager.AUDIOFOCUS_NONE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioManager.requestAudioFocus(new AudioFocusRequest.Builder(audioFocusType)
                            .setAudioAttributes(new android.media.AudioAttributes.Builder()
                                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                                    .build())
                            .build());
                } else {
                    audioManager.requestAudioFocus(null,
                            AudioManager.STREAM_MUSIC,
                            audioFocusType);
                }
            }

            // Surface work must run on the GL thread, which queueEvent targets.
            queueEvent(this::resetSurface);
        }
    }

    public void pause() {
        if (player != null) {
            // Muting as well as pausing keeps the pause-after-first-frame preview silent; start()
            // restores the saved volume.
            player.setVolume(0);
            player.pause();
        }
        playWhenReady = false;
    }

    public void removeMediaSource(String mediaSource) {
        removeMediaSource(Collections.singletonList(mediaSource));
    }

    public void removeMediaSource(List<String> mediaSourceList) {
        // Indexes are recomputed on each pass because every removal shifts the map's order.
        for (int i = 0; i < mediaSourceList.size(); i++) {
            // The item's place in the player, taken while the map still holds it
            int index = toMediaIndex(mediaSourceList.get(i));
            MediaItem removed = mediaItemList.remove(mediaSourceList.get(i));
            configList.remove(mediaSourceList.get(i));

            // Items missing from the map are skipped, so the player is never asked to remove a
            // default index.
            if (player != null && removed != null) {
                player.removeMediaItem(index);
            }
        }
    }

    public void resume() {
        openVideo();
    }

    /**
     * If no player exists yet, the flag alone is recorded, and the frame callback will not pause
     * the player it later builds.
     */
    public void start() {
        if (player != null) {
            player.setVolume(volume);
            player.play();
        }
        playWhenReady = true;
    }

    /**
     * Same as suspend but also clears the play intent, so a later rebuild shows only a paused
     * first frame.
     */
    public void stopPlayback() {
        if (player != null) {
            releasePlayer();
            queueEvent(this::releaseSurface);
        }
        playWhenReady = false;
    }

    /**
     * Keeps playWhenReady, so when the surface is recreated the player resumes in the same play
     * state.
     */
    public void suspend() {
        if (player != null) {
            releasePlayer();
            queueEvent(this::releaseSurface);
        }
    }

    public void setAudioFocusRequest(int focusGain) {
        if (focusGain != AudioManager.AUDIOFOCUS_NONE
                && focusGain != AudioManager.AUDIOFOCUS_GAIN
                && focusGain != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                && focusGain != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                && focusGain != AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE) {
            throw new IllegalArgumentException("Illegal audio focus type " + focusGain);
        }

        audioFocusType = focusGain;
    }

    /**
     * Applies the new edits to the shared surface at once, then clipRange reopens the player if a
     * trim is set; the restart makes playback show the change from the item's start.
     */
    public void setFilter(String mediaId, GlFilterConfig filterConfig) {
        configList.put(mediaId, filterConfig);
        applyFilter(mediaId);

        clipRange(mediaId);

        if (player != null) {
            player.seekToDefaultPosition();
            player.play();
        }
    }

    public void setMediaSource(GlMediaItem mediaSource) {
        clearMediaSource();
        addMediaSource(mediaSource);
    }

    public void setMediaSource(List<GlMediaItem> mediaSourceList) {
        clearMediaSource();
        addMediaSource(mediaSourceList);
    }

    public void setOnCompletionListener(CompletionListener listener) {
        onCompletionListener = listener;
    }

    public void setOnErrorListener(ErrorListener listener) {
        onErrorListener = listener;
    }

    public void setOnPreparedListener(PreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume);
        }
        this.volume = volume;
    }

    public void seekTo(long position) {
        if (player != null && player.getCurrentMediaItem() != null) {
            // Negative positions are clamped to 0; the position is within the current item.
            player.seekTo(Math.max(position, 0));
            player.play();
        }
    }

    public void seekTo(String mediaId, long position) {
        // The map check ensures the index comes from a real id instead of the fallback 0.
        if (player != null && mediaItemList.get(mediaId) != null) {
            int index = toMediaIndex(mediaId);
            player.seekTo(index, Math.max(position, 0));
            player.play();
        }
    }

    public int getAudioSessionId() {
        // Returns 0 when no session has been assigned yet.
        if (audioSession != C.AUDIO_SESSION_ID_UNSET) {
            return audioSession;
        } else {
            return 0;
        }
    }

    public int getCurrentMediaIndex() {
        if (player != null) {
            return player.getCurrentWindowIndex();
        } else {
            return 0;
        }
    }

    public long getCurrentPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        } else {
            return 0;
        }
    }

    public long getCurrentPosition(String mediaId) {
        if (player != null) {
            // Only the current item has a playback position; any other id reports 0.
            return mediaId.equals(currentMediaItem()) ? player.getCurrentPosition() : 0;
        } else {
            return 0;
        }
    }

    /**
     * Returns the trimmed length when a clip is set, for example a 4000 ms file clipped 1000 to
     * 5000 gives min(5000, 4000) - max(1000, 0) = 3000; -1 means the id is unknown or has no URI.
     */
    public long getDuration(String mediaId) {
        MediaItem mediaItem = mediaItemList.get(mediaId);
        GlFilterConfig config = configList.get(mediaId);
        if (mediaItem != null && mediaItem.playbackProperties != null) {
            long duration = MediaUtils.getDurationMs(getContext(), mediaItem.playbackProperties.uri);
            Map<GlFilterType, FilterConfig> configs = config.getConfigs();
            if (configs.containsKey(GlFilterType.EDITOR_CLIP)) {
                FilterConfig.ClipConfig clipConfig = (FilterConfig.ClipConfig) configs.get(GlFilterType.EDITOR_CLIP);
                duration = Math.min(clipConfig.endMs, duration) - Math.max(clipConfig.startMs, 0);
            }
            return duration;
        }
        return -1;
    }

    /**
     * Reports full file lengths read from each URI, ignoring any clip config, and leaves out items
     * without a URI.
     */
    public Map<String, Long> getDurationList() {
        Map<String, Long> result = new HashMap<>();

        for (MediaItem mediaItem : mediaItemList.values()) {
            if (mediaItem.playbackProperties != null) {
                result.put(
                        mediaItem.mediaId,
                        MediaUtils.getDurationMs(getContext(), mediaItem.playbackProperties.uri));
            }
        }
        return result;
    }

    /**
     * Reads the size from the file on every call; -1 when the id is unknown or the size cannot be
     * read.
     */
    public int getHeight(String mediaId) {
        MediaItem mediaItem = mediaItemList.get(mediaId);
        if (mediaItem != null && mediaItem.playbackProperties != null) {
            Size size = MediaUtils.getVideoSize(getContext(), mediaItem.playbackProperties.uri);
            return size != null ? size.getHeight() : -1;
        }
        return -1;
    }

    public int getMediaItemCount() {
        if (player != null) {
            return player.getMediaItemCount();
        } else {
            return 0;
        }
    }

    public int getWidth(String mediaId) {
        MediaItem mediaItem = mediaItemList.get(mediaId);
        if (mediaItem != null && mediaItem.playbackProperties != null) {
            Size size = MediaUtils.getVideoSize(getContext(), mediaItem.playbackProperties.uri);
            return size != null ? size.getWidth() : -1;
        }
        return -1;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    /**
     * Only a real change triggers a new layout pass, which then goes through onMeasure.
     */
    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    /**
     * Changes nothing while no surface exists; the surface is shared by all items, so this sets up
     * display for a single clip at a time.
     */
    private void applyFilter(String mediaId) {
        GlFilterConfig filterConfig = configList.get(mediaId);
        if (surface != null && filterConfig != null) {
            Map<GlFilterType, FilterConfig> configs = filterConfig.getConfigs();

            // Starts from the source size, for example 1920x1080 gives about 1.778.
            float ratio = 1.0f * getWidth(mediaId) / getHeight(mediaId);
            if (configs.containsKey(GlFilterType.EDITOR_CROP)) {
                FilterConfig.CropConfig cropConfig = (FilterConfig.CropConfig) configs.get(GlFilterType.EDITOR_CROP);
                // A crop replaces the source ratio with the crop rectangle's own ratio.
                ratio = 1.0f * cropConfig.width / cropConfig.height;
            }
            if (configs.containsKey(GlFilterType.EDITOR_ROTATE)) {
                FilterConfig.FilterValueConfig valueConfig =
                        (FilterConfig.FilterValueConfig) configs.get(GlFilterType.EDITOR_ROTATE);
                int rotate = (int) valueConfig.value;

                surface.setRotation(rotate);

                if (rotate == 90 || rotate == 270) {
                    // Quarter turns swap width and height, so 1.778 becomes about 0.5625.
                    ratio = 1 / ratio;
                }
            }
            setAspectRatio(ratio);

            if (configs.containsKey(GlFilterType.EDITOR_FLIP_VERTICAL)) {
                FilterConfig.FilterValueConfig valueConfig =
                        (FilterConfig.FilterValueConfig) configs.get(GlFilterType.EDITOR_FLIP_VERTICAL);
                boolean flip = (boolean) valueConfig.value;

                surface.setFlipVertical(flip);
            }

            if (configs.containsKey(GlFilterType.EDITOR_FLIP_HORIZONTAL)) {
                FilterConfig.FilterValueConfig valueConfig =
                        (FilterConfig.FilterValueConfig) configs.get(GlFilterType.EDITOR_FLIP_HORIZONTAL);
                boolean flip = (boolean) valueConfig.value;

                surface.setFlipHorizontal(flip);
            }

            if (configs.containsKey(GlFilterType.EDITOR_FITMODE)) {
                FilterConfig.FilterValueConfig valueConfig =
                        (FilterConfig.FilterValueConfig) configs.get(GlFilterType.EDITOR_FITMODE);
                boolean fitMode = (boolean) valueConfig.value;

                surface.setFitMode(fitMode);
            }

            if (configs.containsKey(GlFilterType.EDITOR_TIMESCALE)) {

            }

            if (configs.containsKey(GlFilterType.EDITOR_MUTE)) {
            }

            if (configs.containsKey(GlFilterType.EDITOR_PITCH_CHANGE)) {

            }

            // A new filter renderer is built from the whole config on every call.
            surface.setFilter(new GlFilterRenderer(getResources(), filterConfig));
        }
    }

    /**
     * Rebuilds the stored item with clip bounds taken from the config, keeping its id and URI; a
     * player reopen is triggered only when a clip was actually applied.
     */
    private void clipRange(String mediaId) {
        boolean reset = false;
        GlFilterConfig filterConfig = configList.get(mediaId);
        if (filterConfig != null) {
            Map<GlFilterType, FilterConfig> configs = filterConfig.getConfigs();
            FilterConfig.ClipConfig clipConfig = (FilterConfig.ClipConfig) configs.get(GlFilterType.EDITOR_CLIP);
            if (clipConfig != null) {

                MediaItem mediaItem = mediaItemList.get(mediaId);
                if (mediaItem != null) {

                    MediaItem.Builder builder = new MediaItem.Builder()
                            .setMediaId(mediaId)
                            .setClipStartPositionMs(clipConfig.startMs)
                            .setClipEndPositionMs(clipConfig.endMs);

                    if (mediaItem.playbackProperties != null) {
                        builder.setUri(mediaItem.playbackProperties.uri);
                    }

                    // The same key is replaced, so the item keeps its place in the map's order.
                    mediaItemList.put(mediaItem.mediaId, builder.build());

                    reset = true;
                }
            }
        }

        if (reset) {
            openVideo();
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // An aspect ratio of 0 means none has been set, and the view keeps the size its parent
        // gave.
        if (aspectRatio != 0) {
            float width = getMeasuredWidth();
            float height = getMeasuredHeight();
            float viewRatio = width / height;
            // Relative mismatch between the wanted ratio and the measured one; for example a
            // 1080x1920 view (0.5625) and a 1.778 video give about 2.16.
            float delta = aspectRatio / viewRatio - 1;
            // Differences of one percent or less are ignored to avoid needless remeasuring.
            if (Math.abs(delta) > 0.01f) {
                // Only one dimension is replaced; the other keeps the size carried in its spec
                if (delta > 0) {
                    // The view is too tall for the content, so the height shrinks: 1080 / 1.778
                    // gives about 607.
                    heightMeasureSpec = (int) (width / aspectRatio);
                } else {
                    widthMeasureSpec = (int) (height * aspectRatio);
                }

                super.onMeasure(MeasureSpec.makeMeasureSpec(widthMeasureSpec, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(heightMeasureSpec, MeasureSpec.EXACTLY));
            }
        }
    }

    @Override
    public void onPause() {
        // Cleared before suspend so no openVideo can start until the GL surface is created again.
        surfaceCreated = false;
        suspend();
        super.onPause();
    }

    @Override
    public void onResume() {
        // super.onResume restarts the GL thread first; resume's openVideo only proceeds once
        // onSurfaceCreated has set the flag.
        super.onResume();

        resume();
    }

    /**
     * Needs surface to be non-null, which resetSurface ensures by building it before posting this
     * call.
     */
    private void initializePlayer() {
        player = new SimpleExoPlayer.Builder(getContext()).build();

        if (audioSession != C.AUDIO_SESSION_ID_UNSET) {
            player.setAudioSessionId(audioSession);
        } else {
            audioSession = player.getAudioSessionId();
        }

        player.addListener(renderer);
        player.addAnalyticsListener(renderer);
        player.setVideoFrameMetadataListener(renderer);
        player.setVideoSurface(surface.inputSurface);
        // Misused-thread calls throw; the player is built on the UI thread by the posted
        // reinitializePlayer.
        player.setThrowsWhenUsingWrongThread(true);
        // Item order here comes from values(), matching the key order toMediaIndex uses on the
        // unchanged map.
        player.setMediaItems(new ArrayList<>(mediaItemList.values()));
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.CONTENT_TYPE_MOVIE).build(), false);
        // The player starts muted and always set to play, so a first frame reaches the screen even
        // when the caller has not called start().
        player.setVolume(0);

        // The first key corresponds to the item at player index 0, the one that plays first.
        applyFilter(new ArrayList<>(mediaItemList.keySet()).get(0));

        player.setPlayWhenReady(true);

        player.prepare();
    }

    private void reinitializePlayer() {
        releasePlayer();
        initializePlayer();
    }

    private void releasePlayer() {
        if (audioFocusType != AudioManager.AUDIOFOCUS_NONE) {
            // Focus is abandoned whenever a focus type is set, even if no request was made before.
            audioManager.abandonAudioFocus(null);
        }
        if (player != null) {
            // Volume is kept so start() restores it on the next player; a muted player's 0 (pause,
            // or a reopened player not yet started) is not kept.
            if (player.getVolume() > 0) volume = player.getVolume();
            // Pausing before release stops playback before the player is torn down; the field is
            // then cleared so other methods see no player.
            player.pause();
            player.release();
            player = null;
        }
    }

    private void initializeSurface() {
        // Each reset builds a fresh queue; initializePlayer takes its input surface from here.
        surface = new FrameQueue(new Effect(), new DefaultLogger());
        surface.setup();
    }

    // Runs on the GL thread; the player is rebuilt afterwards on the UI thread
    private void resetSurface() {
        // The view's lock is held across the release, rebuild and post so two queued resets cannot
        // overlap their swaps.
        synchronized (this) {
            releaseSurface();
            initializeSurface();
            // The player is bound to the UI thread, so it is rebuilt there rather than on the GL
            // thread.
            getHandler().post(this::reinitializePlayer);
        }
    }

    private void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Linear search over the map's current key order, returning 0 when the id is absent.
     */
    private int toMediaIndex(String mediaId) {
        List<String> idList = new ArrayList<>(mediaItemList.keySet());
        for (int i = 0; i < idList.size(); i++) {
            if (idList.get(i).equals(mediaId)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Moves frames from the player's video callback thread to the GL thread; frameReady is both
     * the handoff flag and the lock shared by drawing, frame arrival and item changes.
     */
    public class FrameRenderer implements GLSurfaceView.Renderer, Player.EventListener,
            AnalyticsListener, VideoFrameMetadataListener {
        public final AtomicBoolean frameReady = new AtomicBoolean();

        /**
         * Written on the GL thread by onSurfaceChanged and read only by onDrawFrame on the same
         * thread.
         */
        public Size surfaceSize;
        /**
         * Format of the most recent frame, written under the frameReady lock before the flag is
         * raised.
         */
        public Format format;

        @Override
        public void onDrawFrame(GL10 gl10) {
            synchronized (frameReady) {
                // Render requests without a pending frame draw nothing, so a redraw never repeats
                // a stale frame.
                if (frameReady.get()) {
                    surface.setInputSize(new Size(format.width, format.height));
                    surface.setOutputSize(surfaceSize);
                    surface.updateFrame();
                    // The flag is cleared only after drawing, and notifyAll wakes the waiting
                    // video callback so it can release the next frame.
                    surface.drawFrame(-1);
                    frameReady.set(false);

                    frameReady.notifyAll();
                }
            }
        }

        @Override
        public void onMediaItemTransition(MediaItem mediaItem, int reason) {
            synchronized (frameReady) {
                if (mediaItem != null) {
                    // Holding the frame lock means the new item's filter is not swapped in while a
                    // frame is being handed off or drawn.
                    applyFilter(mediaItem.mediaId);
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(int state) {
            // Raised each time the player reaches the ready state, including after later seeks.
            if (state == Player.STATE_READY) {
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(GlMergeVideoView.this);
                }
            } else if (state == Player.STATE_ENDED) {
                // On end the playlist rewinds to its first item, muted and marked not playing,
                // before listeners are told.
                if (player.getCurrentMediaItem() != null) {
                    playWhenReady = false;
                    player.setVolume(0);
                    player.seekToDefaultPosition(0);
                }

                if (onCompletionListener != null) {
                    onCompletionListener.onCompletion(GlMergeVideoView.this);
                }
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (onErrorListener != null) {
                // Passes only the numeric error type to the listener, not the exception.
                onErrorListener.onError(GlMergeVideoView.this, error.type);
            }
        }

        @Override
        public void onRenderedFirstFrame(EventTime eventTime, Object output, long renderTimeMs) {
            synchronized (frameReady) {
                renderedFirstFrame = true;
            }
        }

        @Override
        public void onVideoSizeChanged(EventTime eventTime, int width, int height,
                                       int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        }

        @Override
        public void onSurfaceChanged(GL10 gl10, int width, int height) {
            // Recorded so each drawn frame is scaled to the current GL surface size.
            surfaceSize = new Size(width, height);
        }

        @Override
        public void onSurfaceCreated(GL10 gl10, EGLConfig eglConfig) {
            // Setting the flag first lets this openVideo call pass its check and queue the surface
            // reset.
            surfaceCreated = true;
            openVideo();
        }

        @Override
        public void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs,
                                                  Format format, MediaFormat mediaFormat) {
            synchronized (frameReady) {
                this.format = format;

                // Hand the frame to the GL thread and wait briefly until it has been drawn
                GlMergeVideoView.this.requestRender();

                // Though render is requested before the flag is set, onDrawFrame needs this lock,
                // which is held until wait releases it, so the flag is always seen.
                frameReady.set(true);
                try {
                    // The wait is capped at 100 ms so a stalled GL thread cannot block the
                    // player's callback indefinitely.
                    frameReady.wait(100L);
                } catch (InterruptedException cause) {
                    throw new RuntimeException(cause);
                }

                // While not playing, pause again one frame after the first frame is shown
                if (!playWhenReady && renderedFirstFrame) {
                    // The delay is one frame interval, for example 30 fps gives 1000 / 30, about
                    // 33 ms.
                    getHandler().postDelayed(this::pausePlayer, (long) (1000.0f / this.format.frameRate));
                }

                renderedFirstFrame = false;
            }
        }

        private void pausePlayer() {
            // The player may have been released (stopPlayback, suspend) since this was posted
            if (player != null) player.pause();
        }
    }

    /**
     * Called when the playlist ends, after it has been rewound to the first item.
     */
    public interface CompletionListener {
        void onCompletion(GlMergeVideoView view);
    }

    /**
     * errorType is the player's exception type code.
     */
    public interface ErrorListener {
        void onError(GlMergeVideoView view, int errorType);
    }

    /**
     * Called each time the player reaches the ready state.
     */
    public interface PreparedListener {
        void onPrepared(GlMergeVideoView view);
    }
}
