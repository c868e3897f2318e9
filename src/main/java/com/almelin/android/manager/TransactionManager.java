/*
 * Holds fragment routes: currentTransactionRoute, which starts empty or comes from the
 * constructor, and currentRoute, which stays null until setCurrentRoute. getFirstFragment reads
 * element 0 of currentRoute. ROUTES defines four fixed groups of fragment classes: main with nine,
 * menu with five, account with five and location with one. Because the lists are stored by
 * reference, a manager built from a ROUTES list shares that list.
 */
package com.almelin.android.manager;

import com.almelin.android.base.BaseFragment;
import com.almelin.android.page.ChatersFragment;
import com.almelin.android.page.ChatroomFragment;
import com.almelin.android.page.CinemaFragment;
import com.almelin.android.page.CinemaInfoFragment;
import com.almelin.android.page.FavouriteCinemasFragment;
import com.almelin.android.page.FeedbackFragment;
import com.almelin.android.page.HomeFragment;
import com.almelin.android.page.LoginFragment;
import com.almelin.android.page.MovieInfoFragment;
import com.almelin.android.page.MyChatroomsFragment;
import com.almelin.android.page.ProfileFragment;
import com.almelin.android.page.ProfileSingleFragment;
import com.almelin.android.page.RegisterFragment;
import com.almelin.android.page.ReportFragment;
import com.almelin.android.page.ResetPasswordFragment;
import com.almelin.android.page.SearchFragment;
import com.almelin.android.page.SelectLocationFragment;
import com.almelin.android.page.SettingsFragment;
import com.almelin.android.page.SignActionFragment;
import com.almelin.android.page.TicketFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class TransactionManager {
    /**
     * Public and mutable. Callers may read or replace it directly.
     */
    public ArrayList<Object> currentTransactionRoute = new ArrayList<>();
    private ArrayList<Object> currentRoute = null;

    public TransactionManager() {
    }

    /**
     * Stores the given list itself without copying, so changes through either reference show in
     * both.
     */
    public TransactionManager(ArrayList<Object> route) {
        currentTransactionRoute = route;
    }

    public ArrayList<Object> getCurrentRoute() {
        return currentRoute;
    }

    public void setCurrentRoute(ArrayList<Object> currentRoute) {
        this.currentRoute = currentRoute;
    }

    /**
     * Returns null when no route is set. An empty route throws IndexOutOfBoundsException. Element
     * 0 is cast unchecked to BaseFragment, so a non-BaseFragment element throws
     * ClassCastException.
     */
    public BaseFragment getFirstFragment() {
        return currentRoute != null ? (BaseFragment) currentRoute.get(0) : null;
    }

    /**
     * Interface fields are implicitly public static final. The references are fixed, but the
     * ArrayLists themselves stay mutable and are shared app-wide.
     */
    public interface ROUTES {
        ArrayList<Object> main = new ArrayList<>(Arrays.asList(
                HomeFragment.class,
                SearchFragment.class,
                CinemaFragment.class,
                CinemaInfoFragment.class,
                ChatersFragment.class,
                ReportFragment.class,
                TicketFragment.class, // it is not last
                MovieInfoFragment.class,
                ChatroomFragment.class
        ));

        ArrayList<Object> menu = new ArrayList<>(Arrays.asList(
                MyChatroomsFragment.class,
                FavouriteCinemasFragment.class,
                ProfileFragment.class,
                SettingsFragment.class,
                FeedbackFragment.class
        ));

        ArrayList<Object> account = new ArrayList<>(Arrays.asList(
                SignActionFragment.class,
                LoginFragment.class,
                RegisterFragment.class,
                ProfileSingleFragment.class,
                ResetPasswordFragment.class
        ));

        ArrayList<Object> location = new ArrayList<>(Arrays.asList(
                SelectLocationFragment.class
        ));
    }
}
