/*
 * Tests the chat screen inside MainMenuActivity as the seeded user anna. It covers opening a
 * conversation from the chat tab, sending text and a picture through the gallery picker and
 * PreviewPictureActivity, and opening a picture from the message list. Robolectric only records
 * the activities the menu starts. The tests read each started intent and feed a result back with
 * receiveResult, and build PreviewPictureActivity themselves where its behaviour matters. Checks
 * on the screen are paired with checks against the backend through call, so a message is shown to
 * be stored and not only drawn.
 */
package com.screens.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.conversations.ConversationManager;
import com.localhookupdating.android.R;
import com.ui.activities.CropPictureActivityTest;
import com.ui.activities.MainMenuActivity;
import com.ui.activities.PreviewPictureActivity;
import com.ui.activities.ViewPictureActivity;
import com.zenmenia.FirebaseMessage;
import com.zentera.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatDetailFragmentTest extends AppTestSupport {

    /** Logs in as anna and opens her chat with the given person from the chat list. */
    private static MainMenuActivity openChat(String name) {
        MainMenuActivity menu = startMainMenu("anna", "anna1234");
        // Selecting tab index 4 brings up the conversation list read below.
        menu.tabLayout.getTabAt(4).select();
        ListView conversations = menu.findViewById(R.id.list_view);
        // Returns false until the named conversation appears in the adapter, then clicks it once;
        // a true result from performItemClick ends the wait.
        waitFor(() -> {
            for (int i = 0; i < conversations.getCount(); i++) {
                if (name.equals(conversations.getAdapter().getItem(i))) {
                    return conversations.performItemClick(conversations.getAdapter().getView(i, null, conversations), i, 0);
                }
            }
            return false;
        });
        // Gives the chat fragment time to open and load before callers look at its views.
        settle(500);
        return menu;
    }

    private static ListView messages(MainMenuActivity menu) {
        return menu.findViewById(R.id.chat_messages);
    }

    private static FirebaseMessage last(MainMenuActivity menu) {
        // The newest message is the adapter's last item.
        return (FirebaseMessage) messages(menu).getAdapter().getItem(messages(menu).getCount() - 1);
    }

    private static View row(MainMenuActivity menu, int position) {
        // Builds a fresh row view for the position instead of reading an on-screen child, so any
        // row can be checked whether or not it is laid out.
        return messages(menu).getAdapter().getView(position, null, messages(menu));
    }

    private static void type(MainMenuActivity menu, String text) {
        ((EditText) menu.findViewById(R.id.chat_input)).setText(text);
        menu.findViewById(R.id.chat_send).performClick();
    }

    @Test
    public void textAndPictureAreSentThroughThePreviewAndThePictureOpens() throws Exception {
        MainMenuActivity menu = openChat("Carl");
        // Carl's conversation starts with one seeded message from him.
        waitFor(() -> messages(menu).getCount() == 1);
        assertEquals("Hi Anna!", last(menu).content);
        // Incoming rows lean to the start side; the mask drops the vertical bits of the gravity
        // before comparing.
        assertEquals(Gravity.START, ((LinearLayout) row(menu, 0)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);

        type(menu, "Hello Carl");
        // Waits for the id as well as the text, so the message has been given its id and is not
        // only in the list.
        waitFor(() -> "Hello Carl".equals(last(menu).content) && last(menu).id != null);
        // The row for anna's own message leans to the end side.
        assertEquals(Gravity.END, ((LinearLayout) row(menu, 1)).getGravity() & Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK);
        assertTrue(call("GET", "conversations/c1/messages", server.tokenFor("anna"), null).contains("\"Hello Carl\""));
        // The conversation list also takes the new text as its last message.
        waitFor(() -> "Hello Carl".equals(ConversationManager.getInstance().getData().get(0).lastMessage));

        // gallery, then the preview; back from it reopens the gallery
        menu.findViewById(R.id.chat_add_picture).performClick();
        Intent pick = shadowOf(menu).getNextStartedActivity();
        assertEquals("image/*", pick.getType());
        // The picture is 60 pixels wide; that width is checked again on the copy the backend
        // serves.
        File jpeg = CropPictureActivityTest.makeJpeg(60, 40, ExifInterface.ORIENTATION_NORMAL);
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg)));
        Intent previewIntent = nextStarted(menu);
        // The preview carries the chat partner's profile, p3.
        assertEquals("p3", ((Profile) previewIntent.getSerializableExtra(".userProfileExtra")).getId());
        PreviewPictureActivity preview = Robolectric.buildActivity(PreviewPictureActivity.class, previewIntent).setup().get();
        preview.onBackPressed();
        // The result intent the preview set when going back is handed on unchanged.
        shadowOf(menu).receiveResult(previewIntent, Activity.RESULT_CANCELED, shadowOf(preview).getResultIntent());
        assertEquals(Intent.ACTION_GET_CONTENT, nextStarted(menu).getAction());

        // A second preview from the same intent; this time Send returns RESULT_OK.
        preview = Robolectric.buildActivity(PreviewPictureActivity.class, previewIntent).setup().get();
        preview.findViewById(R.id.send).performClick();
        shadowOf(menu).receiveResult(previewIntent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());
        waitFor(() -> FirebaseMessage.TYPE_IMAGE.equals(last(menu).type) && last(menu).id != null);
        FirebaseMessage picture = last(menu);
        // The message content is the picture's URL on the backend. Decoding what it serves and
        // checking the width shows that the picture was stored.
        try (InputStream served = new URL(picture.content).openStream()) {
            assertEquals(60, BitmapFactory.decodeStream(served).getWidth());
        }

        // a tap opens it with its sender and date
        int position = messages(menu).getCount() - 1;
        messages(menu).performItemClick(row(menu, position), position, 0);
        Intent view = nextStarted(menu);
        assertEquals(ViewPictureActivity.class.getName(), view.getComponent().getClassName());
        assertEquals(picture.content, view.getStringExtra(".pictureUriExtra"));
        assertEquals("p1", ((Profile) view.getSerializableExtra(".userProfileExtra")).getId());
        // The viewer gets the picture URL, the sender's profile p1 and the message's timestamp.
        assertEquals(picture.timestamp, view.getLongExtra(".timestampExtra", 0));
    }

    @Test
    public void newMatchSaysHiSendsNoBlankTextAndMarksAFailedUpload() throws Exception {
        String token = server.tokenFor("anna");
        // Anna likes p5 directly through the API before the menu opens, so her chat list starts
        // with a new match that has no messages.
        call("POST", "swipes", token, "{\"profile\":\"p5\",\"type\":\"like\"}");
        MainMenuActivity menu = openChat("Emil");
        // A conversation without messages shows a prompt instead of a last message.
        assertEquals("Say hi to Emil!", ((TextView) menu.findViewById(R.id.chat_last_message)).getText().toString());
        assertEquals(View.VISIBLE, menu.findViewById(R.id.chat_last_message).getVisibility());
        // The conversation's id is kept so its messages can be queried on the backend at the end.
        String conversation = ConversationManager.getInstance().getData().get(1).id;

        type(menu, "   ");
        settle(500);
        // Text made only of spaces is not sent: after the pause, the list is still empty.
        assertEquals(0, messages(menu).getCount());

        // a picture that can no longer be read: marked, and nothing is sent
        menu.findViewById(R.id.chat_add_picture).performClick();
        Intent pick = nextStarted(menu);
        // A file Uri in the cache directory that is never written, so reading it fails.
        Uri gone = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg"));
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(gone));
        // The preview activity is not built here; its result is handed in directly, carrying the
        // picture Uri extra.
        shadowOf(menu).receiveResult(nextStarted(menu), Activity.RESULT_OK, new Intent().putExtra(".pictureUriExtra", gone.toString()));
        waitFor(() -> last(menu).failedUpload);
        assertEquals(View.VISIBLE, row(menu, 0).findViewById(R.id.message_failed).getVisibility());
        // The failed row shows the failed mark, and its progress view is gone.
        assertEquals(View.GONE, row(menu, 0).findViewById(R.id.message_progress).getVisibility());
        // The backend's message list stays empty, so the failed upload sent nothing.
        assertTrue(call("GET", "conversations/" + conversation + "/messages", token, null).contains("\"messages\":[]"));
    }
}
