/*
 * ViewPager adapter that builds one feature page per entry of the features list directly as views,
 * without fragments. Each page is inflated, filled with the entry's title, subtitle, color and
 * icon, and attached to the container. The page view itself is the key object, so instantiateItem,
 * isViewFromObject and destroyItem agree by identity.
 */
package com.iap.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.iap.datamodel.FeatureDataModel;
import com.localhookupdating.android.R;

import java.util.ArrayList;
import java.util.Map;

public class IAPViewPagerFragmentAdapter extends PagerAdapter {

    ArrayList<FeatureDataModel> features;
    private Context context;
    Map<String,IAPUnlockableFeatureFragment> fragments;

    public IAPViewPagerFragmentAdapter(Context context, ArrayList<FeatureDataModel> features) {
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
        // POSITION_NONE makes ViewPager destroy and rebuild every page on notifyDataSetChanged, so
        // changes to the features list are redrawn.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return "";
    }

    @Override
    public int getCount() {
        // A null list counts as zero pages; instantiateItem assumes the list is non-null whenever
        // the count is positive.
        return features == null ? 0 : features.size();
    }

    /**
     * Starts at 1 and changes only through the listener below.
     */
    private int selection = 1;

    IAPUnlockableFeatureFragment.OnIapSelectionListener listener =  new IAPUnlockableFeatureFragment.OnIapSelectionListener() {
        @Override
        public void onIapSelected(int selection) {
            IAPViewPagerFragmentAdapter.this.selection = selection;
        }
    };

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View layout = LayoutInflater.from(context).inflate(R.layout.iap_feature_page_layout, container, false);
        TextView titleView = layout.findViewById(R.id.feature_title);
        TextView subtitleView = layout.findViewById(R.id.feature_subtitle);

        ImageView icon = layout.findViewById(R.id.feature_icon);
        titleView.setText(features.get(position).getTitle());
        titleView.setTextColor(ContextCompat.getColor(context, features.get(position).getColorId()));

        subtitleView.setText(features.get(position).getSubtitle());
        subtitleView.setTextColor(ContextCompat.getColor(context, features.get(position).getColorId()));
        icon.setImageResource(features.get(position).getIconResId());
        // The adapter must add the page to the container itself; destroyItem removes it the same
        // way.
        container.addView(layout);
        return layout;
    }
}
