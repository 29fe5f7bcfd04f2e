package com.obrora.cropiwa.config;

import android.net.Uri;

/**
 * Where and at what size a crop is saved (JPEG). A size of 0 keeps the image's own pixels.
 */
public class CropIwaSaveConfig {

    public final Uri destination;
    public final int width;
    public final int height;

    private CropIwaSaveConfig(Uri destination, int width, int height) {
        this.destination = destination;
        this.width = width;
        this.height = height;
    }

    public static class Builder {

        private final Uri destination;
        private int width;
        private int height;

        public Builder(Uri destination) {
            this.destination = destination;
        }

        /**
         * Output size in pixels.
         */
        public Builder setSize(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public CropIwaSaveConfig build() {
            return new CropIwaSaveConfig(destination, width, height);
        }
    }
}
