/*
 * Fetches the member list from about_us/get once in onCreate and shows it through an ArrayAdapter.
 * Tapping a row hands that member to onMemberSelected, which fills the details pane's text, avatar
 * and three links, then swaps the list out for the details. Back undoes that swap before it ever
 * finishes the activity. onDestroy cancels any request still carrying this screen's tag.
 */
package org.zalreria.nasimekaramat.about_us;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zalreria.nasimekaramat.R;
import org.zalreria.nasimekaramat.app.AppController;
import org.zalreria.nasimekaramat.network.CustomRequest;
import org.zalreria.nasimekaramat.utils.CustomImageLoader;
import org.zalreria.nasimekaramat.utils.Tools;
import org.zalreria.nasimekaramat.utils.views.DonutProgress;

/**
 * The members in a list; choosing one shows its details pane, whose links open mail and the
 * browser. Back closes the details first.
 */
public class AboutUs extends ActionBarActivity implements MemberListener {

    /**
     * This serves as both the log prefix and the request tag, so onDestroy cancels exactly the
     * request that getMembers queued.
     */
    public static final String TAG = "AboutUs";

    private List<MemberInfo> members = new ArrayList<>();
    private ArrayAdapter<MemberInfo> adapter;
    private View list;
    private View details;
    private View progress;
    private CustomImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_us);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.action_bar_title)).setText(getString(R.string.about_us));

        progress = findViewById(R.id.progress);
        details = findViewById(R.id.details);
        imageLoader = new CustomImageLoader(this);
        imageLoader.loadDefault(false);

        // The adapter is given the members list itself, so rows appended in getMembers appear
        // after notifyDataSetChanged without any copying.
        adapter = new ArrayAdapter<MemberInfo>(this, R.layout.about_us_item, members) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused when the list offers one; a new row is inflated only
                // when it does not.
                View view = convertView != null ? convertView
                        : getLayoutInflater().inflate(R.layout.about_us_item, parent, false);
                MemberInfo member = getItem(position);
                ((TextView) view.findViewById(R.id.name)).setText(member.fName + " " + member.lName);
                ((TextView) view.findViewById(R.id.specialty)).setText(member.specialty);
                return view;
            }
        };
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reading from members matches what the adapter shows, since both hold the same
                // list.
                onMemberSelected(members.get(position));
            }
        });
        // It is kept as a plain View because later code only switches its visibility.
        list = listView;

        getMembers();
    }

    private void getMembers() {
        progress.setVisibility(View.VISIBLE);
        CustomRequest request = new CustomRequest(this, "about_us/get", new HashMap<String, String>(),
                new CustomRequest.ResponseAction() {
                    @Override
                    public void onResponseAction(JSONObject response) {
                        // The spinner is hidden before parsing, so it goes away on any reply,
                        // including a false status or bad JSON.
                        progress.setVisibility(View.GONE);
                        try {
                            // A false status adds nothing and shows no message, leaving an empty
                            // list.
                            if (response.getBoolean("status")) {
                                JSONArray value = response.getJSONArray("value");
                                // Every key is required; a missing one throws and ends the loop,
                                // so members parsed before it stay in the list but
                                // notifyDataSetChanged is skipped.
                                for (int i = 0; i < value.length(); i++) {
                                    JSONObject data = value.getJSONObject(i);
                                    MemberInfo member = new MemberInfo();
                                    member.id = data.getInt("id");
                                    member.fName = data.getString("first_name");
                                    member.lName = data.getString("last_name");
                                    member.avatar = data.getString("avatar");
                                    member.specialty = data.getString("specialty");
                                    member.about = data.getString("about");
                                    member.linkedIn = data.getString("linkedin");
                                    member.webLink = data.getString("web_link");
                                    member.mail = data.getString("mail");
                                    members.add(member);
                                }
                                // Each call appends rather than replaces, which fits because
                                // getMembers runs once per onCreate.
                                adapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            Log.e("Response Error _ " + TAG, "----" + e.getMessage());
                        }
                    }
                });
        AppController.getInstance().addToRequestQueue(request, TAG);
    }

    @Override
    public void onMemberSelected(final MemberInfo selectedMember) {
        ((TextView) findViewById(R.id.member_name)).setText(selectedMember.fName + " " + selectedMember.lName);
        ((TextView) findViewById(R.id.member_specialty)).setText(selectedMember.specialty);
        ((TextView) findViewById(R.id.member_about)).setText(selectedMember.about);
        // The loader shows the avatar and uses the DonutProgress view beside it for its progress.
        imageLoader.DisplayImage(selectedMember.avatar, (ImageView) findViewById(R.id.avatar),
                (DonutProgress) findViewById(R.id.avatar_progress));
        // Each link shows its raw value; the mail link adds a mailto: prefix to build the
        // ACTION_SENDTO address.
        setLink(R.id.mail, selectedMember.mail,
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + selectedMember.mail)));
        setLink(R.id.web_link, selectedMember.webLink,
                new Intent(Intent.ACTION_VIEW, Uri.parse(selectedMember.webLink)));
        setLink(R.id.linkedin, selectedMember.linkedIn,
                new Intent(Intent.ACTION_VIEW, Uri.parse(selectedMember.linkedIn)));
        // The list is hidden rather than removed, so back can show it again with its scroll
        // position kept.
        list.setVisibility(View.GONE);
        details.setVisibility(View.VISIBLE);
    }

    /**
     * When no installed app can handle the intent, startActivity throws ActivityNotFoundException,
     * and a snack reports it instead of the app crashing.
     */
    private void setLink(int viewId, String text, final Intent intent) {
        TextView link = (TextView) findViewById(viewId);
        link.setText(text);
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Tools.showSnack(AboutUs.this, getString(R.string.No_Application_Found), (short) 3500, -1);
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes the details and shows the list again; only from the list does it finish the
        // activity, with a slide-out animation.
        if (details.getVisibility() == View.VISIBLE) {
            details.setVisibility(View.GONE);
            list.setVisibility(View.VISIBLE);
        } else {
            finish();
            overridePendingTransition(R.anim.nude, R.anim.slide_out_to_right);
        }
    }

    @Override
    protected void onDestroy() {
        // Volley delivers no callback for a cancelled request, so a late reply never touches this
        // activity's views.
        AppController.getInstance().cancelPendingRequests(TAG);
        super.onDestroy();
    }
}
