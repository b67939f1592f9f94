/*
 * One fragment serves four lists, chosen by the "list" argument that newInstance stores.
 * Notifications use NotificationAdapter, and the other three use ResultProfileAdapter. In each
 * case the fragment creates an empty list, makes it the adapter's backing list, and hands both to
 * the matching APIHelper call, which fills them in the background and controls the progress bar.
 * The list value also becomes the analytics path, such as "/favorites". Only the latest list
 * offers Show more, which asks APIHelper for more rows using the same list and adapter.
 */
package com.obvevo.netherlandsdatingsite;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

public class ProfileListFragment extends Fragment {

    public static final String LATEST = "latest";
    public static final String FAVORITES = "favorites";
    public static final String FAVORITED_ME = "favorited_me";
    public static final String NOTIFICATIONS = "notifications";

    /**
     * The value is stored in the arguments bundle, which the framework keeps when it recreates the
     * fragment. The constructor alone would leave getArguments null here.
     */
    public static ProfileListFragment newInstance(String list) {
        Bundle args = new Bundle();
        args.putString("list", list);
        ProfileListFragment fragment = new ProfileListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list, container, false);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        final Button showMoreButton = (Button) view.findViewById(R.id.buttonShowMore);

        String list = getArguments().getString("list");
        // This is an empty string if no token has been stored.
        String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("simple_token", "");

        ((AnalyticsApplication) getActivity().getApplication()).sendAnalytics("/" + list);

        // Notifications need their own adapter type, so they return early and never show the Show
        // more button.
        if (NOTIFICATIONS.equals(list)) {
            List<Notification> notificationList = new ArrayList<>();
            NotificationAdapter notificationAdapter = new NotificationAdapter(getActivity(), notificationList);
            listView.setAdapter(notificationAdapter);
            APIHelper.notificationList(getActivity(), token, notificationList, notificationAdapter, progressBar);
            return view;
        }

        // The same list object backs the adapter and is given to APIHelper, so rows APIHelper adds
        // appear once the adapter is notified.
        final List<ResultProfile> resultProfileList = new ArrayList<>();
        final ResultProfileAdapter resultProfileAdapter = new ResultProfileAdapter(getActivity(), resultProfileList);
        listView.setAdapter(resultProfileAdapter);

        if (FAVORITES.equals(list)) {
            APIHelper.favoriteList(getActivity(), token, progressBar, listView, resultProfileAdapter, resultProfileList);
        } else if (FAVORITED_ME.equals(list)) {
            APIHelper.peopleFavoritedMeList(getActivity(), token, progressBar, listView, resultProfileAdapter, resultProfileList);
        } else {
            // The first page passes null where later pages pass the Show more button.
            APIHelper.latestProfiles(getActivity(), progressBar, listView, resultProfileAdapter, resultProfileList, null);

            showMoreButton.setVisibility(View.VISIBLE);
            showMoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    progressBar.setVisibility(View.VISIBLE);
                    APIHelper.latestProfiles(getActivity(), progressBar, listView, resultProfileAdapter, resultProfileList, showMoreButton);
                }
            });
        }

        return view;
    }
}
