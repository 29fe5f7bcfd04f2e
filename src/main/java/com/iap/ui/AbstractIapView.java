/*
 * Base for in-app purchase views built on FrameLayout: every constructor calls the subclass's
 * init, and callers then drive the view through setup, show and dismiss. It holds an
 * OnPurchaseListener whose callback takes a SKU id and the current page. It also reads SKU lists
 * as JSON from Firebase Remote Config and turns integer prices into short decimal strings.
 */
package com.iap.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public abstract class AbstractIapView extends FrameLayout {
    protected OnPurchaseListener onPurchaseListener;

    public AbstractIapView(Context context) {
        super(context);
        init();
    }

    public interface OnPurchaseListener {
        void onPurchaseStart(String skuId, int currentPage);

    }

    /**
     * Called from each constructor while the base class is still being built, so an implementation
     * runs before its own class's field initializers.
     */
    public abstract void init();

    public abstract void show(Activity activity, ViewGroup container);

    public abstract void setup(FragmentManager ft, int postId);

    public abstract void dismiss();

    /**
     * Reads the Remote Config value for the key as a JSON array of strings; any exception during
     * lookup or parsing yields null.
     */
    protected List<String> getSkuList(String parameter) {
        try{
            String s = FirebaseRemoteConfig.getInstance().getString(parameter);
            Type listType = new TypeToken<List<String>>() {
            }.getType();
            return new Gson().fromJson(s, listType);
        }catch (Exception e){
            return null;
        }
    }

    public void setOnPurchaseListener(OnPurchaseListener onPurchaseListener) {
        this.onPurchaseListener = onPurchaseListener;
    }

    public static String formatPrice(long price, int divisor) {
        String p = String.format("%d", price / divisor);
        // Pads to at least seven digits so the integer part is never empty: 500000 becomes
        // 0500000, which ends up as 0.50.
        while (p.length() <= 6) {
            p = "0" + p;
        }
        String prepend = p.substring(0, p.length() - 6);
        String append = p.substring(p.length() - 6);
        p = prepend + "." + append;
        // keep two decimal places
        p = p.substring(0, prepend.length() + 3);
        // The cut above truncates rather than rounds: 12999999 gives 12.99, and 5000000 gives
        // 5.00, which drops to 5 here.
        if("00".equals(p.substring(p.length()-2)))
            return p.substring(0, p.length() - 3);
        return p;
    }
    /**
     * Same as the two-argument form with a divisor of 1.
     */
    public static String formatPrice(long price) {
        String p = String.format("%d", price);
        while (p.length() <= 6) {
            p = "0" + p;
        }
        String prepend = p.substring(0, p.length() - 6);
        String append = p.substring(p.length() - 6);
        p = prepend + "." + append;
        // keep two decimal places
        p = p.substring(0, prepend.length() + 3);
        if("00".equals(p.substring(p.length()-2)))
            return p.substring(0, p.length() - 3);
        return p;
    }

    public AbstractIapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AbstractIapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AbstractIapView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }



}
