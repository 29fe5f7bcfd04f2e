package com.utils.navigation;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.discovery.DiscoveryFragment;
import com.screens.fragments.ChatListFragment;
import com.screens.fragments.FansFragment;
import com.screens.fragments.HomeFragment;
import com.screens.fragments.SwipeGameFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one fragment at a time in the container. A tab's list fragment starts a new stack; any
 * other fragment is pushed on top of the current one. The active tab is the one whose fragment
 * sits at the bottom of the stack.
 */
public class FragmentNavigator {

    private FragmentManager fragmentManager;
    private int containerId;
    private List<Fragment> stack = new ArrayList<>();

    public FragmentNavigator(FragmentManager fragmentManager, int containerId) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    /**
     * sharedElements is not used; callers always pass null.
     */
    public void show(Fragment fragment, Object sharedElements) {
        if (tabOf(fragment) != null) {
            stack.clear();
        }
        stack.remove(fragment);
        stack.add(fragment);
        replace(fragment);
    }

    public Fragment getCurrentFragment() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    /**
     * Forgets every fragment; the next show() puts the new screen in their place.
     */
    public void clearStack() {
        stack.clear();
    }

    public boolean isTabActive(String tabTag) {
        return !stack.isEmpty() && tabTag.equals(tabOf(stack.get(0)));
    }

    /**
     * Removes the top fragment and shows the one under it. False when only the tab's own fragment
     * is left.
     */
    public boolean popBackStack() {
        if (stack.size() < 2) {
            return false;
        }
        stack.remove(stack.size() - 1);
        replace(getCurrentFragment());
        return true;
    }

    private void replace(Fragment fragment) {
        fragmentManager.beginTransaction().replace(containerId, fragment).commitNowAllowingStateLoss();
    }

    private static String tabOf(Fragment fragment) {
        if (fragment instanceof HomeFragment) {
            return ".homeTab";
        } else if (fragment instanceof DiscoveryFragment) {
            return ".discoveryTab";
        } else if (fragment instanceof SwipeGameFragment) {
            return ".swipegameTab";
        } else if (fragment instanceof FansFragment) {
            return ".fansTab";
        } else if (fragment instanceof ChatListFragment) {
            return ".chatTab";
        }
        return null;
    }
}
