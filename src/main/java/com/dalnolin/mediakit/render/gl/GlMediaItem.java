/*
 * Holds one media entry's id, media Uri, optional icon bitmap and icon Uri, and its filter
 * settings, assembled through a mutable Builder and read back through getters.
 */
package com.dalnolin.mediakit.render.gl;

import android.graphics.Bitmap;
import android.net.Uri;

import com.dalnolin.mediakit.render.filter.GlFilterConfig;

public final class GlMediaItem {

    public final String mMediaId;
    public final Uri mMediaUri;
    public final Bitmap mIcon;
    public final Uri mIconUri;

    /**
     * getConfig returns this same object, whose map stays mutable through getConfigs, so the
     * item's settings can still change after build.
     */
    public final GlFilterConfig mConfig;

    public GlMediaItem(String mediaId, Uri mediaUri, Bitmap icon, Uri iconUri, GlFilterConfig config) {
        mMediaId = mediaId;
        mMediaUri = mediaUri;
        mIcon = icon;
        mIconUri = iconUri;
        mConfig = config;
    }

    public GlFilterConfig getConfig() {
        return mConfig;
    }

    public Bitmap getIconBitmap() {
        return mIcon;
    }

    public Uri getIconUri() {
        return mIconUri;
    }

    public String getMediaId() {
        return mMediaId;
    }

    public Uri getMediaUri() {
        return mMediaUri;
    }

    @Override
    public String toString() {
        // Prints the id, media Uri and icon Uri only, leaving out the bitmap and config; a null
        // field appears as the text null.
        return new StringBuilder()
                .append(mMediaId)
                .append(", ")
                .append(mMediaUri)
                .append(", ")
                .append(mIconUri)
                .toString();
    }

    public final static class Builder {
        public String mMediaId;
        public Uri mMediaUri;
        public Bitmap mIcon;
        public Uri mIconUri;
        /**
         * Defaults to an empty filter config so items built without setConfig still get a non-null
         * config; setConfig(null) overrides this.
         */
        public GlFilterConfig mConfig = new GlFilterConfig.Builder().build();

        /**
         * Fields never set stay null; nothing is validated here.
         */
        public GlMediaItem build() {
            return new GlMediaItem(mMediaId, mMediaUri, mIcon, mIconUri, mConfig);
        }

        public Builder setMediaId(String mediaId) {
            this.mMediaId = mediaId;
            return this;
        }

        public Builder setMediaUri(Uri uri) {
            this.mMediaUri = uri;
            return this;
        }

        public Builder setIconBitmap(Bitmap icon) {
            this.mIcon = icon;
            return this;
        }

        public Builder setIconUri(Uri iconUri) {
            this.mIconUri = iconUri;
            return this;
        }

        public Builder setConfig(GlFilterConfig config) {
            this.mConfig = config;
            return this;
        }
    }
}
