/*
 * Launch page that starts the push SDK and then routes the user either to the pre-login page or,
 * when a token is saved, through a token login to the home page. On first launch it shows a
 * three-page guide pager with one indicator per page, and only the last page's bottom image starts
 * the routing. Otherwise it shows the splash image and routes after a delay. autoLogin runs the
 * request in a SimpleTask and falls back to the login page unless the reply has state 1 and a
 * Rongyun user token. Back presses are ignored, so the page leaves only by routing.
 */
package com.galrovia.mianmian.activity;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseActivity;
import com.galrovia.mianmian.base.BasePagerAdapter;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.config.Setting;
import com.galrovia.mianmian.impl.OnPageChangeListenerAdapter;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.view.BaseView;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.List;

/**<h2>启动页</h2><br>
 * @ClassName ActivitySplash
 */
public class ActivitySplash extends BaseActivity {

	private ViewPager mPager;
	private LinearLayout mContainerIndicators;
	private BasePagerAdapter mAdapter;

	@Override
	protected void initViews() {
		
		PushManager.getInstance().initialize(this.getApplicationContext());
		// The client id is only logged, and an empty id does not stop startup.
		String cid=PushManager.getInstance().getClientid(this.getApplicationContext());
		if(TextUtils.isEmpty(cid)){
			Logger.e("个推的cid为空");
		}else {
			Logger.e("个推的cid--->"+cid);
		}
		if (Setting.isFirstLaunched()) {
			mPager = getViewById(R.id.pager_activity_guide);
			mContainerIndicators = getViewById(R.id.container_activity_guide_indicators);
			mPager.setVisibility(View.VISIBLE);
			mContainerIndicators.setVisibility(View.VISIBLE);

			final List<View> views = new ArrayList<View>();
			views.add(new GuideItem(mActivityThis, R.drawable.img_guide_1).getView());
			views.add(new GuideItem(mActivityThis, R.drawable.img_guide_2).getView());
			// The last page uses its own layout and is the only page whose bottom image gets a
			// click listener.
			GuideItemLast item = new GuideItemLast(mActivityThis, R.drawable.img_splash_top,
					R.drawable.img_guide_last_bottom);
			item.setOnBottomImgClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String token = Session.getUserToken();
					if (TextUtils.isEmpty(token))
						toLoginPage();
					else
						autoLogin(token);
				}
			});
			views.add(item.getView());

			mAdapter = new BasePagerAdapter(views);

			ImageView img;
			// One indicator per page, so indicator i matches page i; the first is selected because
			// the pager opens on page 0.
			for (int i = 0; i < views.size(); i++) {
				img = new ImageView(mActivityThis);
				img.setPadding(5, 5, 5, 5);
				img.setImageResource(R.drawable.selector_guide_indicator_1);
				mContainerIndicators.addView(img);
			}
			mContainerIndicators.getChildAt(0).setSelected(true);
			mPager.setAdapter(mAdapter);
			mPager.setOnPageChangeListener(new OnPageChangeListenerAdapter() {

				@Override
				public void onPageSelected(int index) {
					View view;
					// Select only the indicator at the new index and clear all the others.
					for (int i = 0; i < views.size(); i++) {
						view = mContainerIndicators.getChildAt(i);
						view.setSelected(i == index);
					}
				}
			});
		} else {
			getViewById(R.id.root_avtivity_guide).setBackgroundColor(0xFFFDDF52);
			final ImageView imgTop = getViewById(R.id.img_activity_splash_top);
			imgTop.setVisibility(View.VISIBLE);
			final String token = Session.getUserToken();

			// With a token, wait 1000 ms before auto login; without one, wait 2500 ms before the
			// login page.
			int delayTime = 1000;
			if (TextUtils.isEmpty(token))
				delayTime = 2500;
			imgTop.postDelayed(new Runnable() {

				@Override
				public void run() {
					if (TextUtils.isEmpty(token))
						toLoginPage();
					else
						autoLogin(token);
				}
			}, delayTime);
		}

	}

	/**
	 * Closing the splash after starting the next page keeps Back from returning here.
	 */
	private void toLoginPage() {
		MianUtil.startActivity(mActivityThis, ActivityLoginPre.class);
		finish();
	}

	private void autoLogin(final String token) {
		// doInBackGround sends the token login and onPostExcute routes on its result.
		new SimpleTask<UserBean>() {

			@Override
			protected UserBean doInBackGround() {
				return MianApp.getApi().tokenLogin(token);
			}

			@Override
			protected void onPostExcute(UserBean t) {
				// Both conditions are required; state 1 with an empty Rongyun token still goes
				// back to login.
				if (t.getState() == 1 && !TextUtils.isEmpty(t.getRongyun_user_token())) {
					MianUtil.startActivity(mActivityThis, ActivityHome.class);
					Session.login(t);
					finish();
				} else
					toLoginPage();
			}
		};
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_splash;
	}

	/**
	 * Empty so Back cannot leave the splash while routing is pending.
	 */
	@Override
	public void onBackPressed() {
	}

	/**
	 * One guide page built from view_guide. The two-image constructor sets both images, and the
	 * one-image constructor leaves the bottom image as the layout defines it.
	 */
	private static class GuideItem extends BaseView {

		private ImageView imgTop;
		private ImageView imgBottom;

		public GuideItem(Activity activity, int topImgResId, int bottomImgResId) {
			super(activity);
			// imgTop and imgBottom must already be assigned by initView when super(activity)
			// returns.
			imgTop.setImageResource(topImgResId);
			imgBottom.setImageResource(bottomImgResId);
		}

		public GuideItem(Activity activity, int topImgResId) {
			super(activity);
			imgTop.setImageResource(topImgResId);
		}

		@Override
		protected void initView() {
			imgTop = getViewById(R.id.img_view_guide_top);
			imgBottom = getViewById(R.id.img_view_guide_bottom);
		}

		public void setOnBottomImgClickListener(View.OnClickListener listener) {
			imgBottom.setOnClickListener(listener);
		}

		@Override
		protected int getLayoutResId() {
			return R.layout.view_guide;
		}
	}

	/**
	 * Same as GuideItem but inflated from view_guide_last, which must contain the same two image
	 * ids.
	 */
	private static class GuideItemLast extends GuideItem {

		public GuideItemLast(Activity activity, int topImgResId, int bottomImgResId) {
			super(activity, topImgResId, bottomImgResId);
		}

		@Override
		protected int getLayoutResId() {
			return R.layout.view_guide_last;
		}

	}
}
