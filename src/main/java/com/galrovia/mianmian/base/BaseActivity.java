/*
 * Serves as the common base for portrait activities without a window title. onCreate inflates the
 * layout from getLayoutResId, then runs initViews and afterInitViews, then builds a receiver that
 * finishes the page when certain broadcast actions arrive. The view helpers look views up by id
 * and throw when a view is absent. They can also bind a click or touch to a no-argument method of
 * the activity, which they find by name through reflection. Dialogs are managed through showDialog
 * and removeDialog under fixed integer ids. checkUpdate fetches update data in the background and
 * shows the update dialog when the server version differs from the local one.
 */
package com.galrovia.mianmian.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.bean.CheckUpdateResultBean;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.BaseBroadcastReceiver;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.rongyun.RongYunController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class BaseActivity extends Activity implements OnClickListener {
	private RelativeLayout mContainerRootContent;
	private View mContainerRoot;
	protected Activity mActivityThis;
	protected String TAG;
	protected LayoutInflater mInflater;
	private Dialog mDialogLoading;
	/**
	 * Owned by subclasses; if it is set, onDestroy unregisters it.
	 */
	protected BaseBroadcastReceiver mReceiver;
	private View mContainerTitleBar;
	private boolean isCheckingUpdate;
	private CheckUpdateResultBean mCheckResult;
	/**
	 * When true, checkUpdate shows a toast when no differing version is found; it stays false
	 * unless a subclass sets it.
	 */
	protected boolean mShowNoUpdateToast;
	private WindowManager mWindowManager;
	/**
	 * Actions that make mReceiverFinish finish the page; onCreate adds two of them.
	 */
	protected List<String> mGlobleReceiverActionList = new ArrayList<String>();
	/**
	 * Finishes this activity without a transition when a listed action arrives; onDestroy
	 * unregisters it.
	 */
	protected BaseBroadcastReceiver mReceiverFinish;

	/**
	 * 初始化页面前的操作
	 */
	protected void beforeInitViews() {

	}

	/**
	 * 初始化页面后的操作
	 */
	protected void afterInitViews() {

	}

	/**
	 * 初始化布局
	 */
	protected abstract void initViews();

	/**
	 * 获取布局文件
	 * 
	 * @return
	 */
	protected abstract int getLayoutResId();

	/**
	 * Finds the view and, when methodName is non-empty, gives the view focus on every touch event
	 * and invokes the named no-argument method on activity by reflection. getDeclaredMethod only
	 * sees methods declared on activity's own runtime class, so an inherited method fails with
	 * NoSuchMethodException, which is only printed.
	 */
	protected <T extends View> T getViewByIdWithTouch(int id,
			final String methodName, final Activity activity) {
		final T t = getViewById(id);
		if (!TextUtils.isEmpty(methodName)) {
			t.setOnTouchListener(TextUtils.isEmpty(methodName) ? null
					: new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							try {
								t.requestFocus();
								Class<?> c = activity.getClass();
								Method method = c.getDeclaredMethod(methodName);
								method.setAccessible(true);
								method.invoke(activity);
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}

							// Returning false leaves the event unconsumed, so the view still
							// handles it normally and a click still fires.
							return false;
						}
					});
		}

		return t;
	}

	protected TextView getTextviewById(int id, String text) {
		TextView t = getViewById(id);
		t.setText(text);
		return t;
	}

	protected TextView getTextviewById(int id, int textResId) {
		return getTextviewById(id, getString(textResId));
	}

	/**
	 * Uses the click-binding getViewById, so a click runs the named method, or finishes the page
	 * when the name is "finish".
	 */
	protected TextView getTextviewById(int id, String text,
			final String methodName, final Activity activity) {
		TextView t = getViewById(id, methodName, activity);
		t.setText(text);
		return t;
	}

	protected TextView getTextviewById(int id, int textResId,
			final String methodName, final Activity activity) {
		return getTextviewById(id, getString(textResId), methodName, activity);
	}

	/**
	 * An imgResId of 0 or less keeps the layout's image; the button is made visible in both cases.
	 */
	protected ImageButton getImageButtonById(int id, int imgResId,
			String methodName, Activity activity) {
		final ImageButton img = getViewById(id, methodName, activity);

		if (imgResId > 0) {
			img.setImageResource(imgResId);
		}

		img.setVisibility(View.VISIBLE);

		return img;
	}

	/**
	 * Looks up the header once and caches it. If the layout has no header, the
	 * NullPointerException from getViewById is caught and printed, the colour is not applied, and
	 * the lookup is tried again on the next call.
	 */
	protected void setTitleBarBgColor(int color) {
		if (mContainerTitleBar == null) {
			try {
				mContainerTitleBar = getViewById(R.id.header);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (mContainerTitleBar != null) {
			mContainerTitleBar.setBackgroundColor(color);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Marks the saved state so that onCreate can tell a re-creation from a fresh start.
		outState.putBoolean("restore_flag", true);
	}

	/**
	 * Click counterpart of getViewByIdWithTouch. The special name "finish" calls this activity's
	 * finish without reflection, so activity may be null in that case. Any other name is looked up
	 * with getDeclaredMethod on activity's class and invoked on each click, and lookup or call
	 * failures are only printed.
	 */
	protected <T extends View> T getViewById(int id, final String methodName,
			final Activity activity) {
		final T t = getViewById(id);
		if (!TextUtils.isEmpty(methodName)) {
			t.setOnClickListener(TextUtils.isEmpty(methodName) ? null
					: new OnClickListener() {

						@Override
						public void onClick(View v) {
							if (methodName.equals("finish")) {
								finish();
							} else {
								try {
									Class<?> c = activity.getClass();
									Method method = c.getDeclaredMethod(methodName);
									method.setAccessible(true);
									method.invoke(activity);
								} catch (NoSuchMethodException e) {
									e.printStackTrace();
								} catch (IllegalAccessException e) {
									e.printStackTrace();
								} catch (IllegalArgumentException e) {
									e.printStackTrace();
								} catch (InvocationTargetException e) {
									e.printStackTrace();
								}
							}
						}
					});
		}

		return t;
	}

	/**
	 * Unlike getViewById, an empty methodName clears the view's click listener and a null view is
	 * ignored; "finish" gets no special case here.
	 */
	protected void setOnViewClickListener(View view,
			final String methodName, final Activity activity) {
		if (view != null) {
			view.setOnClickListener(TextUtils.isEmpty(methodName) ? null
					: new OnClickListener() {

						@Override
						public void onClick(View v) {
							try {
								Class<?> c = activity.getClass();
								Method method = c.getDeclaredMethod(methodName);
								method.setAccessible(true);
								method.invoke(activity);
							} catch (NoSuchMethodException e) {
								e.printStackTrace();
							} catch (IllegalAccessException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							} catch (InvocationTargetException e) {
								e.printStackTrace();
							}
						}
					});
		}
	}

	protected <T extends View> void getViewByIdWithFinish(int id) {
		// Passing null is allowed because the "finish" branch never uses the activity argument.
		getViewById(id, "finish", null).setVisibility(View.VISIBLE);
	}

	/**
	 * The cast is unchecked, so a wrong expected type surfaces as ClassCastException at the call
	 * site. A missing id throws NullPointerException instead of returning null.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends View> T getViewById(int id) {
		View v = findViewById(id);

		if (v == null) {
			throw new NullPointerException("未找到对应的View");
		}

		return (T) v;
	}

	protected <T extends View> T getViewByIdWithVisible(int id) {
		T t = getViewById(id);
		t.setVisibility(View.VISIBLE);
		return t;
	}

	protected <T extends View> T getViewByIdWithVisible(int id,
			String methodName, Activity activity) {
		T t = getViewById(id, methodName, activity);
		t.setVisibility(View.VISIBLE);
		return t;
	}

	@Override
	public void onClick(View v) {

	}

	/**
	 * The layout must contain txt_title_bar_title, otherwise getViewById throws.
	 */
	protected void setPageTitle(String title) {
		TextView txt = getViewById(R.id.txt_title_bar_title);
		txt.setText(title);
	}

	protected void setPageTitle(int strResId) {
		setPageTitle(getString(strResId));
	}

	/**
	 * Shows the left title-bar button and makes it finish the activity.
	 */
	protected void setLeftButDefaultListener() {
		getViewByIdWithFinish(R.id.but_title_bar_left);
	}

	protected void setLeftButClickedListener(String methodName,
			Activity activity) {
		getViewById(R.id.but_title_bar_left, methodName, activity)
				.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads the "params" string from the intent's "bundle" extra and parses it as JSON into a map.
	 * It returns null if the intent, the bundle or the string is missing or empty, and it parses
	 * again on every call.
	 */
	protected Map<String, String> getMapFromParams() {
		Intent intent = getIntent();
		if (intent != null) {
			Bundle bundle = intent.getBundleExtra("bundle");
			if (bundle != null) {
				String result = bundle.getString("params");
				if (!TextUtils.isEmpty(result)) {
					return MianUtil.getMapFromJsonStr(result);
				}
			}
		}

		return null;
	}

	/**
	 * Returns null for an empty key, a missing map or an absent entry. Each call reparses the
	 * whole params string, so reading three keys parses it three times.
	 */
	protected String getStringFromParams(String key) {
		if (!TextUtils.isEmpty(key)) {
			Map<String, String> map = getMapFromParams();
			if (map != null) {
				return map.get(key);
			}
		}

		return null;
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id) {
		return createDialog(id);
	}

	/**
	 * Builds a dialog for a fixed id: 1024 and 1028 are loading dialogs, 1025 chooses a sex, 1026
	 * chooses a date and 1031 offers an update. Unknown ids return null, as does 1031 while
	 * mCheckResult is unset.
	 */
	protected Dialog createDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 1024:
			View viewLoading = mInflater.inflate(R.layout.view_dialog_loading,
					null);
			dialog = new Dialog(mActivityThis, R.style.style_dialog);
			dialog.setContentView(viewLoading);
			break;
		case 1026:
			View viewDate = mInflater.inflate(R.layout.view_dialog_select_date,
					null);
			final DatePicker picker = viewDate
					.findViewById(R.id.datepicker_view_dialog_select_date);
			BaseDialogView baseDate = new BaseDialogView(this, viewDate);
			baseDate.setOkButtonClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is removed before onDateSelected runs. DatePicker months are
					// zero-based, so picking March passes month 2.
					dismissMyDialog(1026);
					onDateSelected(picker.getYear(), picker.getMonth(),
							picker.getDayOfMonth());
				}
			});
			baseDate.setTitleText(R.string.select_birthday);
			dialog = baseDate.getDialog();
			break;
		case 1025:
			View viewSex = mInflater.inflate(R.layout.view_dialog_select_sex,
					null);
			final TextView txtMale = viewSex
					.findViewById(R.id.txt_view_dialog_sex_male);
			final TextView txtFemale = viewSex
					.findViewById(R.id.txt_view_dialog_sex_female);
			OnClickListener listener = new OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissMyDialog(1025);

					// The male text maps to 0; any other clicked view, here the female text, maps
					// to 1.
					if (v == txtMale) {
						onSexSelected(0);
					} else {
						onSexSelected(1);
					}
				}
			};

			txtMale.setOnClickListener(listener);
			txtFemale.setOnClickListener(listener);
			BaseDialogView sexDialog = new BaseDialogView(this, viewSex);
			sexDialog.setButtonVisibility(false);
			sexDialog.setTitleText(R.string.select_sex);
			dialog = sexDialog.getDialog();
			break;
		case 1028:
			View viewLoadingNotCancelable = mInflater.inflate(R.layout.view_dialog_loading,
					null);
			dialog = new Dialog(mActivityThis, R.style.style_dialog);
			dialog.setContentView(viewLoadingNotCancelable);
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(new OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					// Consumes the first back press so the back key cannot close this loading
					// dialog; repeated key events with a repeat count above 0 are not consumed.
					if ((keyCode == KeyEvent.KEYCODE_BACK)
							&& (event.getRepeatCount() == 0)) {
						return true;
					}

					return false;
				}
			});
			break;
		case 1031:
			if (mCheckResult != null) {
				// A forced update makes the dialog ignore outside touches and back presses, and
				// turns the cancel button into an exit button.
				final boolean isForce = mCheckResult.is_force();
				BaseDialogView baseUpdate = new BaseDialogView(mActivityThis,
						mCheckResult.getUpdate_log(), !isForce, !isForce);
				baseUpdate.setTitleText(R.string.mianmian_ask_update);
				baseUpdate.setCancelButton(isForce ? R.string.exit
						: R.string.do_not_update_right_now,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								if (isForce) {
									// Broadcasts an action that onCreate puts in the
									// finish-receiver list of each BaseActivity, then finishes
									// this page.
									finish("BC_FINISH_ACTIVITY_AFTER_CANCEL_FORCE_UPDATE");
								} else {
									dismissMyDialog(1031);
								}
							}
						});
				baseUpdate.setOkButton(R.string.update_right_now,
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Opens the download address with whatever app handles
								// ACTION_VIEW. If none exists the toast is shown; in both cases
								// the logout action is broadcast and this page finishes.
								Uri uri = Uri.parse(mCheckResult.getDownload());
								Intent intent = new Intent(Intent.ACTION_VIEW,
										uri);

								try {
									startActivity(intent);
								} catch (Exception e) {
									MianUtil.showToast(R.string.no_browser_app);
									e.printStackTrace();
								}

								finish("BC_FINISH_ACTIVITY_AFTER_LOGOUT");
								dismissMyDialog(1031);
							}
						});
				dialog = baseUpdate.getDialog();
			}
			break;
		}

		return dialog;
	}

	/**
	 * Hook for subclasses, called after the sex dialog has been removed.
	 */
	protected void onSexSelected(int sex) {

	}

	/**
	 * Hook for subclasses, called after the date dialog has been removed.
	 */
	protected void onDateSelected(int year, int month, int dayOfMonth) {

	}

	/**
	 * Builds a plain styled dialog around view. The shorter overloads default to not closing on
	 * outside touches, and createDialog(View) also turns on the enter animation.
	 */
	protected Dialog createDialog(View view, boolean isOutsideClickable,
			boolean isEnterWithAnim) {
		Dialog dialog = new Dialog(this, R.style.style_dialog);
		Window window = dialog.getWindow();
		if (isEnterWithAnim) {
			window.setWindowAnimations(R.style.style_dialog_anim);
		}
		dialog.setCanceledOnTouchOutside(isOutsideClickable);
		dialog.setContentView(view);
		return dialog;
	}

	protected Dialog createDialog(View view) {
		return createDialog(view, false, true);
	}

	protected Dialog createDialog(View view, boolean isEnterWithAnim) {
		return createDialog(view, false, isEnterWithAnim);
	}

	/**
	 * isCheckingUpdate blocks a second request while one is pending and is cleared only in
	 * onPostExcute. Versions are compared for inequality, not order, so a local 1.2.0 against a
	 * server 1.1.0 still shows the update dialog. An empty local version name skips the dialog
	 * and, if mShowNoUpdateToast is set, shows the no-update toast.
	 */
	protected void checkUpdate() {
		if (!isCheckingUpdate) {
			isCheckingUpdate = true;

			new SimpleTask<CheckUpdateResultBean>() {

				@Override
				protected CheckUpdateResultBean doInBackGround() {
					return MianApp.getApi().checkUpdate();
				}

				@Override
				protected void onPostExcute(CheckUpdateResultBean t) {
					isCheckingUpdate = false;
					// A false state ends the check without a dialog or a toast.
					if (t.getState()) {
						String versionName = MianUtil.getCurrentVersionName();

						if (!TextUtils.isEmpty(versionName)
								&& !versionName.equals(t.getVersion())) {
							mCheckResult = t;
							showMyDialog(1031);
							isCheckingUpdate = false;
						} else if (mShowNoUpdateToast) {
							MianUtil.showToast(R.string.no_update);
						}
					}
				}

			};
		}
	}

	@Override
	@Deprecated
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case 1028:
		case 1024:
			View img1 = dialog.findViewById(R.id.img_view_dialog_loading_1);
			View img2 = dialog.findViewById(R.id.img_view_dialog_loading_2);
			Animation anim1 = AnimationUtils.loadAnimation(this,
					R.anim.anim_rotate_clockwise);
			Animation anim2 = AnimationUtils.loadAnimation(this,
					R.anim.anim_rotate_anti_clockwise);
			img1.startAnimation(anim1);
			img2.startAnimation(anim2);
			break;
		}
	}

	public void showMyDialog(int id) {
		showDialog(id);
	}

	public void showLoadingDialog() {
		showDialog(1024);
	}

	public void showLoadingDialogNotCancelable() {
		showDialog(1028);
	}

	public void dismissLoadingDialog() {
		dismissMyDialog(1024);
	}

	public void dismissLoadingDialogNotCancelable() {
		dismissMyDialog(1028);
	}

	/**
	 * removeDialog also drops the cached instance, so the next showDialog for this id rebuilds it
	 * through createDialog. This matters for 1031, whose content comes from mCheckResult.
	 * Exceptions are printed.
	 */
	public void dismissMyDialog(int id) {
		try {
			removeDialog(id);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the action as a broadcast before finishing; a null or empty action just finishes.
	 */
	public void finish(String action) {
		if (!TextUtils.isEmpty(action)) {
			sendBroadcast(new Intent(action));
		}

		super.finish();
	}

	/**
	 * Passing 0 for both animations right after finish removes the exit transition.
	 */
	protected void finishWithNoEffect() {
		super.finish();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Only a re-creation from saved state, as flagged by onSaveInstanceState, with a logged-in
		// session calls into RongYunController here.
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("restore_flag", false)) {
			if (Session.isLogined()) {
				RongYunController.getInstance().isInitingRongImClient();
			}
		}

		// TAG is set first because every lifecycle log uses it.
		TAG = this.getClass().getName();
		Logger.e(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		mActivityThis = this;
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		MianApp.initScreenParams();
		mInflater = LayoutInflater.from(this);

		// This must come before setContentView, since window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		if (getLayoutResId() != 0) {
			setContentView(getLayoutResId());
		}

		mGlobleReceiverActionList
				.add("BC_FINISH_ACTIVITY_AFTER_CANCEL_FORCE_UPDATE");
		mGlobleReceiverActionList
				.add("BC_FINISH_ACTIVITY_KICKED_OFFLINE");

		// Views are looked up only after setContentView, because getViewById throws when
		// findViewById finds nothing.
		initViews();
		afterInitViews();

		// Built after the subclass hooks, so actions they add to mGlobleReceiverActionList are in
		// the list this receiver gets.
		mReceiverFinish = new BaseBroadcastReceiver(mActivityThis,
				mGlobleReceiverActionList) {

			@Override
			public void onReceive(Context context, Intent intent) {
				finishWithNoEffect();
			}
		};
	}

	@Override
	protected void onStart() {
		Logger.e(TAG, "onStart");
		super.onStart();
	}

	@Override
	protected void onRestart() {
		Logger.e(TAG, "onRestart");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		Logger.e(TAG, "onResume");
		super.onResume();
		// Reports the page to StatService; it is paired with the StatService.onPause call in
		// onPause.
		StatService.onResume(mActivityThis);
	}

	@Override
	protected void onPause() {
		Logger.e(TAG, "onPause");
		super.onPause();
		StatService.onPause(mActivityThis);
	}

	@Override
	protected void onStop() {
		Logger.e(TAG, "onStop");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		Logger.e(TAG, "onDestroy");
		super.onDestroy();

		// Both receivers are released here; mReceiver is null unless a subclass created it.
		if (mReceiver != null) {
			mReceiver.unregister();
		}

		if (mReceiverFinish != null) {
			mReceiverFinish.unregister();
		}
	}
}
