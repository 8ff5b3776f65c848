/*
 * Inflates its layout in the constructor and keeps the task and banner lists it was given, but
 * builds nothing from them until initView is called. initView fills the banner pager through
 * BannerAdapter or hides it, then inflates one row per task into the container. Both row taps and
 * banner taps end in navTo, which asks the fragment's current MainActivity to follow a nav. A row
 * tap first records its task as the current one on MainActivity.
 */
package com.wellator.view;

import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.wellator.activity.MainActivity;
import com.wellator.model.ModelBanner;
import com.wellator.model.ModelNav;
import com.wellator.model.ModelTask;
import com.wellator.xearn.R;

import java.util.ArrayList;

/**
 * One home tab page: a banner pager on top and the task rows below it. The type (1 to 4, the
 * tab) is not needed for drawing.
 */
public class TaskListView extends LinearLayout {

	/**
	 * Kept so the activity is looked up at tap time rather than stored; a detached fragment is
	 * caught there.
	 */
	private Fragment mFragment;
	/**
	 * Kept by reference, not copied. initView and BannerAdapter read the lists as they are when
	 * called.
	 */
	private ArrayList<ModelTask> mTasks;
	private ArrayList<ModelBanner> mBanners;

	private ViewPager mBannerPager;
	private LinearLayout mTaskContainer;

	/**
	 * initView runs each time the page is shown; rows are built only the first time.
	 */
	private boolean mInited = false;

	public TaskListView(Fragment pFragment, ArrayList<ModelTask> pTasks, ArrayList<ModelBanner> pBanners, int pType) {
		// The fragment must already be attached here, since its activity supplies the context.
		super(pFragment.getActivity());
		mFragment = pFragment;
		mTasks = pTasks;
		mBanners = pBanners;

		setOrientation(VERTICAL);
		// With attachToRoot true, the layout's children go under this LinearLayout itself, so the
		// findViewById calls below search them.
		LayoutInflater.from(getContext()).inflate(R.layout.task_list_view, this, true);
		mBannerPager = (ViewPager) findViewById(R.id.task_banner_pager);
		mTaskContainer = (LinearLayout) findViewById(R.id.task_container);
	}

	public void initView() {
		if (mInited) {
			return;
		}
		mInited = true;

		// With no banners, the pager is hidden and never given an adapter.
		if (mBanners.size() == 0) {
			mBannerPager.setVisibility(View.GONE);
		} else {
			mBannerPager.setAdapter(new BannerAdapter());
		}

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// final so each click listener captures its own task. Rows are added in list order, so row
		// i shows mTasks.get(i).
		for (final ModelTask task : mTasks) {
			// With attachToRoot false, the container's layout params are applied, but the row is
			// only added below, after being filled.
			View row = inflater.inflate(R.layout.task_list_item, mTaskContainer, false);
			SmartImageView icon = (SmartImageView) row.findViewById(R.id.task_item_icon);
			TextView title = (TextView) row.findViewById(R.id.task_item_title);
			TextView desc = (TextView) row.findViewById(R.id.task_item_desc);
			TextView point = (TextView) row.findViewById(R.id.task_item_point);
			TextView operate = (TextView) row.findViewById(R.id.task_item_operate);

			icon.setImageUrl(task.mURLIcon);
			title.setText(task.mTitle);
			desc.setText(task.mShortDesc);
			// For example, a task with mPoint 5 shows "+5".
			point.setText("+" + task.mPoint);
			operate.setText(task.mOperate);

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pView) {
					// Set before navigating, so the current task is already the tapped one when
					// navTo runs.
					MainActivity.setCurrentTask(task);
					navTo(task.mNav);
				}
			});
			mTaskContainer.addView(row);
		}
	}

	private void navTo(ModelNav pNav) {
		// Detached fragments have no activity; the tap is then ignored.
		MainActivity activity = (MainActivity) mFragment.getActivity();
		if (activity != null) {
			activity.navTo(pNav);
		}
	}

	/**
	 * One SmartImageView per banner; a tap follows the banner's nav.
	 */
	private class BannerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return mBanners.size();
		}

		@Override
		public Object instantiateItem(ViewGroup pContainer, int pPosition) {
			// Each page is built fresh when the pager asks for it and removed in destroyItem; no
			// view is reused.
			final ModelBanner banner = mBanners.get(pPosition);
			SmartImageView image = new SmartImageView(getContext());
			image.setScaleType(ImageView.ScaleType.FIT_XY);
			image.setImageUrl(banner.mImage);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View pView) {
					navTo(banner.mNav);
				}
			});
			// The adapter adds the page to the container itself and returns that same view as its
			// key, which isViewFromObject compares by identity.
			pContainer.addView(image);
			return image;
		}

		@Override
		public void destroyItem(ViewGroup pContainer, int pPosition, Object pObject) {
			pContainer.removeView((View) pObject);
		}

		@Override
		public boolean isViewFromObject(View pView, Object pObject) {
			return pView == pObject;
		}
	}
}
