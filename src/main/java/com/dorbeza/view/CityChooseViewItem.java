/*
 * Shows a single-choice list of distinct city names gathered from price items and remembers the
 * chosen one. setData rebuilds the list and setDefaultCity sets a name to preselect; both call
 * checkSelected, so in either order the remembered city ends up checked once it is in the list. A
 * tap replaces the remembered city with the tapped one.
 */
package com.dorbeza.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dorbeza.model.CityPriceItem;

import java.util.ArrayList;

/**
 * The whole content of the city choice page: a single-choice list of every city that has card
 * prices. {@link #getSelectCity()} gives the chosen city (the default city until the user picks).
 */
public class CityChooseViewItem extends LinearLayout {

    /**
     * The adapter's backing list; it is cleared and refilled in place, so the adapter keeps
     * pointing at the same list.
     */
    private final ArrayList<String> mCities = new ArrayList<String>();
    private final ArrayAdapter<String> mAdapter;
    private final ListView mListView;
    private String mSelectCity;

    public CityChooseViewItem(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mListView = new ListView(context);
        mAdapter = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, mCities);
        mListView.setAdapter(mAdapter);
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mCities directly, because the adapter shows that very list.
                mSelectCity = mCities.get(position);
            }
        });
        addView(mListView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Lists the cities of every price level, each once. */
    public void setData(ArrayList<CityPriceItem> items) {
        mCities.clear();
        if (items != null) {
            for (CityPriceItem item : items) {
                if (item == null || item.getCities() == null) {
                    continue;
                }
                for (String city : item.getCities()) {
                    // Skips null and empty names and keeps only the first occurrence of a name,
                    // using a linear search of the list for each city.
                    if (city != null && city.length() > 0 && !mCities.contains(city)) {
                        mCities.add(city);
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        // Checks the remembered city again after the list changes; if it is not listed, this call
        // checks no row and getSelectCity still returns the remembered name.
        checkSelected();
    }

    public void setDefaultCity(String city) {
        mSelectCity = city;
        checkSelected();
    }

    public String getSelectCity() {
        return mSelectCity;
    }

    private void checkSelected() {
        // A null or unlisted city leaves the list's check state unchanged.
        int index = mSelectCity == null ? -1 : mCities.indexOf(mSelectCity);
        if (index >= 0) {
            mListView.setItemChecked(index, true);
        }
    }
}
