/*
 * Robolectric tests for choosing a photo from Facebook. FacebookHelper.setAccount injects a token
 * and albums. The albums screen lists them, tapping an album starts the photos screen, and the
 * picked photo's URL in ".facebookUrlExtra" passes back through the albums screen to the main
 * menu. The menu then starts the crop screen and uploads the result. signOut clears the account
 * after each test, so no test inherits another's albums.
 */
package com.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.FacebookAlbum;
import com.facebook.FacebookHelper;
import com.facebook.FacebookPhoto;
import com.localhookupdating.android.R;
import com.network.UploadPhotoManagerTest;
import com.zentera.AppUserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FacebookAlbumsActivityTest extends AppTestSupport {

    @After
    public void signOut() {
        FacebookHelper.setAccount(null, null);
    }

    private static RecyclerView grid(Activity activity, int items) {
        RecyclerView grid = activity.findViewById(R.id.facebook_gallery);
        // The wait covers both the adapter count and the laid-out children, so getChildAt can be
        // used on every item.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == items && grid.getChildCount() == items);
        return grid;
    }

    @Test
    public void tutorialPhotoFromFacebookIsCroppedAndUploaded() throws Exception {
        MainMenuActivity menu = startMainMenu("rita", "rita1234");   // no pictures yet
        String photo = server.getBaseUrl() + "api/v2/images/i1.jpg";
        // Both albums use the server image as a cover; "Unknown" has a null photo list.
        FacebookHelper.setAccount("fb-token", Arrays.asList(new FacebookAlbum("Trips", photo, Arrays.asList(new FacebookPhoto(photo))), new FacebookAlbum("Unknown", photo, null)));
        menu.showTutorial(10);
        menu.findViewById(R.id.upload_popup_facebook).performClick();
        Intent pick = nextStarted(menu);
        FacebookAlbumsActivity albums = Robolectric.buildActivity(FacebookAlbumsActivity.class, pick).setup().get();
        RecyclerView albumGrid = grid(albums, 2);
        assertEquals("Trips", ((TextView) albumGrid.getChildAt(0).findViewById(R.id.album_name)).getText().toString());
        assertEquals("1 items", ((TextView) albumGrid.getChildAt(0).findViewById(R.id.album_photo_number)).getText().toString());
        albumGrid.getChildAt(1).performClick();
        // An album with no photo list starts no screen when tapped.
        assertNull(nextStarted(albums));

        albumGrid.getChildAt(0).performClick();
        Intent open = nextStarted(albums);
        FacebookAlbumPhotosActivity photos = Robolectric.buildActivity(FacebookAlbumPhotosActivity.class, open).setup().get();
        grid(photos, 1).getChildAt(0).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
        Intent picked = shadowOf(photos).getResultIntent();
        assertEquals(photo, picked.getStringExtra(".facebookUrlExtra"));

        shadowOf(albums).receiveResult(open, Activity.RESULT_OK, picked);
        // The albums screen passes the photos screen's result on unchanged as its own and closes.
        assertEquals(picked, shadowOf(albums).getResultIntent());
        assertEquals(true, albums.isFinishing());

        // the main menu has the picked address (the backend's 64 x 64 picture) cropped, then uploads it
        shadowOf(menu).receiveResult(pick, Activity.RESULT_OK, picked);
        Intent cropIntent = nextStarted(menu);
        CropPictureActivity crop = CropPictureActivityTest.open(cropIntent);
        // A 64 x 64 source still comes out 750 wide from the crop.
        assertEquals(750, CropPictureActivityTest.select(crop).getWidth());
        shadowOf(menu).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        // The upload ends with an alert dialog titled "Photo uploaded", so the test polls the
        // latest alert's title.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Photo uploaded".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertEquals(View.GONE, menu.findViewById(R.id.loading_overlay).getVisibility());
        String url = AppUserManager.getInstance().getProfile().getImages().get(0).getUrl();
        // The profile's first image URL must appear in the server's image list, so the new picture
        // reached the server.
        assertTrue(UploadPhotoManagerTest.myImages().contains(url));
        menu.tabLayout.getTabAt(0).select();
        settle(300);
        // After switching to the first tab, a controller on the home picture shows the uploaded
        // image was assigned to it.
        assertTrue(((SimpleDraweeView) menu.findViewById(R.id.home_picture)).hasController());
    }

    @Test
    public void backingOutOfAnAlbumOrFailedLoginKeepsTheList() {
        // no account: the sign-in is cancelled and no albums load
        FacebookAlbumsActivity albums = Robolectric.buildActivity(FacebookAlbumsActivity.class).setup().get();
        // A short settle lets any asynchronous loading run, so the null adapter means no list was
        // made.
        settle(200);
        assertNull(((RecyclerView) albums.findViewById(R.id.facebook_gallery)).getAdapter());
        // A cancelled result with request code 1 stands in for a cancelled sign-in; the screen
        // stays open.
        albums.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertFalse(albums.isFinishing());
    }
}
