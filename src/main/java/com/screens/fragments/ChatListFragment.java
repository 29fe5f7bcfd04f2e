/*
 * Lists the conversations for one of two tabs and opens the chat for a tapped one. bind rebuilds
 * two parallel lists from ConversationManager's data, shown holding the conversations and the
 * adapter their names, so index i of each is the same conversation. It runs on creation, on each
 * filter tap and on each conversation event EventBus delivers between onStart and onStop.
 * onCreateView also starts a fetch, whose ConversationsFetchedEvent triggers the refresh. A tap
 * resolves the other person's Profile from CentralProfilesCache, fetching and caching it when
 * absent, before showing ChatDetailFragment.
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

import com.conversations.ConversationManager;
import com.events.ConversationsAddedEvent;
import com.events.ConversationsFetchedEvent;
import com.events.ConversationsUpdatedEvent;
import com.localhookupdating.android.R;
import com.ui.activities.MainMenuActivity;
import com.zenmenia.FirebaseConversation;
import com.zentera.CentralProfilesCache;
import com.zentera.Profile;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.List;

/**
 * The chat tab: the conversations ConversationManager holds, split in two lists. 0 = messages
 * (matches), 1 = requests (people the user has not matched). The argument ".conversationStartExtra"
 * picks the list shown first. A tap opens the chat with that person.
 */
public class ChatListFragment extends Fragment {

    private ListView listView;
    private View emptyView;
    private ArrayAdapter<String> adapter;
    /**
     * Same order as the adapter's names; getView and onItemClick read it by row position, so the
     * two are only changed together in bind.
     */
    private List<FirebaseConversation> shown = new ArrayList<>();
    private int list = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen_list, container, false);
        ((TextView) view.findViewById(R.id.list_title)).setText(R.string.screens_chat_title);
        view.findViewById(R.id.list_filters).setVisibility(View.VISIBLE);
        view.findViewById(R.id.list_filter_messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A filter tap switches the list and rebuilds the rows at once from the data
                // already held.
                list = 0;
                bind();
            }
        });
        view.findViewById(R.id.list_filter_requests).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                list = 1;
                bind();
            }
        });
        emptyView = view.findViewById(R.id.list_empty);
        listView = view.findViewById(R.id.list_view);
        // ArrayAdapter puts each name into text1; getView adds the conversation's last message to
        // text2 of the same two-line row.
        adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<String>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text2)).setText(shown.get(position).lastMessage);
                return row;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                openConversation(shown.get(position));
            }
        });

        // Read each time the view is built, so a push can ask for the requests list.
        if (getArguments() != null) {
            list = getArguments().getInt(".conversationStartExtra", 0);
            // Removed after reading, so a later rebuild of the view finds no key and resets list
            // to 0, the messages list.
            getArguments().remove(".conversationStartExtra");
        }
        bind();
        // The list is shown at once and refreshed when the fetch posts ConversationsFetchedEvent.
        ConversationManager.getInstance().fetch(getContext().getApplicationContext());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so events posted while stopped are not delivered here;
        // the next bind comes with a rebuild or the next event.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsFetched(ConversationsFetchedEvent event) {
        bind();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsAdded(ConversationsAddedEvent event) {
        bind();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConversationsUpdated(ConversationsUpdatedEvent event) {
        bind();
    }

    public void scrollToTop() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    private void bind() {
        // Nothing to fill before onCreateView has built the adapter.
        if (adapter == null) {
            return;
        }
        shown.clear();
        adapter.clear();
        List<FirebaseConversation> conversations = ConversationManager.getInstance().getData();
        if (conversations != null) {
            for (FirebaseConversation conversation : conversations) {
                // Hidden conversations appear in neither list.
                if (conversation.hidden) {
                    continue;
                }
                Profile other = CentralProfilesCache.getInstance().getProfile(conversation.getOtherId());
                // A conversation is a request only when the other profile is cached and not
                // matched; one whose profile is not cached falls in the messages list. With list
                // 1, request must be true for a row to be added.
                boolean request = other != null && !other.isMatched();
                if (request == (list == 1)) {
                    shown.add(conversation);
                    adapter.add(conversation.getName());
                }
            }
        }
        // The empty view shows whenever the chosen list has no rows.
        emptyView.setVisibility(shown.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void openConversation(FirebaseConversation conversation) {
        // The cached profile is used first; otherwise it is fetched, cached, then opened, and an
        // unavailable profile leaves the tap without effect.
        Profile other = CentralProfilesCache.getInstance().getProfile(conversation.getOtherId());
        if (other != null) {
            openChat(other);
        } else {
            MainMenuActivity.fetchProfile(getContext(), conversation.getOtherId(), new MainMenuActivity.ProfileFetchCallback() {
                @Override
                public void onProfileUnavailable() {
                }

                @Override
                public void onProfileLoaded(Profile profile) {
                    CentralProfilesCache.getInstance().addProfileToCache(getContext(), profile);
                    openChat(profile);
                }
            });
        }
    }

    private void openChat(Profile profile) {
        // Only MainMenuActivity can show the chat; elsewhere the tap ends here.
        if (!(getActivity() instanceof MainMenuActivity)) {
            return;
        }
        ChatDetailFragment fragment = new ChatDetailFragment();
        Bundle args = new Bundle();
        // The only argument, so the chat does not open the profile on top.
        args.putSerializable(".userProfileExtra", profile);
        fragment.setArguments(args);
        ((MainMenuActivity) getActivity()).showFragment(fragment);
    }
}
