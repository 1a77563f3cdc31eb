/*
 * Settings screen with a collection chooser button, an update button that calls
 * Tools.getLastVersion, and two checkboxes stored as "on" or "off" strings. Each checkbox gets its
 * initial state from preferences and then a change listener that writes the preference back. Its
 * parent row toggles the box through setChecked, so tapping the row saves the setting just as
 * tapping the box does.
 */
package org.zalreria.nasimekaramat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import org.zalreria.nasimekaramat.board.ChooseCollections;
import org.zalreria.nasimekaramat.utils.MySharedPreferences;
import org.zalreria.nasimekaramat.utils.Tools;

public class Preferences extends Fragment {

    View rootView;
    MySharedPreferences sp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.preferences, container, false);
        sp = new MySharedPreferences(getActivity());
        rootView.findViewById(R.id.choose_collections).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started without a request code, so MainActivity's request-100 handler does not
                // reload the board after this chooser closes.
                startActivity(new Intent(getActivity(), ChooseCollections.class));
                getActivity().overridePendingTransition(R.anim.slide_in_from_right, R.anim.nude);
            }
        });
        rootView.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Tools.getLastVersion(getActivity());
            }
        });
        final CheckBox getNotifications = (CheckBox) rootView.findViewById(R.id.notifications);
        // Any stored value other than "off" shows as checked, so notifications count as on until
        // turned off. The state is set before the listener is attached, so this first setChecked
        // does not write a preference.
        getNotifications.setChecked(!sp.getFromPreferences(Globals.GET_Notifications).equals("off"));
        getNotifications.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sp.saveToPreferences(Globals.GET_Notifications, "on");
                } else {
                    sp.saveToPreferences(Globals.GET_Notifications, "off");
                }
            }
        });
        // Tapping the row flips the checkbox. setChecked fires the listener above, which saves the
        // new value.
        rootView.findViewById(R.id.notifications_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getNotifications.isChecked()) {
                    getNotifications.setChecked(false);
                } else {
                    getNotifications.setChecked(true);
                }
            }
        });
        final CheckBox downloadImages = (CheckBox) rootView.findViewById(R.id.download);
        // Same scheme as notifications: checked unless "off" is stored, and set before the
        // listener so no write happens at load time.
        downloadImages.setChecked(!sp.getFromPreferences(Globals.Download_Images).equals("off"));
        downloadImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sp.saveToPreferences(Globals.Download_Images, "on");
                } else {
                    sp.saveToPreferences(Globals.Download_Images, "off");
                }
            }
        });
        // Tapping the row flips the image-download box, and its listener saves the change.
        rootView.findViewById(R.id.download_parent).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (downloadImages.isChecked()) {
                    downloadImages.setChecked(false);
                } else {
                    downloadImages.setChecked(true);
                }
            }
        });
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Only calls super; no extra work is done here.
        super.onActivityCreated(savedInstanceState);
    }
}
