package com.obrora.cropiwa.config;

/**
 * Where a newly loaded image is placed under the crop frame: covering the whole frame, or fitting
 * inside it.
 */
public enum InitialPosition {
    CENTER_CROP,
    CENTER_INSIDE
}
