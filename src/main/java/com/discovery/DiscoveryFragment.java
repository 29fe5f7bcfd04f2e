/*
 * Builds the discovery list each time the view is created. It copies CentralProfilesCache's
 * profiles into two parallel lists, leaving out the user's own profile and deleted ones: profiles
 * for taps and rows for display. A tap asks MainMenuActivity to show the ProfileFragment for the
 * profile at the same position. The list is not refreshed if the cache changes while the view is
 * shown.
 */
package com.discovery;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.localhookupdating.android.R;
import com.screens.fragments.ProfileFragment;
import com.ui.activities.MainMenuActivity;
import com.zentera.AppUserManager;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;

import java.util.ArrayList;
import java.util.List;

/**
 * The discovery tab: the other profiles the app knows (CentralProfilesCache), listed by name and
 * age. A tap opens the profile.
 */
public class DiscoveryFragment extends Fragment {

    private ListView listView;
    /**
     * Kept in the same order as the adapter rows, so a row's position indexes its profile.
     */
    private List<Profile> profiles = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_list, container, false);
        ((TextView) view.findViewById(R.id.list_title)).setText(R.string.screens_discovery_title);
        listView = view.findViewById(R.id.list_view);

        // With no signed-in profile, myId is null, equals never matches, and no profile is skipped
        // as the user's own.
        String myId = AppUserManager.getInstance().getProfile() != null ? AppUserManager.getInstance().getProfile().getId() : null;
        List<String> rows = new ArrayList<>();
        // Cleared because a new view for the same fragment would otherwise append duplicates.
        profiles.clear();
        // Locks the cached map itself, so code that synchronizes on the same map cannot change it
        // during the loop.
        synchronized (CentralProfilesCache.getInstance().getCachedProfiles()) {
            for (Profile profile : CentralProfilesCache.getInstance().getCachedProfiles().values()) {
                if (!profile.getId().equals(myId) && !profile.isDeleted()) {
                    profiles.add(profile);
                    rows.add(ProfileFragment.describe(profile));
                }
            }
        }
        listView.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, rows));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((MainMenuActivity) getActivity()).showFragment(ProfileFragment.newInstance(profiles.get(position)));
            }
        });
        // The empty label shows only when no profile passed the filter.
        view.findViewById(R.id.list_empty).setVisibility(profiles.isEmpty() ? View.VISIBLE : View.GONE);
        return view;
    }

    public void scrollToTop() {
        // Null before onCreateView has run, so an earlier call does nothing.
        if (listView != null) {
            listView.setSelection(0);
        }
    }
}
