/*
 * Shows one swipe card that is in one of three modes: a bound profile (photo gallery, name, age
 * and distance), an out-of-swipes view, or a quiz question view. The last two both reuse a single
 * container, outOfSwipesLayout. bindProfile, setupOutOfSwipes and setupQuizQuestion each switch
 * the child views' visibility and set the three mode flags together. The getters read those flags,
 * and onTouchEvent uses them to send touches either to the gallery or to the container's content.
 */
package com.obrora.swipeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.localhookupdating.android.R;
import com.zentera.AppUserManager;
import com.zentera.Profile;
import com.obrora.scrollablegallery.ScrollableGalleryView;

public class ProfileCardView extends CardView {

    private View profileInfoLayout;
    private View profileTopLayout;
    private ScrollableGalleryView picturesGallery;

    TextView nameView;
    TextView ageView;
    View comaView;
    TextView descriptionView;
    FrameLayout outOfSwipesLayout;

    /**
     * Root inflated from the card layout; every other view field is found inside it.
     */
    View contentLayout;
    /**
     * Mode flags: each setup method writes all three, so at most one is true at a time.
     */
    private boolean outOfSwipes;
    private boolean profileShown;
    private boolean quizQuestionShown;

    public ProfileCardView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initViews();
    }

    private void initViews() {
        // With a null root the inflated view's own layout parameters are ignored; addView then
        // gives it FrameLayout's default match-parent parameters.
        contentLayout = FrameLayout.inflate(getContext(), R.layout.swipe_draggable_view_layout, null);

        picturesGallery = contentLayout.findViewById(R.id.picture_gallery);
        nameView = contentLayout.findViewById(R.id.name_view);
        ageView = contentLayout.findViewById(R.id.age_view);
        comaView = contentLayout.findViewById(R.id.coma_view);
        descriptionView = contentLayout.findViewById(R.id.description_view);

        profileInfoLayout = contentLayout.findViewById(R.id.profile_info_layout);
        profileTopLayout = contentLayout.findViewById(R.id.picture_layout_mask);
        outOfSwipesLayout = contentLayout.findViewById(R.id.out_of_swipes_view_layout);

        float cornerRadius = getResources().getDimension(R.dimen.card_corner_radius); // in pixels

        setRadius(cornerRadius);
        addView(contentLayout);
    }

    public boolean isOutOfSwipes() {
        return outOfSwipes;
    }

    public ScrollableGalleryView getPicturesGallery() {
        return picturesGallery;
    }

    public View getProfileInfoLayout() {
        return profileInfoLayout;
    }

    public View getProfileTopLayout() {
        return profileTopLayout;
    }

    /**
     * Needs both the flag and a visible gallery, since the other modes set the gallery to GONE.
     */
    public boolean isShowingProfile() {
        return profileShown && picturesGallery.getVisibility() == View.VISIBLE;
    }

    public boolean isQuizQuestionShown() {
        return quizQuestionShown;
    }

    /**
     * Switches the card back to profile mode, undoing the hiding done by the other setup methods.
     * galleryInitPosition is passed straight to the gallery's loadProfile.
     */
    public void bindProfile(Profile profile, final int galleryInitPosition) {
        outOfSwipesLayout.setVisibility(View.GONE);
        picturesGallery.setVisibility(View.VISIBLE);
        nameView.setVisibility(View.VISIBLE);
        // A hidden age uses INVISIBLE so the name row keeps its layout, while a hidden distance
        // uses GONE and frees its space.
        ageView.setVisibility(profile.isHideAge() ? View.INVISIBLE : View.VISIBLE);
        comaView.setVisibility(profile.isHideAge() ? View.INVISIBLE : View.VISIBLE);
        descriptionView.setVisibility(profile.isHideDistance() ? View.GONE : View.VISIBLE);

        picturesGallery.loadProfile(profile, galleryInitPosition);

        nameView.setText(profile.getName());
        ageView.setText(String.valueOf(profile.getAge()));
        descriptionView.setText(String.format(getResources().getQuantityString(R.plurals.x_miles, profile.getDistance()), profile.getDistance()));
        // Distances up to 100 show a map marker and a mile count, and larger ones show an
        // exclamation icon with a fixed long-distance text. For example, distance 50 with a filter
        // maximum of 30 shows 30 miles, and distance 150 shows the long-distance text.
        if (profile.getDistance() <= 100) {
            int distance = profile.getDistance();
            // the distance shown, and its plural form, are capped at the swipe filter's maximum
            int maxDistance = AppUserManager.getInstance().getSwipegameFilter() != null
                    && profile.getDistance() > AppUserManager.getInstance().getSwipegameFilter().maxDistance
                    ? AppUserManager.getInstance().getSwipegameFilter().maxDistance : distance;
            descriptionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_map_marker_dark, 0, 0, 0);
            descriptionView.setText(String.format(getResources().getQuantityString(R.plurals.x_miles, maxDistance), maxDistance));
        }else {
            descriptionView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_exclamation_dark, 0, 0, 0);
            descriptionView.setText(R.string.long_distance);
        }

        // Setting these flags makes isShowingProfile true, so onTouchEvent forwards touches to the
        // gallery.
        profileShown = true;
        outOfSwipes = false;
        quizQuestionShown = false;
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // In profile mode the event goes to the gallery and the card consumes it. In the other
        // modes the card returns false, so once ACTION_DOWN is refused it gets no more events from
        // that gesture.
        if (isShowingProfile()) {
            picturesGallery.onTouchEvent(ev);
            return true;
        } else {
            outOfSwipesLayout.onTouchEvent(ev);
            if (outOfSwipesLayout.getChildCount() > 0)
                outOfSwipesLayout.getChildAt(0).onTouchEvent(ev);
            return false;
        }
    }

    /**
     * Binds the profile with the gallery starting at position 0.
     */
    public void setup(Profile profile) {
        bindProfile(profile, 0);
    }

    /**
     * Hides every profile view and fills the container with the given view.
     */
    public void setupOutOfSwipes(View outOfSwipesView) {
        picturesGallery.setVisibility(View.GONE);
        nameView.setVisibility(View.GONE);
        comaView.setVisibility(View.GONE);
        ageView.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        outOfSwipesLayout.setVisibility(View.VISIBLE);


        // A view that already has a parent cannot be added to another, so it is detached first.
        if (outOfSwipesView.getParent() != null) {
            ((ViewGroup) outOfSwipesView.getParent()).removeAllViews();
        }

        if (outOfSwipesLayout != null) {
            // Clearing leaves the given view as the container's only child, which onTouchEvent
            // reaches through getChildAt(0).
            outOfSwipesLayout.removeAllViews();
        }

        if (outOfSwipesLayout.getChildCount() == 0){
            outOfSwipesView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            outOfSwipesLayout.addView(outOfSwipesView);
        }
        // The listener returns false, so it consumes nothing and the view's own touch handling
        // still runs.
        outOfSwipesView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });


        // With profileShown false, isShowingProfile is false and touches go to the container.
        profileShown = false;
        outOfSwipes = true;
        quizQuestionShown = false;
    }

    /**
     * Mirrors setupOutOfSwipes, but leaves outOfSwipes false so isOutOfSwipes can tell the two
     * modes apart.
     */
    public void setupQuizQuestion(View view) {
        picturesGallery.setVisibility(View.GONE);
        nameView.setVisibility(View.GONE);
        comaView.setVisibility(View.GONE);
        ageView.setVisibility(View.GONE);
        descriptionView.setVisibility(View.GONE);
        outOfSwipesLayout.setVisibility(View.VISIBLE);


        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeAllViews();
        }

        if (outOfSwipesLayout != null) {
            outOfSwipesLayout.removeAllViews();
        }

        if (outOfSwipesLayout.getChildCount() == 0){
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            outOfSwipesLayout.addView(view);
        }
        view.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });


        // Unlike setupOutOfSwipes, only quizQuestionShown is true here.
        profileShown = false;
        outOfSwipes = false;
        quizQuestionShown = true;
    }
}
