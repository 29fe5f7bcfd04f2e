/*
 * Exercises the two free-trial screens opened from the main menu after a login. The first screen
 * leads on to the offer and passes its result back; the second shows prices and disclaimer text
 * derived from the product BillingManager holds as the trial product, then buys or closes. The
 * product id is set before each test and restored after, since one test changes it, and the menu
 * built by trialFromMainMenu is paused and stopped after each test.
 */
package com.ui.activities.free_trial;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import com.iap.manager.BillingManager;
import com.localhookupdating.android.R;
import com.ui.activities.MainMenuActivity;
import com.ui.activities.WebActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import support.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FreeTrialScreensTest extends AppTestSupport {

    @Before
    public void promoProduct() {
        // Each test starts from the free-trial product whose period and price the assertions below
        // expect.
        BillingManager.getInstance().setTrialSubProductId("vip_trial_1_month");
    }

    private ActivityController<MainMenuActivity> menu;

    @After
    public void stopMenu() {
        // menu is assigned in trialFromMainMenu, which every test calls, so it is set by the time
        // this runs.
        menu.pause().stop(); // off the EventBus
        BillingManager.getInstance().setTrialSubProductId("vip_trial_1_month");
    }

    /** Opens the trial from the main menu, the way the app does; returns the intent of the screen it starts. */
    private Intent trialFromMainMenu(boolean withFirstScreen) {
        menu = Robolectric.buildActivity(MainMenuActivity.class, logIn("anna", "anna1234")).setup();
        // Waits for at least six products in the catalogue so the trial product's details exist
        // before a screen reads them.
        waitFor(() -> BillingManager.getInstance().getProducts().size() >= 6);
        // false starts the offer screen directly, as the second test asserts; true goes through
        // the first screen.
        menu.get().showFreeTrial(withFirstScreen);
        return nextStarted(menu.get());
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void screen1LeadsToTheOfferAndRelaysItsResult() {
        Intent intent = trialFromMainMenu(true);
        FreeTrialScreen1Activity screen1 = Robolectric.buildActivity(FreeTrialScreen1Activity.class, intent).setup().get();
        // Back is swallowed on the first screen; only close or the offer's result end it.
        screen1.onBackPressed();
        assertFalse(screen1.isFinishing());

        screen1.findViewById(R.id.next_button).performClick();
        ShadowActivity.IntentForResult next = shadowOf(screen1).getNextStartedActivityForResult();
        assertEquals(FreeTrialScreen2Activity.class.getName(), next.intent.getComponent().getClassName());
        // Request code 5 is how the first screen recognises the offer's result when it comes back.
        assertEquals(5, next.requestCode);
        // Feeding RESULT_OK back makes the first screen finish with the same code, relaying it to
        // whoever started it.
        shadowOf(screen1).receiveResult(next.intent, Activity.RESULT_OK, null);
        assertTrue(screen1.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen1).getResultCode());

        FreeTrialScreen1Activity closed = Robolectric.buildActivity(FreeTrialScreen1Activity.class, intent).setup().get();
        closed.findViewById(R.id.close).performClick();
        assertTrue(closed.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());

        // With remove_first_trial_screen on, the first screen forwards straight to the offer on
        // start.
        setRemoteConfig("remove_first_trial_screen", true);
        FreeTrialScreen1Activity skipped = Robolectric.buildActivity(FreeTrialScreen1Activity.class, intent).setup().get();
        assertEquals(FreeTrialScreen2Activity.class.getName(), nextStarted(skipped).getComponent().getClassName());
    }

    @Test
    public void screen2OffersThePromoProductAndBuysOrCloses() {
        Intent intent = trialFromMainMenu(false);
        assertEquals(FreeTrialScreen2Activity.class.getName(), intent.getComponent().getClassName());
        FreeTrialScreen2Activity screen = Robolectric.buildActivity(FreeTrialScreen2Activity.class, intent).setup().get();
        // the promo product's free trial period (P3D in the billing catalogue)
        assertEquals("Free for a limited time", text(screen, R.id.discount_percent));
        assertEquals("3 days free", text(screen, R.id.button_right_text));

        TextView disclaimer = screen.findViewById(R.id.disclaimer_body);
        // The disclaimer is built from the trial length, the plain price and the billing period of
        // the product.
        assertTrue(disclaimer.getText().toString().startsWith("Your free trial of 3 days starts today. After it ends you will be charged $9.99 every 1 month"));
        URLSpan[] links = ((Spanned) disclaimer.getText()).getSpans(0, disclaimer.length(), URLSpan.class);
        // The link's URL carries a "tos:" prefix and the title; clicking it opens WebActivity with
        // that title.
        assertEquals("tos:Terms of Service", links[0].getURL());
        links[0].onClick(disclaimer);
        Intent web = nextStarted(screen);
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("Terms of Service", web.getStringExtra(".webviewTitleExtra"));

        screen.findViewById(R.id.buy_button).performClick();
        // Buying finishes with RESULT_OK, while back on a fresh screen finishes with
        // RESULT_CANCELED.
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        FreeTrialScreen2Activity closed = Robolectric.buildActivity(FreeTrialScreen2Activity.class, intent).setup().get();
        closed.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(closed).getResultCode());
    }

    @Test
    public void screen2ShowsThePlainOrTheIntroductoryPrice() {
        Intent intent = trialFromMainMenu(false);
        // no free trial and no introductory price: the plain monthly price
        BillingManager.getInstance().setTrialSubProductId("vip_1_month");
        FreeTrialScreen2Activity plain = Robolectric.buildActivity(FreeTrialScreen2Activity.class, intent).setup().get();
        assertEquals("Only $9.99 / month", text(plain, R.id.button_right_text));
        assertEquals(View.GONE, plain.findViewById(R.id.discount_percent).getVisibility());

        BillingManager.getInstance().setTrialSubProductId("vip_intro_1_month");
        FreeTrialScreen2Activity intro = Robolectric.buildActivity(FreeTrialScreen2Activity.class, intent).setup().get();
        // An introductory $4.99 against $9.99 is about 0.5005 off, shown as 50%.
        assertEquals("50% off", text(intro, R.id.discount_percent));
        assertEquals("1 month for $4.99", text(intro, R.id.button_right_text));
        assertTrue(text(intro, R.id.disclaimer_body).startsWith("You pay $4.99 for the first 1 month, then $9.99 every 1 month"));
    }
}
