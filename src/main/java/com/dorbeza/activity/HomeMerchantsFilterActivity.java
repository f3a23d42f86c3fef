/*
 * Lets the user pick a course type and a business district as merchant filters, then hands both
 * back to the calling screen as the activity result. The earlier choice arrives in the launch
 * intent under the same three keys the confirm button writes, so the screen can restore it. The
 * type grid and the district list read the activity's selection fields when drawing rows, so click
 * handlers only update those fields and call notifyDataSetChanged. District data is fetched by
 * city after the UI is built; until it arrives the district adapter reports no groups.
 */
package com.dorbeza.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorbeza.base.BaseActivity;
import com.dorbeza.manager.CardDataManager;
import com.dorbeza.manager.CardLocationManager;
import com.dorbeza.model.BusinessDistrict;
import com.dorbeza.utils.LangUtils;
import com.dorbeza.utils.LogUtils;
import com.dorbeza.utils.ViewUtils;
import com.dorbeza.view.NoScrollGridView;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class HomeMerchantsFilterActivity extends BaseActivity {

	private NoScrollGridView gridViewTypes;
	private HomeFilterTypesAdapter homeFilterTypesAdapter;
	/**
	 * Filled from the bd_gym_types string array in initUI; the grid shows these names in array
	 * order.
	 */
	private List<String> mGymTypes; // 课程类型
	/**
	 * Index into mGymTypes; it is 0 unless restored from the intent.
	 */
	private int mSelectedGymType = 0; // 当前选择的课程类型

	private Button btnConfirm;

	private ExpandableListView expandableListViewBDs;

	/**
	 * One inner list per entry of mDistrictNames, in the same order; it stays null until the fetch
	 * completes, which the adapter's child methods guard against.
	 */
	private List<List<BusinessDistrict>> mBDsList; // 商圈
	private FilterBdAdapter mFilterBdAdapter;
	/**商圈区的全部*/
	public static final int DISTRICT_ALL_BD_DEFAULT = -77;
	private ArrayList<String> mDistrictNames = new ArrayList<>();// 区名列表
	/**
	 * -1 equals the id given to the inserted "around" entry, so with no restored choice that entry
	 * shows as selected.
	 */
	private long mSelectedBdId = -1; // 当前选择的商圈id
	/**
	 * Holds the district name alone when a district's "all" entry is chosen, or district name plus
	 * business name for a regular entry; the restore check compares this whole string with a
	 * district name.
	 */
	private String mSelectedDistrictAndBdName = ""; // 用于恢复显示选择的商圈名   区名+商圈名

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_merchants_filter);

		setTitle(getString(R.string.activity_home_merchants_filter_title),
				true);

		// 从前一页面查找是否需要恢复原选择项
		if (getIntent() != null) {
			// Defaults mirror the field initialisers, so a launch without extras behaves like a
			// fresh screen.
			mSelectedGymType = getIntent().getIntExtra(
					"home_merchants_filter_course_type", 0);
			mSelectedBdId = getIntent().getLongExtra(
					"home_merchants_filter_bd_id", -1);
			String selectedName = getIntent().getStringExtra(
					"home_merchants_filter_bd_name");
			mSelectedDistrictAndBdName = selectedName != null ? selectedName : "";
		}

		initUI();
		// Runs after initUI so the adapter and list already exist when the fetch result is
		// applied.
		updateBD(CardLocationManager.getInstance().getCityName());
	}

	private void initUI() {
		// 类型布局
		gridViewTypes = (NoScrollGridView) findViewById(R.id.home_merchants_filter_types);
		homeFilterTypesAdapter = new HomeFilterTypesAdapter(this);
		gridViewTypes.setAdapter(homeFilterTypesAdapter);

		// 数据源
		String[] gymTypeNames = getResources().getStringArray(
				R.array.bd_gym_types);
		mGymTypes = Arrays.asList(gymTypeNames);
		homeFilterTypesAdapter.setList(mGymTypes);
		// 监听
		gridViewTypes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The grid adapter redraws every cell and highlights the one whose position equals
				// this index.
				mSelectedGymType = position;
				homeFilterTypesAdapter.notifyDataSetChanged();
			}
		});

		// 商圈布局
		expandableListViewBDs = (ExpandableListView) findViewById(R.id.expend_lv_home_merchants_filter);
		// The arrow is drawn by getGroupView instead, flipping with the expanded state.
		expandableListViewBDs.setGroupIndicator(null); // 取消控件默认的缩放按钮
		expandableListViewBDs.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			// Returning true consumes the click, so a district with no entries never expands.
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// 没有子项的分组消费点击，不展开
				return LangUtils.isEmpty(mBDsList.get(groupPosition));
			}
		});
		expandableListViewBDs.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				BusinessDistrict bd = (BusinessDistrict) mFilterBdAdapter.getChild(groupPosition, childPosition);
				if (bd != null) {
					// Negative ids mark inserted entries, -1 for "around" and
					// DISTRICT_ALL_BD_DEFAULT for a district's "all" entry; both are passed back
					// as the bd id unchanged.
					mSelectedBdId = bd.getId();
					if (LangUtils.isNotEmpty(bd.getDistrictName()))
						mSelectedDistrictAndBdName = bd.getDistrictName();
					else
						mSelectedDistrictAndBdName = "";

					//商圈id<0的时候，表示是区或者最上面的是全城商圈或常用商圈
					// 不是最上面的提示，表示是"XX区全部商圈"的提示，变量已经记录这个区名，不用再累加了
					if (mSelectedBdId >= 0) {					
						// Example: choosing business "B" in district "D" gives "DB"; choosing D's
						// "all" entry leaves "D", which getChildView and the restore loop match
						// against that entry's district name.
						if (LangUtils.isNotEmpty(mSelectedDistrictAndBdName))
							mSelectedDistrictAndBdName = mSelectedDistrictAndBdName + bd.getBusinessName();
						else
							mSelectedDistrictAndBdName = bd.getBusinessName();
					}

					LogUtils.d("v3030 mSelectedDistrictAndBdName=%s",
							mSelectedDistrictAndBdName);
					
					// Redraws the rows so only the new selection shows the check mark and
					// highlight colour.
					mFilterBdAdapter.notifyDataSetChanged();
				}
				// False leaves the list's own click handling in place.
				return false;
			}
		});
		mFilterBdAdapter = new FilterBdAdapter(this);
		expandableListViewBDs.setAdapter(mFilterBdAdapter);

		btnConfirm = (Button) findViewById(R.id.btn_home_filter_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 确定后，往前一页面提交选择信息：课程类型、商圈Id
				Intent i = new Intent();
				// Keys match those read in onCreate, so the caller can pass these values back in
				// to restore the selection next time.
				i.putExtra("home_merchants_filter_course_type",
						mSelectedGymType);
				i.putExtra("home_merchants_filter_bd_id",
						mSelectedBdId);
				i.putExtra("home_merchants_filter_bd_name",
						mSelectedDistrictAndBdName);
				setResult(RESULT_OK, i);
				finish();
			}
		});
	}

	private void updateBD(String city) {
		// Dismissed in the fetch callback whether or not the fetch succeeded.
		showLoadingDialog();

		// 使用新版商圈直接请求
		CardDataManager.fetchBusinessDistricts_v2(city,
				new CardDataManager.DataResultListener() {
					@Override
					public void onFinish(boolean ret, Object... params) {
						ViewUtils.runInHandlerThread(new Runnable() {
							@Override
							public void run() {
								dismissLoadingDialog();
							}
						});

						// The code reads params as the district-to-business map, the city-wide
						// business list and the ordered district names, in that order.
						if (ret && params != null && params.length >= 1) {

							HashMap<String, ArrayList<BusinessDistrict>> mapBDs = (HashMap<String, ArrayList<BusinessDistrict>>) params[0];
							ArrayList<BusinessDistrict> alBDs = (ArrayList<BusinessDistrict>) params[1];
							if (alBDs != null) {
								// 在列表最前面插入"附近"条目
								BusinessDistrict allBD = new BusinessDistrict(
										getResources()
												.getString(R.string.bd_around),
										-1L);
								// Inserted at index 0 so it heads the city-wide group.
								alBDs.add(0, allBD);
							}
							ArrayList<String> districts2 = (ArrayList<String>) params[2];
							// 这里要重新排列一下，mapbds的keyset是无序的，建议使用list 存储
							if (districts2 != null && districts2.size() > 0) {
								// Keeps the fetched district order and drops names that have no
								// key in the map, so mapBDs.get below only sees known districts.
								for (String districtName : districts2) {
									if (mapBDs.keySet().contains(districtName)) {
										mDistrictNames.add(districtName);
									}
								}
							}

							if (mDistrictNames != null) {
								// Index 0 is the city-wide group, which receives alBDs in the loop
								// below.
								mDistrictNames.add(
										0,
										getResources().getString(R.string.bd_all));
							}

							mBDsList = new ArrayList<List<BusinessDistrict>>(
									mDistrictNames.size());

							for (String name : mDistrictNames) {
								// Groups are matched to lists by label: the bd_all label takes the
								// city-wide list, every other name gets a fresh list.
								if (name.equals(getResources().getString(R.string.bd_all))) {
									mBDsList.add(alBDs);
								} else {
									ArrayList<BusinessDistrict> listBD = new ArrayList<BusinessDistrict>();
									// Each district starts with an "all" entry carrying
									// DISTRICT_ALL_BD_DEFAULT and the district name; that name is
									// what the selection checks compare.
									BusinessDistrict bd = new BusinessDistrict(
											getResources().getString(R.string.bd_all_tip), DISTRICT_ALL_BD_DEFAULT);
									bd.setDistrictName(name);
									listBD.add(bd);

									listBD.addAll(mapBDs.get(name));
									mBDsList.add(listBD);
								}
							}

							ViewUtils.runInHandlerThread(new Runnable() {

								@Override
								public void run() {
									// Refreshes the groups now that mDistrictNames and mBDsList
									// are filled.
									mFilterBdAdapter.notifyDataSetChanged();

									// 展开区域，以免恢复选择后看不到
									if (LangUtils.isNotEmpty(mBDsList)) {
										int selectedGroupPos = 0;
										for (int i = 0; i < mBDsList.size(); i++) {
											List<BusinessDistrict> bds = mBDsList
													.get(i);
											if (LangUtils.isNotEmpty(bds)) {
												for (BusinessDistrict bd : bds) {
													// Same selection test as getChildView; the first
													// match expands its group and return ends the
													// search, so at most one group opens. With no
													// restored choice, the "around" entry (id -1)
													// matches in group 0.
													if ((bd.getId() != DISTRICT_ALL_BD_DEFAULT && bd
															.getId() == mSelectedBdId)
															|| (bd.getId() == DISTRICT_ALL_BD_DEFAULT && mSelectedDistrictAndBdName
																	.equals(bd
																			.getDistrictName()))) {
														selectedGroupPos = i;
														expandableListViewBDs
																.expandGroup(selectedGroupPos);
														return;
													}
												}
											}
										}
									}
								}
							});
						}
					}
				});
	}

	/**
	 * Grid adapter for course types; it holds the name list and styles the cell at
	 * mSelectedGymType as selected.
	 */
	class HomeFilterTypesAdapter extends BaseAdapter {

		private Context mContext;
		private List<String> list;

		public HomeFilterTypesAdapter(Context con) {
			mContext = con;
		}

		@Override
		public int getCount() {
			return list == null ? 0 : list.size();
		}

		@Override
		public String getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A null list becomes empty so getCount returns 0 instead of failing.
		 */
		public void setList(List<String> newList) {
			if (newList == null)
				list = new ArrayList<String>();
			else
				list = newList;
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Inflates only when no recycled view is given and caches the TextView in the tag;
			// reused views take the else branch.
			if (convertView == null) {
				holder = new ViewHolder();

				convertView = View.inflate(mContext,
						R.layout.home_filter_types_grid_item, null);

				holder.typeName = (TextView) convertView
						.findViewById(R.id.tv_filter_type);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 填充内容
			String strName = getItem(position);
			holder.typeName.setText(strName);

			// 设置标签点击后背景色
			if (mSelectedGymType == position) {
				holder.typeName.setTextColor(mContext.getResources().getColor(
						R.color.white));
				holder.typeName
						.setBackgroundResource(R.drawable.corners_papaya_primary_color_label);
			} else {
				holder.typeName
						.setTextColor(mContext.getResources().getColor(
								R.color.text_color_deep_gray));
				holder.typeName
						.setBackgroundResource(R.drawable.corners_white_stroke_gray_c7c7);
			}
			return convertView;
		}

		private class ViewHolder {
			private TextView typeName;
		}
	}

	class GroupHolder {
		public TextView tvDistrictName;
		public ImageView ivArrow;
	}

	class ItemHolder {
		public TextView tvBdName;
		public ImageView ivSelected;
		public View lineBelow;
	}

	/**
	 * Expandable adapter over the activity's mDistrictNames (groups) and mBDsList (children); it
	 * keeps no data of its own.
	 */
	class FilterBdAdapter extends BaseExpandableListAdapter {

		private Context context;

		public FilterBdAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getGroupCount() {
			return mDistrictNames != null ? mDistrictNames.size() : 0;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Returns 0 for any group whose list is missing, empty or past the end of mBDsList.
			return (!LangUtils.isEmpty(mBDsList) && groupPosition < mBDsList
					.size() && !LangUtils.isEmpty(mBDsList.get(groupPosition))) ? mBDsList
					.get(groupPosition).size()
					: 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mDistrictNames != null
					&& groupPosition < mDistrictNames.size() ? mDistrictNames
					.get(groupPosition) : null;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			// Returns null instead of throwing when an index is out of range; getChildView relies
			// on that to find the last row.
			return (!LangUtils.isEmpty(mBDsList)
					&& groupPosition < mBDsList.size()
					&& !LangUtils.isEmpty(mBDsList.get(groupPosition)) && childPosition < mBDsList
					.get(groupPosition).size()) ? mBDsList.get(groupPosition)
					.get(childPosition) : null;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupHolder groupHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.home_filter_bd_group_item, null);
				groupHolder = new GroupHolder();
				groupHolder.tvDistrictName = (TextView) convertView
						.findViewById(R.id.tv_filter_bd_group);
				groupHolder.ivArrow = (ImageView) convertView
						.findViewById(R.id.iv_filter_bd_group);
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}

			if (!isExpanded) {
				groupHolder.ivArrow
						.setImageResource(R.drawable.ic_filter_bd_arrow_down);
			} else {
				groupHolder.ivArrow
						.setImageResource(R.drawable.ic_filter_bd_arrow_up);
			}

			String districtName = (String) getGroup(groupPosition);
			groupHolder.tvDistrictName.setText(districtName);

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ItemHolder itemHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.home_filter_bd_child_item, null);
				itemHolder = new ItemHolder();
				itemHolder.tvBdName = (TextView) convertView
						.findViewById(R.id.tv_filter_bd_child);
				itemHolder.ivSelected = (ImageView) convertView
						.findViewById(R.id.iv_filter_bd_child_selected);
				itemHolder.lineBelow = convertView
						.findViewById(R.id.line_view_filter_bd_child);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ItemHolder) convertView.getTag();
			}

			BusinessDistrict bd = (BusinessDistrict) getChild(groupPosition,
					childPosition);
			// Looks one row ahead; null means this is the last child, so the separator line below
			// it is hidden.
			Object bdNext = getChild(groupPosition, childPosition + 1);

			if (bd != null) {
				itemHolder.tvBdName.setText(bd.getBusinessName());

				// 选中商圈的标记：普通商圈比较id，区的"全部商圈"比较区名
				if ((bd.getId() != DISTRICT_ALL_BD_DEFAULT && bd.getId() == mSelectedBdId)
						|| (bd.getId() == DISTRICT_ALL_BD_DEFAULT && mSelectedDistrictAndBdName
								.equals(bd.getDistrictName()))) {
					// Every "all" entry shares DISTRICT_ALL_BD_DEFAULT, so the id alone cannot
					// tell districts apart; the name test picks the right one.
					itemHolder.ivSelected.setVisibility(View.VISIBLE);
					itemHolder.tvBdName.setTextColor(getResources().getColor(
							R.color.papaya_primary_color));
				} else {
					itemHolder.ivSelected.setVisibility(View.INVISIBLE);
					itemHolder.tvBdName
							.setTextColor(getResources().getColor(
									R.color.text_color_gray_black));
				}

				if (bdNext != null) {
					itemHolder.lineBelow.setVisibility(View.VISIBLE);
				} else {
					itemHolder.lineBelow.setVisibility(View.INVISIBLE);
				}

			}

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
}
