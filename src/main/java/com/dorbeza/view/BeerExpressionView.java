/*
 * Builds an emoji panel that pages beer emojis and then iOS emojis through a ViewPager, seven per
 * grid row, with a delete entry ending every page. init inflates the layout, injects the annotated
 * views, splits each emoji set into pages, and gives the resulting grids to a
 * BeerExpressionHelper, which reports page changes back through onPageSelected. Clicks on emojis,
 * the tab icons and the toggle area are routed to an IBeerExpressionHandler. That handler also
 * gets keyboard show and hide events, which a global layout listener detects on the activity
 * window once setBeerExpressionHandler is called.
 */
package com.dorbeza.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dorbeza.activity.user.EmojisAdapter;
import com.dorbeza.activity.user.expression.BeerExpressionHelper;
import com.dorbeza.base.inject.From;
import com.dorbeza.base.inject.InjectUtils;
import com.dorbeza.model.beans.XEmoji;
import com.dorbeza.utils.SysUtils;
import com.dorbeza.utils.XEmojiManager;
import com.dorbeza.xx.R;

import java.util.ArrayList;
import java.util.List;

public class BeerExpressionView extends LinearLayout implements View.OnClickListener,BeerExpressionHelper.IPageSelectedListener{

	/**
	 * Maximum emojis per grid page before the delete item is appended, so a full page holds 21
	 * cells, which is three rows of the seven-column grid.
	 */
	public static final int EMOJI_SIZE_PER_PAGE = 20;
	
	@From(R.id.iv_beer_icons)
	public ImageView ivBeer;
	
	@From(R.id.iv_keyboard)
	public ImageView ivKeyboard;
	
	@From(R.id.ll_bottom)
	private LinearLayout llBottom;
	
	@From(R.id.ll_change_input)
	private LinearLayout llExpressionIcons;
	
	@From(R.id.vp_icons)
	private ViewPager mViewPager;
	
	@From(R.id.ll_indication)
	private LinearLayout llIndication;
	
	@From(R.id.iv_beer_expression)
	private ImageView ivBeerExpression;
	
	@From(R.id.iv_ios_expression)
	private ImageView ivIOSEXpression;
	
	private IBeerExpressionHandler mBeerExpressionHandler;
	
	/**
	 * Height of llBottom recorded at the first global layout where it is still unset; it is not
	 * updated afterwards.
	 */
	private int bottomLayoutHeight;
	
	/**
	 * Keyboard height measured the first time the keyboard is detected; later measurements do not
	 * replace it.
	 */
	private int softKeyboardHeight;
	
	/**
	 * True while the last layout pass saw the keyboard, so hide events are only sent on a
	 * shown-to-hidden transition.
	 */
	private boolean isKeyboardShow;
	
	/**
	 * Pager position of the first iOS page, equal to the number of beer pages; for example, 45
	 * beer emojis give pages of 20, 20 and 5, so this is 3.
	 */
	private int iosEmojiIndex;
	
	private Activity mActivity;
	
    public BeerExpressionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public BeerExpressionView(Context context)
    {
        super(context);
        init();
    }

    private void init()
    {
    	inflate(getContext(), R.layout.ui_beer_expression, this);
    	InjectUtils.autoInject(this);
    	
    	List<View> views = new ArrayList<View>();
    	List<List<XEmoji>> emojiDatas = new ArrayList<List<XEmoji>>();
    	emojiDatas.addAll(getEmojiDatas(XEmojiManager.getInstance().getBeerEmojis()));
    	// Read between the two addAll calls so it counts beer pages only.
    	iosEmojiIndex = emojiDatas.size();
    	emojiDatas.addAll(getEmojiDatas(XEmojiManager.getInstance().getIosEmojis()));
    	
    	for(int i = 0; i < emojiDatas.size(); i++) {
    		NoScrollGridView gridView = createIconsView(emojiDatas.get(i));
    		views.add(gridView);
    	}
    	
    	// The helper gets the pager and the indicator container, and it reports page changes back
    	// through onPageSelected.
    	BeerExpressionHelper helper = new BeerExpressionHelper(mViewPager, llIndication);
    	helper.setViews(views);
    	helper.setPageSelectedListener(this);
    	
    	llExpressionIcons.setOnClickListener(this);
    	ivBeerExpression.setOnClickListener(this);
    	ivIOSEXpression.setOnClickListener(this);
    }
    
   /**
    * Stores the handler and then hooks keyboard detection onto the activity window; click and
    * keyboard callbacks check the handler for null, so nothing is reported until this is called.
    */
   public void setBeerExpressionHandler(IBeerExpressionHandler expressionHandler, Activity activity) {
    	this.mBeerExpressionHandler = expressionHandler;
    	
    	setSoftKeyboardEvent(activity);
    }
   
   public void adjustViewHeight(int softKeyboardHeight) {
	   // Skips replacing the layout params when the height already matches, avoiding a needless
	   // relayout.
	   if(llBottom.getHeight() != softKeyboardHeight) {
		   ViewGroup.LayoutParams params = llBottom.getLayoutParams();
		   params.height = softKeyboardHeight;
		   
		   llBottom.setLayoutParams(params);
	   }
   }
  
   public int getExpressionLayoutHeight() {
	   return llBottom.getHeight();
   }
   
   public int getBottomLayoutHeight() {
	   return bottomLayoutHeight;
   }
   
   public int getSoftKeyboardHeight() {
	   return softKeyboardHeight;
   }
   
   /**
    * Exactly one icon is shown: the beer icon while the keyboard is up, the keyboard icon
    * otherwise; onClick reads this state to decide which way to toggle.
    */
   public void setInputMethodIcon(boolean isKeyboardShow) {
	   ivBeer.setVisibility(isKeyboardShow ? View.VISIBLE : View.GONE);
	   ivKeyboard.setVisibility(isKeyboardShow ? View.GONE : View.VISIBLE);
   }
    
    /**
     * 表情集合转化成按页显示的集合
     * @param emojis  要转化的表情集合
     * @return 可以直接显示每页表情的集合.
     */
    private List<List<XEmoji>> getEmojiDatas(List<XEmoji> emojis) {
    	// Null yields no pages; an empty list also yields none because the loop body never runs.
    	if(emojis == null) {
    		return new ArrayList<List<XEmoji>>();
    	}
    	
    	List<List<XEmoji>> emojiDatas = new ArrayList<List<XEmoji>>();
    	int dataLength = emojis.size();
    	int nextStep = 0;
    	// i advances by the count just copied, so each page takes the next run of up to 20; 45
    	// emojis give pages of 20, 20 and 5, which become 21, 21 and 6 items once the delete entry
    	// is added.
    	for(int i = 0; i < dataLength; i += nextStep) {
    		List<XEmoji> items = new ArrayList<XEmoji>();
    		int j = 0;
    		for(j = 0; j < EMOJI_SIZE_PER_PAGE  && i + j < dataLength; j++)
    		{
    			XEmoji emoji = emojis.get(i + j);
    			items.add(emoji);
    		}
    		
    		// 每页添加删除图标
    		items.add(XEmojiManager.createDeleteEmoji());
    		emojiDatas.add(items);
    		
    		nextStep = j;
    	}
    	return emojiDatas;
    }
    
    /**
     * 创建表情页
     * @param items 显示的表情数据
     * @return 创建的表情页
     */
    private NoScrollGridView createIconsView(List<XEmoji> items) {
    	NoScrollGridView gridView = new NoScrollGridView(getContext());
    	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT , ViewGroup.LayoutParams.MATCH_PARENT);
    	gridView.setLayoutParams(params);
    	gridView.setNumColumns(7);
    	gridView.setGravity(Gravity.CENTER);
    	final EmojisAdapter adapter = createGridViewAdapter(items);
    	gridView.setAdapter(adapter);
    	adapter.notifyDataSetChanged();
    	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The delete entry is reported like any other emoji; with no handler set, the
				// click is dropped.
				XEmoji emoji = (XEmoji) adapter.getItem(position);
				if(mBeerExpressionHandler != null) {
					mBeerExpressionHandler.onEmojiClick(emoji);
				}
			}
    	});
    	
    	return gridView;
    }
    
    /**
     * 创建表情页的适配器
     * @param items 显示的表情数据
     * @return 生成的适配器
     */
    private EmojisAdapter createGridViewAdapter(List<XEmoji> items) {
    	return new EmojisAdapter(getContext(), items);
    	
    }
    
	public interface IBeerExpressionHandler {
		void onEmojiClick(XEmoji emoji);
    	
    	void onShowKeyboardIconClicked();
    	
    	void onShowBeerExpressionClicked();
    	
    	void onKeyboardShowEvent();
    	
    	void onKeyboardHideEvent();
    }
    
    @Override
	public void onClick(View v) {
		// Each tab icon jumps to the first page of its own set and highlights itself.
		if(v == ivBeerExpression) {
			mViewPager.setCurrentItem(0);
			changeExpressionIconBack(true);
		} else if(v == ivIOSEXpression) {
			mViewPager.setCurrentItem(iosEmojiIndex);
			changeExpressionIconBack(false);
		} else if(v == llExpressionIcons && mBeerExpressionHandler != null) {
			// A visible beer icon means keyboard mode, so the click asks for the emoji panel and
			// switches to the keyboard icon; otherwise it does the reverse.
			if(ivBeer.getVisibility() == View.VISIBLE){
				mBeerExpressionHandler.onShowBeerExpressionClicked();
				setInputMethodIcon(false);
			}else{
				mBeerExpressionHandler.onShowKeyboardIconClicked();
				setInputMethodIcon(true);
			}
		}
	}
    
	private void setSoftKeyboardEvent(Activity activity) {
		// A missing or finishing activity gets no listener, so keyboard events are never reported
		// for it.
		if(activity == null || activity.isFinishing()) {
			return;
		}
		
		final Window mRootWindow = activity.getWindow();
		final View mRootView = mRootWindow.getDecorView().findViewById(android.R.id.content);
		ViewTreeObserver viewTreeObserver = mRootView.getViewTreeObserver();
	    // Runs after every layout pass of the content view; each call to setBeerExpressionHandler
	    // adds another listener.
	    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
	        @Override
	        	public void onGlobalLayout() {
	        		if(mBeerExpressionHandler != null) {
	        			
		        		Rect r = new Rect();
		        		View view = mRootWindow.getDecorView();
		        		view.getWindowVisibleDisplayFrame(r);
		        		
		        		// Captured here because llBottom has no height until it is laid out; zero
		        		// means not measured yet.
		        		if(bottomLayoutHeight <= 0) {
		        			bottomLayoutHeight = llBottom.getHeight();
		        		}
		        		
		        		// The keyboard counts as shown when the visible frame ends more than 50
		        		// above SysUtils.HEIGHT; the show event fires on every such pass, not only
		        		// the first.
		        		if (SysUtils.HEIGHT - r.bottom > 50) {//键盘显示
	        				isKeyboardShow = true;
	        				if(softKeyboardHeight <= 0) {
	        					softKeyboardHeight = SysUtils.HEIGHT - r.bottom;
	        				}
	        				mBeerExpressionHandler.onKeyboardShowEvent();
	        			} else {//键盘不显示
		        			// Hide is reported only when the previous pass saw the keyboard, so
		        			// repeated layouts without it stay silent.
		        			if(isKeyboardShow) {
		        				mBeerExpressionHandler.onKeyboardHideEvent();
		        			}
		        			isKeyboardShow = false;
	        			}
	        		}
	        	}
	    });
	}

	@Override
	public void onPageSelected(int position) {
		// Positions before iosEmojiIndex belong to the beer set; with an index of 3, page 2
		// highlights the beer tab and page 3 highlights the iOS tab.
		changeExpressionIconBack(position < iosEmojiIndex);
	}
	
	/**
	 * The selected tab gets the gray background and the other tab gets white.
	 */
	private void changeExpressionIconBack(boolean isBeerExpressionSelected) {
		if(isBeerExpressionSelected) {
			ivBeerExpression.setBackgroundColor(getResources().getColor(R.color.setting_background_gray));
			ivIOSEXpression.setBackgroundColor(getResources().getColor(R.color.white));
		} else {
			ivBeerExpression.setBackgroundColor(getResources().getColor(R.color.white));
			ivIOSEXpression.setBackgroundColor(getResources().getColor(R.color.setting_background_gray));
		}
	}
}
