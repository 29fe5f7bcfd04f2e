package com.obrora.cropiwa.g;

import android.net.Uri;

/**
 * Where and at what size a crop is saved (JPEG). A size of 0 keeps the image's own pixels.
 */
public class d_2 {

    public final Uri destination;
    public final int width;
    public final int height;

    private d_2(Uri destination, int width, int height) {
        this.destination = destination;
        this.width = width;
        this.height = height;
    }

    public static class a_2 {

        private final Uri destination;
        private int width;
        private int height;

        public a_2(Uri destination) {
            this.destination = destination;
        }

        /**
         * Output size in pixels.
         */
        public a_2 b(int width, int height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public d_2 a() {
            return new d_2(destination, width, height);
        }
    }
}
