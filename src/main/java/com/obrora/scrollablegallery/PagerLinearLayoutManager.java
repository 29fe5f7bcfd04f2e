/*
 * Lays out gallery pages using a LinearLayoutManager whose extra layout space is fixed at 6 pixels
 * beyond the visible area, whatever the scroll state. The gallery view installs it and casts to it
 * to query visible positions.
 */
package com.obrora.scrollablegallery;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class PagerLinearLayoutManager extends LinearLayoutManager {

    public PagerLinearLayoutManager(Context context) {
        super(context);
    }

    public PagerLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected int getExtraLayoutSpace(RecyclerView.State state) {
        return 6;
    }
}
