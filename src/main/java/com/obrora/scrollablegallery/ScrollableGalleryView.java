/*
 * Shows a profile's images as vertically snapping full pages in a RecyclerView, with one bullet
 * per page and a placeholder when the profile has no images. Locked images are blurred unless the
 * viewer owns the profile, is VIP or is matched. The view intercepts every touch. On the first
 * move of a gesture, onTouchEvent decides whether a pull past the first or last page becomes a
 * drag reported to DragListener, or whether the events go on to the RecyclerView. currentPage and
 * scrollOffset are shared by the scroll listener, onSizeChanged and the touch handling, and
 * currentPage decides which bullet is highlighted. loadProfile must run before paging works, since
 * it installs the adapter and the scroll listener.
 */
package com.obrora.scrollablegallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.PagerSnapHelper;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.postprocessors.IterativeBoxBlurPostProcessor;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.localhookupdating.android.R;
import com.zentera.AppUserManager;
import com.zentera.Profile;
import com.zentera.ProfileImage;

import java.util.ArrayList;
import java.util.List;

public class ScrollableGalleryView extends FrameLayout {

    /**
     * Set by loadProfile and read by the adapter when binding, to compare owner ids and check the
     * matched state.
     */
    Profile profile;
    PagerSnapHelper snapHelper;
    /**
     * Index of the page whose bullet is highlighted; a value outside the bullet range highlights
     * none.
     */
    private int currentPage = 0;
    private OnPictureLoadedListener onPictureLoadedListener;
    ViewGroup bulletLayout;
    /**
     * Pixel scroll position of the pages, re-derived from page and size in several places.
     */
    private int scrollOffset = 0;
    private int bulletSelectedResId = R.drawable.bullet_selected;
    private int bulletUnselectedResId = R.drawable.bullet_unselected;
    private int placeholderResId = R.drawable.placeholder_male_profile_select;
    private ImageView placeholderView;
    private DragListener dragListener;
    private OnPictureClickedListener onPictureClickedListener;
    /**
     * Gesture state: 0 means no decision yet, 1 means a pull past an end page reported to
     * dragListener, and 3 means moves are forwarded to the RecyclerView. It is reset to 0 on
     * release.
     */
    int dragState;
    /**
     * Y of the last ACTION_DOWN, in this view's coordinates.
     */
    float touchStartY;
    /**
     * Position whose first bind fires the loaded listener.
     */
    int initialPage = 0;
    private RecyclerView recyclerView;
    /**
     * Kept so the next loadProfile can remove it before adding a new one.
     */
    private RecyclerView.OnScrollListener scrollListener;

    public ScrollableGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    /**
     * No parent is passed to inflate, so the inflated root gets this FrameLayout's default params
     * when added.
     */
    private void initViews() {
        View view = inflate(getContext(), R.layout.scrollable_gallery_view, null);
        recyclerView = view.findViewById(R.id.user_pictures);
        placeholderView = view.findViewById(R.id.placeholder);
        bulletLayout = view.findViewById(R.id.bullet_layout);

        recyclerView.setLayoutManager(new PagerLinearLayoutManager(getContext()));
        snapHelper = new PagerSnapHelper();
        // The snap helper settles each scroll or fling on a single page.
        snapHelper.attachToRecyclerView(recyclerView);
        addView(view);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch is intercepted, so children never see events directly; onTouchEvent forwards
        // them selectively.
        return true;
    }

    /**
     * Rebuilds one square bullet per adapter item, all unselected, spaced by a bottom margin. It
     * needs the adapter to be set already.
     */
    private void populateBullets() {
        int numBullets = recyclerView.getAdapter().getItemCount();
        bulletLayout.removeAllViews();
        for (int i=0; i<numBullets; i++) {
            View bullet = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)getResources().getDimension(R.dimen.bullet_size),
                    (int)getResources().getDimension(R.dimen.bullet_size));
            params.bottomMargin = (int)getResources().getDimension(R.dimen.bullet_spacing);
            bullet.setLayoutParams(params);
            bullet.setBackgroundResource(bulletUnselectedResId);
            bullet.requestLayout();
            bulletLayout.addView(bullet);
        }

        bulletLayout.requestLayout();
    }

    /**
     * Reads the bullet resource ids at each call, so setter changes show on the next update.
     */
    private void updateBulletSelection() {
        for (int i=0; i<bulletLayout.getChildCount(); i++) {
            bulletLayout.getChildAt(i).setBackgroundResource((i == currentPage) ? bulletSelectedResId : bulletUnselectedResId);
        }
    }


    public RecyclerView getPicturesView() {
        return recyclerView;
    }

    /**
     * A first-visible position of -1 (nothing laid out) falls back to 0. The method returns null
     * when that page has no bound holder or no drawable yet.
     */
    public Bitmap getTopVisibleBitmap() {
        int firstVisible=((PagerLinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        if (firstVisible<0) {
            firstVisible=0;
        }
        PictureViewHolder holder = (PictureViewHolder)recyclerView.findViewHolderForAdapterPosition(firstVisible);
        if (holder==null)
            return null;
        else if (holder.pictureView.getDrawable()==null)
            return null;

        return ((BitmapDrawable)holder.pictureView.getDrawable()).getBitmap();
    }

    /**
     * startAt is clamped into the range of the shown images (those the adapter holds). With none it
     * ends up as -1, so no page is initial and no bullet is selected.
     */
    public void loadProfile(Profile profile, int startAt) {
        this.profile = profile;
        if (startAt<0)
            startAt=0;
        // Clamping uses getValidImages only when getImages is non-null; for example, 3 valid
        // images and startAt 7 give page 2.
        if (profile.getImages()!=null) {
            if (startAt>=profile.getValidImages().size())
                startAt=profile.getValidImages().size()-1;
        }
        initialPage = startAt;
        currentPage = startAt;

        // A new adapter per load; its constructor may fire the loaded listener at once when there
        // are no shown images.
        recyclerView.setAdapter(new GalleryAdapter(profile));

        // Keeps up to six off-screen page holders bound, so paging back does not rebind them.
        recyclerView.setItemViewCacheSize(6);
        recyclerView.scrollToPosition(startAt);

        // The listener of an earlier load is taken off, so a reused view keeps only one.
        if (scrollListener != null)
            recyclerView.removeOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Once scrolling stops, the offset snaps to whole pages from the first fully
                // visible position. The bullets refresh with the currentPage computed during
                // scrolling.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int page = ((PagerLinearLayoutManager) ScrollableGalleryView.this.recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                    if (page>=0) {
                        scrollOffset = page * getHeight();
                        updateBulletSelection();
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // the offset is not tracked while dragging
                if (dragState == 1)
                    return;

                scrollOffset += dy;
                if (scrollOffset<0)
                    scrollOffset = 0;
                int max = getWidth() * ScrollableGalleryView.this.recyclerView.getAdapter().getItemCount();
                if (scrollOffset>max)
                    scrollOffset = max;
                // The RecyclerView's own offset replaces the accumulated value before the page is
                // derived.
                scrollOffset = recyclerView.computeVerticalScrollOffset();
                Log.d("SCROLL DEBUG", "SCROLL IS: " + recyclerView.computeVerticalScrollOffset());
                // Rounds to the nearest page: with height 1000, offset 1499 gives (1499+500)/1000
                // = 1 and offset 1500 gives 2. A zero height yields page 0 instead of dividing by
                // zero.
                currentPage = (getHeight() == 0) ? 0 : ((scrollOffset + (getHeight() >> 1)) / getHeight());
                updateBulletSelection();
            }
        });

        // A single image gets no bullets. The posted update runs after the new bullets are
        // attached.
        if (recyclerView.getAdapter().getItemCount()>1) {
            populateBullets();
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    updateBulletSelection();
                }
            });
        }
        else
            bulletLayout.removeAllViews();

        // The placeholder depends on the unfiltered image list, not on what the adapter shows.
        if (profile.getImages()==null || profile.getImages().isEmpty()) {
            placeholderView.setVisibility(View.VISIBLE);
            placeholderView.setImageResource(placeholderResId);
        }
        else
            placeholderView.setVisibility(View.GONE);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Keeps the offset on the same page at the new height; for example, page 2 at height 800
        // gives 1600.
        scrollOffset = h * currentPage;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);

        // compute the "drag"
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // The RecyclerView needs the down point to track later forwarded moves.
            recyclerView.onTouchEvent(ev); // make sure the recycler view consumes the "down" event
            touchStartY = ev.getY();
        }
        else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            // The first move of a gesture decides its state for the rest of the gesture.
            if (dragState == 0) {
                // A move with no vertical change is ignored and leaves the decision pending.
                if (ev.getY()==touchStartY)
                    return true;

                int firstPos = ((PagerLinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                int lastPos = ((PagerLinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                int maxPos = (recyclerView.getAdapter() != null) ? recyclerView.getAdapter().getItemCount() - 1 : 0;
                // A drag starts only when pulling down on the first page or up on the last. With 5
                // items, last fully visible position 4 and the finger moving up, dragState becomes
                // 1.
                if ((firstPos == 0 && ev.getY() > touchStartY) || (lastPos == maxPos && ev.getY() < touchStartY)) {
                    dragState = 1;
                    if (dragListener != null) {
                        dragListener.onDragStart();
                        // startY is converted to the parent's coordinates by adding getTop, while
                        // currentY stays local.
                        dragListener.onDragMove(touchStartY + getTop(), ev.getY());
                    }
                }
                else {
                    dragState = 3;
                }
            }
            else if (dragState == 1) {
                if (dragListener != null) {
                    dragListener.onDragMove(touchStartY + getTop(), ev.getY());
                    scrollOffset = currentPage * getWidth();
                }
            }
            else
                recyclerView.onTouchEvent(ev);
        }
        else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            // onDragEnd is paired only with gestures that reached onDragStart.
            if (dragState == 1) {
                if (dragListener != null)
                    dragListener.onDragEnd();
            }

            // click behavior
            if (Math.abs(touchStartY - ev.getY()) < 100) // a short vertical movement counts as a click
                recyclerView.performClick();

            // Cleared so the next gesture makes a fresh decision.
            dragState = 0;
            recyclerView.onTouchEvent(ev); // pass the release on to the recycler view
        }
        else
            recyclerView.onTouchEvent(ev);
        return true;
    }

    /**
     * Applies at the next bullet build or selection update.
     */
    public void setBulletSelectedResId(int bulletSelectedResId) {
        this.bulletSelectedResId = bulletSelectedResId;
    }

    public void setBulletUnselectedResId(int bulletUnselectedResId) {
        this.bulletUnselectedResId = bulletUnselectedResId;
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void setOnPictureClickedListener(OnPictureClickedListener onPictureClickedListener) {
        this.onPictureClickedListener = onPictureClickedListener;
    }

    public void setOnPictureLoadedListener(OnPictureLoadedListener onPictureLoadedListener) {
        this.onPictureLoadedListener = onPictureLoadedListener;
    }

    /**
     * Used by the placeholder view on the next loadProfile.
     */
    public void setPlaceholderMaleResId(int placeholderResId) {
        this.placeholderResId = placeholderResId;
    }

    public void setup(Profile profile) {
        // Shorthand for loading from the first image.
        loadProfile(profile, 0);
    }

    /**
     * Caches the picture, lock icon and private indicator views of one page layout.
     */
    private class PictureViewHolder extends RecyclerView.ViewHolder {
        SimpleDraweeView pictureView;
        ImageView lockView;
        View privateIndicatorView;

        public PictureViewHolder(View root) {
            super(root);
            pictureView = root.findViewById(R.id.picture);
            lockView = root.findViewById(R.id.lock);
            privateIndicatorView = root.findViewById(R.id.private_indicator);
        }
    }

    /**
     * Shows only images with status >= 0. images stays null when the profile or its image list is
     * null.
     */
    private class GalleryAdapter extends RecyclerView.Adapter<PictureViewHolder> {
        private List<ProfileImage> images;

        public GalleryAdapter(Profile profile) {
            if (profile != null && profile.getImages()!=null) {
                images = new ArrayList<>();
                List<ProfileImage> pendingImages = profile.getImages();
                for (ProfileImage pendingImage : pendingImages) {
                    if (pendingImage.getStatus() >= 0)
                        images.add(pendingImage);
                }
            }
            // With no shown images no item is ever bound, so the loaded callback has to fire here
            // instead.
            if (images==null || images.isEmpty()) {
                // Fires and clears the listener, so it runs at most once per listener set.
                if (onPictureLoadedListener != null) {
                    onPictureLoadedListener.onPictureLoaded();
                    onPictureLoadedListener = null; // so it only gets triggered once
                }
            }
            profile.getGender();
        }

        @Override
        public int getItemCount() {
            // Null and empty lists both report no pages.
            if (images == null || images.isEmpty())
                return 0;
            return images.size();
        }

        @Override
        public void onBindViewHolder(final PictureViewHolder vh, int position) {
            // The private indicator appears only on the viewer's own profile, for locked images.
            if (AppUserManager.getInstance().getProfile().getId().equals(profile.getId()) &&
                    images.get(position).isLocked()) {
                vh.privateIndicatorView.setVisibility(View.VISIBLE);
            }
            else
                vh.privateIndicatorView.setVisibility(View.GONE);

            // The image is clear for the owner, a VIP viewer or an unlocked image; a matched
            // profile forces it clear below.
            boolean showClearImage = AppUserManager.getInstance().getProfile().getId().equals(profile.getId()) ||
                    AppUserManager.getInstance().isVIP() ||
                    !images.get(position).isLocked();

            if (profile != null && profile.isMatched())
                showClearImage = true;

            if (images == null || images.isEmpty()) {
                vh.pictureView.setImageResource(placeholderResId);
                if (position==initialPage && onPictureLoadedListener != null) {
                    onPictureLoadedListener.onPictureLoaded();
                    onPictureLoadedListener = null; // so it only gets triggered once
                }
            }
            else {
                vh.itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onPictureClickedListener != null) {

                        }
                    }
                });

                if (!showClearImage) {
                    // locked picture: show it blurred
                    ImageRequestBuilder requestBuilder = ImageRequestBuilder.newBuilderWithSource(Uri.parse(images.get(position).getUrl()));
                    requestBuilder.setPostprocessor(new IterativeBoxBlurPostProcessor(15));
                    ImageRequest request = requestBuilder.build();

                    PipelineDraweeControllerBuilder controllerBuilder = Fresco.newDraweeControllerBuilder();
                    controllerBuilder.setImageRequest(request);
                    // Passing the old controller lets a recycled holder reuse its drawee setup
                    // when swapping images.
                    controllerBuilder.setOldController(vh.pictureView.getController());
                    AbstractDraweeController controller = controllerBuilder.build();
                    vh.pictureView.setController(controller);
                    vh.lockView.setVisibility(View.VISIBLE);
                } else {
                    vh.pictureView.setImageURI(images.get(position).getUrl());
                    vh.lockView.setVisibility(View.GONE);
                }

                // Fires on the initial page's first bind, then clears, so later binds do not
                // repeat it.
                if (position==initialPage && onPictureLoadedListener != null) {
                    onPictureLoadedListener.onPictureLoaded();
                    onPictureLoadedListener = null; // so it only gets triggered once
                }
            }
        }

        @Override
        public PictureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The parent is passed with attachToRoot false, so the layout's params fit the
            // RecyclerView.
            View root = LayoutInflater.from(getContext()).inflate(R.layout.scrolling_picture_layout, parent, false);
            return new PictureViewHolder(root);
        }
    }

    /**
     * startY is in the parent's coordinates and currentY is local to the gallery view.
     */
    public interface DragListener {
        void onDragStart();
        void onDragMove(float startY, float currentY);
        void onDragEnd();
    }

    public interface OnPictureClickedListener {

    }

    /**
     * Called at most once for each listener set.
     */
    public interface OnPictureLoadedListener {
        void onPictureLoaded();
    }
}
