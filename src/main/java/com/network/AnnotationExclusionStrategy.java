package com.network;

import com.google.gson.b_2;
import com.google.gson.c_2;

class AnnotationExclusionStrategy implements b_2 {

    @Override
    public boolean shouldSkipClass(Class<?> c) {
        return false;
    }

    /**
     * Any field carrying the Exclude annotation is skipped; no class is ever skipped.
     */
    @Override
    public boolean shouldSkipField(c_2 f) {
        return f.a(Exclude.class) != null;
    }
}
