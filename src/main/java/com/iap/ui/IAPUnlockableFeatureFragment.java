/*
 * Fragment that shows one feature page: it inflates the feature page layout, looks up its title,
 * subtitle and icon views, and fills them from a FeatureDataModel passed in its arguments.
 */
package com.iap.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.iap.datamodel.FeatureDataModel;
import com.localhookupdating.android.R;

public class IAPUnlockableFeatureFragment extends Fragment {


    ImageView icon;
    TextView  titleView;
    TextView  subtitleView;

    View root;
    private OnIapSelectionListener onIapSelectionListener;

    public void setOnIapSelectionListener(OnIapSelectionListener onIapSelectionListener) {
        this.onIapSelectionListener = onIapSelectionListener;
    }

    private void findViews(View v) {
        root = v.findViewById(R.id.iap_root_layout);
        titleView = v.findViewById(R.id.feature_title);
        subtitleView = v.findViewById(R.id.feature_subtitle);

        icon = v.findViewById(R.id.feature_icon);
    }

    FeatureDataModel feature;

    private void setupUi() {
        if (getArguments() != null) {
            // The feature travels as a Serializable under the key ".unlockableFeature"; with no
            // arguments or no value there, the layout keeps its default content.
            feature = (FeatureDataModel) getArguments().getSerializable(".unlockableFeature");
        }
        if (feature != null)
            skinFragment();
    }

    private void skinFragment() {
        titleView.setText(feature.getTitle());
        // getColorId is a color resource id resolved with the fragment's context, which is
        // available because this runs from onCreateView.
        titleView.setTextColor(ContextCompat.getColor(getContext(), feature.getColorId()));

        subtitleView.setText(feature.getSubtitle());
        subtitleView.setTextColor(ContextCompat.getColor(getContext(), feature.getColorId()));
        icon.setImageResource(feature.getIconResId());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.iap_feature_page_layout, container, false);
        // findViews must come before setupUi, since skinFragment writes into the view fields it
        // fills.
        findViews(v);
        setupUi();
        return v;
    }

    public interface OnIapSelectionListener {
        void onIapSelected(int selection);

    }



}
