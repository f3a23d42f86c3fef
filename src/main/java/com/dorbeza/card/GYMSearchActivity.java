/*
 * Runs a search screen that offers the user's saved home, company and other addresses, a persisted
 * history of past searches, and live merchant suggestions for typed text. Typing toggles between
 * the address/history panel and the suggestion list, and the search button or a history tap sends
 * the text to Constant.GYM_SEARCH_URL through downLoadSug. Picks are recorded in historySearch,
 * with the most recent at the end, and written to the "gym_history_search" preference. Address and
 * merchant picks then open GYMActivity or MerchantInfoActivity. The address list is loaded from
 * the session at creation and refreshed from the server once the user has logged in.
 */
package com.dorbeza.card;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorbeza.adapter.AddressListAdapter;
import com.dorbeza.adapter.GYMHistoryAdapter;
import com.dorbeza.adapter.GYMSuggestionsAdapter;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.card.model.AddressMessage;
import com.dorbeza.card.model.CardMerchant;
import com.dorbeza.card.model.CardUser;
import com.dorbeza.card.model.LocationCoordinate2D;
import com.dorbeza.dialog.CustomDialog;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.Constant;
import com.dorbeza.utils.IOUtils;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.view.MeAddressView;
import com.dorbeza.web.UrlRequest;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GYMSearchActivity extends BaseActivity implements View.OnClickListener{
	private ListView addressList;
	private ListView historyList;
	private EditText gymEditSearch;
	private Button deleteHistory;
	private TextView gymTvSearch;
	private ArrayList<AddressMessage> address;
	private ArrayList<CardMerchant> mMerchantList;
	private ArrayList<AddressMessage> historySearch;
	private ImageView backIcon;
	private AddressListAdapter addressAdapter;
	private GYMHistoryAdapter gymHistoryAdpater;
	private TextView gymNotFind;
	private GYMSuggestionsAdapter sugAdapter;
	private ListView sugList;
	private ScrollView gymLayout;
	
	private MeAddressView homeAddress;
	private MeAddressView companyAddress;
	/**
	 * Seeded from the session in initData, so onResume fetches addresses only when a login happens
	 * after the screen was created, and only the first time it sees one.
	 */
	boolean isLogin = false;
	boolean needSave = false;
	/**
	 * Trimmed text of the last search-button press, kept so that picking a suggestion can replace
	 * that text-only history entry with the merchant entry.
	 */
	String oldSearchStr;
	
	/**
	 * Filled by updateUI from the entry typed "address_type_company" and used as the target when
	 * the company row is tapped.
	 */
	private AddressMessage companyMessage;
	
	/**
	 * Filled by updateUI from the entry typed "address_type_home" and used as the target when the
	 * home row is tapped.
	 */
	private AddressMessage homeMassage;
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setStatusBarBgColor(R.color.search_white_gray);
		// Views must exist before initData, because initData attaches adapters to the list views.
		initGYMViews();
		initData();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Redraws on every return to the screen, because history or session addresses may have
		// changed in another activity.
		updateUI();
		
		if (CardSessionManager.getSessionManager().isLogin() && !isLogin) {
		    isLogin = true;
		    fetchUserAddress();
		}
	}
	
	private static final String GET_USER_ADDRESS_URL = "client/get_freq_addr";
	
	/**
	 * Downloads the frequent addresses and rebuilds the address list on the UI thread. The loading
	 * dialog is dismissed whether or not the request succeeds.
	 */
	private void fetchUserAddress() {
        showLoadingDialog();
        UrlRequest r = new UrlRequest(GET_USER_ADDRESS_URL);
        r.setDelegate(new UrlRequest.RequestDelegate() {
            
            @Override
            public void requestFailed(UrlRequest request, int statusCode) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        dismissLoadingDialog();                                
                    }
                });
            }
            
            @Override
            public void requestFinished(UrlRequest request) {
                ViewUtils.runInHandlerThread(new Runnable() {
                    
                    @Override
                    public void run() {
                        dismissLoadingDialog();
                    }
                });
                final JSONObject reqJson = request.getJsonData();
                // Only code 0 counts as success; a missing code defaults to -1, so the list is
                // left as it was.
                int succ = WebUtils.getJsonInt(reqJson, "code", -1);
                if (succ == 0) {
                    ViewUtils.runInHandlerThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            
                            JSONObject json = WebUtils.getJsonObject(reqJson, "data");
                            JSONObject home = WebUtils.getJsonObject(json, "home");
                            JSONObject office = WebUtils.getJsonObject(json, "office");
                            JSONArray others = WebUtils.getJsonArray(json, "others");
                            
                            // Rebuilds in a fixed order: home first, then office, then each
                            // "others" entry tagged normal. Entries that fail to parse are
                            // skipped, and a missing or empty "others" array adds nothing.
                            address.clear();
                            AddressMessage homeMessage = AddressMessage.fromJsonForUpload(home);
                            homeMessage.setType("address_type_home");
                            address.add(homeMessage);
                            
                            AddressMessage companyMessage = AddressMessage.fromJsonForUpload(office);
                            companyMessage.setType("address_type_company");
                            address.add(companyMessage);
                            
                            if (others != null && others.length() > 0) {
                                for (int i = 0; i < others.length(); i++) {
                                    JSONObject msgJson = WebUtils.getJsonObject(others, i);
                                    AddressMessage addresMsg = AddressMessage.fromJsonForUpload(msgJson);
                                    if (addresMsg != null) {
                                        addresMsg.setType("address_type_normal");
                                        address.add(addresMsg);
                                    }
                                }
                            }
                            // Persists to the session before updateUI so the next initData or
                            // onActivityResult sees the same list.
                            saveAddress(address);
                            updateUI();
                        }
                    });
                }
            }
        });
        r.start();
    }
	
	/**
	 * Stores the address list only when a session user exists, then has the user write its JSON
	 * data.
	 */
	private void saveAddress(ArrayList<AddressMessage> address2) {
        CardUser user = CardSessionManager.getSessionManager().getCardUser();
        if (user != null) {
            CardSessionManager.getSessionManager().saveAddressMessage(
                    address);
			user.saveJsonData();
        }
        
    }

    @SuppressLint("NewApi")
	private void initGYMViews(){
		setContentView(R.layout.activity_gym_search);
		gymEditSearch=ViewUtils.find(this, R.id.gym_search_edit);
		gymTvSearch=ViewUtils.find(this, R.id.gym_search_tv);
		addressList=ViewUtils.find(this, R.id.gym_search_address_listview);
		historyList=ViewUtils.find(this, R.id.gym_search_history_listview);
		deleteHistory=ViewUtils.find(this, R.id.delete_gym_search_history);
		backIcon=ViewUtils.find(this, R.id.gym_search_back);
		gymNotFind=ViewUtils.find(this, R.id.gym_not_find_tv);
		sugList=ViewUtils.find(this, R.id.gym_search_suggestions_listview);
		gymLayout=ViewUtils.find(this, R.id.search_address_history_layout_scroll);
		
		homeAddress = ViewUtils.find(this, R.id.gym_address_home);
		companyAddress = ViewUtils.find(this, R.id.gym_address_company);
		
		backIcon.setOnClickListener(this);
		gymTvSearch.setOnClickListener(this);
		deleteHistory.setOnClickListener(this);
		
		homeAddress.setOnClickListener(this);
		companyAddress.setOnClickListener(this);
		
		// Each keystroke toggles panels through setVisibleEmpty; the request itself is sent only
		// by the search button or a history tap.
		gymEditSearch.addTextChangedListener(new Watcher());
		addressList.setOnItemClickListener(new AddressListener());
		historyList.setOnItemClickListener(new HistoryListener());
		sugList.setOnItemClickListener(new SugListener());
		historyList.setOnItemLongClickListener(new HistoryDeleteListener());
		// Places the not-found text a quarter of SysUtils.HEIGHT down.
		gymNotFind.setY(SysUtils.HEIGHT/4);
	}
	
	/**
	 * Address entries come from the session only when a user exists. History comes from
	 * preferences. Both adapters are built over the same lists that later code mutates.
	 */
	private void initData() {
		address = new ArrayList<AddressMessage>();
		historySearch=new ArrayList<AddressMessage>();
		mMerchantList = new ArrayList<CardMerchant>();
		
		isLogin = CardSessionManager.getSessionManager().isLogin();
		
		sugAdapter=new GYMSuggestionsAdapter(this, mMerchantList);
		sugList.setAdapter(sugAdapter);
		
		CardUser user = CardSessionManager.getSessionManager().getCardUser();
        if (user != null) {
            if (CardSessionManager.getSessionManager().getLocalAddressMessage() != null) {
                address.addAll(CardSessionManager.getSessionManager().getLocalAddressMessage());
            }
        }
		ArrayList<AddressMessage> tmpHistory=getHistoryJson();
		if(LangUtils.isNotEmpty(tmpHistory)){
			historySearch.addAll(tmpHistory);
		}
		
		addressAdapter = new AddressListAdapter(this, address);
		addressList.setAdapter(addressAdapter);
		
		gymHistoryAdpater=new GYMHistoryAdapter(this, historySearch);
		historyList.setAdapter(gymHistoryAdpater);
	}
	
	/**
	 * Pushes the current lists to the adapters, then fills the home and company rows by scanning
	 * for their type tags. If several entries share a tag, the last one wins.
	 */
	private void updateUI() {
		addressAdapter.setData(address);
		gymHistoryAdpater.setList(historySearch);
		
		if (LangUtils.isNotEmpty(address)) {
            for (int i = 0; i < address.size(); i++) {
                if ("address_type_home".equals(address.get(i).getType())) {
                    homeAddress.setMainAddress(address.get(i).getName());
                    homeAddress.setDetailsAddress(address.get(i).getAddress());
                    homeMassage = address.get(i);
                } 
                if ("address_type_company".equals(address.get(i).getType())) {
                    companyAddress.setMainAddress(address.get(i).getName());
                    companyAddress.setDetailsAddress(address.get(i).getAddress());
                    companyMessage = address.get(i);
                } 
            }
        }
		
		// The divider under the company row shows only when at least one normal address exists,
		// e.g. home and office alone give GONE.
		ArrayList<AddressMessage> tmp = getNormalList();
		if (LangUtils.isEmpty(tmp)) {
			companyAddress.setHorizontalLineVisible(View.GONE);
		} else {
			companyAddress.setHorizontalLineVisible(View.VISIBLE);
		}
	}
	
	/**
	 * Returns a new list holding only the entries tagged "address_type_normal", in their original
	 * order; an empty address list gives an empty result.
	 */
	private ArrayList<AddressMessage> getNormalList() {
	    ArrayList<AddressMessage> addressTmp = new ArrayList<AddressMessage>();
	    if (LangUtils.isNotEmpty(address)) {
            for (int i = 0; i < address.size(); i++) {
                if ("address_type_normal".equals(address.get(i).getType())) {
                    addressTmp.add(address.get(i));
                }
            }
        }
		return addressTmp;
	}
	private class AddressListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Opens the merchant search around the tapped address, titled with its name plus a
			// trailing space, with isAddress false.
			jumpSugGYM(
				String.format(getString(R.string.address_format_title), addressAdapter.getItem(position).getName()+" "), 
				addressAdapter.getItem(position), false);
		}
		
	}
	
	/**
	 * A history entry with an empty address is a text search, so it is put back in the box and
	 * searched again. Any other entry is a merchant and opens its detail page by merchant id.
	 */
	private class HistoryListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			String name=gymHistoryAdpater.getItem(position).getName();
			String address = gymHistoryAdpater.getItem(position).getAddress();
			long merchantID = gymHistoryAdpater.getItem(position).getMerchantID();
			// Moves the tapped entry to the end of the history before acting, so it becomes the
			// most recent.
			checkSaveOrNot(gymHistoryAdpater.getItem(position));
			
			if (LangUtils.isEmpty(address)) {
				gymEditSearch.setText(name);
				gymEditSearch.setSelection(name.length());
				updateSugGYMList(name);
			} else {
				Bundle bundle = new Bundle();
				bundle.putSerializable("single_card_merchant_id", merchantID);
				bundle.putSerializable("card_merchant_select_date", new Date());
				JumpCenter.Jump2Activity(GYMSearchActivity.this, MerchantInfoActivity.class, -1, bundle);
			}
		}
		
	}
	
	private class HistoryDeleteListener implements AdapterView.OnItemLongClickListener{
		@Override
		public boolean onItemLongClick(AdapterView<?> paremt, View view,final int position, long id) {
			CustomDialog.Builder b = new CustomDialog.Builder(GYMSearchActivity.this)
			.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The position is counted from the end of the list, e.g. with 5 entries
					// position 0 removes index 4 and position 1 removes index 3.
					historySearch.remove(historySearch.size() - 1 - position);
					gymHistoryAdpater.setList(historySearch);
					saveHistoryJson();
				}
			}).setMessage(getString(R.string.delete_history_gym_warning))
			.setNegativeButton(getString(R.string.no), null);
			b.show();
			return true;
		}
		
	}
	/**
	 * Picking a suggestion drops the text-only entry from the last button search, then records the
	 * merchant as the newest history item before opening its detail page.
	 */
	private class SugListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			CardMerchant cardMerchant = sugAdapter.getItem(position);
			if (cardMerchant != null) {
			    // deleteSaveData does not persist, and checkSaveOrNot saves the whole list right
			    // after, so both changes are stored together.
			    deleteSaveData(oldSearchStr);
			    oldSearchStr = null;
	            checkSaveOrNot(getMerchant(cardMerchant));
				Bundle bundle = new Bundle();
				bundle.putSerializable("single_card_merchant_id", cardMerchant.getMerchantID());
				bundle.putSerializable("card_merchant_select_date", new Date());
				JumpCenter.Jump2Activity(GYMSearchActivity.this, MerchantInfoActivity.class, -1, bundle);
			}
		}
	}
	
	@Override
	protected boolean setTitleBarInvalid() {
		return true;
	}
	
	/**
	 * Empty text shows the addresses and history, clears the suggestions and hides the list;
	 * non-empty text shows the suggestion list and hides the panel. The not-found text is hidden
	 * in both cases.
	 */
	public void setVisibleEmpty(boolean empty) {
		if (empty) {
			if(mMerchantList != null && sugAdapter != null) {
				sugAdapter.setLists(null);
			}
			sugList.setVisibility(View.GONE);
			gymLayout.setVisibility(View.VISIBLE);
			gymNotFind.setVisibility(View.GONE);
			gymHistoryAdpater.setList(historySearch);
		} else {
			sugList.setVisibility(View.VISIBLE);
			gymLayout.setVisibility(View.GONE);
			gymNotFind.setVisibility(View.GONE);
		}
	}
	
	public void updateSugGYMList(String string) {
		downLoadSug(string);
	}
	
	/**
	 * Sends the text with a fixed "map_version" value. On code 0 it fills the suggestions; a
	 * missing data array, an empty result or a non-zero code shows the not-found text. A network
	 * failure only shows a toast.
	 */
	private void downLoadSug(final String string) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("text", string);
		params.put("map_version", "gaode");
		UrlRequest r = new UrlRequest(Constant.GYM_SEARCH_URL,params);
		r.setDelegate(new UrlRequest.RequestDelegate(){
			@Override
			public void requestFinished(UrlRequest request) {
				final JSONObject json = request.getJsonData();
				int succ = WebUtils.getJsonInt(json, "code", -1);
				if (succ == 0) {
					ViewUtils.runInHandlerThread(new Runnable(){
						@Override
						public void run() {
							JSONArray data = WebUtils.getJsonArray(json, "data");
							if(data != null){
								sugList.setVisibility(View.VISIBLE);
			 					gymNotFind.setVisibility(View.GONE);
			 					// Caps the parsed results at 500, e.g. 730 entries give 500 and
			 					// 120 give 120. Entries that fail to parse are dropped after the
			 					// cap, so fewer may remain.
			 					int length=500;
			 					if(data.length()<500){
			 						length=data.length();
			 					}
			 					ArrayList<CardMerchant> merchants=new ArrayList<CardMerchant>(length);
								for(int j=0;j<length;j++){
									JSONObject js = WebUtils.getJsonObject(data, j);
									CardMerchant m = CardMerchant.fromJson(js);
									if (m != null) {
										merchants.add(m);
									}
								}
								// Refills the existing list in place when it exists, because
								// sugAdapter was built over this same list in initData.
								if(mMerchantList == null) {
									mMerchantList  = new ArrayList<CardMerchant>();
								} else {
									mMerchantList.clear();
								}
								mMerchantList.addAll(merchants);
								if(LangUtils.isEmpty(mMerchantList)) {
									sugList.setVisibility(View.GONE);
				 					gymNotFind.setVisibility(View.VISIBLE);
								} else {
									// The search string is set before the list, so the adapter has
									// it when the new rows are supplied.
									sugAdapter.setSearchString(string);
									sugAdapter.setLists(mMerchantList);
								}
							} else {
								sugList.setVisibility(View.GONE);
			 					gymNotFind.setVisibility(View.VISIBLE);
							}
						}
					});
				} else {
					ViewUtils.runInHandlerThread(new Runnable(){

						@Override
						public void run() {
							sugList.setVisibility(View.GONE);
							gymNotFind.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			
			@Override
			public void requestFailed(UrlRequest request, int statusCode) {
				ViewUtils.runInHandlerThread(new Runnable() {
					@Override
					public void run() {
						ViewUtils.showToast(getString(R.string.no_network_warn), Toast.LENGTH_SHORT);
					}
				});
			}
		});
		r.start();
	}
	private class Watcher implements TextWatcher{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			setVisibleEmpty(LangUtils.isEmpty(s));
		}
		@Override
		public void afterTextChanged(Editable s) {
		}
		
	}
	
	@Override
	public void onClick(View v) {
		// Read once for every click, though only the search button uses it.
		final String tmpGYMSearch=gymEditSearch.getText().toString();
		if(v==gymEditSearch){
		}else if(v==gymTvSearch){
			// Whitespace-only text passes this check but trims to empty, so nothing is searched or
			// recorded.
			if(LangUtils.isNotEmpty(tmpGYMSearch)){
				String searchKey = tmpGYMSearch.trim();
				oldSearchStr = searchKey;
				if (LangUtils.isNotEmpty(searchKey)) {
	                // Records the typed text as a history entry with a null address, which makes a
	                // later history tap search again rather than open a merchant.
	                checkSaveOrNot(getNullMerchant(searchKey));
	                updateSugGYMList(searchKey);
				}
			}else{
				showWarningDialog();
			}
		} else if(v == backIcon) {
			finish();
		} else if (v == homeAddress) {
		    // Signed-out users go to PhoneConfirmActivity. Signed-in users with no home address
		    // set go to AddressActivity with request code 11; otherwise the search opens around
		    // the stored home address.
		    if (CardSessionManager.getSessionManager().isLogin()) {
		        if (LangUtils.isEmpty(homeAddress.getMainAddress())) {
				    JumpCenter.Jump2Activity(GYMSearchActivity.this, AddressActivity.class, 11, null);
				} else {
	                jumpSugGYM(String.format(getString(R.string.address_format_title), getString(R.string.address_home_title)), homeMassage, true);
				}
            } else {
                Intent i = new Intent(GYMSearchActivity.this, PhoneConfirmActivity.class);
                startActivity(i);
            }
		} else if (v == companyAddress) {
            // Same flow as the home row, using request code 12 and the company entry.
            if (CardSessionManager.getSessionManager().isLogin()) {
                if (LangUtils.isEmpty(companyAddress.getMainAddress())) {
                    JumpCenter.Jump2Activity(GYMSearchActivity.this, AddressActivity.class, 12, null);
                } else {
                    jumpSugGYM(String.format(getString(R.string.address_format_title), getString(R.string.address_company_title)), companyMessage, true);
                }
            } else {
                Intent i = new Intent(GYMSearchActivity.this, PhoneConfirmActivity.class);
                startActivity(i);
            }
        } else if(v==deleteHistory){
			// Clears the stored copy and the in-memory list together, so the screen and
			// preferences stay in step.
			IOUtils.removePreferenceValue("gym_history_search");
			historySearch.clear();
			gymHistoryAdpater.setList(historySearch);
		}
	}
	/**
	 * Matches on name alone. An existing entry with that name is removed and the new object is
	 * appended, so repeats move to the end instead of adding a duplicate. For example, history [A,
	 * B, C] with B again becomes [A, C, B]. The result is then saved.
	 */
	private void checkSaveOrNot(AddressMessage merchant){
	    int index = -1;
	    for (int i = 0; i < historySearch.size(); i++) {
	        if (merchant.getName().equals(historySearch.get(i).getName())) {
	            index = i;
	            break;
	        }
	    }
	    if (index != -1) {
	        historySearch.remove(index);
	        historySearch.add(merchant);
	    } else {
	        historySearch.add(merchant);
	    }
		gymHistoryAdpater.setList(historySearch);
		saveHistoryJson();
	}
	
	/**
	 * Removes only the first entry whose name equals the given one. A null name matches nothing.
	 * The change is in memory only and is not written to preferences here.
	 */
	private void deleteSaveData(String name){
	    
        int index = -1;
	    for(int i=0;i<historySearch.size();i++){
            if(name != null && historySearch.get(i).getName().equals(name)){
                index=i;
                break;
            }
        }
        if(index!=-1){
            historySearch.remove(index);
        }
	}
	
	/**
	 * Text-only history entry: null address and location, zero coordinates and zero merchant id.
	 */
	private AddressMessage getNullMerchant(String tmpGYMSearch) {
	    return new AddressMessage(tmpGYMSearch, null, null, 0.0, 0.0, 0);
	}
	
	/**
	 * Builds a history entry from a merchant, using its location string as the address so a later
	 * history tap opens the merchant page.
	 */
	private AddressMessage getMerchant(CardMerchant c) {
	    return new AddressMessage(c.getName(), c.getLocation(), "", c.getLocationCoordinate2D().getLatitude(), c.getLocationCoordinate2D().getLongitude(), c.getMerchantID());
	}
	
	private void showWarningDialog(){
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // 11 and 12 are the request codes used when opening AddressActivity for home and company.
	    // The local copy is reloaded whenever one is stored.
	    if (requestCode == 11 || requestCode == 12) {
	        LogUtils.d("#### gymSearch onActivity Reslt");
	        CardUser user = CardSessionManager.getSessionManager().getCardUser();
            if (user != null) {
                // Reloads the address list only when the session holds a local copy and the
                // adapter was built; otherwise the list on screen is kept.
                if (CardSessionManager.getSessionManager().getLocalAddressMessage() != null && addressAdapter != null) {
                    address.clear();
                    address.addAll(CardSessionManager.getSessionManager().getLocalAddressMessage());
                    updateUI();
                }
            }
	    }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	/**
	 * Packs the title, the current city from CardLocationManager, the address coordinates and the
	 * search-type flag into the bundle for GYMActivity.
	 */
	private void jumpSugGYM(String GYMName, AddressMessage addressMessage, boolean isAddress) {
		Bundle bundle = new Bundle();
		bundle.putString("gym_search_title", GYMName);
        bundle.putString("gym_search_city", CardLocationManager.getInstance().getCityName());
		bundle.putSerializable("gym_search_location", new LocationCoordinate2D(addressMessage.getLat(), addressMessage.getLon()));
		bundle.putBoolean("search_type_is_address", isAddress);
		JumpCenter.Jump2Activity(GYMSearchActivity.this, GYMActivity.class, -1, bundle);
	}
	
	private void saveHistoryJson(){
		// Removes the key first, so an empty history leaves no stored value instead of an empty
		// array.
		IOUtils.removePreferenceValue("gym_history_search");
		if(LangUtils.isNotEmpty(historySearch)){
			JSONObject result=new JSONObject();
			JSONArray addressMsgsArray = new JSONArray();
			for (AddressMessage am : historySearch) {
				addressMsgsArray.put(am.toJson());
			}
			try {
				result.put("gym_history_search", addressMsgsArray);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Stored as an object holding one "gym_history_search" array, the same shape
			// getHistoryJson reads back.
			IOUtils.savePreferenceValue("gym_history_search", result.toString());
		}
	}
	
	/**
	 * Parses the stored history in saved order, skipping entries that fail to parse. Malformed
	 * stored text is caught as JSONException, and an object without the key yields an empty list.
	 */
	private ArrayList<AddressMessage> getHistoryJson(){
		ArrayList<AddressMessage> addressMessage = new ArrayList<AddressMessage>();
		String preferenceValue = IOUtils.getPreferenceValue("gym_history_search");
		JSONObject json;
		try {
			json = new JSONObject(preferenceValue);
			if(json.has("gym_history_search")){
				JSONArray msgArray = WebUtils.getJsonArray(json, "gym_history_search");
				if (msgArray != null && msgArray.length() > 0) {
					for (int i = 0;i < msgArray.length(); i ++) {
						JSONObject msgJson = WebUtils.getJsonObject(msgArray, i);
						AddressMessage addresMsg = AddressMessage.fromJson(msgJson);
						if (addresMsg != null) {
							addressMessage.add(addresMsg);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return addressMessage;
	}
}
