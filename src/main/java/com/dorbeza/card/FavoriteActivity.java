/*
 * Lists the user's favorite merchants and opens a merchant's detail page on tap. Every onResume
 * calls refreshData, which loads the favorite ids on a worker thread, resolves each one from the
 * local database and posts the found merchants to the adapter as a single replacement. Ids not
 * found locally are fetched one by one through CardDataManager. Each fetched result is appended on
 * the UI thread only if no newer refresh has started in the meantime.
 */
package com.dorbeza.card;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorbeza.adapter.FavoriteAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.model.CardMerchant;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;

public class FavoriteActivity extends BaseActivity{
    private ListView listView;
    private FavoriteAdapter collectionAdapter;
    private View emptyView;
    /**
     * Counts refreshes. It is incremented in onResume and compared inside posted runnables, both
     * on the UI thread, so late network results from an older refresh can be dropped.
     */
    private int refreshGeneration;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collection);
        setLeft("");
        setTitle(getString(R.string.fav_title));
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    private void initUI() {
        listView = (ListView)findViewById(R.id.collection_list);
        emptyView =  findViewById(R.id.empty);
        listView.setEmptyView(emptyView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CardMerchant m = (CardMerchant)parent.getItemAtPosition(position);
                if(m != null){
                    Bundle bundle = new Bundle();
                    // Along with the merchant id, the detail screen receives the current time as
                    // its selected date.
                    bundle.putSerializable("card_merchant_select_date", new Date());
                    bundle.putSerializable("single_card_merchant_id", m.getMerchantID());
                    JumpCenter.Jump2Activity(FavoriteActivity.this, MerchantInfoActivity.class, -1, bundle);   
                }
            }
        }); 
        collectionAdapter = new FavoriteAdapter(this);
        listView.setAdapter(collectionAdapter);
    }
    private void refreshData(){
        // The generation is captured before the thread starts, so every callback of this refresh
        // can later check whether it is still the latest one.
        final int generation = ++refreshGeneration;
        new Thread(new Runnable() {
            public void run() {
                ArrayList<Long> list = CardDataManager.getFavoriteList();
                final ArrayList<CardMerchant> favorites = new ArrayList<CardMerchant>();
                final ArrayList<Long> missing = new ArrayList<Long>();
                // load in db
                if (LangUtils.isNotEmpty(list)) {
                    for (long id : list) {
                        // When there is no database manager, every id lands in missing and is
                        // fetched remotely.
                        CardMerchant m = CardManager.cardDBManager == null ? null : CardManager.cardDBManager.loadMerchantByMerchantId(id);
                        if (m != null) {
                            favorites.add(m);
                        } else {
                            missing.add(id);
                        }
                    }
                }
                // The local results replace the adapter's data in one step, even when the list is
                // empty, and this is posted before any remote result can be appended.
                ViewUtils.post(new Runnable() {
                    @Override
                    public void run() {
                        collectionAdapter.setData(favorites);
                        collectionAdapter.notifyDataSetChanged();
                    }
                });
                for (long id : missing) {
                    CardDataManager.fetchMerchantDetails(id, new CardDataManager.DataResultListener() {
                        @Override
                        public void onFinish(boolean ret, final Object... params) {
                            if (ret && params != null && params.length > 0) {
                                ViewUtils.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Example: a result from refresh 2 that arrives after
                                        // onResume has started refresh 3 sees 2 != 3 and is
                                        // discarded, so it is not appended to the newer list.
                                        if (generation == refreshGeneration) {
                                            collectionAdapter.addData(((CardMerchant) params[0]));
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
