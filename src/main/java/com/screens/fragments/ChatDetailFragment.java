/*
 * Shows one chat and sends to it, with the messages list as the state that the adapter, the send
 * paths and the loader share. onCreateView binds the header and greeting, wraps messages in an
 * ArrayAdapter, wires the send and picture buttons and calls loadMessages. send appends a local
 * message that has no id yet and POSTs it; on success it drops that copy and reloads, so the
 * server copy with its id replaces it. A picture goes from pickPicture to onActivityResult, then
 * the preview, then onActivityResult again, then sendPicture, which uploads before calling send.
 * getConversation searches ConversationManager on every call.
 */
package com.screens.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.conversations.ConversationManager;
import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.localhookupdating.android.R;
import com.network.APIRequest;
import com.network.APIRequestListener;
import com.network.BaseResponse;
import com.network.TypedAPIRequestListener;
import com.network.UploadPhotoManager;
import com.ui.activities.MainMenuActivity;
import com.ui.activities.PreviewPictureActivity;
import com.ui.activities.ViewPictureActivity;
import com.zenmenia.FirebaseConversation;
import com.zenmenia.FirebaseMessage;
import com.zenmenia.network.ImageData;
import com.zentera.AppUserManager;
import com.zentera.Profile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The chat with one person, given in ".userProfileExtra": their picture and name (a tap opens the
 * profile) and the conversation ConversationManager holds with them: its messages, oldest first,
 * a text field and a picture button (gallery, then PreviewPictureActivity, then the upload). A
 * message not yet on the backend has no id. ".gotoProfile" true also opens the profile on top, once.
 */
public class ChatDetailFragment extends Fragment {

    /** Request codes of the gallery and the preview; MainMenuActivity hands their results on. */
    private static final int PICK_PICTURE = 10, PREVIEW_PICTURE = 11;
    /** The ".pictureSource" of a picture taken from the gallery. */
    private static final int SOURCE_GALLERY = 1;

    /**
     * The rows the adapter shows, in order; onItemClick indexes it by list position. Entries with
     * a null id exist only here and have not been confirmed by the backend.
     */
    private final ArrayList<FirebaseMessage> messages = new ArrayList<>();
    private ArrayAdapter<FirebaseMessage> adapter;
    /**
     * Greeting or last message text, hidden by loadMessages once any message is in the list.
     */
    private TextView lastMessage;
    /**
     * Application context from onCreateView, passed to the requests and the upload in place of the
     * fragment's context.
     */
    private Context context;

    /** The reply of GET api/v2/conversations/{id}/messages. */
    static class MessagesData {
        /**
         * Gson fills this field from the JSON key messages inside the reply's data.
         */
        @SerializedName("messages")
        ArrayList<FirebaseMessage> messages;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_chat_detail, container, false);
        context = getContext().getApplicationContext();
        // Precondition: the arguments carry a Profile under ".userProfileExtra"; every later
        // getProfile call reads it again from there.
        final Profile profile = getProfile();
        ((TextView) view.findViewById(R.id.chat_name)).setText(profile.getName());
        // Only the first of the profile's images is shown; without images the picture view keeps
        // its layout default.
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
        lastMessage = view.findViewById(R.id.chat_last_message);
        // The conversation's last message is shown when it is non-empty; with no conversation or
        // an empty last message, the greeting string is formatted with the person's name instead.
        if (conversation != null && conversation.lastMessage != null && !conversation.lastMessage.isEmpty()) {
            lastMessage.setText(conversation.lastMessage);
        } else {
            lastMessage.setText(String.format(getString(R.string.screens_say_hi_to_x), profile.getName()));
        }

        adapter = new ArrayAdapter<FirebaseMessage>(getContext(), R.layout.chat_message_item, messages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses a recycled row when given one. The row's root must be a LinearLayout,
                // since bindMessage casts it to set gravity.
                View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.chat_message_item, parent, false);
                bindMessage(row, getItem(position));
                return row;
            }
        };
        ListView list = view.findViewById(R.id.chat_messages);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The adapter wraps this same list, so a list position indexes messages directly.
                // Only picture messages react to a tap.
                FirebaseMessage message = messages.get(position);
                if (FirebaseMessage.TYPE_IMAGE.equals(message.type)) {
                    // The picture is credited to the other person when they sent it and to the
                    // user otherwise, including local messages whose sender is unset.
                    startActivity(new Intent(getContext(), ViewPictureActivity.class).putExtra(".pictureUriExtra", message.content)
                            .putExtra(".userProfileExtra", profile.getId().equals(message.sender) ? profile : AppUserManager.getInstance().getProfile())
                            .putExtra(".timestampExtra", message.timestamp));
                }
            }
        });
        final EditText input = view.findViewById(R.id.chat_input);
        view.findViewById(R.id.chat_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Text is trimmed before the check and before sending, so "  hi " goes out as "hi"
                // and whitespace alone sends nothing; the field is cleared before the request
                // starts.
                if (!input.getText().toString().trim().isEmpty()) {
                    FirebaseMessage message = new FirebaseMessage();
                    message.content = input.getText().toString().trim();
                    input.setText("");
                    send(message);
                }
            }
        });
        view.findViewById(R.id.chat_add_picture).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickPicture();
            }
        });
        // Nothing can be sent before there is a conversation.
        view.findViewById(R.id.chat_compose).setVisibility(conversation == null ? View.GONE : View.VISIBLE);
        // Fetches once on creation; loadMessages itself returns early when there is no
        // conversation yet.
        loadMessages();

        if (Boolean.TRUE.equals(getArguments().getSerializable(".gotoProfile"))) {
            // Removed so the profile opens only the first time; a later rebuild of this view, for
            // example on returning from the profile, finds no flag.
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
        // Linear search by the other person's id on each call; the first matching conversation
        // wins, and null data counts as no conversation.
        if (ConversationManager.getInstance().getData() != null) {
            for (FirebaseConversation conversation : ConversationManager.getInstance().getData()) {
                if (getProfile().getId().equals(conversation.getOtherId())) {
                    return conversation;
                }
            }
        }
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a gallery pick the picture goes to PreviewPictureActivity, whose result returns
        // under PREVIEW_PICTURE; the extras carry the picture uri, its source, the profile and the
        // current time.
        if (requestCode == PICK_PICTURE && resultCode == Activity.RESULT_OK) {
            getActivity().startActivityForResult(new Intent(getContext(), PreviewPictureActivity.class)
                    .putExtra(".pictureUriExtra", data.getData().toString()).putExtra(".pictureSource", SOURCE_GALLERY)
                    .putExtra(".userProfileExtra", getProfile()).putExtra(".timestampExtra", System.currentTimeMillis()), PREVIEW_PICTURE);
        } else if (requestCode == PREVIEW_PICTURE && resultCode == Activity.RESULT_OK) {
            // An accepted preview returns the picture's uri in ".pictureUriExtra", which is then
            // uploaded and sent.
            sendPicture(Uri.parse(data.getStringExtra(".pictureUriExtra")));
        } else if (requestCode == PREVIEW_PICTURE && data != null && data.getIntExtra(".pictureSource", 0) == SOURCE_GALLERY) {
            // A preview left without OK that reports the gallery as its source reopens the gallery
            // for another pick.
            pickPicture();
        }
    }

    private void pickPicture() {
        // Any image type is accepted; the result comes back under PICK_PICTURE.
        getActivity().startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_PICTURE);
    }

    /** Shows the message at once, uploads the picture, then sends the message with the picture's url. */
    private void sendPicture(Uri picture) {
        final FirebaseMessage message = new FirebaseMessage();
        message.type = FirebaseMessage.TYPE_IMAGE;
        message.content = picture.toString();
        // Added before the upload with the local uri as content and no id, so the row shows the
        // local picture with its progress indicator at once.
        messages.add(message);
        adapter.notifyDataSetChanged();
        // The upload's result arrives on its worker thread.
        final Handler main = new Handler(Looper.getMainLooper());
        UploadPhotoManager.uploadFile(context, picture, "api/v2/conversations/" + getConversation().id + "/images", null,
                new UploadPhotoManager.UploadProgressListener() {
                    @Override
                    public void onUploadStarted() {
                    }

                    @Override
                    public void onProgress(int percent) {
                    }

                    @Override
                    public void onUploadSuccess(final String serverResponse) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                // The reply's image url replaces the local uri in the same message
                                // object, which is already in the list, so send does not add it a
                                // second time.
                                BaseResponse<ImageData> reply = new Gson().fromJson(serverResponse, new TypeToken<BaseResponse<ImageData>>() {
                                }.getType());
                                message.content = reply.data.image.getUrl();
                                send(message);
                            }
                        });
                    }

                    @Override
                    public void onUploadFailed(String serverResponse) {
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                // The message stays in the list with its failed marker shown and
                                // its progress hidden.
                                message.failedUpload = true;
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
    }

    /**
     * Sends the message (its exposed fields) to the conversation; once sent, the messages and the
     * conversations are fetched again.
     */
    private void send(final FirebaseMessage message) {
        // A picture message is already in the list from sendPicture; a text message is added here
        // and shows its progress indicator until the request ends.
        if (!messages.contains(message)) {
            messages.add(message);
            adapter.notifyDataSetChanged();
        }
        // Only fields marked with Gson's @Expose annotation go into the request body.
        String body = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create().toJson(message);
        new APIRequest(Request.Method.POST, "api/v2/conversations/" + getConversation().id + "/messages", body, true).run(context, new APIRequestListener() {
            @Override
            public void onSuccess(String response) {
                // The local copy is dropped and the reload brings the stored message with its id;
                // the conversations are fetched again too.
                messages.remove(message);
                adapter.notifyDataSetChanged();
                loadMessages();
                ConversationManager.getInstance().fetch(context);
            }

            @Override
            public void onFailed(VolleyError error) {
                // On failure the message keeps its null id and stays in the list, now marked
                // failed.
                message.failedUpload = true;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /** Fetches the conversation's messages; those not yet sent stay after them. */
    private void loadMessages() {
        FirebaseConversation conversation = getConversation();
        if (conversation == null) {
            return;
        }
        new APIRequest(Request.Method.GET, "api/v2/conversations/" + conversation.id + "/messages", new HashMap<String, Object>(), true)
                .run(context, new TypedAPIRequestListener<BaseResponse<MessagesData>>(new TypeToken<BaseResponse<MessagesData>>() {
                }) {
                    @Override
                    public void onSuccess(BaseResponse<MessagesData> response) {
                        // Local messages, recognised by their null id, are kept across the reload
                        // and appended after the server's list: local [A(id 1), B(no id)] and a
                        // reply [A, C] give [A, C, B].
                        ArrayList<FirebaseMessage> unsent = new ArrayList<>();
                        for (FirebaseMessage message : messages) {
                            if (message.id == null) {
                                unsent.add(message);
                            }
                        }
                        messages.clear();
                        messages.addAll(response.data.messages);
                        messages.addAll(unsent);
                        adapter.notifyDataSetChanged();
                        // The greeting shows only when the list, local messages included, is
                        // empty.
                        lastMessage.setVisibility(messages.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    // A failed fetch leaves the list and the greeting as they were.
                    @Override
                    public void onFailed(VolleyError volleyError) {
                    }
                });
    }

    /** The user's own messages on the right, the other person's on the left; a picture as its picture. */
    private void bindMessage(View row, FirebaseMessage message) {
        // A message with no id counts as the user's own, which covers the local messages that send
        // and sendPicture create without a sender.
        boolean mine = AppUserManager.getInstance().getProfile().getId().equals(message.sender) || message.id == null;
        boolean image = FirebaseMessage.TYPE_IMAGE.equals(message.type);
        ((LinearLayout) row).setGravity(mine ? Gravity.END : Gravity.START);
        // The bubble colour follows the same side: primary for the user, background_alt for the
        // other person.
        row.findViewById(R.id.message_bubble).setBackgroundResource(mine ? R.color.primary : R.color.background_alt);
        TextView text = row.findViewById(R.id.message_text);
        text.setVisibility(image ? View.GONE : View.VISIBLE);
        text.setText(message.content);
        text.setTextColor(row.getResources().getColor(mine ? R.color.white : R.color.text_dark));
        SimpleDraweeView picture = row.findViewById(R.id.message_picture);
        picture.setVisibility(image ? View.VISIBLE : View.GONE);
        if (image) {
            picture.setImageURI(message.content);
        }
        // Each indicator is set both ways because rows are recycled: progress while unsent and not
        // failed, the failed marker whenever failedUpload is set.
        row.findViewById(R.id.message_progress).setVisibility(message.id == null && !message.failedUpload ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.message_failed).setVisibility(message.failedUpload ? View.VISIBLE : View.GONE);
    }

    private void openProfile() {
        // Outside MainMenuActivity the tap does nothing.
        if (getActivity() instanceof MainMenuActivity) {
            ((MainMenuActivity) getActivity()).showFragment(ProfileFragment.newInstance(getProfile()));
        }
    }
}
