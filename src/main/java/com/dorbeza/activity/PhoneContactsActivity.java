/*
 * Loads the device's phone-number contacts through a CursorLoader, drops the signed-in user's own
 * number, and then sends every remaining number, comma-joined, to
 * CardDataManager.fetchPhoneContacts. Account data from that call (nickname, uid, follow state,
 * isUserOfXX) is merged into the local entries, which are then sorted and shown in the main list.
 * A search mode filters mPhoneContacts into mSearchContacts on every text change and shows the
 * result in a second list; the search icon enters the mode, while the cancel button, an overlay
 * tap or a result click leaves it. Row buttons either open an SMS invitation or upload a follow,
 * after which the matching items are marked followed and re-sorted. Returning from a user home
 * page with a changed-data flag fetches the account data again.
 */
package com.dorbeza.activity;

import android.animation.ObjectAnimator;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardManager;
import com.dorbeza.manager.CardSessionManager;
import com.dorbeza.utils.JumpCenter;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.utils.ViewWrapper;
import com.dorbeza.utils.WebUtils;
import com.dorbeza.xx.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PhoneContactsActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The same id starts the loader in onCreate and is matched in onCreateLoader; any other id
     * gets a null loader.
     */
    private static final int CONTACTS_LOADER_ID = 1;

    /**
     * Set to true by openSoftKeyBoard and to false by backOriginUI. getView reads it to hide group
     * headers, and performCareItem reads it to decide whether the search list must be refreshed
     * too.
     */
    private boolean isInSearchMode = false;

    private RelativeLayout titleLayout;
    private ImageView ivBack;
    private RelativeLayout layoutTitleSearch;
    private EditText etSearch;
    private TextView btnCancelSearch;
    private TextView tvSearchPic;
    private ListView lvPhoneContacts;
    private PhoneContactAdapter mAdapter;
    private TextView tvNoPhone;

    private LinearLayout layoutSearchResult;
    private ListView lvSearchResult;
    private PhoneContactAdapter mSearchAdapter;
    private TextView tvSearchNoResult;

    /**
     * Replaced, not mutated, when the loader delivers rows, and possibly replaced by the web list.
     * The adapters copy whatever list they receive, so changes here only appear after another
     * setList call.
     */
    private List<PhoneContactItem> mPhoneContacts = new ArrayList<>();
    /**
     * Holds the same item objects taken from mPhoneContacts, so a flag changed on an item in one
     * list is also seen through the other.
     */
    private List<PhoneContactItem> mSearchContacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_contacts);

        initUI();

        // The dialog is dismissed in one of three places: in onLoadFinished when there are no
        // contacts, in the early return of fetchPhoneContacts, or in the web callback.
        this.showLoadingDialog();

        // The first call builds the loader through onCreateLoader; its cursor then arrives in
        // onLoadFinished.
        getLoaderManager().initLoader(CONTACTS_LOADER_ID, null, this);
    }

    private void initUI() {
        this.titleLayout = (RelativeLayout) ViewUtils.find(this, R.id.title_layout);

        this.ivBack = (ImageView) ViewUtils.find(this, R.id.left_btn);
        this.ivBack.setOnClickListener(this);

        this.layoutTitleSearch = (RelativeLayout) ViewUtils.find(this, R.id.layout_phone_contacts_title_search);

        this.etSearch = (EditText) ViewUtils.find(this, R.id.et_search_phone_contact);
        // The keyboard's search key runs the same search as typing. Returning false lets the
        // default editor handling continue.
        this.etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String keyWord = PhoneContactsActivity.this.etSearch.getText().toString();
                    PhoneContactsActivity.this.searchUser(keyWord);
                }

                return false;
            }
        });

        // Searching on every change keeps results live while typing. The setText("") in
        // closeSoftKeyBoard also lands here and empties the results.
        this.etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s != null) {
                    PhoneContactsActivity.this.searchUser(s.toString());
                } else {
                    PhoneContactsActivity.this.searchUser("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        this.btnCancelSearch = (TextView) ViewUtils.find(this, R.id.tv_cancel_search_phone_contact);
        this.btnCancelSearch.setOnClickListener(this);

        this.tvSearchPic = (TextView) ViewUtils.find(this, R.id.tv_photo_contacts_search);
        this.tvSearchPic.setOnClickListener(this);

        this.lvPhoneContacts = (ListView) ViewUtils.find(this, R.id.lv_phone_contacts);
        this.mAdapter = new PhoneContactAdapter(this);
        this.lvPhoneContacts.setAdapter(this.mAdapter);
        this.tvNoPhone = (TextView) ViewUtils.find(this, R.id.tv_phone_contact_no_result);


        // The position indexes mPhoneContacts directly. This matches the adapter's order because
        // each setList call for this adapter passes mPhoneContacts right after it has been sorted.
        this.lvPhoneContacts.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                PhoneContactsActivity.this.performItemClicked(position, mPhoneContacts);
            }
        });


        this.layoutSearchResult = (LinearLayout) ViewUtils.find(this, R.id.layout_phone_contact_search_result);
        // Tapping the dimmed result area outside the list leaves search mode through onClick.
        this.layoutSearchResult.setOnClickListener(this);


        this.lvSearchResult = (ListView) ViewUtils.find(this, R.id.lv_phone_contact_search_result);
        this.mSearchAdapter = new PhoneContactAdapter(this);
        this.lvSearchResult.setAdapter(this.mSearchAdapter);
        // A result click opens the profile first and then restores the normal title and clears the
        // search.
        this.lvSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                PhoneContactsActivity.this.performItemClicked(position, mSearchContacts);
                backOriginUI();
            }
        });

        this.tvSearchNoResult = (TextView) ViewUtils.find(this, R.id.tv_phone_contact_search_no_result);
    }

    @Override
    public void onClick(View v) {
        if (v.equals(this.ivBack)) {
            this.finish();
        } else if (v.equals(this.btnCancelSearch) || v.equals(this.layoutSearchResult)) {
            backOriginUI();
        } else if (v.equals(this.tvSearchPic)) {
            // Focusing the field and showing the keyboard also sets isInSearchMode before the
            // title bars are swapped.
            this.openSoftKeyBoard();
            this.toggleTitleLayout(true);
        }
    }

    /**
     * Builds the comma-joined number list, skipping null or empty numbers and putting commas only
     * between entries; for example, "138", null and "139" give "138,139". If there are no
     * contacts, it only closes the dialog.
     */
    private void fetchPhoneContacts() {
        if (LangUtils.isEmpty(mPhoneContacts)) {
            this.dismissLoadingDialog();
            return;
        }

        StringBuilder sbPhones = new StringBuilder();

        PhoneContactItem itemLocal;
        for (int i = 0; i < mPhoneContacts.size(); i++) {
            itemLocal = mPhoneContacts.get(i);
            if (LangUtils.isNotEmpty(itemLocal.phoneNumber)) {
                if (sbPhones.length() > 0) {
                    sbPhones.append(",");
                }
                sbPhones.append(itemLocal.phoneNumber);
            }
        }

        CardDataManager.fetchPhoneContacts(sbPhones.toString(), new CardDataManager.DataResultListener() {
            @Override
            public void onFinish(boolean ret, Object... params) {
                if (ret && params != null && params.length >= 1) {
                    // The first parameter is taken to be a list of items built by
                    // PhoneContactItem.fromJson, all flagged isUserOfXX.
                    List<PhoneContactItem> phoneContactItemsFromWeb = (List<PhoneContactItem>) params[0];

                    if (LangUtils.isEmpty(mPhoneContacts)) {
                        mPhoneContacts = phoneContactItemsFromWeb;
                    } else {
                        // A local entry matches when its number, after LangUtils.filterUnNumber,
                        // contains the web number as a substring. For example, local "13800001111"
                        // matches web "13800001111". One web entry can therefore update several
                        // local entries, and every local entry is checked against every web entry.
                        for (PhoneContactItem itemFromWeb : phoneContactItemsFromWeb) {
                            for (PhoneContactItem itemLocal : mPhoneContacts) {
                                String phone = LangUtils.filterUnNumber(itemLocal.phoneNumber);
                                LogUtils.d("2626 itemLocal.phoneNumber=%s, after=%s", itemLocal.phoneNumber, phone);

                                if (phone.contains(itemFromWeb.phoneNumber)) {
                                    itemLocal.strNickerName = itemFromWeb.strNickerName;
                                    itemLocal.isFollowed = itemFromWeb.isFollowed;
                                    itemLocal.uid = itemFromWeb.uid;
                                    itemLocal.isUserOfXX = itemFromWeb.isUserOfXX;
                                }
                            }
                        }
                    }
                }

                // The sort and setList run whether or not the request succeeded, so a failure
                // still closes the dialog and shows the local-only list with no account data.
                ViewUtils.runInHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        PhoneContactsActivity.this.dismissLoadingDialog();
                        Collections.sort(mPhoneContacts);
                        mAdapter.setList(mPhoneContacts);
                    }
                });
            }
        });
    }

    /**
     * Rebuilds mSearchContacts from scratch each time. The match is a case-sensitive substring
     * test against the phone number or the local display name, not the nickname; for example,
     * "139" matches "13912345678". An empty keyword hides the no-result label and leaves the list
     * empty.
     */
    private void searchUser(String keyWord) {
        if (mSearchContacts == null) {
            mSearchContacts = new ArrayList<PhoneContactItem>();
        }

        mSearchContacts.clear();

        if (LangUtils.isEmpty(keyWord)) {
            this.tvSearchNoResult.setVisibility(View.GONE);
        } else {
            if (LangUtils.isNotEmpty(mPhoneContacts)) {
                for (PhoneContactItem item : mPhoneContacts) {
                    if ((item.phoneNumber != null && item.phoneNumber.contains(keyWord))
                            || (item.strUserName != null && item.strUserName.contains(keyWord))) {
                        mSearchContacts.add(item);
                    }
                }
            }

            if (LangUtils.isEmpty(mSearchContacts)) {
                this.tvSearchNoResult.setVisibility(View.VISIBLE);
            } else {
                this.tvSearchNoResult.setVisibility(View.GONE);
            }
        }

        // The results are sorted so they follow the same group order as the full list.
        Collections.sort(mSearchContacts);
        this.mSearchAdapter.setList(mSearchContacts);
    }

    /**
     * Makes both bars visible, fades them through ViewWrapper's "alpha" property, and hides the
     * outgoing bar after 100 ms. With true, the search bar fades from 0 to 1 over 100 ms, the
     * title bar is held at alpha 0, and it is set GONE at 100 ms; false mirrors this.
     */
    private void toggleTitleLayout(boolean bShowSearchTitle) {
        // The result overlay is shown only while searching, and the search icon only while not
        // searching.
        this.layoutSearchResult.setVisibility(bShowSearchTitle ? View.VISIBLE : View.GONE);
        this.tvSearchPic.setVisibility(bShowSearchTitle ? View.GONE : View.VISIBLE);

        this.titleLayout.setVisibility(View.VISIBLE);
        this.layoutTitleSearch.setVisibility(View.VISIBLE);
        ViewWrapper titleSearchWrapper = new ViewWrapper(this.layoutTitleSearch);
        ViewWrapper titleWrapper = new ViewWrapper(this.titleLayout);


        if (bShowSearchTitle) {
            ObjectAnimator.ofFloat(titleSearchWrapper, "alpha", new float[]{0.0F, 1.0F}).setDuration(100L).start();
            ObjectAnimator.ofFloat(titleWrapper, "alpha", new float[]{0.0F, 0.0F}).setDuration(200L).start();

            ViewUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    titleLayout.setVisibility(View.GONE);
                }
            }, 100);

        } else {
            ObjectAnimator.ofFloat(titleSearchWrapper, "alpha", new float[]{0.0F, 0.0F}).setDuration(100L).start();
            ObjectAnimator.ofFloat(titleWrapper, "alpha", new float[]{0.0F, 1.0F}).setDuration(200L).start();

            ViewUtils.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutTitleSearch.setVisibility(View.GONE);
                }
            }, 100);
        }
    }

    private void backOriginUI() {
        // Cleared first so that rows redrawn by the setList below show their group headers again.
        this.isInSearchMode = false;
        // UI 状态恢复
        this.layoutSearchResult.setVisibility(View.GONE);
        this.tvSearchNoResult.setVisibility(View.GONE);

        // 关闭软键盘
        this.closeSoftKeyBoard();

        // closeSoftKeyBoard may already have emptied the list through the text watcher, but it
        // only does so while the keyboard is active, so the list is also cleared here
        // unconditionally.
        if (this.mSearchContacts != null) {
            this.mSearchContacts.clear();
        }
        this.mSearchAdapter.setList(mSearchContacts);

        // 切换 title
        this.toggleTitleLayout(false);
    }

    /**
     * Clears the text, drops focus and hides the keyboard only when InputMethodManager.isActive()
     * reports true; otherwise the typed text stays in the field.
     */
    private void closeSoftKeyBoard() {
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);

        boolean isOpen = imm.isActive();

        if (isOpen) {
            this.etSearch.setText("");
            this.etSearch.clearFocus();
            imm.hideSoftInputFromWindow(this.etSearch.getWindowToken(), 0);
        }
    }

    private void openSoftKeyBoard() {
        // The search-mode flag is set here rather than in toggleTitleLayout, so entering search
        // and setting the flag happen together.
        this.isInSearchMode = true;
        this.etSearch.setFocusable(true);
        this.etSearch.setFocusableInTouchMode(true);
        this.etSearch.requestFocus();

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even though the focus was requested programmatically
        // rather than by a tap.
        imm.showSoftInput(etSearch, InputMethodManager.SHOW_FORCED);
    }

    /**
     * Opens the tapped contact's profile only for a signed-in user. The list must be non-empty,
     * the position in range and the uid at least 0, so entries still at the default -1 do nothing.
     * Signed-out users are sent to PhoneConfirmActivity instead.
     */
    private void performItemClicked(int itemPosition, List<PhoneContactItem> contactItems) {
        if (CardSessionManager.getSessionManager().isLogin()) {
            if (!LangUtils.isEmpty(contactItems) && itemPosition <= contactItems.size() - 1
                    && contactItems.get(itemPosition).uid >= 0) {

                Bundle bundle = new Bundle();
                bundle.putInt("current_user_id",
                        contactItems.get(itemPosition).uid);
                // The request code 1171 is the one onActivityResult checks in order to refresh
                // after the profile closes.
                JumpCenter.Jump2Activity(PhoneContactsActivity.this, UserHomePageActivity.class,
                        1171, bundle);
            }
        } else {
            JumpCenter.Jump2Activity(this, PhoneConfirmActivity.class, -1, null);
        }
    }

    /**
     * Acts only on items with an account (uid >= 0). After a successful upload it marks, on the UI
     * thread, the first item with the same uid as followed and re-sorts, so the row moves into the
     * followed group. The search list is updated only while in search mode.
     */
    private void performCareItem(PhoneContactItem item) {
        if (item.uid >= 0) {
            if (CardSessionManager.getSessionManager().isLogin()) {
                CardDataManager.uploadFollowState(item.uid, new CardDataManager.DataResultListener() {
                    @Override
                    public void onFinish(boolean ret, Object... params) {
                        if (ret) {
                            ViewUtils.runInHandlerThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isInSearchMode) {
                                        for (PhoneContactItem searchContact : mSearchContacts) {
                                            if (item.uid == searchContact.uid) {
                                                searchContact.isFollowed = true;
                                                break;
                                            }
                                        }
                                        Collections.sort(mSearchContacts);
                                        mSearchAdapter.setList(mSearchContacts);
                                    }

                                    for (PhoneContactItem contactItem : mPhoneContacts) {
                                        if (item.uid == contactItem.uid) {
                                            contactItem.isFollowed = true;
                                            break;
                                        }
                                    }
                                    Collections.sort(mPhoneContacts);
                                    mAdapter.setList(mPhoneContacts);
                                }
                            });
                        }
                    }
                });
            } else {
                // Signed-out users are sent to phone confirmation instead of following.
                JumpCenter.Jump2Activity(this, PhoneConfirmActivity.class, -1, null);
            }
        }
    }

    private void performInviteItem(PhoneContactItem item) {
        // An "sms:" URI prefills the recipient, and the "sms_body" extra prefills the invitation
        // text.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + item.phoneNumber));
        intent.putExtra("sms_body", this.getString(R.string.phone_contacts_send_msg));
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Reached when a profile opened by performItemClicked closes. Only the account data is
            // fetched again; the contacts loader is not re-run, and the merge overwrites follow
            // state on the existing items.
            case 1171:
                if (data != null && data.getExtras() != null) {
                    boolean dataChanged = data.getBooleanExtra("user_home_data_changed", false);

                    LogUtils.d("2626 PhoneContactsActivity ACTIVITY_REQUEST_USER_HOME dataChanged=%s", dataChanged);
                    if (dataChanged) {
                        fetchPhoneContacts();
                    }
                }

                break;
            default:
                break;
        }

    }


    /******* Loader *****/
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // Only CONTACTS_LOADER_ID has a loader, and the id passed in decides which one is built.
        Loader<Cursor> loader = null;

        switch (id) {
            case CONTACTS_LOADER_ID:
                LogUtils.d("2626 onCreateLoader");

                loader = this.contactsLoader();
                break;
            default:
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        LogUtils.d("2626 onLoadFinished");

        // There are no contacts when the cursor is null or has no rows once the user's own number
        // is removed. In that case the empty label is shown and the dialog is closed here.
        // Otherwise the list appears only after the web callback in fetchPhoneContacts calls
        // setList.
        boolean bContactsEmpty = false;

        if (cursor != null) {
            mPhoneContacts = this.contactsFromCursor(cursor);
            if (LangUtils.isNotEmpty(mPhoneContacts)) {
                fetchPhoneContacts();
            } else {
                bContactsEmpty = true;
            }
        } else {
            bContactsEmpty = true;
        }

        if (bContactsEmpty) {
            this.tvNoPhone.setVisibility(View.VISIBLE);
            this.dismissLoadingDialog();
        } else {
            this.tvNoPhone.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }

    /**
     * 创建一个联系人的加载器
     */
    private Loader<Cursor> contactsLoader() {
        // Phone data rows are queried, one per number, so a contact with two numbers becomes two
        // items. Only name and number are read, ordered by the primary sort key; with no
        // selection, every row is returned.
        Uri contactsUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER
        };
        String selection = null;
        String[] selectionArgs = {};
        String sortOrder = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY;

        // The application context is passed so the loader does not hold this activity.
        return new CursorLoader(getApplicationContext(), contactsUri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * 将一个数据集转换为联系人
     *
     * @param cursor
     */
    private List<PhoneContactItem> contactsFromCursor(Cursor cursor) {
        // Walks every row and skips the one whose number string exactly equals the card user's
        // number. A differently formatted copy of the same number is kept, and every row is kept
        // when there is no card user.
        List<PhoneContactItem> contacts = new ArrayList<>();

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            do {
                PhoneContactItem item = new PhoneContactItem();

                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                String phoneNum = cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

                item.strUserName = name;
                item.phoneNumber = phoneNum;

                if (CardManager.getCardUser() == null
                        || !item.phoneNumber.equals(CardManager.getCardUser().getPhoneNumber())) {
                    contacts.add(item);
                }
            }
            while (cursor.moveToNext());
        }

        return contacts;
    }


    /***** data *****/
    public static class PhoneContactItem implements Serializable, Comparable {
        /**
         * phoneNumber holds the raw contact number locally, or the "phone" value for web items.
         */
        public String phoneNumber;
        /**
         * -1 means no known account; the click and follow paths check uid >= 0.
         */
        public int uid = -1;
        public String strUserName;
        /**
         * The account nickname, filled only from web data.
         */
        public String strNickerName;
        public boolean isFollowed = false;
        public boolean isUserOfXX = false;

        public PhoneContactItem() {
        }

        public static PhoneContactItem fromJson(JSONObject jsonObject) {
            // The id defaults to -1 when missing; the item is always flagged as having an account.
            int uid = WebUtils.getJsonInt(jsonObject, "id", -1);
            String phoneNumber = WebUtils.getJsonString(jsonObject, "phone");
            String strNickerName = WebUtils.getJsonString(jsonObject, "nickname");

            PhoneContactItem gymItem = new PhoneContactItem();

            gymItem.uid = uid;
            gymItem.strNickerName = strNickerName;
            gymItem.phoneNumber = phoneNumber;
            gymItem.isUserOfXX = true;

            return gymItem;
        }

        /**
         * Two items are equal when either their uid or their strUserName matches, so, for example,
         * two entries both still at uid -1 are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (!(o instanceof PhoneContactItem)) {
                return false;
            } else {
                return this.uid == ((PhoneContactItem) o).uid || this.strUserName.equals(((PhoneContactItem) o).strUserName);
            }
        }

        /**
         * Sorts items with accounts before those without, and among items with accounts puts
         * followed before not followed. For example, (account, followed) vs (account, not
         * followed) gives -1, and (no account) vs (account) gives 1. Two items without accounts
         * give 0, and Collections.sort is stable, so the loader's sort-key order survives within
         * each group.
         */
        @Override
        public int compareTo(Object o) {
            if (this.isUserOfXX) {
                if (!((PhoneContactItem) o).isUserOfXX) {
                    return -1;
                } else if (this.isFollowed) {
                    if (!((PhoneContactItem) o).isFollowed) {
                        return -1;
                    }
                } else {
                    if (((PhoneContactItem) o).isFollowed) {
                        return 1;
                    }
                }
            } else {
                if (((PhoneContactItem) o).isUserOfXX) {
                    return 1;
                }
            }

            return 0;
        }
    }


    /******** Adapter *******/

    public class PhoneContactAdapter extends BaseAdapter {
        private Context mContext;
        private List<PhoneContactItem> mList;
        private View.OnClickListener mOnClickListener;

        public PhoneContactAdapter(Context context) {
            this.mContext = context;

            this.mOnClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position comes from the tag set in getView. Items without an account are
                    // invited, and items with an account that are not yet followed are followed;
                    // followed rows have no listener.
                    int position = (Integer) view.getTag();
                    PhoneContactItem item = PhoneContactAdapter.this.getItem(position);
                    if (item != null) {
                        if (!item.isUserOfXX) {
                            performInviteItem(item);
                        } else {
                            if (!item.isFollowed) {
                                performCareItem(item);
                            }
                        }
                    }
                }
            };
        }


        /**
         * Copies the given list into mList, so later changes to the source need another call. A
         * null or empty list leaves the adapter empty.
         */
        public void setList(List<PhoneContactItem> list) {
            if (this.mList == null) {
                this.mList = new ArrayList<PhoneContactItem>();
            }

            this.mList.clear();

            if (!LangUtils.isEmpty(list)) {
                this.mList.addAll(list);
            }

            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return LangUtils.isEmpty(mList) ? 0 : mList.size();
        }

        @Override
        public PhoneContactItem getItem(int position) {
            // Returns null outside 0 to size-1; getView relies on this when it asks for position -
            // 1 at the first row.
            return (!LangUtils.isEmpty(mList) && (position >= 0 && position < this.mList.size())) ? this.mList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so each branch below resets visibility and listeners for both
            // buttons and no state is carried over from a previous item.
            ViewHolder viewHolder = null;

            if (convertView == null) {
                convertView = View.inflate(this.mContext, R.layout.phone_contacts_list_item, null);

                viewHolder = new ViewHolder();

                viewHolder.layoutTitle = (RelativeLayout) convertView.findViewById(R.id.layout_phone_contact_title);
                viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tv_phone_contact_care_title);

                viewHolder.layoutContent = (RelativeLayout) convertView.findViewById(R.id.layout_phone_contact_content);
                viewHolder.tvMainName = (TextView) convertView.findViewById(R.id.tv_main_name);
                viewHolder.tvNameTip = (TextView) convertView.findViewById(R.id.tv_name_tip);
                viewHolder.tvCare = (TextView) convertView.findViewById(R.id.tv_phone_contact_care);
                viewHolder.tvInvite = (TextView) convertView.findViewById(R.id.tv_phone_contact_invite);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            PhoneContactItem item = getItem(position);
            // The previous item decides whether this row starts a new group and needs a header.
            PhoneContactItem itemLast = getItem(position -1);
            if (item != null) {
                if (item.isUserOfXX) {
                    /**平台用户相关设置**/
                    viewHolder.tvInvite.setVisibility(View.GONE);
                    viewHolder.tvInvite.setOnClickListener(null);
                    viewHolder.tvCare.setVisibility(View.VISIBLE);

                    if (item.isFollowed) {
                        // The header text is set on every row, even when the header is hidden, so
                        // the visible header always labels the group its row begins.
                        viewHolder.tvTitle.setText(R.string.phone_contacts_search_is_care);

                        viewHolder.tvCare.setText(R.string.is_favored);
                        viewHolder.tvCare.setTextColor(PhoneContactsActivity.this.getResources().getColor(R.color.dark_shadow));
                        viewHolder.tvCare.setBackgroundResource(R.color.transparency);
                        viewHolder.tvCare.setOnClickListener(null);
                    } else {
                        viewHolder.tvTitle.setText(R.string.phone_contacts_search_not_care);

                        viewHolder.tvCare.setText(R.string.add_favor);
                        viewHolder.tvCare.setTextColor(PhoneContactsActivity.this.getResources().getColorStateList(R.color.btn_orange_text));
                        viewHolder.tvCare.setBackgroundResource(R.drawable.corners_white_stroke_orange);
                        viewHolder.tvCare.setTag(position);
                        viewHolder.tvCare.setOnClickListener(this.mOnClickListener);
                    }

                    viewHolder.tvMainName.setText(item.strNickerName);
                    // Account rows show the nickname as the main line and the local contact name
                    // as the tip.
                    viewHolder.tvNameTip.setText(this.mContext.getString(R.string.phone_contacts_search_name_tip, item.strUserName));
                } else {
                    /**非平台用户相关设置**/
                    viewHolder.tvCare.setVisibility(View.GONE);
                    viewHolder.tvCare.setOnClickListener(null);
                    viewHolder.tvInvite.setVisibility(View.VISIBLE);

                    viewHolder.tvInvite.setTag(position);
                    viewHolder.tvInvite.setOnClickListener(this.mOnClickListener);

                    viewHolder.tvTitle.setText(R.string.phone_contacts_search_can_invite);

                    viewHolder.tvMainName.setText(item.strUserName);
                    // Rows without an account show the local name as the main line and the number
                    // as the tip.
                    viewHolder.tvNameTip.setText(this.mContext.getString(R.string.phone_contacts_search_name_tip, item.phoneNumber));
                }


                // Headers are always hidden in search mode. Otherwise a header shows at the first
                // row and wherever the (isFollowed, isUserOfXX) pair changes from the row before.
                // For example, rows [followed account, followed account, unfollowed account, no
                // account] get headers at positions 0, 2 and 3.
                if (PhoneContactsActivity.this.isInSearchMode) {
                    viewHolder.layoutTitle.setVisibility(View.GONE);
                } else {
                    if (itemLast == null) {
                        viewHolder.layoutTitle.setVisibility(View.VISIBLE);
                    } else {
                        if (itemLast.isFollowed == item.isFollowed && itemLast.isUserOfXX == item.isUserOfXX) {
                            viewHolder.layoutTitle.setVisibility(View.GONE);
                        } else {
                            viewHolder.layoutTitle.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

            return convertView;
        }

        /**
         * Caches the row's child views after inflation, so a recycled row skips findViewById.
         */
        private class ViewHolder {
            public RelativeLayout layoutTitle;
            public TextView tvTitle;

            public RelativeLayout layoutContent;
            public TextView tvMainName;
            public TextView tvNameTip;
            public TextView tvCare;
            public TextView tvInvite;
        }
    }
}
