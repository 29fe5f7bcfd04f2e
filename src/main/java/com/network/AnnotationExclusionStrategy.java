/*
 * A Gson exclusion rule that drops any field carrying the Exclude annotation and never skips whole
 * classes.
 */
package com.network;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

class AnnotationExclusionStrategy implements ExclusionStrategy {

    @Override
    public boolean shouldSkipClass(Class<?> c) {
        return false;
    }

    @Override
    public boolean shouldSkipField(FieldAttributes f) {
        return f.getAnnotation(Exclude.class) != null;
    }
}
