package com.dorbeza.view;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dorbeza.xx.R;

/**
 * The gym-type panel of the class filter. Choosing a type reports its id (0 = all types, then
 * the fit categories 1 器械, 2 游泳, 3 瑜伽, 4 舞蹈, 5 单车, 6 武术) and its name.
 */
public class ExpandGymTypeView extends LinearLayout {

    /** Told the chosen gym type id and name. */
    public interface OnSelectListener {
        void getValue(int gymType, String strGymTypeName);
    }

    private final String[] mNames;
    private OnSelectListener mListener;
    private int mSelectedPosition = 0;

    public ExpandGymTypeView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mNames = getResources().getStringArray(R.array.x_expand_gym_types);
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, mNames));
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemChecked(0, true);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                mSelectedPosition = position;
                if (mListener != null) {
                    mListener.getValue(position, mNames[position]);
                }
            }
        });
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setOnSelectListener(OnSelectListener listener) {
        mListener = listener;
    }

    public String getShowText() {
        return mNames[mSelectedPosition];
    }
}
