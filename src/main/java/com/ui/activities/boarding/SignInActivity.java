/*
 * Runs the sign-up onboarding as a pager of fragment pages, chosen once from the incoming profile
 * and the remote-config "ui_version" value. onCreate reads the profile (or makes an empty one),
 * binds views and then builds the adapter, which reads that profile, so this order matters.
 * Progress is drawn as bullets in v2, or otherwise as two weighted bar segments, and refreshed as
 * pages scroll. Back steps to the previous page, permission results are forwarded to the current
 * page, and ACTION_VIEW intents open WebActivity instead.
 */
package com.ui.activities.boarding;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.boarding.ui.fragments.LegacyEmailFragment;
import com.boarding.ui.fragments.LegacyMinorAgeFragment;
import com.boarding.ui.fragments.LegacyNameFragment;
import com.boarding.ui.fragments.LegacyTermsFragment;
import com.boarding.ui.fragments.EmailFragment;
import com.boarding.ui.fragments.GenderFragment;
import com.boarding.ui.fragments.MinorAgeFragment;
import com.boarding.ui.fragments.NameFragment;
import com.boarding.ui.fragments.TermsAgreementFragment;
import com.boarding.ui.fragments.WelcomeFragment;
import com.localhookupdating.android.R;
import com.ui.activities.BaseActivity;
import com.ui.activities.WebActivity;
import com.zentera.Profile;
import com.utils.AppUtils;
import com.obrora.NonSwipeableViewPager;

import java.util.ArrayList;

public class SignInActivity extends BaseActivity {

    /**
     * Filled and unfilled segments of the bar-style progress indicator; updateProgressWeights sets
     * their layout weights from the current page.
     */
    View fullProgressView;
    View emptyProgressView;
    /**
     * In v2 this holds one bullet view per page; buildBullets fills it and updateBullets recolors
     * it.
     */
    LinearLayout bulletContainer;
    SignInPagerAdapter pagerAdapter;
    private NonSwipeableViewPager viewPager;
    /**
     * Profile from the launching intent, or an empty one; it must be set before setupPager because
     * the adapter constructor reads it to pick the pages.
     */
    private Profile profile;

    @Override
    public void startActivity(Intent intent) {
        // Every ACTION_VIEW intent becomes a WebActivity launch; the tos and privacy schemes
        // choose the title and URL strings, and any other scheme leaves both empty.
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            String title = "";
            String url = "";
            if ("tos".equals(intent.getData().getScheme())) {
                title = getString(R.string.tos_title);
                url = getString(R.string.tos_url);
            } else if ("privacy".equals(intent.getData().getScheme())) {
                title = getString(R.string.privacy_title);
                url = getString(R.string.privacy_url);
            }

            Intent webIntent = new Intent(this, WebActivity.class);
            webIntent.putExtra(".webviewTitleExtra", title);
            webIntent.putExtra(".webviewUrlExtra", url);
            // webIntent carries no action, so this nested call takes the super branch instead of
            // coming back here.
            startActivity(webIntent);
        } else {
            super.startActivity(intent);
        }
    }

    private void bindViews() {
        fullProgressView = findViewById(R.id.progress_full);
        bulletContainer = findViewById(R.id.boarding_progress);
        emptyProgressView = findViewById(R.id.progress_empty);

        // loadingOverlay is declared outside this class; onBackPressed reads its visibility.
        loadingOverlay = findViewById(R.id.loading_overlay);
        viewPager = findViewById(R.id.boarding_view_pager);
    }

    private void setupPager() {
        pagerAdapter = new SignInPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        // Bullets need the adapter's page count, so they are built after setAdapter, and only in
        // v2.
        if (FirebaseRemoteConfig.getInstance().getString("ui_version").equals("v2")) {
            buildBullets();
        }

        setProgress(0);
        // onPageScrolled fires while pages move, whether dragged or set in code, so the indicator
        // follows the page at the left edge; the remote-config value is read again on each call.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (FirebaseRemoteConfig.getInstance().getString("ui_version").equals("v2")) {
                    updateBullets(position);
                } else {
                    updateProgressWeights(position);
                }
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    public ViewPager getViewPager() {
        return viewPager;
    }

    public Profile getProfile() {
        return profile;
    }

    public void buildBullets() {
        // Clears the container first so a second call does not stack extra bullets; with 5 pages
        // it ends up holding 5 unselected bullets, each a square of boarding_bullet_size with
        // bullet_spacing on its right.
        int pageCount = viewPager.getAdapter().getCount();
        // Wrap-content width makes the container only as wide as its bullets.
        bulletContainer.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        ((ConstraintLayout.LayoutParams) bulletContainer.getLayoutParams()).topMargin = (int) getResources().getDimension(R.dimen.boarding_progress_top_margin);
        bulletContainer.removeAllViews();
        for (int x = 0; x < pageCount; x++) {
            View view = new View(getBaseContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int) getResources().getDimension(R.dimen.boarding_bullet_size), (int) getResources().getDimension(R.dimen.boarding_bullet_size));
            params.rightMargin = (int) getResources().getDimension(R.dimen.bullet_spacing);
            params.topMargin = (int) getResources().getDimension(R.dimen.boarding_progress_top_margin);
            view.setLayoutParams(params);
            view.setBackgroundResource(R.drawable.boarding_bullet_unselected);
            view.requestLayout();
            bulletContainer.addView(view);
        }
        bulletContainer.requestLayout();
    }

    public void updateProgressWeights(int position) {
        // Weights split the bar into pages reached versus pages left: with 5 pages at position 1
        // the full part gets 2 and the empty part 3, so 2/5 is filled; on the last page the empty
        // weight is 0.
        int bottomWeight = viewPager.getAdapter().getCount() - position - 1;
        int topWeight = position + 1;

        LinearLayout.LayoutParams fullParams = (LinearLayout.LayoutParams) fullProgressView.getLayoutParams();
        fullParams.weight = topWeight;
        fullProgressView.setLayoutParams(fullParams);

        LinearLayout.LayoutParams emptyParams = (LinearLayout.LayoutParams) emptyProgressView.getLayoutParams();
        emptyParams.weight = bottomWeight;
        emptyProgressView.setLayoutParams(emptyParams);
    }

    public void updateBullets(int position) {
        int pageCount = viewPager.getAdapter().getCount();
        for (int x = 0; x < bulletContainer.getChildCount(); x++) {
            View child = bulletContainer.getChildAt(x);
            // Bullets up to and including the current page are selected: position 2 selects
            // bullets 0, 1 and 2.
            if (x <= position) {
                child.setBackgroundResource(R.drawable.boarding_bullet_selected);
            } else {
                child.setBackgroundResource(R.drawable.boarding_bullet_unselected);
            }
        }
        bulletContainer.requestLayout();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while the loading overlay is shown
        if (loadingOverlay.getVisibility() == View.VISIBLE) {
            return;
        }

        // On the first page back leaves the activity; on any later page it moves the pager back
        // one page.
        if (viewPager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        // A missing extra leaves profile null, so an empty Profile is used and the adapter takes
        // its no-token path.
        profile = (Profile) getIntent().getSerializableExtra(".myUserProfileExtra");

        if (profile == null) {
            profile = new Profile();
        }

        setupBaseLayout();
        // setupPager uses viewPager, so bindViews must run first.
        bindViews();
        setupPager();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Passes the result to the fragment on the current page so the page showing can handle the
        // grant.
        if (viewPager != null && viewPager.getAdapter().getCount() > 0) {
            ((SignInPagerAdapter) viewPager.getAdapter()).getItem(viewPager.getCurrentItem()).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Builds its page list once in the constructor; list order is page order, and list indices are
     * the pager positions.
     */
    class SignInPagerAdapter extends FragmentPagerAdapter {

        ArrayList<Fragment> fragments = new ArrayList<>();

        public SignInPagerAdapter(FragmentManager fm) {
            super(fm);
            // With a Facebook or Google token only the missing profile steps are shown
            if (FirebaseRemoteConfig.getInstance().getString("ui_version").equals("v2")) {
                // With neither a Facebook nor a Google token, v2 shows the full five-page set,
                // starting with the gender page.
                if (profile == null || (AppUtils.isEmpty(profile.getFacebookToken()) && AppUtils.isEmpty(profile.getGoogleIdToken()))) {
                    fragments.add(new GenderFragment());
                    fragments.add(new EmailFragment());
                    fragments.add(new NameFragment());
                    fragments.add(new MinorAgeFragment());
                    fragments.add(new TermsAgreementFragment());
                } else {
                    if (AppUtils.isEmpty(profile.getGender())) {
                        fragments.add(new GenderFragment());
                    }

                    if (AppUtils.isEmpty(profile.getEmail())) {
                        fragments.add(new EmailFragment());
                    }

                    fragments.add(new NameFragment());

                    // On the token path an age of 17 adds the minor-age page and 18 or more skips
                    // it; name and terms are always added, so this path yields 2 to 5 pages.
                    if (profile.getAge() < 18) {
                        fragments.add(new MinorAgeFragment());
                    }

                    fragments.add(new TermsAgreementFragment());
                }
            } else {
                // The legacy full set opens with a welcome page instead of gender; its token path
                // still uses the v2 GenderFragment when gender is missing.
                if (profile == null || (AppUtils.isEmpty(profile.getFacebookToken()) && AppUtils.isEmpty(profile.getGoogleIdToken()))) {
                    fragments.add(new WelcomeFragment());
                    fragments.add(new LegacyEmailFragment());
                    fragments.add(new LegacyNameFragment());
                    fragments.add(new LegacyMinorAgeFragment());
                    fragments.add(new LegacyTermsFragment());
                } else {
                    if (AppUtils.isEmpty(profile.getGender())) {
                        fragments.add(new GenderFragment());
                    }

                    if (AppUtils.isEmpty(profile.getEmail())) {
                        fragments.add(new LegacyEmailFragment());
                    }

                    fragments.add(new LegacyNameFragment());

                    if (profile.getAge() < 18) {
                        fragments.add(new LegacyMinorAgeFragment());
                    }

                    fragments.add(new LegacyTermsFragment());
                }
            }
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the instance held in the list rather than a new one, so the direct call from
            // onRequestPermissionsResult reaches a fragment built in the constructor; position
            // must be in 0 to getCount() - 1.
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            if (fragments != null) {
                return fragments.size();
            } else {
                return 0;
            }
        }
    }
}
