/*
 * Lists the user's fans as one text row each, built by ProfileFragment.describe, and shows the
 * empty view when there are none. onCreateView wires the adapter and the tap handler, binds
 * whatever FansManager already holds, then starts a fetch. The FansFetchedEvent subscriber rebinds
 * when that fetch ends, but only while the fragment is between onStart and onStop, since
 * registration follows those calls. bind copies the manager's list into fans, so a row's position
 * is also that profile's index in fans for the tap handler.
 */
package com.screens.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.events.FansFetchedEvent;
import com.localhookupdating.android.R;
import com.managers.FansManager;
import com.ui.activities.MainMenuActivity;
import com.zentera.Profile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The fans tab: the people who liked the user, as FansManager holds them. A tap opens the profile.
 */
public class FansFragment extends Fragment {

    private ListView listView;
    private View emptyView;
    private ArrayAdapter<String> adapter;
    private List<Profile> fans = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_list, container, false);
        ((TextView) view.findViewById(R.id.list_title)).setText(R.string.screens_fans_title);
        emptyView = view.findViewById(R.id.list_empty);
        listView = view.findViewById(R.id.list_view);
        // The adapter gets its own empty list; bind is what fills it.
        adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                ((MainMenuActivity) getActivity()).showFragment(ProfileFragment.newInstance(fans.get(position)));
            }
        });
        // Runs after adapter and emptyView are assigned, since bind uses both; cached fans show at
        // once instead of waiting for the fetch.
        bind();
        // Refreshed when the fetch posts FansFetchedEvent.
        FansManager.getInstance().fetch(getContext().getApplicationContext());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * MAIN thread mode because bind changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFansFetched(FansFetchedEvent event) {
        bind();
    }

    /**
     * The null check covers calls made before onCreateView has run.
     */
    public void scrollToTop() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    private void bind() {
        // A null list from the manager becomes an empty one, which shows the empty view.
        fans = FansManager.getInstance().getData() != null ? new ArrayList<>(FansManager.getInstance().getData()) : new ArrayList<Profile>();
        // Clearing first keeps repeated binds from duplicating rows.
        adapter.clear();
        for (Profile fan : fans) {
            adapter.add(ProfileFragment.describe(fan));
        }
        emptyView.setVisibility(fans.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
