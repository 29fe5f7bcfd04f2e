package com.zentera;

import android.content.Context;

import java.util.ArrayList;

/**
 * <b>DataManagerInterface</b>
 * <p>
 * This class is used for helping manage the data of the application;
 * </p>
 */

public interface DataManagerInterface<T> {

    public ArrayList<T> getData();

    /**
     * CentralProfilesCache.clean keeps only the profiles that some registered manager reports
     * here.
     */
    public boolean contains(String profileID);

    public void remove(Context context, String profileID);
}
