package com.screens.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.conversations.ConversationManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.localhookupdating.android.R;
import com.ui.activities.MainMenuActivity;
import com.zenmenia.FirebaseConversation;
import com.zentera.Profile;

/**
 * The chat with one person, given in ".userProfileExtra": their picture and name (a tap opens the
 * profile) and the conversation ConversationManager holds with them. ".gotoProfile" true also
 * opens the profile on top, once.
 */
public class ChatDetailFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_detail, container, false);
        final Profile profile = getProfile();
        ((TextView) view.findViewById(R.id.chat_name)).setText(profile.getName());
        if (profile.getImages() != null && !profile.getImages().isEmpty()) {
            ((SimpleDraweeView) view.findViewById(R.id.chat_picture)).setImageURI(profile.getImages().get(0).getUrl());
        }
        view.findViewById(R.id.chat_header).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openProfile();
            }
        });

        FirebaseConversation conversation = getConversation();
        TextView lastMessage = view.findViewById(R.id.chat_last_message);
        if (conversation != null && conversation.lastMessage != null && !conversation.lastMessage.isEmpty()) {
            lastMessage.setText(conversation.lastMessage);
        } else {
            lastMessage.setText(String.format(getString(R.string.screens_say_hi_to_x), profile.getName()));
        }

        if (Boolean.TRUE.equals(getArguments().getSerializable(".gotoProfile"))) {
            getArguments().remove(".gotoProfile");
            // Posted: the navigator cannot start a new transaction while this one runs.
            view.post(new Runnable() {
                @Override
                public void run() {
                    openProfile();
                }
            });
        }
        return view;
    }

    public Profile getProfile() {
        return (Profile) getArguments().getSerializable(".userProfileExtra");
    }

    /**
     * The conversation with this profile, or null when there is none yet.
     */
    public FirebaseConversation getConversation() {
        if (ConversationManager.getInstance().getData() != null) {
            for (FirebaseConversation conversation : ConversationManager.getInstance().getData()) {
                if (getProfile().getId().equals(conversation.getOtherId())) {
                    return conversation;
                }
            }
        }
        return null;
    }

    private void openProfile() {
        if (getActivity() instanceof MainMenuActivity) {
            ((MainMenuActivity) getActivity()).showFragment(ProfileFragment.newInstance(getProfile()));
        }
    }
}
