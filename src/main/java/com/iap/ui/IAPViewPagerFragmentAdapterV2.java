/*
 * ViewPager adapter for the second feature page design: like the first adapter it inflates one
 * page view per feature and keys pages by the view itself. It picks the title, background and icon
 * from the feature's name instead of the model's own text, color and icon fields. Three switch
 * methods map each known name to resources, and any other name falls back to the picture
 * resources.
 */
package com.iap.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.viewpager.widget.PagerAdapter;

import com.iap.datamodel.FeatureDataModel;
import com.localhookupdating.android.R;

import java.util.ArrayList;
import java.util.Map;

public class IAPViewPagerFragmentAdapterV2 extends PagerAdapter {

    ArrayList<FeatureDataModel> features;
    private Context context;
    Map<String,IAPUnlockableFeatureFragment> fragments;

    public IAPViewPagerFragmentAdapterV2(Context context, ArrayList<FeatureDataModel> features) {
        this.context = context;
        this.features = features;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE rebuilds every page on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public int getCount() {
        // A null list means zero pages.
        return features == null ? 0 : features.size();
    }

    /**
     * Initial value 1; only the listener below changes it.
     */
    private int selection = 1;

    IAPUnlockableFeatureFragment.OnIapSelectionListener listener =  new IAPUnlockableFeatureFragment.OnIapSelectionListener() {
        @Override
        public void onIapSelected(int selection) {
            IAPViewPagerFragmentAdapterV2.this.selection = selection;
        }
    };

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout = LayoutInflater.from(context).inflate(R.layout.iap_feature_page_layout_v2, container, false);
        TextView titleView = layout.findViewById(R.id.feature_title);
        ImageView icon = layout.findViewById(R.id.feature_icon);
        ImageView bg = layout.findViewById(R.id.bg_image);

        // getName drives all three lookups; a null name makes the switch statements throw
        // NullPointerException.
        titleView.setText(getFeatureTitle(features.get(position).getName()));

        bg.setImageResource(getFeatureBg(features.get(position).getName()));
        icon.setImageResource(getFeatureIcon(features.get(position).getName()));
        // Added here and removed in destroyItem; the returned view is also the key object.
        container.addView(layout);
        return layout;

    }

    @DrawableRes
    private int getFeatureBg(String name) {
        // Matching is exact, so any other spelling falls to the default: "unlock_chat" gives
        // iap_bg_chat, while "Unlock_Chat" gives iap_bg_pics.
        switch (name){
            case "unlimited_discover": return R.drawable.iap_bg_discover;
            case "protect_privacy": return R.drawable.iap_bg_privacy;
            case "unlimited_swipes": return R.drawable.iap_bg_swipes;
            case "message_anyone": return R.drawable.iap_bg_message;
            case "unlock_chat": return R.drawable.iap_bg_chat;
            case "who_liked_me": return R.drawable.iap_bg_who_liked;
            default:
                return R.drawable.iap_bg_pics;
        }
    }

    @StringRes
    private int getFeatureTitle(String name) {
        // Keep these case labels in step with getFeatureBg and getFeatureIcon so that a page's
        // title, background and icon belong to the same feature.
        switch (name){
            case "unlimited_discover": return R.string.iap_discovery_titlev2;
            case "protect_privacy": return R.string.iap_privacy_guard_title_v2;
            case "unlimited_swipes": return R.string.iap_swipe_title;
            case "message_anyone": return R.string.iap_message_anyone_title;
            case "unlock_chat": return R.string.iap_unlimited_chat_title_v2;
            case "who_liked_me": return R.string.iap_who_liked_you_title;
            default:
                return R.string.iap_unlimited_pics_title;
        }
    }

    @DrawableRes
    private int getFeatureIcon(String name) {
        // Same names and the same picture fallback as the other two lookups.
        switch (name){
            case "unlimited_discover": return R.drawable.iap_v2_icon_discover;
            case "protect_privacy": return R.drawable.iap_v2_icon_privacy;
            case "unlimited_swipes": return R.drawable.iap_v2_icon_swipes;
            case "message_anyone": return R.drawable.iap_v2_icon_message;
            case "unlock_chat": return R.drawable.iap_v2_icon_chat;
            case "who_liked_me": return R.drawable.iap_v2_icon_who_liked;
            default:
                return R.drawable.iap_v2_icon_pics;
        }
    }


}
