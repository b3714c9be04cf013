/*
 * Profile page for the logged-in user. It fills the header from the session user, then reloads
 * from the server and redraws, and it reloads again when the profile-update broadcast arrives. A
 * menu over the avatar offers taking a photo, picking a picture or viewing the avatar large. A
 * cropped photo is uploaded, and the returned URL is sent to the server as the new head image. The
 * background image height is recomputed whenever the content height changes. refresh draws
 * everything from mCurrentUserBean and mUserId, so those must be set before it runs.
 */
package com.galrovia.mianmian.activity;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.MianConstant;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BasePhotoActivity;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.impl.UploadListenerAdapter;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.BaseBroadcastReceiver;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.upyun.UploadManager;

/**
 * <h2>个人页面</h2><br>
 * 
 * @ClassName ActivityUserInfoMy
 */
public class ActivityUserInfoMy extends BasePhotoActivity {
	protected TextView mTxtName;
	private TextView mTxtSex;

	protected View mTxtBottomLeft;
	protected ImageView mImgAvatar;

	/** 当前登陆用户 */
	protected UserBean mCurrentUserBean;
	protected String mUserId;
	private ImageView mImgBg;

	private View mContainerAvatarMenu;
	protected View mContainerMenuBg;
	protected String mAvatarUrl;
	private Animation mAnimDownUpIn;
	private Animation mAnimUpDownOut;
	protected TextView mTxtBottomRight;
	private TextView mTxtPhone;
	private TextView mTxtCity;
	private TextView mTxtSign;
	private TextView mTxtMianmianId;

	protected Animation mAnimAlphaIn;
	protected Animation mAnimAlphaOut;

	/**
	 * Last content height seen by the layout listener, so the background is resized only when that
	 * height really changes.
	 */
	private int mContentLastHeight;
	private int mImgBgHeight;

	@Override
	protected void initViews() {
		mImgBg = getViewById(R.id.img_activity_user_info_bg);
		mTxtSign = getViewById(R.id.txt_activity_user_info_sign);
		mTxtCity = getViewById(R.id.txt_activity_user_info_city);

		mTxtPhone = getViewById(R.id.txt_activity_user_info_phone);

		final View contentView = getViewById(R.id.container_activity_user_info_content);
		ViewTreeObserver observer = contentView.getViewTreeObserver();
		observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				int currentContentHeight = contentView.getHeight();
				if (currentContentHeight != mContentLastHeight) {
					int statusHeight = MianUtil.getStatusBarHeight(mActivityThis);
					int screenHeight = MianUtil.getScreenHeight();
					float density = MianUtil.getScreenDensity();
					// The background fills the screen below the status bar plus 65 dp, minus the
					// content: screen 1920, status 75, density 3 and content 900 give
					// 1920-75+195-900 = 1140 px.
					mImgBgHeight = (int) (screenHeight - statusHeight + 65 * density - currentContentHeight);
					mImgBg.getLayoutParams().height = mImgBgHeight;
					mImgBg.requestLayout();
					mContentLastHeight = currentContentHeight;
				}
			}
		});

		setLeftButDefaultListener();

		mTxtName = getViewById(R.id.txt_activity_user_info_name);

		mTxtSex = getViewById(R.id.txt_activity_user_info_sex);
		mTxtMianmianId = getViewById(R.id.txt_activity_user_info_mianmian_id);

		mContainerMenuBg = getViewById(R.id.container_activity_user_info_menu_bg, "doCancel", this);
		mImgAvatar = getViewById(R.id.img_activity_user_info_avatar, "doClickAvatar", this);

		mAnimAlphaIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
		mAnimAlphaOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);

		// Data loads only when initSelf reports valid setup; here initSelf always returns true.
		if (!initSelf()) {
			MianUtil.showToast(R.string.wrong_data);
		} else
			doGetData();
	}

	/**
	 * 初始化自身显示内容
	 * 
	 * @return 参数是否正确
	 */
	protected boolean initSelf() {
		mUserId = Session.getUserId();

		mCurrentUserBean = Session.getLoginUser();
		// refresh runs before the bottom-right button is looked up, and its null check covers
		// that.
		refresh();
		mTxtBottomRight = getTextviewById(R.id.but_acitivty_user_info_bottom_right, R.string.edit, "doEditMyProfile",
				this);

		mTxtBottomRight.setVisibility(View.VISIBLE);

		mContainerAvatarMenu = getViewById(R.id.container_activity_user_info_avatar_menu);
		getTextviewById(R.id.txt_menu_item_3, R.string.take_photo, "doTakePhoto", this);

		getTextviewById(R.id.txt_menu_item_2, R.string.select_pic, "doSelectPic", this).setVisibility(View.VISIBLE);
		getTextviewById(R.id.txt_menu_item_1, R.string.check_big_pic, "doCheckBigPic", this);
		findViewById(R.id.line_menu_item_1).setVisibility(View.VISIBLE);
		getViewById(R.id.txt_menu_item_0, "doCancel", this);

		mAnimDownUpIn = AnimationUtils.loadAnimation(this, R.anim.anim_down_up_in);
		mAnimUpDownOut = AnimationUtils.loadAnimation(this, R.anim.anim_up_down_out);

		mAvatarUrl = Session.getUserAvatarUrl();

		mIsNeedCrop = true;

		// Reloads the profile whenever a BC_UPDATE_AFTER_UPDATE_USER_PROFILE broadcast is
		// received.
		mReceiver = new BaseBroadcastReceiver(this, "BC_UPDATE_AFTER_UPDATE_USER_PROFILE") {

			@Override
			public void onReceive(Context context, Intent intent) {
				doGetData();
			}
		};

		return true;
	}

	/**
	 * Redraws twice: first with the cached session user, then with the server copy when
	 * getUserInfo returns non-null. A null reply leaves the session data on screen. refresh posts
	 * to the UI thread, so calling it from the task body is allowed.
	 */
	public void doGetData() {
		new SimpleTask<Void>() {
			@Override
			protected Void doInBackGround() {
				mCurrentUserBean = Session.getLoginUser();
				refresh();

				UserBean bean = MianApp.getApi().getUserInfo(mUserId);
				if (bean != null) {
					mCurrentUserBean = bean;
					refresh();
				}
				return null;
			}
		};
	}

	public void doTakePhoto() {
		super.startActivityToTakePhoto();
		// Hide the menu at once, without animation, because another page is opening.
		dismissNow();
	}

	public void doSelectPic() {
		super.startActivityToSelectPicture();
		dismissNow();
	}

	public void doCheckBigPic() {
		MianUtil.startActivityCheckBigPic(mActivityThis, mAvatarUrl);
		dismissNow();
	}

	@Override
	protected void onCropFinished(String path) {
		// 如果裁剪完成,开始上传头像
		UploadManager.getInstance().uploadInNewThread(UploadManager.FileType.TYPE_IMAGE, path,
				new UploadListenerAdapter() {
					@Override
					public void onUploadStart() {
						showLoadingDialog();
					}

					@Override
					public void onUploadFinished(String url) {
						// An empty URL means the upload failed, so the second request is skipped.
						if (TextUtils.isEmpty(url)) {
							dismissLoadingDialog();
							MianUtil.showToast(R.string.avatar_upload_failed);
						} else {
							Logger.e(url);
							new SimpleTask<NormalResultBean>() {

								@Override
								protected NormalResultBean doInBackGround() {
									return MianApp.getApi().updateUserHeadImage(url);
								}

								@Override
								protected void onPostExcute(NormalResultBean t) {
									// Here getState is a boolean, unlike the int state on
									// UserBean.
									MianUtil.showToast(t.getState() ? R.string.avatar_upload_successed
											: R.string.avatar_upload_failed);
									dismissLoadingDialog();
								}
							};

						}
					}
				});
	}

	public void refresh() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (mTxtBottomLeft != null) {
					mTxtBottomLeft.setVisibility(View.VISIBLE);
				}
				if (mTxtBottomRight != null) {
					mTxtBottomRight.setVisibility(View.VISIBLE);
				}
				// Sex "0" clears the label's selected state and any other value sets it, so the
				// state marks sex while the text shows the age.
				int age = MianUtil.getAge(mCurrentUserBean.getUser_birth_time());
				if (mCurrentUserBean.getUser_sex().equals("0"))
					mTxtSex.setSelected(false);
				else
					mTxtSex.setSelected(true);
				mTxtSex.setVisibility(View.VISIBLE);
				mTxtSex.setText(age + "岁");
				mTxtCity.setText(mCurrentUserBean.getUser_address());
				mTxtSign.setText(mCurrentUserBean.getUser_sign());
				mTxtName.setText(mCurrentUserBean.getUser_name());

				String phone = mCurrentUserBean.getUser_telephone();
				// A valid number is shown as 3-4-rest, so 12345678901 becomes 123-4567-8901; any
				// other value is shown unchanged.
				if (MianUtil.isValidPhoneNum(phone)) {
					StringBuffer sb = new StringBuffer();
					sb.append(phone.substring(0, 3)).append("-").append(phone.substring(3, 7)).append("-")
							.append(phone.substring(7));
					mTxtPhone.setText(sb);
				} else
					mTxtPhone.setText(mCurrentUserBean.getUser_telephone());
				String mianId = mCurrentUserBean.getUser_mianmian_id();
				// Hidden when empty or the literal "null"; otherwise shown only when it equals the
				// session user's id, and left as it was if it does not.
				if (TextUtils.isEmpty(mianId) || mianId.equals("null"))
					mTxtMianmianId.setVisibility(View.GONE);
				else {
					if (Session.getUserMianmianId().equals(mianId)) {
						mTxtMianmianId.setVisibility(View.VISIBLE);
						mTxtMianmianId.setText("面面号:" + mCurrentUserBean.getUser_mianmian_id());
					}
				}
				String markName = mCurrentUserBean.getUser_mark_name();
				// The real name replaces the mark name when viewing oneself or when no mark is
				// set; this overrides the name set earlier.
				if (Session.getUserId().equals(mUserId) || TextUtils.isEmpty(markName))
					markName = mCurrentUserBean.getUser_name();
				mTxtName.setText(markName);
				// Stored so the big-picture menu option opens the latest avatar.
				mAvatarUrl = mCurrentUserBean.getUser_head_image();
				MianUtil.displayImageAvatarRound(mImgAvatar, mAvatarUrl);

			}
		});

	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_user_info;
	}

	public void doClickAvatar() {
		// Opens only when the menu is hidden, so repeated taps don't restart the animation.
		if (mContainerMenuBg.getVisibility() != View.VISIBLE) {
			MianUtil.showViewWithAnim(mContainerAvatarMenu, mAnimDownUpIn);
			MianUtil.showViewWithAnim(mContainerMenuBg, mAnimAlphaIn);
		}
	}

	public void doCancel() {
		// Closes only when the menu is visible, so a second cancel does not replay the fade-out.
		if (mContainerMenuBg.getVisibility() == View.VISIBLE) {
			MianUtil.dismissViewWithAnim(mContainerMenuBg, mAnimAlphaOut);
			MianUtil.dismissViewWithAnim(mContainerAvatarMenu, mAnimUpDownOut);
		}
	}

	private void dismissNow() {
		mContainerMenuBg.setVisibility(View.GONE);
		mContainerAvatarMenu.setVisibility(View.GONE);
	}

	public void doEditMyProfile() {
		MianUtil.startActivity(this, ActivityPersonalProfileEdit.class);

	}

	@Override
	protected void initPhotoParams() {
		// Crop output goes to the fixed avatar path from MianConstant.
		mDestImageUrl = MianConstant.f_avatar_crop;
	}
}
