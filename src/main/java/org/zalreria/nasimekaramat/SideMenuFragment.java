/*
 * Builds the navigation drawer's contents: a header with the user's name, a column of menu rows,
 * and a footer link that opens the website. Every row click passes through selectItem, which
 * closes an open drawer and then calls setItemSelected to notify the host activity and move the
 * highlight. onActivityCreated builds the rows, relying on the inflater and container saved in
 * onCreateView and on the host being a MainActivity. The host must call setUp to supply the
 * DrawerLayout before toggleDrawer is used. Header and footer are hidden in landscape.
 */
package org.zalreria.nasimekaramat;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.zalreria.nasimekaramat.utils.MySharedPreferences;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class SideMenuFragment extends Fragment {

    /**
     * Resources of the host, cached in onActivityCreated and read for row text colors in
     * setItemSelected.
     */
    private Resources resources;
    /**
     * mainMenuItem lets the home row be reselected later; currentSelectedItem is the highlighted,
     * disabled row and stays null until a selection reaches the callbacks.
     */
    private View mainMenuItem, currentSelectedItem, menuHeader, menuFooter;
    /**
     * Column that addMenuItem appends rows to, so rows appear in the order they are added.
     */
    private LinearLayout menuItems;
    private MySharedPreferences sp;

    public SideMenuFragment() {
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int id);
    }

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Null until setUp runs; closeDrawer and selectItem check for that before touching it.
     */
    private DrawerLayout mDrawerLayout;
    private View mDrawerView, mFragmentContainerView;
    private LayoutInflater inflater;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        mDrawerView = inflater.inflate(R.layout.fragment_side_menu, container, false);

        menuItems = (LinearLayout) mDrawerView.findViewById(R.id.menu_items);
        menuHeader = mDrawerView.findViewById(R.id.header);
        // findViewById on a view whose own id matches returns that view, so the listener is set on
        // the footer itself.
        menuFooter = mDrawerView.findViewById(R.id.visit_website);
        menuFooter.findViewById(R.id.visit_website).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the site address in whatever app handles ACTION_VIEW for it, then closes
                // the drawer if it is open.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Globals.siteUrl)));
                closeDrawer();
            }
        });

        return mDrawerView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // This preferences wrapper is only read for the username check below; the name and
        // default_tab go through the activity's own sp.
        sp = new MySharedPreferences(getActivity());
        super.onActivityCreated(savedInstanceState);
        resources = getResources();

        MainActivity parent = ((MainActivity) getActivity());
        String fullName = parent.sp.getFromPreferences("first_name") + " " + parent.sp.getFromPreferences("last_name");
        ((TextView) mDrawerView.findViewById(R.id.full_name)).setText(fullName);

        // Each row passes the same string resource as its label and as the id reported to
        // onNavigationDrawerItemSelected; setItemSelected compares that id with R.string.about_us
        // and R.string.system_messages.
        mainMenuItem = addMenuItem(getString(R.string.main_page), R.mipmap.ic_home, R.mipmap.ic_home_green, R.string.main_page);

        View chatMenuItem = addMenuItem(getString(R.string.chat), R.mipmap.ic_comment, R.mipmap.ic_comment_green, R.string.chat);
        addMenuItem(getString(R.string.consultation), R.mipmap.ic_consultation, R.mipmap.ic_comment_green, R.string.consultation);
        addMenuItem(getString(R.string.poll), R.mipmap.ic_poll, R.mipmap.ic_poll_green, R.string.poll);
        addMenuItem(getString(R.string.forum), R.mipmap.ic_forum_white, R.mipmap.ic_forum_green, R.string.forum);
        addMenuItem(getString(R.string.weekly_plan), R.mipmap.ic_weekly_plan, R.mipmap.ic_weekly_plan_green, R.string.weekly_plan);
        addMenuItem(getString(R.string.meal_plan), R.mipmap.ic_meal_plan, R.mipmap.ic_meal_plan_green, R.string.meal_plan);
        addMenuItem(getString(R.string.news_search), R.mipmap.ic_search_white, R.mipmap.ic_search_green, R.string.news_search);
        addMenuItem(getString(R.string.the_most_visit_news), R.mipmap.ic_visit_1, R.mipmap.ic_visit_green, R.string.the_most_visit_news);
        addMenuItem(getString(R.string.the_most_like_news), R.mipmap.ic_like, R.mipmap.ic_like_green, R.string.the_most_like_news);
        addMenuItem(getString(R.string.my_favorite_news), R.mipmap.ic_favorite, R.mipmap.ic_favorite_green, R.string.my_favorite_news);

        // Guests and users without a username cannot change a password
        if (!sp.getFromPreferences("username").contains("guest")
                && !sp.getFromPreferences("username").equals(""))
            addMenuItem(getString(R.string.change_password), R.mipmap.ic_key, R.mipmap.ic_key_green, R.string.change_password);
        addMenuItem(getString(R.string.system_messages), R.mipmap.ic_message, R.mipmap.ic_message_green, R.string.system_messages);
        addMenuItem(getString(R.string.preferences), R.mipmap.ic_preferences, R.mipmap.ic_preferences_green, R.string.preferences);
        addMenuItem(getString(R.string.about_us), R.mipmap.ic_about, R.mipmap.ic_about_green, R.string.about_us);
        addMenuItem(getString(R.string.exit), R.mipmap.ic_exit, R.mipmap.ic_exit_green, R.string.exit);

        // The launching intent's tab extra picks the first selection and defaults to 1 when
        // absent. With tab 2, default_tab is first stored as 1 and the host then receives
        // R.string.chat; 1 or any other value selects the main page.
        switch (getActivity().getIntent().getIntExtra("tab", 1)) {
            case 1:
                selectItem(mainMenuItem, R.string.main_page);
                break;
            case 2:
                // commit writes synchronously, so default_tab is saved before the chat selection
                // reaches the host.
                parent.sp.sharedPreferences.edit().putInt("default_tab", 1).commit();
                selectItem(chatMenuItem, R.string.chat);
                break;
            default:
                selectItem(mainMenuItem, R.string.main_page);
                break;
        }

        checkOrientation();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a selection after detaching reaches no activity and changes no highlight.
        mCallbacks = null;
    }

    /**
     * Checks the fragment's container view to tell whether the drawer is open, then closes the
     * left drawer.
     */
    private void closeDrawer() {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView))
            mDrawerLayout.closeDrawer(Gravity.LEFT);
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        getActivity().findViewById(R.id.sidebar_toggle_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleDrawer();
            }
        });
        mDrawerLayout = drawerLayout;
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
    }

    /**
     * Dereferences mDrawerLayout without a null check, so setUp must have run first.
     */
    public void toggleDrawer() {
        if (mDrawerLayout.isDrawerOpen(Gravity.LEFT))
            mDrawerLayout.closeDrawer(Gravity.LEFT);
        else
            mDrawerLayout.openDrawer(Gravity.LEFT);
    }

    /**
     * Either way the selection is applied; an open drawer is first asked to close, which is why a
     * tapped row also dismisses the menu.
     */
    private void selectItem(View item, int itemId) {
        if (mDrawerLayout != null && mDrawerLayout.isDrawerOpen(Gravity.START)) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
            setItemSelected(item, itemId);
        } else
            setItemSelected(item, itemId);
    }


    /**
     * The callback fires first. about_us and system_messages are reported but leave the current
     * highlight unchanged. Disabling the chosen row means a disabled view performs no click, so
     * repeat taps on it do nothing until another row is chosen.
     */
    private void setItemSelected(View item, int itemId) {
        // With no callbacks attached, before onAttach or after onDetach, the method does nothing,
        // not even the highlight.
        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(itemId);

            if (itemId == R.string.about_us) return;
            if (itemId == R.string.system_messages) return;

            // Restores the old row: clickable again, white icon, white text.
            if (currentSelectedItem != null) {
                currentSelectedItem.setEnabled(true);
                currentSelectedItem.findViewById(R.id.icon_green).setVisibility(View.GONE);
                currentSelectedItem.findViewById(R.id.icon_white).setVisibility(View.VISIBLE);
                ((TextView) currentSelectedItem.findViewById(R.id.item_text)).setTextColor(resources.getColor(android.R.color.white));
            }
            item.setEnabled(false);
            item.findViewById(R.id.icon_green).setVisibility(View.VISIBLE);
            item.findViewById(R.id.icon_white).setVisibility(View.GONE);
            ((TextView) item.findViewById(R.id.item_text)).setTextColor(resources.getColor(R.color.side_menu_color));
            currentSelectedItem = item;
        }
    }

    /**
     * Lets the host return to the home row; it goes through selectItem, so the host is notified
     * with R.string.main_page and an open drawer closes.
     */
    public void selectMainItem() {
        selectItem(mainMenuItem, R.string.main_page);
    }

    /**
     * The click listener captures itemId so each row reports its own id; inflater and menuItems
     * must already be set by onCreateView.
     */
    private View addMenuItem(String itemText, int iconWhite, int iconGreen, final int itemId) {
        final View menuItem = inflater.inflate(R.layout.side_menu_item, null);
        menuItem.findViewById(R.id.icon_white).setBackgroundResource(iconWhite);
        menuItem.findViewById(R.id.icon_green).setBackgroundResource(iconGreen);
        ((TextView) menuItem.findViewById(R.id.item_text)).setText(itemText);
        menuItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(menuItem, itemId);
            }
        });
        menuItems.addView(menuItem);

        return menuItem;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        checkOrientation();
    }

    private void checkOrientation() {
        // Landscape hides header and footer; any other orientation shows both.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            menuHeader.setVisibility(View.GONE);
            menuFooter.setVisibility(View.GONE);
        } else {
            menuHeader.setVisibility(View.VISIBLE);
            menuFooter.setVisibility(View.VISIBLE);
        }
    }

}
