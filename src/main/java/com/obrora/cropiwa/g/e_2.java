package com.obrora.cropiwa.g;

/**
 * Where a newly loaded image is placed under the crop frame: covering the whole frame, or fitting
 * inside it.
 */
public enum e_2 {
    CENTER_CROP,
    CENTER_INSIDE
}
