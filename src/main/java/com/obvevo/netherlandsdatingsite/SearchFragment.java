/*
 * Runs two kinds of profile search into one result list. The form search builds a criteria map
 * from the shared form choices through Helper.formMap and converts the age range into a birth-date
 * range. It sends the map with APIHelper.profileSearch and then shows Show more. Show more repeats
 * the search with the same stored map, so later pages follow the last search even if the form has
 * been changed. The username search clears the results, hides Show more, and calls
 * APIHelper.searchProfileWithUsername. The place spinner is filled through getPlaces into
 * profilePlaceList, which formMap indexes by spinner position.
 */
package com.obvevo.netherlandsdatingsite;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class SearchFragment extends Fragment {

    /**
     * These are fields, so the lists belong to the fragment instance, not to a single view. Both
     * adapters and APIHelper write into these same list objects.
     */
    final List<ResultProfile> resultProfileList = new ArrayList<>();
    final List<ProfilePlace> profilePlaceList = new ArrayList<>();
    /**
     * The criteria of the last form search, read again by Show more.
     */
    HashMap<String, String> map = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_search, container, false);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        final Button showMoreButton = (Button) view.findViewById(R.id.buttonShowMore);
        Spinner placeSpinner = (Spinner) view.findViewById(R.id.spinnerPlace);

        final ResultProfileAdapter resultProfileAdapter = new ResultProfileAdapter(getActivity(), resultProfileList);
        listView.setAdapter(resultProfileAdapter);

        ProfilePlaceAdapter profilePlaceAdapter = new ProfilePlaceAdapter(getActivity(), profilePlaceList);
        placeSpinner.setAdapter(profilePlaceAdapter);
        String token = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("simple_token", "");
        APIHelper.getPlaces(getActivity(), token, placeSpinner, profilePlaceAdapter, profilePlaceList, "");

        ((AnalyticsApplication) getActivity().getApplication()).sendAnalytics("/search");

        view.findViewById(R.id.buttonSearchProfiles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new map replaces the old one, so criteria from the previous search do not
                // carry over.
                map = Helper.formMap(view, profilePlaceList);

                // the age range asked for is a range of birth dates counted back from today
                String age_start = Helper.text(view, R.id.editTextAgeStart);
                if (!TextUtils.isEmpty(age_start)) {
                    Calendar latest = Calendar.getInstance();
                    // Anyone at least the starting age was born on or before today minus that many
                    // years. For age 25, birth_date_end is today's date 25 years ago.
                    latest.add(Calendar.YEAR, -Integer.parseInt(age_start));
                    map.put("birth_date_end", Helper.DATE_FORMAT.format(latest.getTime()));
                }
                String age_end = Helper.text(view, R.id.editTextAgeEnd);
                if (!TextUtils.isEmpty(age_end)) {
                    Calendar earliest = Calendar.getInstance();
                    // Someone still no older than the ending age was born after the date that is
                    // today minus one more year. For age 30, the date goes back 31 years and
                    // forward one day, so a person born on that day turns 31 tomorrow.
                    earliest.add(Calendar.YEAR, -Integer.parseInt(age_end) - 1);
                    earliest.add(Calendar.DAY_OF_MONTH, 1);
                    map.put("birth_date_start", Helper.DATE_FORMAT.format(earliest.getTime()));
                }

                progressBar.setVisibility(View.VISIBLE);
                // The first page passes null for the button. Show more passes the button itself.
                APIHelper.profileSearch(getActivity(), progressBar, map, listView, resultProfileAdapter, resultProfileList, null);
                showMoreButton.setVisibility(View.VISIBLE);
            }
        });

        showMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressBar.setVisibility(View.VISIBLE);
                APIHelper.profileSearch(getActivity(), progressBar, map, listView, resultProfileAdapter, resultProfileList, showMoreButton);
            }
        });

        view.findViewById(R.id.buttonSearchUsername).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The username search is not paged here, so old results are cleared and Show more
                // is hidden first.
                resultProfileList.clear();
                resultProfileAdapter.notifyDataSetChanged();
                showMoreButton.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                APIHelper.searchProfileWithUsername(getActivity(), Helper.text(view, R.id.editTextUsername),
                        resultProfileList, resultProfileAdapter, progressBar);
            }
        });

        return view;
    }
}
