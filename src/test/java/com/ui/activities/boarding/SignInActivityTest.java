/*
 * Walks the sign-up pager from the launcher through registration and phone verification to the
 * main menu, on the "v2" page set and on the legacy "v1" one, chosen by the ui_version remote
 * setting applied before each activity is built. The helpers hold the shared mechanics: open
 * builds and shows the activity, page finds the view of the current pager item, next taps its next
 * button and reports the item reached, and fillAll completes all five pages. The tests cover which
 * pages a Facebook or Google token profile gets, validation holding a page, the location
 * permission request, a taken email, back navigation, progress indicators and the terms links.
 */
package com.ui.activities.boarding;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.boarding.ui.fragments.GenderFragment;
import com.boarding.ui.fragments.LegacyNameFragment;
import com.boarding.ui.fragments.LegacyTermsFragment;
import com.boarding.ui.fragments.EmailFragment;
import com.boarding.ui.fragments.MinorAgeFragment;
import com.boarding.ui.fragments.NameFragment;
import com.boarding.ui.fragments.TermsAgreementFragment;
import com.facebook.FacebookHelper;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.localhookupdating.android.R;
import com.ui.activities.MainMenuActivity;
import com.ui.activities.WebActivity;
import com.utils.AppUtils;
import com.zentera.AppUserManager;
import com.zentera.Profile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest extends AppTestSupport {

    /**
     * Sets "ui_version". The app sets its own defaults off the main thread when it starts, and they
     * may land after ours, so the value is set again until it holds.
     */
    private static void uiVersion(String value) {
        // Settling first gives the app's own start-up work a chance to run before the first write.
        settle(300);
        waitFor(() -> {
            setRemoteConfig("ui_version", value);
            // The loop ends only when the read-back matches, so a default landing between write
            // and read just causes another round.
            return value.equals(FirebaseRemoteConfig.getInstance().getString("ui_version"));
        });
    }

    private static SignInActivity openFromLauncher(String version) {
        uiVersion(version);
        LoginOptionsActivity launcher = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
        launcher.findViewById(R.id.login_options_sign_up).performClick();
        return open(nextStarted(launcher));
    }

    private static SignInActivity open(Intent intent) {
        // visible() attaches the activity to a window and settle gives the pager time to add its
        // fragments before page() reads their views.
        SignInActivity a = Robolectric.buildActivity(SignInActivity.class, intent).setup().visible().get();
        settle(100);
        return a;
    }

    private static View page(SignInActivity a) {
        // The adapter's getItem for the current index gives that page's fragment, whose view holds
        // the fields and the next button.
        return ((SignInActivity.SignInPagerAdapter) a.getViewPager().getAdapter()).getItem(a.getViewPager().getCurrentItem()).getView();
    }

    private static int next(SignInActivity a) {
        page(a).findViewById(R.id.boarding_next_button).performClick();
        settle(300);
        // Without this the pager could report the old item even though a page change was
        // requested.
        a.getViewPager().computeScroll(); // the page animation steps on draw, which Robolectric skips
        // Callers compare this with the previous index: the same value means validation held the
        // page.
        return a.getViewPager().getCurrentItem();
    }

    private static void type(SignInActivity a, int id, String text) {
        ((EditText) page(a).findViewById(id)).setText(text);
    }

    /** Fills every page of a full page set; the last click sends the registration. */
    private static void fillAll(SignInActivity a, String email) {
        ((RadioButton) page(a).findViewById(R.id.boarding_gender_female)).setChecked(true);
        // Each step asserts the index moved, so a rejected field fails at its own page instead of
        // at a later one.
        assertEquals(1, next(a));
        type(a, R.id.boarding_email, email);
        type(a, R.id.boarding_password, "Secret123");
        assertEquals(2, next(a));
        type(a, R.id.boarding_name, "Nora");
        assertEquals(3, next(a));
        type(a, R.id.boarding_age, "25");
        assertEquals(4, next(a));
        ((CheckBox) page(a).findViewById(R.id.boarding_terms_checkbox)).setChecked(true);
        // The last page has no next index; this click submits, so callers wait for a started
        // screen or a dialog instead of calling next.
        page(a).findViewById(R.id.boarding_next_button).performClick();
    }

    private static Intent awaitStart(SignInActivity a, Class<?> target) {
        Intent[] started = new Intent[1];
        waitFor(() -> {
            Intent n = nextStarted(a);
            // Intents for other classes, or with no component, are read and dropped, so the wait
            // ends only on the target screen.
            if (n != null && n.getComponent() != null && n.getComponent().getClassName().equals(target.getName())) started[0] = n;
            return started[0] != null;
        });
        return started[0];
    }

    private static List<Class<?>> pages(SignInActivity a) {
        List<Class<?>> list = new ArrayList<>();
        // The adapter's count gives the page set chosen for this launch and profile; classes are
        // compared rather than instances.
        for (int i = 0; i < a.getViewPager().getAdapter().getCount(); i++)
            list.add(((SignInActivity.SignInPagerAdapter) a.getViewPager().getAdapter()).getItem(i).getClass());
        return list;
    }

    /** Signs up on the given page set and goes through phone verification to the main menu. */
    private static void signUpToMainMenu(String uiVersion, String email, int verifyButton) {
        SignInActivity a = openFromLauncher(uiVersion);
        fillAll(a, email);
        Intent verify = awaitStart(a, VerifyPhoneActivity.class);
        VerifyPhoneActivity phone = Robolectric.buildActivity(VerifyPhoneActivity.class, verify).setup().get();
        // The caller picks the verify button on v2 or the skip button on legacy; either leads to
        // the main menu.
        phone.findViewById(verifyButton).performClick();
        Intent menuIntent = nextStarted(phone);
        assertEquals(MainMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
        settle(500);
        assertFalse(menu.isFinishing());
        assertEquals("Nora", AppUserManager.getInstance().getProfile().getName());
        // the session was stored like a login's: a new start of the app goes to the main menu
        LoginOptionsActivity launcher = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
        assertEquals(MainMenuActivity.class.getName(), nextStarted(launcher).getComponent().getClassName());
    }

    @Test
    public void v2SignUpThenVerifyReachesMainMenu() {
        signUpToMainMenu("v2", "nora.v2@example.com", R.id.verify_button);
        // the account exists on the backend with its password
        logIn("nora.v2@example.com", "Secret123");
    }

    @Test
    public void legacySignUpThenSkipReachesMainMenu() {
        signUpToMainMenu("v1", "nora.legacy@example.com", R.id.skip_button);
    }

    @Test
    public void tokenProfileShowsOnlyMissingSteps() {
        Profile fb = new Profile();
        fb.setFacebookToken("fb-token");
        fb.setGender("male");
        fb.setEmail("fb.user@example.com");
        fb.setName("Finn");
        fb.setAge(30);
        uiVersion("v1");
        SignInActivity a = open(new Intent().putExtra(".myUserProfileExtra", fb));
        // Gender, email and age come from the token profile, so v1 shows only the name and terms
        // pages, at indices 0 and 1.
        assertEquals(Arrays.asList(LegacyNameFragment.class, LegacyTermsFragment.class), pages(a));
        assertEquals(1, next(a)); // the name from Facebook is already filled in
        ((CheckBox) page(a).findViewById(R.id.boarding_terms_checkbox)).setChecked(true);
        page(a).findViewById(R.id.boarding_next_button).performClick();
        // Reaching phone verification shows a token profile needs no email or password page before
        // submitting.
        awaitStart(a, VerifyPhoneActivity.class);

        Profile google = new Profile();
        google.setGoogleIdToken("google-token");
        uiVersion("v2");
        a = open(new Intent().putExtra(".myUserProfileExtra", google));
        // A Google token with no other fields leaves every step missing, so all five v2 pages
        // show.
        assertEquals(Arrays.asList(GenderFragment.class, EmailFragment.class, NameFragment.class,
                MinorAgeFragment.class, TermsAgreementFragment.class), pages(a));
    }

    @Test
    public void facebookFromTheLauncherSignsUpWithItsToken() {
        uiVersion("v1");
        LoginOptionsActivity launcher = Robolectric.buildActivity(LoginOptionsActivity.class).setup().get();
        launcher.findViewById(R.id.login_options_facebook).performClick();
        settle(200);
        assertNull(nextStarted(launcher)); // no Facebook account: the sign-in is cancelled
        // Gives the Facebook helper an account for the next click; it is cleared right after that
        // click so nothing else picks it up.
        FacebookHelper.setAccount("fb-token-nora", null);
        launcher.findViewById(R.id.login_options_facebook).performClick();
        settle(200);
        FacebookHelper.setAccount(null, null);
        SignInActivity a = open(nextStarted(launcher));
        fillAll(a, "nora.fb@example.com");
        awaitStart(a, VerifyPhoneActivity.class);
        // The profile started from the launcher keeps the Facebook token through registration.
        assertEquals("fb-token-nora", AppUserManager.getInstance().getProfile().getFacebookToken());
    }

    @Test
    public void emptyOrInvalidFieldHoldsItsPage() {
        SignInActivity a = openFromLauncher("v1");
        assertEquals(0, next(a)); // no gender chosen
        ((RadioButton) page(a).findViewById(R.id.boarding_gender_male)).setChecked(true);
        assertEquals(1, next(a));
        assertEquals(1, next(a)); // empty email
        type(a, R.id.boarding_email, "ed@example.com");
        // A short password keeps the page even with a valid email.
        type(a, R.id.boarding_password, "short");
        assertEquals(1, next(a));
        type(a, R.id.boarding_password, "Secret123");
        assertEquals(2, next(a));
        assertEquals(2, next(a)); // empty name
        type(a, R.id.boarding_name, "Ed");
        assertEquals(3, next(a));
        // Age 17 keeps the pager on the age page, while 40 below moves on.
        type(a, R.id.boarding_age, "17");
        assertEquals(3, next(a));
        type(a, R.id.boarding_age, "40");
        assertEquals(4, next(a));
        page(a).findViewById(R.id.boarding_next_button).performClick(); // terms not accepted
        settle(300);
        assertNull(nextStarted(a));
        // The typed values are already in the activity's profile though nothing was sent, so pages
        // write their fields when they are left.
        assertEquals("Ed", a.getProfile().getName());
        assertEquals(40, a.getProfile().getAge());
    }

    @Test
    public void withoutLocationPermissionSignUpAsksFirstThenGoesOn() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SignInActivity a = openFromLauncher("v1");
        fillAll(a, "noloc@example.com");
        // fillAll's final click asked for permission instead of sending, which the hidden overlay
        // confirms.
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(AppUtils.LOCATION_PERMISSION_REQUEST_CODE, asked.requestCode);
        assertEquals(View.GONE, a.findViewById(R.id.loading_overlay).getVisibility()); // nothing sent yet
        // as on the login screen, a refusal still goes on
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // After the refusal the sign-up still goes on to phone verification.
        awaitStart(a, VerifyPhoneActivity.class);
    }

    @Test
    public void takenEmailShowsDialogAndStays() {
        SignInActivity a = openFromLauncher("v2");
        fillAll(a, "anna@example.com");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.boarding_email_taken), shadowOf(dialog).getMessage().toString());
        // The pager stays on the terms page at index 4 with the overlay gone, so the user can
        // change the address and retry.
        assertEquals(4, a.getViewPager().getCurrentItem());
        assertEquals(View.GONE, a.findViewById(R.id.loading_overlay).getVisibility());
    }

    @Test
    public void backStepsPagesLeavesFromFirstAndWaitsWhileLoading() {
        SignInActivity a = openFromLauncher("v2");
        ((RadioButton) page(a).findViewById(R.id.boarding_gender_male)).setChecked(true);
        next(a);
        type(a, R.id.boarding_email, "back@example.com");
        type(a, R.id.boarding_password, "Secret123");
        assertEquals(2, next(a));
        // Back steps one page at a time; only on page 0 does it finish the activity.
        a.onBackPressed();
        assertEquals(1, a.getViewPager().getCurrentItem());
        a.onBackPressed();
        assertEquals(0, a.getViewPager().getCurrentItem());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        a = openFromLauncher("v2");
        fillAll(a, "loading@example.com"); // the request is under way: the overlay shows
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading_overlay).getVisibility());
        // While the request is under way back is ignored: page and activity stay, and the sign-up
        // still completes.
        a.onBackPressed();
        assertEquals(4, a.getViewPager().getCurrentItem());
        assertFalse(a.isFinishing());
        awaitStart(a, VerifyPhoneActivity.class);
    }

    @Test
    public void progressShowsBulletsOnV2AndWeightedBarsOnLegacy() {
        SignInActivity a = openFromLauncher("v2");
        LinearLayout bullets = a.findViewById(R.id.boarding_progress);
        // v2 shows one bullet per page, five in all.
        assertEquals(5, bullets.getChildCount());
        ((RadioButton) page(a).findViewById(R.id.boarding_gender_male)).setChecked(true);
        next(a);
        // At index 1 bullets 0 and 1 are selected: every page up to and including the current one.
        int[] expected = {R.drawable.boarding_bullet_selected, R.drawable.boarding_bullet_selected,
                R.drawable.boarding_bullet_unselected, R.drawable.boarding_bullet_unselected, R.drawable.boarding_bullet_unselected};
        for (int i = 0; i < 5; i++)
            assertEquals("bullet " + i, expected[i], shadowOf(bullets.getChildAt(i).getBackground()).getCreatedFromResId());

        a = openFromLauncher("v1");
        assertEquals(2, ((LinearLayout) a.findViewById(R.id.boarding_progress)).getChildCount());
        ((RadioButton) page(a).findViewById(R.id.boarding_gender_male)).setChecked(true);
        next(a);
        // Legacy shows two weighted bars; at index 1 of five pages the full bar weighs 2 and the
        // empty one 3, the two summing to the page count.
        assertEquals(2f, ((LinearLayout.LayoutParams) a.findViewById(R.id.progress_full).getLayoutParams()).weight, 0);
        assertEquals(3f, ((LinearLayout.LayoutParams) a.findViewById(R.id.progress_empty).getLayoutParams()).weight, 0);
    }

    @Test
    public void termsAndPrivacyLinksOpenWebActivity() {
        SignInActivity a = openFromLauncher("v2");
        // Moves the pager one item at a time to the terms page at index 4 without filling any
        // field, so no next-button validation runs.
        for (int i = 0; i < 4; i++) a.getViewPager().setCurrentItem(i + 1);
        settle(100);
        TextView text = page(a).findViewById(R.id.boarding_terms_text);
        // The terms text holds two URL spans, terms then privacy, matched to expected by index.
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, links.length);
        int[][] expected = {{R.string.tos_title, R.string.tos_url}, {R.string.privacy_title, R.string.privacy_url}};
        for (int i = 0; i < 2; i++) {
            // Clicking a span with the text view as widget runs its handler, which starts
            // WebActivity with the title and URL from the string resources.
            links[i].onClick(text);
            Intent web = nextStarted(a);
            assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
            assertEquals(a.getString(expected[i][0]), web.getStringExtra(".webviewTitleExtra"));
            assertEquals(a.getString(expected[i][1]), web.getStringExtra(".webviewUrlExtra"));
        }
    }
}
