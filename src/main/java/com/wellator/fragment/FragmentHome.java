/*
 * Shows a home screen of four pager pages (recommend, app, game, social) under a strip of four
 * tabs, each page a TaskListView built from its own banner and task lists. updateData splits the
 * incoming banners and tasks into those lists by position code. If no view exists yet, updateData
 * sets a flag and onCreateView builds the pages later; otherwise updateTaskData rebuilds the pager
 * at once. Tab clicks only move the pager, and the pager's page-selected callback recolours the
 * tabs, so both paths share one highlighting step. One fragment per Context is kept in a static
 * map until onDestroy removes it.
 */
package com.wellator.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.wellator.model.ModelBanner;
import com.wellator.model.ModelTask;
import com.wellator.tools.Const;
import com.wellator.tools.XMath;
import com.wellator.view.TaskListView;
import com.wellator.view.XViewPager;
import com.wellator.xearn.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FragmentHome extends Fragment {
	
	/**
	 * These indices must match the order in which updateTaskData adds pages: recommend first (0),
	 * then app (1), game (2) and social (3).
	 */
	private static final int S_TAB_INDEX_RECOMMEND = 0;
	private static final int S_TAB_INDEX_APP = 1;
	private static final int S_TAB_INDEX_GAME = 2;
	private static final int S_TAB_INDEX_SNS = 3;

	/**
	 * Holds one fragment per Context. Repeated calls with the same Context return the same
	 * instance, along with its data lists, until the fragment is destroyed with its activity.
	 */
	private static HashMap<Context, FragmentHome> S_INSTANCE = new HashMap<Context, FragmentHome>();
	
	public static FragmentHome getInstance(Context pContext) {
		if (!S_INSTANCE.containsKey(pContext))
			S_INSTANCE.put(pContext, new FragmentHome());
		return S_INSTANCE.get(pContext);
	}
	
	/**
	 * updateData clears and refills these list objects rather than replacing them, and
	 * updateTaskData hands the same objects to the page views.
	 */
	ArrayList<ModelBanner> mBannerRecommend = new ArrayList<ModelBanner>();
	ArrayList<ModelTask> mTaskRecommend = new ArrayList<ModelTask>();
	ArrayList<ModelBanner> mBannerApp = new ArrayList<ModelBanner>();
	ArrayList<ModelTask> mTaskApp = new ArrayList<ModelTask>();
	ArrayList<ModelBanner> mBannerGame = new ArrayList<ModelBanner>();
	ArrayList<ModelTask> mTaskGame = new ArrayList<ModelTask>();
	ArrayList<ModelBanner> mBannerSNS = new ArrayList<ModelBanner>();
	ArrayList<ModelTask> mTaskSNS = new ArrayList<ModelTask>();
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_home, container, false);
		
		// A full-size view with 20dp side margins is registered with the sliding menu as an
		// ignored view, so the sliding menu leaves touches in this area alone while a 20dp strip
		// at each edge stays outside it.
		View mask = new View(getActivity());
		RelativeLayout.LayoutParams maskLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		maskLayout.setMargins(XMath.Dp2Px(getActivity(), 20), 0, XMath.Dp2Px(getActivity(), 20), 0);
		mask.setLayoutParams(maskLayout);
		((RelativeLayout)view).addView(mask);
		
		mTabApp = (TextView)view.findViewById(R.id.home_tab_app);
		mTabGame = (TextView)view.findViewById(R.id.home_tab_game);
		mTabRecommend = (TextView)view.findViewById(R.id.home_tab_recommend);
		mTabSNS = (TextView)view.findViewById(R.id.home_tab_sns);
		mTabApp.setOnClickListener(new TabOnClickListener(S_TAB_INDEX_APP));
		mTabGame.setOnClickListener(new TabOnClickListener(S_TAB_INDEX_GAME));
		mTabRecommend.setOnClickListener(new TabOnClickListener(S_TAB_INDEX_RECOMMEND));
		mTabSNS.setOnClickListener(new TabOnClickListener(S_TAB_INDEX_SNS));
		
		// This band runs from 50dp to 170dp below the top, for example 150px to 510px at a density
		// of 3, and is passed to the pager through setIgnoreView.
		View maskBanner = new View(getActivity());
		RelativeLayout.LayoutParams maskBannerLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, XMath.Dp2Px(getActivity(), 120));
		maskBannerLayout.setMargins(0, XMath.Dp2Px(getActivity(), 50), 0, 0);
		maskBanner.setLayoutParams(maskBannerLayout);
		((RelativeLayout)view).addView(maskBanner);
		
		mPager = (XViewPager)view.findViewById(R.id.view_pager);
		mPager.setOnPageChangeListener(new XOnPageChangeListener());
		mPager.setIgnoreView(maskBanner);
		
		
		// The host activity must be a SlidingFragmentActivity, or this cast throws.
		SlidingFragmentActivity activity = (SlidingFragmentActivity) getActivity();
		activity.getSlidingMenu().addIgnoredView(mask);
		
		
		
		// The view is marked usable only once mPager exists. Data that arrived before the view was
		// created, or that a former view of this fragment showed, is applied now.
		mViewEnabled = true;
		if (mNeedUpdateView || mPagerViewsList != null) {
			updateTaskData();
		}
		return view;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Removing through the map's values view drops the entry holding this fragment, so the
		// next getInstance call for that Context creates a new fragment.
		S_INSTANCE.values().remove(this);
	}
	
	/**
	 * mViewEnabled is set in onCreateView and decides whether updateData rebuilds the pages at
	 * once or only sets mNeedUpdateView for later.
	 */
	private boolean mViewEnabled = false;
	private boolean mNeedUpdateView = false;
	
	/**
	 * Only moves the pager. Tab colours then follow through onPageSelected, which the pager raises
	 * only when the page actually changes.
	 */
	public class TabOnClickListener implements View.OnClickListener {

		private int mIndex = 0;
		
		public TabOnClickListener(int pIndex) {
			mIndex = pIndex;
		}
		
		@Override
		public void onClick(View v) {
			mPager.setCurrentItem(mIndex);
		}
		
	}
	
	private XViewPager mPager;
	/**
	 * Stays null until updateTaskData first runs. onCreateView treats a non-null value as a sign
	 * that an earlier view had pages, and rebuilds them for the new pager.
	 */
	private List<View> mPagerViewsList;
	
	private TextView mTabApp, mTabGame, mTabRecommend, mTabSNS;
	/**
	 * Only page selection is used, to keep the tab highlight in step with swipes as well as tab
	 * clicks.
	 */
	public class XOnPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int pState) {

		}

		@Override
		public void onPageScrolled(int pPosition, float pOffset, int pOffsetPixels) {

		}

		@Override
		public void onPageSelected(int pPage) {
			renderTabColor(pPage);
		}

	}
	
	/**
	 * All four tabs are reset to normal first, so exactly one is highlighted for pages 0 to 3; any
	 * other page number leaves all four normal.
	 */
	private void renderTabColor(int pPage) {
		this.normalTab(mTabApp, R.drawable.icon_app_normal);
		this.normalTab(mTabGame, R.drawable.icon_game_normal);
		this.normalTab(mTabRecommend, R.drawable.icon_recommend_normal);
		this.normalTab(mTabSNS, R.drawable.icon_sns_normal);
		if (pPage == S_TAB_INDEX_APP) {
			this.selectTab(mTabApp, R.drawable.icon_app_selected);
		} else if (pPage == S_TAB_INDEX_GAME) {
			this.selectTab(mTabGame, R.drawable.icon_game_selected);
		} else if (pPage == S_TAB_INDEX_RECOMMEND) {
			this.selectTab(mTabRecommend, R.drawable.icon_recommend_selected);
		} else if (pPage == S_TAB_INDEX_SNS) {
			this.selectTab(mTabSNS, R.drawable.icon_sns_selected);
		}
	}
	
	/**
	 * The selected tab inverts the normal colours: white background and tab_bg text.
	 */
	private void selectTab(TextView pTextView, int pIcon) {
		pTextView.setBackgroundColor(getResources().getColor(R.color.white));
		pTextView.setTextColor(getResources().getColor(R.color.tab_bg));
		Drawable icon = getResources().getDrawable(pIcon);
		// setCompoundDrawables draws with the drawable's current bounds, so they are set to its
		// intrinsic size here.
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		pTextView.setCompoundDrawables(icon, null, null, null);
	}
	
	private void normalTab(TextView pTextView, int pIcon) {
		pTextView.setBackgroundColor(getResources().getColor(R.color.tab_bg));
		pTextView.setTextColor(getResources().getColor(R.color.white));
		Drawable icon = getResources().getDrawable(pIcon);
		icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
		pTextView.setCompoundDrawables(icon, null, null, null);
	}
	
	/**
	 * Each banner is routed by mPos. BANNER_POS_ALL goes to all four lists, a combined code such
	 * as HOME_POS_RECOMMEND_AND_GAME goes to the game and recommend lists, and any unmatched code
	 * is dropped.
	 */
	public void updateData(ArrayList<ModelBanner> pBanner, ArrayList<ModelTask> pTask) {
		
		mBannerRecommend.clear();
		mBannerApp.clear();
		mBannerGame.clear();
		mBannerSNS.clear();
		for (ModelBanner banner : pBanner) {
			if (banner.mPos == Const.BANNER_POS_ALL) {
				mBannerRecommend.add(banner);
				mBannerApp.add(banner);
				mBannerGame.add(banner);
				mBannerSNS.add(banner);
			} else if (banner.mPos == Const.HOME_POS_GAME) {
				mBannerGame.add(banner);
			} else if (banner.mPos == Const.HOME_POS_APP) {
				mBannerApp.add(banner);
			} else if (banner.mPos == Const.HOME_POS_SNS) {
				mBannerSNS.add(banner);
			} else if (banner.mPos == Const.HOME_POS_RECOMMEND) {
				mBannerRecommend.add(banner);
			} else if (banner.mPos == Const.HOME_POS_RECOMMEND_AND_APP) {
				mBannerApp.add(banner);
				mBannerRecommend.add(banner);
			} else if (banner.mPos == Const.HOME_POS_RECOMMEND_AND_GAME) {
				mBannerGame.add(banner);
				mBannerRecommend.add(banner);
			} else if (banner.mPos == Const.HOME_POS_RECOMMEND_AND_SNS) {
				mBannerSNS.add(banner);
				mBannerRecommend.add(banner);
			}
		}
		
		mTaskRecommend.clear();
		mTaskApp.clear();
		mTaskGame.clear();
		mTaskSNS.clear();
		// Tasks follow the same routing, except that position 1 puts a task on all four pages;
		// tasks with any other unmatched code are skipped.
		for (ModelTask task : pTask) {
			switch (task.mPos) {
				case 1: mTaskRecommend.add(task); mTaskApp.add(task); mTaskGame.add(task); mTaskSNS.add(task); break;
				case Const.HOME_POS_APP: mTaskApp.add(task); break;
				case Const.HOME_POS_GAME: mTaskGame.add(task); break;
				case Const.HOME_POS_SNS: mTaskSNS.add(task); break;
				case Const.HOME_POS_RECOMMEND_AND_APP: mTaskApp.add(task); mTaskRecommend.add(task); break;
				case Const.HOME_POS_RECOMMEND_AND_GAME: mTaskGame.add(task); mTaskRecommend.add(task); break;
				case Const.HOME_POS_RECOMMEND_AND_SNS: mTaskSNS.add(task); mTaskRecommend.add(task); break;
				case Const.HOME_POS_RECOMMEND: mTaskRecommend.add(task); break;
				default: break;
			}
		}
		
		// With no view yet there is no pager to fill, so the rebuild waits for onCreateView.
		if (!mViewEnabled) {
			mNeedUpdateView = true;
		} else {
			updateTaskData();
		}
		
	}
	
	/**
	 * Needs mPager, so it is called only once onCreateView has run. Each call builds four new page
	 * views in tab order with page numbers 1 to 4, sets a fresh adapter and returns to the
	 * recommend page.
	 */
	public void updateTaskData() {
		if (mTaskRecommend != null && mBannerRecommend != null &&
			mTaskApp != null && mBannerApp != null &&
			mTaskGame != null && mBannerGame != null &&
			mTaskSNS != null && mBannerSNS != null) {
			
			mNeedUpdateView = false;
			mPagerViewsList = new ArrayList<View>();
			mPagerViewsList.add(new TaskListView(FragmentHome.this, mTaskRecommend, mBannerRecommend, 1));
			mPagerViewsList.add(new TaskListView(FragmentHome.this, mTaskApp, mBannerApp, 2));
			mPagerViewsList.add(new TaskListView(FragmentHome.this, mTaskGame, mBannerGame, 3));
			mPagerViewsList.add(new TaskListView(FragmentHome.this, mTaskSNS, mBannerSNS, 4));
			mPager.setAdapter(new XPagerAdapter(mPagerViewsList));
			mPager.setCurrentItem(S_TAB_INDEX_RECOMMEND);
			// Called directly because onPageSelected is not raised when the pager is already on
			// the recommend page.
			renderTabColor(S_TAB_INDEX_RECOMMEND);
			
		}
	}
	
	/**
	 * Serves prebuilt page views. Each view is its own key, which is why isViewFromObject compares
	 * identity.
	 */
	public class XPagerAdapter extends PagerAdapter{

		public List<View> mListViews;
		public XPagerAdapter(List<View> pListViews) {
			mListViews = pListViews;
		}
		@Override
		public void destroyItem(View pContainer, int pPosition, Object pObject) {
			((ViewPager)pContainer).removeView(mListViews.get(pPosition));
		}
		@Override
		public void finishUpdate(View pContainer) {

		}
		@Override
		public int getCount() {
			return mListViews.size();
		}
		@Override
		public Object instantiateItem(View pContainer, int pPosition) {
			((ViewPager)pContainer).addView(mListViews.get(pPosition), 0);
			return mListViews.get(pPosition);
		}
		@Override
		public boolean isViewFromObject(View pView, Object pObject) {
			return pView==pObject;
		}
		@Override
		public void restoreState(Parcelable pState, ClassLoader pLoader) {

		}
		@Override
		public Parcelable saveState() {
			// No pager state is saved, so restoreState has nothing to read.
			return null;
		}
		@Override
		public void startUpdate(View pContainer) {

		}
		
		@Override
	    public void setPrimaryItem(ViewGroup container, int position, Object object) {
	        super.setPrimaryItem(container, position, object);
	        // ViewPager calls setPrimaryItem on every layout pass, not only when the page changes,
	        // so initView can run several times for the same page.
	        TaskListView view = (TaskListView)object;
	        if (view != null) {
	        	view.initView();
	        }
	    }
		
	}
		
}
