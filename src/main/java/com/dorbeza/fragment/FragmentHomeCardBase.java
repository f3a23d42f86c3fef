/*
 * Inflates the home card layout for a fragment; its three TextView fields are tagged with @From
 * and view ids from that layout.
 */
package com.dorbeza.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorbeza.base.BaseFragment;
import com.dorbeza.base.inject.From;
import com.dorbeza.xx.R;

public class FragmentHomeCardBase extends BaseFragment {

    @From(R.id.fit_data_tv_num_of_time)
    private TextView totalFitTime;

    @From(R.id.fit_data_iv_detail)
    private TextView fitDataDetail;

    @From(R.id.fit_data_tv_num_of_rate)
    private TextView rateFitData;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_home_card_xx, container, false);
    }
}
