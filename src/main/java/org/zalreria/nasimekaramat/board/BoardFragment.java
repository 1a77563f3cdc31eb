/*
 * Sets up a two-page ViewPager with the news feed at position 0 and the collections tree at 1. Two
 * text tabs switch to their page when clicked and mirror which page is shown. Pages go through the
 * child fragment manager because they live inside this fragment.
 */
package org.zalreria.nasimekaramat.board;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.zalreria.nasimekaramat.R;

/**
 * The main page: the news feed and the collections tree as two tabs.
 */
public class BoardFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.board_fragment, container, false);
        final ViewPager pager = (ViewPager) rootView.findViewById(R.id.pager);
        final TextView[] tabs = {(TextView) rootView.findViewById(R.id.tab_news),
                (TextView) rootView.findViewById(R.id.tab_collections)};
        pager.setAdapter(new FragmentPagerAdapter(getChildFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // This is called only when the adapter holds no fragment for that position yet;
                // FragmentPagerAdapter keeps pages it has created.
                return position == 0 ? new NewsTab() : new CollectionsTab();
            }

            @Override
            public int getCount() {
                return 2;
            }
        });
        for (int i = 0; i < tabs.length; i++) {
            final int position = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
        }
        // The tab of the shown page is marked selected, so its colours stand out.
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                tabs[position].setSelected(true);
                // 1 - position picks the other tab: page 0 deselects tab 1 and page 1 deselects
                // tab 0, which relies on there being exactly two tabs.
                tabs[1 - position].setSelected(false);
            }
        });
        // onPageSelected does not fire for the first page shown, so tab 0 is marked here.
        tabs[0].setSelected(true);
        return rootView;
    }
}
