/*
 * Static helpers for an Android app, used through a single shared application object. They launch
 * activities with arguments packed in a nested "bundle" extra, and the get*FromIntentBundle
 * methods read those arguments back on the receiving screen. Phone and SIM contacts are read,
 * filtered to valid mobile numbers, merged without duplicates and ordered by pinyin initials.
 * Avatars are shown through Universal Image Loader, which caches circle or rounded-corner copies
 * under keys derived from the source uri. Other helpers cover lenient type conversion,
 * JSON/Map/ContentValues conversion, SharedPreferences with per-user keys, picture downscaling and
 * time formatting. A few static fields hold values created lazily on first use: the toast, device
 * id, pinyin format, vibrator and package name.
 */
package com.galrovia.mianmian.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.MianConstant;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.activity.ActivityChatFromConversationList;
import com.galrovia.mianmian.activity.ActivityChatFromFriendList;
import com.galrovia.mianmian.activity.ActivityShowImage;
import com.galrovia.mianmian.activity.ActivityUserInfoTa;
import com.galrovia.mianmian.activity.group.ActivityChatFromGroupComversation;
import com.galrovia.mianmian.activity.group.ActivityChatFromGroupList;
import com.galrovia.mianmian.activity.group.ActivityChooseAnonymousChatGroup;
import com.galrovia.mianmian.activity.group.ActivityGroupInfo;
import com.galrovia.mianmian.activity.group.ActivityGroupInfoTa;
import com.galrovia.mianmian.activity.group.ActivityGroupList;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.GroupBean;
import com.galrovia.mianmian.impl.AnimationListenerAdapter;
import com.galrovia.mianmian.session.Session;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.ext.LruDiscCache;
import com.nostra13.universalimageloader.cache.memory.MemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import org.json.JSONException;
import org.json.JSONObject;

public class MianUtil {

	/**
	 * Columns requested from both contact providers; getContactsFromPhone and getContactsFromSim
	 * look up the cursor index of each column by these same names.
	 */
	private static final String[] PHONES_PROJECTION = 
		{
			 Phone.DISPLAY_NAME,
			 Phone.NUMBER
		};

	private static String mPackageName;
	/**
	 * Pattern shared by every call to getTimeMillisconds; input strings must match it exactly,
	 * e.g. "yyyy-MM-dd HH:mm:ss" with 24-hour time.
	 */
	private static SimpleDateFormat mSimpleDateFormat;
	private static String imei;
	private static HanyuPinyinOutputFormat defaultFormat;
	private static HanyuPinyinOutputFormat defaultFormatWithV;
	/**
	 * A single Toast reused for every message, so a new call replaces the text of the toast on
	 * screen instead of queuing another one.
	 */
	private static Toast mToast;

	private static Vibrator vibrator;

	static {
		mSimpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * Chooses the shape drawn by displayImageWithCropType and the suffix of the cache key its
	 * result is stored under.
	 */
	public enum ImageCropType {
		TYPE_CIRCLE, TYPE_ROUND_CORNER
	}
	public enum LayoutparamsType {
		LINEAR, RELAYTIVE
	}
	
	/** 
	 * 根据给定的宽度，自适应的为给定的ImageView设置图片， 主要用于据图请求过来的本地图片的显示
	 * @param img
	 * @param imgResId
	 * @param givenWidth
	 */
	public static void displayLocalImageScaledByGivenWidth(ImageView img,int imgResId,int givenWidth) {
		// A null view, or a computed height of 0 (resource could not be measured, or givenWidth is
		// 0), leaves the ImageView untouched.
		if (img != null) {
			int height = getHeightOfLocalImageScaledWithGivenWidth(imgResId,givenWidth);
			if (height != 0) {
				ViewGroup.LayoutParams lp = img.getLayoutParams();
				lp.width = givenWidth;
				lp.height = height;
				img.setLayoutParams(lp);
				// FIT_XY stretches the image to exactly the width and height just set; because
				// that height keeps the aspect ratio, the image is not distorted.
				img.setScaleType(ImageView.ScaleType.FIT_XY);
				img.setImageResource(imgResId);
			}
		}
	}
	
	/**
	 * Reads only the resource's bounds and returns the height that keeps its aspect ratio at
	 * givenWidth. A 400x300 resource with givenWidth 200 gives 300 * 200 / 400 = 150. Multiplying
	 * before dividing keeps integer precision. Any exception, including division by zero when the
	 * width is 0, leaves the result at 0.
	 */
	public static int getHeightOfLocalImageScaledWithGivenWidth(int imgResId, int givenWidth) {
		int height = 0;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// 不直接加载bitmap，只获取bitmap的outline size
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(MianApp.getApp().getResources(),imgResId, options);
			int width = options.outWidth;
			height = options.outHeight * givenWidth / width;
		} catch (Exception e) {
		}
		return height;
	}
	
	public static void startActivity(Activity activity, Class<?> c) {
		Intent intent = new Intent();
		intent.setClass(activity, c);
		activity.startActivity(intent);
	}
	
	/**
	 * The url goes straight into the intent extras under "image_url", not inside the nested
	 * "bundle", so the receiving screen reads it with getStringExtra. The screen fades in and the
	 * current screen gets no exit animation.
	 */
	public static void startActivityCheckBigPic(Activity activity, String url) {
		Intent intent = new Intent();
		intent.setClass(activity, ActivityShowImage.class);
		intent.putExtra("image_url", url);
		activity.startActivity(intent);
		activity.overridePendingTransition(android.R.anim.fade_in, 0);
	}
	
	/**
	 * The receiving screen reads these values through getFriendBeanFromIntentBundle and
	 * getBooleanFromIntentBundle. The keys must match exactly, including the upper-case
	 * "IS_AQUAINTANCE".
	 */
	public static void startActivityChat(Activity activity, FriendBean bean,
			boolean isAnonymous, boolean isAquaintance) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("friend_bean", bean);
		bundle.putBoolean("is_anonymous", isAnonymous);
		bundle.putBoolean("IS_AQUAINTANCE", isAquaintance);
		MianUtil.startActivity(activity, ActivityChatFromFriendList.class,
				bundle);
	}

	public static void startActivityCheckTaGroupList(Activity activity,
			FriendBean bean) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("friend_bean", bean);
		MianUtil.startActivity(activity, ActivityGroupList.class, bundle);
	}
	
	/**
	 * The same "CONVERSATION_BEAN" key is read by getConversationBeanFromIntentBundle; the group
	 * variant below uses the same key with a different screen.
	 */
	public static void startActivityChat(Activity activity, ConversationBean bean) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("CONVERSATION_BEAN", bean);
		MianUtil.startActivity(activity, ActivityChatFromConversationList.class, bundle);
	}
	
	public static void startActivityChatGroup(Activity activity, ConversationBean bean) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("CONVERSATION_BEAN", bean);
		MianUtil.startActivity(activity, ActivityChatFromGroupComversation.class, bundle);
	}

	public static void startActivityChatGroup(Activity activity,
			GroupBean bean) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("group_bean", bean);
		MianUtil.startActivity(activity, ActivityChatFromGroupList.class, bundle);
	}
	
	public static void startActivityCheckGroup(Activity activity,
			GroupBean bean, boolean isMyGroup) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("group_bean", bean);
		bundle.putBoolean("is_my_group", isMyGroup);
		MianUtil.startActivity(activity, ActivityGroupInfo.class, bundle);
	}

	public static void startActivityCheckGroupTa(Activity activity,
			GroupBean bean) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("group_bean", bean);
		MianUtil.startActivity(activity, ActivityGroupInfoTa.class, bundle);
	}
	
	/**
	 * Opens the group-choosing screen in add-members mode (is_add_more true). The caller gets the
	 * outcome in onActivityResult with the given requestCode.
	 */
	public static void startActivityAddMoreMemberToGroup(Activity activity,GroupBean bean,int requestCode) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("group_bean", bean);
		bundle.putBoolean("is_add_more", true);
		startActivityForResult(activity, ActivityChooseAnonymousChatGroup.class, bundle,
				requestCode);
	}

	/**
	 * Arguments are nested under the single extra "bundle" rather than spread over the intent.
	 * Every get*FromIntentBundle method reads from there. With a null bundle no extra is added,
	 * and those readers then return null or their default.
	 */
	public static void startActivity(Activity activity, Class<?> c, Bundle bundle) {
		Intent intent = new Intent();
		intent.setClass(activity, c);
		if (bundle != null) {
			intent.putExtra("bundle", bundle);
		}
		activity.startActivity(intent);
	}
	
	public static void startActivityToCheckTaProfile(Activity activity, FriendBean bean) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("friend_bean", bean);
		MianUtil.startActivity(activity, ActivityUserInfoTa.class, bundle);
	}
	
	public static void startActivityToCheckTaProfileFromChat(Activity activity, FriendBean bean) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("friend_bean", bean);
		bundle.putBoolean("can_not_launch_chat", true);
		MianUtil.startActivity(activity, ActivityUserInfoTa.class, bundle);
	}
	
	/**
	 * Same packing as startActivity, with the result coming back to the calling activity's
	 * onActivityResult under requestCode.
	 */
	public static void startActivityForResult(Activity activity,
			Class<?> c, Bundle bundle, int requestCode) {
		Intent intent = new Intent();
		intent.setClass(activity, c);
		if (bundle != null) {
			intent.putExtra("bundle", bundle);
		}
		activity.startActivityForResult(intent, requestCode);
	}
	
	public static void startActivityForResult(Activity activity,
			Class<?> c, int requestCode) {
		MianUtil.startActivityForResult(activity, c, null, requestCode);
	}
	
	/**
	 * The duration only takes effect when the shared toast is first created. Later calls change
	 * only the text, so they keep the first duration.
	 */
	public static void showToast(String content, int duration) {
		if (mToast == null) {
			mToast = Toast.makeText(MianApp.getApp(), content, duration);
		} else {
			mToast.setText(content);
		}
		mToast.show();
	}

	public static void showToast(String content) {
		MianUtil.showToast(content, Toast.LENGTH_SHORT);
	}
	
	public static void showToast(int strResId) {
		MianUtil.showToast(MianApp.getApp().getString(strResId));
	}
	
	/**
	 * The id is cached after the first non-empty answer. If the telephony service returns null or
	 * empty, the next call asks it again.
	 */
	public static String getImei() {
		if (TextUtils.isEmpty(imei)) {
			TelephonyManager manager = (TelephonyManager) MianApp.getApp()
					.getSystemService(Context.TELEPHONY_SERVICE);
			imei = manager.getDeviceId();
		}
		return imei;
	}
	
	public static boolean isValidPhoneNum(String str) {
		boolean matches = false;
		if (!TextUtils.isEmpty(str)) {
			String telRegex = "[1][34578]\\d{9}";// "[1]"代表第1位为数字1，"[34578]"代表第二位可以为3、4、5、7、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。
			// String.matches needs the whole string to match, so "+8613812345678" fails while
			// "13812345678" passes. Contact numbers are stripped to their last 11 digits before
			// this check.
			matches = str.matches(telRegex);
		}
		return matches;
	}
	
	/**
	 * Trims the input and shows a different toast for empty input and for a malformed number. It
	 * returns true only when neither toast was shown.
	 */
	public static boolean isValidPhoneNum(EditText edit) {
		boolean result = false;
		String content = edit.getText().toString().trim();
		if (TextUtils.isEmpty(content)) {
			MianUtil.showToast(R.string.pls_input_phone_num);
		} else if (!MianUtil.isValidPhoneNum(content)) {
			MianUtil.showToast(R.string.pls_input_valid_phone_num);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Lenient conversion. A String is parsed, and a parse failure such as "12a" or " 12" keeps the
	 * default. A Number is truncated, so 3.9 gives 3. Null and any other type give the default.
	 */
	public static int getInt(Object obj, int defaultValue) {
		if (obj != null) {
			if (obj instanceof String) {
				try {
					defaultValue = Integer.parseInt((String) obj);
				} catch (Exception e) {
				}
			} else if (obj instanceof Number) {
				defaultValue = ((Number) obj).intValue();
			}
		}
		return defaultValue;
	}

	public static int getInt(Object obj) {
		return getInt(obj, 0);
	}

	public static long getLong(Object obj) {
		return getLong(obj, 0);
	}

	/**
	 * Same rules as getInt with long results; "9000000000" parses here but would fall back to the
	 * default in getInt.
	 */
	public static long getLong(Object obj, long defaultValue) {
		if (obj != null) {
			if (obj instanceof String) {
				try {
					defaultValue = Long.parseLong((String) obj);
				} catch (Exception e) {
				}
			} else if (obj instanceof Number) {
				defaultValue = ((Number) obj).longValue();
			}
		}
		return defaultValue;
	}

	/**
	 * Null becomes "" rather than "null"; any other object uses its own toString.
	 */
	public static String getString(Object obj) {
		return obj == null ? "" : (obj instanceof String ? (String) obj : obj
				.toString());
	}

	/**
	 * A Boolean is used as is. Only the exact strings "1"/"true" and "0"/"false" are recognised,
	 * so "TRUE" or "yes" keeps the default. An Integer is false for 0 and true otherwise. A Long,
	 * Double or other type keeps the default.
	 */
	public static boolean getBoolean(Object obj, boolean defaultValue) {
		if (obj != null) {
			if (obj instanceof Boolean) {
				defaultValue = (Boolean)obj;
			} else {
				if (obj instanceof String) {
					String text = (String) obj;
					if (text.equals("1") || text.equals("true")) {
						defaultValue = true;
					} else if (text.equals("0") || text.equals("false")) {
						defaultValue = false;
					}
				}
				if (obj instanceof Integer) {
					int intValue = (Integer) obj;
					if (intValue == 0) {
						defaultValue = false;
					} else {
						defaultValue = true;
					}
				}
			}
		}
		return defaultValue;
	}

	public static boolean getBoolean(Object obj) {
		return getBoolean(obj, false);
	}

	@SuppressWarnings("unchecked")
	public static <K, V> Map<K, V> getMap() {
		return new HashMap<K, V>();
	}
	
	/**
	 * 将给定的map转成 contentValues对象
	 * 
	 * @param map
	 * @return
	 */
	public static ContentValues getContentValuesFromMap(
			Map<String, String> map) {
		// A null map gives empty ContentValues rather than null, so callers can pass the result
		// straight to an insert or update.
		ContentValues values = new ContentValues();
		if (map != null) {
			Set<String> keys = map.keySet();
			for (String key : keys) {
				values.put(key, map.get(key));
			}
			return values;
		} else {
			return values;
		}
	}

	/**
	 * 将给定的字符串转成 contentValues对象
	 * 
	 * @param str
	 * @return
	 */
	public static ContentValues getContentValuesFromStr(String str) {
		// Malformed or empty JSON yields an empty map and therefore empty ContentValues.
		Map<String, String> map = MianUtil.getMapFromJsonStr(str);
		return MianUtil.getContentValuesFromMap(map);
	}
	
	/**
	 * Never returns null: a null or malformed string gives an empty JSONObject.
	 */
	public static JSONObject getJsonObject(String json) {
		JSONObject obj;
		try {
			obj = new JSONObject(json);
		} catch (Exception e) {
			obj = new JSONObject();
		}
		return obj;
	}

	/**
	 * 将json 格式的数据转成map
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static Map<String, String> getMapFromJsonStr(String jsonStr) {
		// Each value is taken with getString, so numbers and nested objects become text, e.g.
		// {"a":5} gives "a" -> "5". Unparseable JSON only logs the error and yields an empty map.
		Map<String, String> map = getMap();
		if (!TextUtils.isEmpty(jsonStr)) {
			try {
				JSONObject obj = new JSONObject(jsonStr);
				Iterator<String> keys = obj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = obj.getString(key);
					map.put(key, value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return map;
	}
	
	/**
	 * 将map 转为jsonStr
	 */
	public static String getJsonStrFromMap(Map<String, String> map) {
		// A null map gives "" rather than "{}", which callers receive as an empty string.
		if (map == null) {
			return "";
		}
		JSONObject obj = new JSONObject(map);
		return obj.toString();
	}


	/**
	 * Input made only of whitespace counts as empty.
	 */
	public static boolean checkEditInput(EditText edit) {
		String content = edit.getText().toString().trim();
		return !TextUtils.isEmpty(content);
	}
	
	/**
	 * The result is false when the app object is missing or there is no active network. Otherwise
	 * it reports whether the active network is available.
	 */
	public static boolean isNetworkConnected() {
		boolean result = false;
		if (MianApp.getApp() != null) {
			ConnectivityManager connectivityManager = (ConnectivityManager) MianApp
					.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkInfo = connectivityManager
					.getActiveNetworkInfo();
			if (networkInfo != null) {
				result = networkInfo.isAvailable();
			}
		}
		return result;
	}

	/**
	 * 隐藏输入法面板
	 * @return void
	 * @param edit
	 */
	public static void hideInputManager(EditText edit) {
		// Any exception, such as a null view, is printed and not passed to the caller.
		try {
			InputMethodManager imm = (InputMethodManager) MianApp.getApp()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0); // 隐藏键盘
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void hideInputManager(View edit) {
		try {
			InputMethodManager imm = (InputMethodManager) MianApp.getApp()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit.getWindowToken(), 0); // 隐藏键盘
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The request is posted to the view's queue and runs about 100 ms later on the UI thread, not
	 * during this call; exceptions there are only printed.
	 */
	public static void showInputManager(final EditText edit) {
		edit.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				try {
					InputMethodManager imm = (InputMethodManager) MianApp.getApp()
							.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED); // 强制显示键盘
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, 100);
	}
	
	/**
	 * 将传入的字符串中提取出手机号码
	 * @param str
	 * @return
	 */
	private static String getPhoneNumberFromStr(String str) {
		// Keeps only digits and then the last 11 of them. "+86 138-1234-5678" becomes
		// "8613812345678", then "13812345678". Shorter digit strings are returned whole and later
		// fail isValidPhoneNum; null or empty input is returned unchanged.
		if (!TextUtils.isEmpty(str)) {
			str = MianUtil.extractNumber(str);
			if (str.length() >= 11) {
				str = str.substring(str.length() - 11, str.length());
			}
		}
		return str;
	}
	
	/**
	 * Only ASCII '0'-'9' survive; spaces, dashes, '+' and full-width digits are dropped.
	 */
	private static String extractNumber(String str) {
		if (!TextUtils.isEmpty(str)) {
			int length = str.length();
			StringBuffer sb = new StringBuffer();
			char c;
			for (int i = 0; i < length; i++) {
				c = str.charAt(i);
				if (c >= '0' && c <= '9') {
					sb.append(c);
				}
			}
			str = sb.toString();
		} 
		
		return str;
	}

	/**
	 * 从手机通讯录获取解析联系人、整理、返回数据
	 * <p>
	 * 
	 * @return List<FriendBean>
	 */
	public static List<FriendBean> getContactsFromPhone() {
		// Returns null when the query throws, returns no cursor or no rows, or lacks either
		// column. Otherwise it returns a list, possibly empty, of entries whose number passed the
		// mobile check. Duplicates are kept here; sortFriends removes them later.
		List<FriendBean> contactList = null;
		Cursor phoneCursor = null;
		try {
			ContentResolver resolver = MianApp.getApp().getContentResolver();
			// 获得手机的联系人
			phoneCursor = resolver.query(Phone.CONTENT_URI,
					PHONES_PROJECTION, null, null, null);
			if (phoneCursor != null) {
				if (phoneCursor.moveToFirst()) {// 测试是否有联系人
					final int PHONES_NUMBER_INDEX = phoneCursor
							.getColumnIndex(Phone.NUMBER);
					final int PHONES_DISPLAY_NAME_INDEX = phoneCursor
							.getColumnIndex(Phone.DISPLAY_NAME);
					// A negative index means the provider lacks that column; in that case the list
					// stays null instead of becoming empty.
					if (PHONES_NUMBER_INDEX >= 0 && PHONES_DISPLAY_NAME_INDEX >= 0) {
						contactList = new ArrayList<FriendBean>();
						do {
							// 得手机号码 (有时返回的不一定是手机)
							String phoneNumber = phoneCursor
									.getString(PHONES_NUMBER_INDEX);
							phoneNumber = MianUtil.getPhoneNumberFromStr(phoneNumber);
							if (MianUtil.isValidPhoneNum(phoneNumber)) {
								FriendBean bean = new FriendBean();
								bean.setPhoneNumber(phoneNumber);
								// 得联系人名称
								String contactName = phoneCursor
										.getString(PHONES_DISPLAY_NAME_INDEX);
								// A missing or empty display name gets a fixed placeholder; other
								// names are trimmed.
								bean.setName(TextUtils.isEmpty(contactName) ? "未命名"
										: contactName.trim());
								contactList.add(bean);
							}
						} while (phoneCursor.moveToNext());
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (phoneCursor != null) {
				phoneCursor.close();
			}
		}
		return contactList;
	}
	
	/**
	 * Same filtering as getContactsFromPhone, but the rows come from a fixed SIM-contacts content
	 * uri. An exception while walking the rows keeps the entries read so far. Any other exception
	 * is swallowed silently and gives null.
	 */
	public static List<FriendBean> getContactsFromSim() {
		List<FriendBean> contactList = null;
		Cursor phoneCursor = null;
		try {
			ContentResolver resolver = MianApp.getApp().getContentResolver();
			// 获取Sims卡联系人
			Uri uri = Uri.parse("content://icc/adn");
			phoneCursor = resolver.query(uri, PHONES_PROJECTION, null,
					null, null);
			if (phoneCursor != null) {
				if (phoneCursor.moveToFirst()) {// 测试是否有联系人
					final int PHONES_NUMBER_INDEX = phoneCursor
							.getColumnIndex(Phone.NUMBER);
					final int PHONES_DISPLAY_NAME_INDEX = phoneCursor
							.getColumnIndex(Phone.DISPLAY_NAME);
					if (PHONES_NUMBER_INDEX >= 0
							&& PHONES_DISPLAY_NAME_INDEX >= 0) {
						List<FriendBean> simContacts = new ArrayList<FriendBean>();
						try {
							do {
								// 得手机号码,有些号码里面有特殊字符得去掉
								String phoneNumber = phoneCursor
										.getString(PHONES_NUMBER_INDEX);
								phoneNumber = MianUtil
										.getPhoneNumberFromStr(phoneNumber);
								// 该号码是有用的号码(11为数)
								if (MianUtil.isValidPhoneNum(phoneNumber)) {
									// 得联系人姓名
									String contactName = phoneCursor
											.getString(PHONES_DISPLAY_NAME_INDEX);
									FriendBean bean = new FriendBean();
									bean.setName(TextUtils.isEmpty(contactName) ? "未命名"
											: contactName.trim());
									bean.setPhoneNumber(phoneNumber);
									simContacts.add(bean);
								}
							} while (phoneCursor.moveToNext());
							contactList = simContacts;
						} catch (Exception e) {
							contactList = simContacts;
						}
					} 
				}
			}
		} catch (Exception e) {
		} finally {
			if (phoneCursor != null) {
				phoneCursor.close();
			}
		}
		
		return contactList;
	}
	
	/**
	 * The optional flag defaults to true when omitted. Either source list may be null, and
	 * sortFriends copes with that.
	 */
	public static List<FriendBean> getContactsFromPhoneAndSim(boolean... isNeedResort) {
		List<FriendBean> phoneList = MianUtil.getContactsFromPhone();
		List<FriendBean> simList = MianUtil.getContactsFromSim();
		boolean needResort = true;
		if (isNeedResort != null && isNeedResort.length > 0) {
			needResort = isNeedResort[0];
		}
		List<List<FriendBean>> param = new ArrayList<List<FriendBean>>();
		param.add(phoneList);
		param.add(simList);
		return MianUtil.sortFriends(param, needResort);
	}
	
	/**
	 * A null or empty list is returned as is; otherwise it gets the same de-duplication and
	 * ordering as sortFriends, with resorting on by default.
	 */
	public static List<FriendBean> sortFriend(List<FriendBean> list, boolean... isNeedReSort) {
		if (!MianUtil.isListEmpty(list)) {
			List<List<FriendBean>> sorted = new ArrayList<List<FriendBean>>();
			sorted.add(list);
			list = MianUtil.sortFriends(sorted,
					isNeedReSort != null && isNeedReSort.length > 0 ? isNeedReSort[0] : true);
		}
		return list;
	}
	
	/**
	 * Returns null when the outer list is empty or every inner list is null. It returns an empty
	 * list when all non-null inner lists are empty. Entries are merged through a HashSet, so
	 * duplicates within or across lists collapse according to FriendBean's equals and hashCode.
	 * Without resorting, the order is the set's iteration order, which is unspecified.
	 */
	public static List<FriendBean> sortFriends(
			List<List<FriendBean>> list,boolean isNeedReSort) {
		if (list == null || list.size() == 0) {
			return null;
		}
		List<FriendBean> result = new ArrayList<FriendBean>();
		boolean isAllNull = true;
		Set<FriendBean> listSet = new HashSet<FriendBean>();
		for (List<FriendBean> friendList : list) {
			if (friendList != null) {
				isAllNull = false;
				listSet.addAll(friendList);
			}
		}
		if (isAllNull) {
			return null;
		}
		int size = listSet.size();
		if (size > 0) {
			result = isNeedReSort ? MianUtil.sortByFullSpell(listSet) : new ArrayList<FriendBean>(listSet);
		}
		return result;
	}
	
	/**
	 * Keys each friend by the initials string from getFullSpellCharacters, e.g. "张三" gives "ZS".
	 * The TreeMap then returns friends in ascending key order. Equal keys get a "0" appended so no
	 * friend is overwritten. The elapsed time is logged.
	 */
	private static List<FriendBean> sortByFullSpell(Set<FriendBean> users) {
		long start = System.currentTimeMillis();
		Map<String, FriendBean> sortMap = new TreeMap<String, FriendBean>();
		for (FriendBean friend : users) {
			String name = MianUtil.getFullSpellCharacters(friend.getName());
			name = MianUtil.getUniqueSortKey(name, sortMap);
			sortMap.put(name, friend);
		}
		List<FriendBean> afterList = new ArrayList<FriendBean>(sortMap.values());
		long end = System.currentTimeMillis();
		Logger.e("耗时---》" + (end - start));
		return afterList;
	}
	
	/**
	 * Appends "0" until the key is free, so three friends keyed "ZS" become "ZS", "ZS0" and
	 * "ZS00". These still sort together, before "ZSA".
	 */
	private static String getUniqueSortKey(String name, Map<String, FriendBean> sortMap) {
		if (sortMap.get(name) != null) {
			return MianUtil.getUniqueSortKey(name + "0",sortMap);
		} else {
			return name;
		}
	}

	/**
	 * Groups friends by their first initial, with every digit group merged into "0", and sorts
	 * each group by its initials string. Groups are joined in TreeMap key order, so the "0" group
	 * comes before "A" to "Z".
	 */
	private static List<FriendBean> sort(Set<FriendBean> users) {
		long start = System.currentTimeMillis();
		Map<String, List<FriendBean>> sortMap = new TreeMap<String, List<FriendBean>>();
		for (FriendBean friend : users) {
			String alpha = MianUtil.getFirstSpellCharacter(friend.getName());
			if (TextUtils.isDigitsOnly(alpha)) {
				alpha = "0";
			}
			List<FriendBean> list = sortMap.get(alpha);
			if (list == null) {
				list = new ArrayList<FriendBean>();
				sortMap.put(alpha, list);
			}
			list.add(friend);
		}
		// 每个字母组内，按全拼排序
		for (Map.Entry<String, List<FriendBean>> entry : sortMap.entrySet()) {
			List<FriendBean> list = entry.getValue();
			// 类型转换，排序方便
			Iterator<FriendBean> iterator = list.iterator();
			int size = list.size();
			FriendBean[] subUsers = new FriendBean[size];
			for (int i = 0; i < size; ++i) {
				subUsers[i] = iterator.next();
			}
			// 内部排序，按全拼
			Arrays.sort(subUsers, new Comparator<FriendBean>() {
				@Override
				public int compare(FriendBean lhs, FriendBean rhs) {
					String lhsSpell = MianUtil.getFullSpellCharacters(lhs.getName());
					String rhsSpell = MianUtil.getFullSpellCharacters(rhs.getName());
					return lhsSpell.compareTo(rhsSpell);
				}
			});
			// 排序后再保存
			list.clear();
			list.addAll(Arrays.asList(subUsers));
		}
		// 按字母顺序，重新排序
		List<FriendBean> afterList = new ArrayList<FriendBean>();
		for (Map.Entry<String, List<FriendBean>> entry : sortMap.entrySet()) {
			afterList.addAll(entry.getValue());
		}
		long end = System.currentTimeMillis();
		Logger.e("耗时---》" + (end - start));
		return afterList;
	}
	
	/**
	 * Insertion sort using FriendBean.isLessThan. Each item goes before the first sorted entry it
	 * is less than, or at the end if there is none, so equal items keep arrival order. The cost
	 * grows with the square of the list size. An empty source is returned as is.
	 */
	private static List<FriendBean> sort(List<FriendBean> source) {
		int size = source.size();
		if (size > 0) {
			List<FriendBean> list = new ArrayList<FriendBean>();
			list.add(source.get(0));
			for (int i = 1; i < size; ++i ) {
				FriendBean bean = source.get(i);
				int sortedSize = list.size();
				for (int j = 0; j < sortedSize; ++j) {
					FriendBean sortedBean = list.get(j);
					if (bean.isLessThan(sortedBean)) {
						list.add(j, bean);
						break;
					} else if (j == sortedSize - 1) {
						list.add(bean);
					}
				}
			}
			return list;
		}
		return source;
	}
	 /**
	  * Returns true for CJK ideographs and also for CJK punctuation, half/full-width forms and
	  * general punctuation. Those non-ideographs get no pinyin, so getCharFirstAlpha maps them to
	  * '0'; a full-width 'Ａ' therefore becomes "0".
	  */
	 private static boolean isChinese(char c) {  
	        Character.UnicodeBlock ub = Character.UnicodeBlock.of(c);  
	        if (ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS  
	                || ub == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS  
	                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A  
	                || ub == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B  
	                || ub == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION  
	                || ub == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS  
	                || ub == Character.UnicodeBlock.GENERAL_PUNCTUATION) {  
	            return true;  
	        }  
	        return false;  
	    }  
	/**
	 * 获取字符串第一位的拼音
	 * @param str
	 * @return
	 */
	public static String getFirstSpellCharacter(String str) {
		// Null, empty or whitespace-only input gives "0", the same bucket used for digits and
		// symbols.
		String result;
		if (TextUtils.isEmpty(str)) {
			result = "0";
		} else {
			String trimmed = str.trim();
			if (TextUtils.isEmpty(trimmed)) {
				result = "0";
			} else {
				char first = trimmed.charAt(0);
				result = MianUtil.getCharFirstAlpha(first);
			}
		}
		return result;
	}

	/**
	 * A Chinese character becomes the first letter of its first pinyin reading, so a character
	 * with several readings always takes the first listed one. ASCII letters and digits pass
	 * through. Anything else, or a lookup failure, gives '0'. The result is upper-cased: '李' gives
	 * "L", 'b' gives "B", '#' gives "0" and '7' gives "7".
	 */
	private static String getCharFirstAlpha(char first) {
		try {
			if (MianUtil.isChinese(first)) {
				String[] pinyins = PinyinHelper.toHanyuPinyinStringArray(first,MianUtil.getHanyuPinyinOutputFormat());
				if (pinyins == null || pinyins.length == 0) {
					first = '0';
				} else {
					first = pinyins[0].charAt(0);
				}
			}
			// 非汉字字母数字的其他字符，记为0
			if (!(first >= 'A' && first <= 'Z') && !(first >= 'a' && first <= 'z')
					&& !(first >= '0' && first <= '9')) {
				first = '0';
			}
		} catch (Exception e) {
			e.printStackTrace();
			first = '0';
		}
		return Character.toString(first).toUpperCase();
	}

	/**
	 * Built once and reused: upper-case pinyin without tone marks, so a result's first character
	 * is an A-Z letter.
	 */
	private static HanyuPinyinOutputFormat getHanyuPinyinOutputFormat() {
		if (defaultFormat == null) {
			defaultFormat = new HanyuPinyinOutputFormat();
			defaultFormat.setCaseType(HanyuPinyinCaseType.UPPERCASE);
			defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		}
		return defaultFormat;
	}
	
	private static HanyuPinyinOutputFormat getHanyuPinyinOutputFormatWithV() {
		if (defaultFormatWithV == null) {
			defaultFormatWithV = new HanyuPinyinOutputFormat();
			defaultFormatWithV.setCaseType(HanyuPinyinCaseType.UPPERCASE);
			defaultFormatWithV.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
			defaultFormatWithV.setVCharType(HanyuPinyinVCharType.WITH_V);
		}
		return defaultFormat;
	}

	/**
	 * 获取字符串全拼
	 * @param str
	 * @return
	 */
	public static String getFullSpellCharacters(String str) {
		// Despite the name, each character contributes only its single initial from
		// getCharFirstAlpha. " 王小明 " trims to "WXM" and "Tom2" gives "TOM2". Null, empty or blank
		// input gives "0".
		String result;
		if (TextUtils.isEmpty(str)) {
			result = "0";
		} else {
			String trimmed = str.trim();
			if (!TextUtils.isEmpty(trimmed)) {
				char[] input = trimmed.toCharArray();
				StringBuffer sb = new StringBuffer();
				String spell;
				for (int i = 0, length = input.length; i < length; ++i) {
					spell = MianUtil.getCharFirstAlpha(input[i]);
					sb.append(spell);
				}
				return sb.toString();
			}
			result = "0";
		}
		return result;
	}
	/**
	 * 判断sdcard是否存在
	 * @return
	 */
	public static boolean isSDCardExist() {
		// Only the MEDIA_MOUNTED state counts; a read-only mount reports a different state and
		// gives false.
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
	
	public static void displayImageAvatar(ImageView img, int resId) {
		displayImageAvatar(img, "drawable://" + resId);
	}
	
	public static void displayImageAvatar(ImageView img, String uri) {
		displayImage(img, uri, MianApp.getOptionsDefaultAvatar(), null);
	}
	
	public static void displayImageAvatarRound(ImageView img, String uri) {
		displayImageWithCropType(img, uri, MianUtil.ImageCropType.TYPE_CIRCLE);
	}
	
	/**
	 * The cropped result is cached under the source uri plus "_round" or "_corner_5". With an
	 * LruDiscCache disk cache, the presence of that key on disk decides whether a reload is
	 * needed; otherwise a memory-cache hit is shown at once. If a cropped copy exists, the derived
	 * key itself is passed as the uri so the loader serves it from cache. Otherwise the original
	 * is loaded, cropped, stored and shown.
	 */
	public static void displayImageWithCropType(final ImageView img, final String uri,final ImageCropType type) {
		if (img == null) {
			return;
		}
		// An empty uri shows the default avatar and skips all caching.
		if (TextUtils.isEmpty(uri)) {
			img.setImageResource(R.drawable.img_avatar_default);
			return;
		}
		
		String croppedUrl = null;
		if (type == ImageCropType.TYPE_CIRCLE) {
			croppedUrl = uri + "_round";
		} else if (type == ImageCropType.TYPE_ROUND_CORNER) {
			croppedUrl = uri + "_corner_5";
		}
		
		final String newUrl = croppedUrl;
		boolean needReload = false;
		
		final DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
		final MemoryCache memory = ImageLoader.getInstance().getMemoryCache();
		
		if (diskCache instanceof LruDiscCache) {
			File f = diskCache.get(newUrl);
			if (f == null) {
				needReload = true;
			}
		} else {
			Bitmap bitmap = memory.get(newUrl);
			if (bitmap != null) {
				img.setImageBitmap(bitmap);
				return;
			} else {
				needReload = true;
			}
		}
		
		final boolean isNeedReload = needReload;
		// The listener does work only on the reload path. When the cropped key is loaded directly,
		// the bitmap the loader shows is already cropped.
		MianUtil.displayImage(img, isNeedReload ? uri : newUrl, MianApp.getOptionsDefaultAvatar(),new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap bitmap) {
				if (!TextUtils.isEmpty(uri) && bitmap != null && bitmap.getWidth() > 0) {
					if (isNeedReload) {
						Bitmap roundB = null;
						if (type == ImageCropType.TYPE_CIRCLE) {
							roundB = MianUtil.getRoundBitmap(bitmap);
						} else if (type == ImageCropType.TYPE_ROUND_CORNER) {
							// Corner radius is 5 dp in pixels: density 2.0 gives 10, and the cast
							// truncates 5 * 1.5 = 7.5 to 7.
							roundB = MianUtil.getRoundedCornerBitmap(bitmap, (int)(5 * MianApp.mScreenDensity));
						}
						
						// Saves into the same cache that was checked above, so the next call for
						// this uri and type finds the cropped copy.
						if (diskCache instanceof LruDiscCache) {
							try {
								diskCache.save(newUrl, roundB);
							} catch (IOException e) {
								e.printStackTrace();
							}
						} else {
							memory.put(newUrl, roundB);
						}
						
						img.setImageBitmap(roundB);
					}
				}
			}
		});
	}
	
	/**
	 * Null options fall back to the app's default options; the listener may be null.
	 */
	public static void displayImage(ImageView img, String uri,
			DisplayImageOptions opt, ImageLoadingListener listener) {
		ImageLoader.getInstance().displayImage(uri, img,
				opt == null ? MianApp.getOptionsDefault() : opt, listener);
	}
	
	public static void displayImage(ImageView img, int resId) {
		ImageLoader.getInstance().displayImage("drawable://" + resId, img);
	}

	public static void displayImageRoundCorner(ImageView img, String uri) {
		displayImageWithCropType(img, uri, MianUtil.ImageCropType.TYPE_ROUND_CORNER);
	}

	/**
	 * Draws an anti-aliased rounded rectangle on a transparent ARGB_8888 canvas of the same size.
	 * SRC_IN then keeps the source pixels only where that shape was drawn. Any exception returns
	 * the input bitmap unchanged, and the input is never recycled here.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int round) {
		if (bitmap != null) {
			try {
				Bitmap targetBitmap = Bitmap.createBitmap(bitmap.getWidth(),
						bitmap.getHeight(), Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(targetBitmap);
				final Paint paint = new Paint();
				paint.setAntiAlias(true);

				Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
				RectF rectF = new RectF(rect);
				canvas.drawARGB(0, 0, 0, 0);
				canvas.drawRoundRect(rectF, round, round, paint);

				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
				canvas.drawBitmap(bitmap, rect, rect, paint);
				bitmap = targetBitmap;
			} catch (Exception e) {
				
			}
		}
		return bitmap;
	}

	/**
	 * Crops to a square and masks it to a circle with radius half the side. For 300x200, clip is
	 * 50, the source is (50,0)-(250,200), and the result is 200x200 with radius 100. A portrait
	 * 200x300 keeps the top 200x200, not the centre.
	 */
	public static Bitmap getRoundBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			int width = bitmap.getWidth(), height = bitmap.getHeight();
			float roundPx;
			float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
			if (width <= height) {
				roundPx = width / 2;
				top = 0;
				bottom = width;
				left = 0;
				right = width;
				height = width;
				dst_left = 0;
				dst_top = 0;
				dst_right = width;
				dst_bottom = width;
			} else {
				roundPx = height / 2;

				// Integer division before the float conversion. For 301x200, clip is 50, so a
				// 201-pixel-wide source strip is drawn into a 200-pixel square.
				float clip = (width - height) / 2;
				left = clip;
				right = width - clip;
				top = 0;
				bottom = height;
				width = height;

				dst_left = 0;
				dst_top = 0;
				dst_right = height;
				dst_bottom = height;
			}

			Bitmap output = Bitmap.createBitmap(width, height,
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);

			final Paint paint = new Paint();
			final Rect src = new Rect((int) left, (int) top, (int) right,
					(int) bottom);
			final Rect dst = new Rect((int) dst_left, (int) dst_top,
					(int) dst_right, (int) dst_bottom);
			final RectF rectF = new RectF(dst);

			paint.setAntiAlias(true);

			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, src, dst, paint);
			bitmap = output;
		}
		return bitmap;
	}
	
	/**
	 * The view's tag holds the start time of a running show or hide. A call within the animation's
	 * duration plus 100 ms of that start is ignored, and the tag is cleared when the animation
	 * ends. Any other use of setTag on the same view interferes; a non-Long tag disables the
	 * guard.
	 */
	public static void dismissViewWithAnim(final View v, Animation anim) {
		if (v == null) {
			return;
		}
		
		if (v != null && v.getVisibility() == View.VISIBLE) {
			if (v.getTag() != null && v.getTag() instanceof Long) {
				long startTime = (Long)v.getTag();
				long duration = anim.getDuration() + 100;
				long current = System.currentTimeMillis();
				if (current < startTime + duration) {
					return;
				}
			}
			anim.setAnimationListener(new AnimationListenerAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					// The view is set GONE only if it is still visible, so a show that happened
					// meanwhile is not undone.
					if (v.getVisibility() == View.VISIBLE) {
						v.setVisibility(View.GONE);
						v.setTag(null);
					}
				}
			});
			v.setTag(System.currentTimeMillis());
			v.startAnimation(anim);
		}
	}
	
	/**
	 * Mirrors dismissViewWithAnim with the same tag-based guard. The view is made VISIBLE before
	 * the animation starts so the animation is drawn.
	 */
	public static void showViewWithAnim(final View v, Animation anim) {
		if (v != null && v.getVisibility() != View.VISIBLE) {
			if (v.getTag() != null && v.getTag() instanceof Long) {
				long startTime = (Long)v.getTag();
				long duration = anim.getDuration() + 100;
				long current = System.currentTimeMillis();
				if (current < startTime + duration) {
					return;
				}
			}
			
			v.setVisibility(View.VISIBLE);
			anim.setAnimationListener(new AnimationListenerAdapter() {
				@Override
				public void onAnimationEnd(Animation animation) {
					v.setTag(null);
				}
			});
			v.setTag(System.currentTimeMillis());
			v.startAnimation(anim);
		}
	}

	/**
	 * Reads from the nested "bundle" extra written by startActivity; the result is null when that
	 * extra is absent.
	 */
	public static GroupBean getGroupBeanFromIntentBundle(Intent intent) {
		Bundle bundle = intent.getBundleExtra("bundle");
		return bundle == null ? null : (GroupBean) bundle
				.getParcelable("group_bean");
	}
	
	public static String getStringFromIntentBundle(Intent intent, String key) {
		Bundle bundle = intent.getBundleExtra("bundle");
		return bundle == null ? null : bundle
				.getString(key);
	}
	
	/**
	 * A missing bundle or key gives defaultValue; the no-default overloads below use 0 and false.
	 */
	public static int getIntFromIntentBundle(Intent intent, String key, int defaultValue) {
		Bundle bundle = intent.getBundleExtra("bundle");
		return bundle != null ? bundle
				.getInt(key, defaultValue) : defaultValue;
	}
	
	public static boolean getBooleanFromIntentBundle(Intent intent, String key, boolean defaultValue) {
		Bundle bundle = intent.getBundleExtra("bundle");
		return bundle != null ? bundle
				.getBoolean(key, defaultValue) : defaultValue;
	}
	
	public static boolean getBooleanFromIntentBundle(Intent intent, String key) {
		return MianUtil.getBooleanFromIntentBundle(intent, key, false);
	}
	
	public static int getIntFromIntentBundle(Intent intent, String key) {
		return MianUtil.getIntFromIntentBundle(intent, key, 0);
	}

	public static FriendBean getFriendBeanFromIntentBundle(Intent intent) {
		Bundle bundle = intent.getBundleExtra("bundle");
		return bundle == null ? null : (FriendBean) bundle
				.getParcelable("friend_bean");
	}

	public static ConversationBean getConversationBeanFromIntentBundle(Intent intent) {
		Bundle bundle = intent.getBundleExtra("bundle");
		return bundle == null ? null : (ConversationBean) bundle
				.getParcelable("CONVERSATION_BEAN");
	}

	/**
	 * The result is cast without a check, so asking for the wrong view type fails with
	 * ClassCastException at the caller's assignment. A null parent gives null.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T findViewById(View view, int id) {
		if (view == null) {
			return null;
		}
		View v = view.findViewById(id);
		return (T) v;
	}
	
	/**
	 * Finds this process's name by matching its pid against the running process list; it returns
	 * "" when no entry matches.
	 */
	public static String getCurProcessName() {
        int pid = android.os.Process.myPid();
        ActivityManager activityManager = (ActivityManager) MianApp.getApp()
                .getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                .getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                return appProcess.processName;
            }
        }
        return "";
    }

	/**
	 * Every preference helper below uses this one private file named "mian_sp".
	 */
	public static SharedPreferences getSP() {
		return MianApp.getApp().getSharedPreferences("mian_sp", Context.MODE_PRIVATE);
	}
	
	/**
	 * Only String, Long and Boolean values are stored, each with a synchronous commit. Other
	 * types, including an Integer from a plain int argument such as 5, are silently ignored; pass
	 * 5L to store a number.
	 */
	public static void setValueToSP(String key, Object value) {
		if (value == null) {
			return;
		}
		if (value instanceof String) {
			MianUtil.getSP().edit().putString(key, (String) value).commit();
		} else if (value instanceof Long) {
			MianUtil.getSP().edit().putLong(key, (Long) value).commit();
		} else if (value instanceof Boolean) {
			MianUtil.getSP().edit().putBoolean(key, (Boolean) value).commit();
		}
	}
	
	/**
	 * The user id is appended to the key, e.g. "local_cached_" and id 42 give "local_cached_42",
	 * so each user keeps separate values.
	 */
	public static void setValueToSPMutiUser(String key, Object value) {
		if (value != null) {
			MianUtil.setValueToSP(key + Session.getUserId(), value);
		}
	}

	/**
	 * The runtime type of defaultValue picks the getter, so a Long default reads a long. For an
	 * unsupported type such as Integer, the value stays null and null is returned instead of the
	 * default. A stored value of another type makes SharedPreferences throw ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getValueFromSP(String key, T defaultValue) {
		if (defaultValue == null) {
			throw new IllegalArgumentException("defaultValue can not be null");
		}
		
		if (key != null) {
			Object value = null;
			if (defaultValue instanceof String) {
				value = MianUtil.getSP().getString(key, (String) defaultValue);
			} else if (defaultValue instanceof Long) {
				value = MianUtil.getSP().getLong(key, (Long) defaultValue);
			} else if (defaultValue instanceof Boolean) {
				value = MianUtil.getSP().getBoolean(key, (Boolean) defaultValue);
			}
			defaultValue = (T)value;
		}
		
		return defaultValue;
	}
	
	/**
	 * Reads the per-user key written by setValueToSPMutiUser; a null key returns defaultValue
	 * untouched.
	 */
	public static <T> T getValueFromSPMutiUser(String key, T defaultValue) {
		if (defaultValue == null) {
			throw new IllegalArgumentException("defaultValue can not be null");
		}
		
		if (key != null) {
			return MianUtil.getValueFromSP(key + Session.getUserId(), defaultValue);
		}
		return defaultValue;
	}
	
	/**
	 * Per-user flag key stored through setValueToSPMutiUser, read back by isLocalCached with false
	 * as the default.
	 */
	private static final String local_cached = "local_cached_";
	public static void setLocalCached(boolean cached) {
		MianUtil.setValueToSPMutiUser(local_cached, cached);
	}
	
	public static boolean isLocalCached() {
		return MianUtil.getValueFromSPMutiUser(local_cached, false);
	}
	
	/**
	 * Only the part before the first "/" is used, as a four-digit year. The age is the current
	 * year minus that year, so a birthday later this year is not counted. Date.getYear is years
	 * since 1900, hence the + 1900. A non-numeric first part throws NumberFormatException, and a
	 * future year gives 0.
	 */
	public static int getAge(String birth) {
		int age = 0;
		if (!TextUtils.isEmpty(birth)) {
			Date date = new Date();
			int year = date.getYear();
			String[] time = birth.split("/");
			age = year + 1900 - Integer.parseInt(time[0]);
			if (age < 0) {
				age = 0;
			}
		}
		return age;
	}
	
	/**
	 * 判断应用是否在前台运行
	 * @return 一个描述应用是否在前台运行的布尔值。
	 */
	public static boolean isRunningForeground() {
		// Compares the package of the top activity in the most recent task with this app's
		// package, which is cached after the first call.
		ActivityManager am = (ActivityManager)MianApp.getApp().getSystemService(Context.ACTIVITY_SERVICE);
		ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
		String currentPackageName = cn.getPackageName();
		if (TextUtils.isEmpty(mPackageName)) {
			mPackageName = MianApp.getApp().getPackageName();
		}
		return !TextUtils.isEmpty(currentPackageName) && currentPackageName.equals(mPackageName);
	}
	
	/**
	 * Duration is in milliseconds; the service is looked up once and reused.
	 */
	public static void vibrate(long duration){  
		if (vibrator == null) {
			vibrator = (Vibrator) MianApp.getApp().getSystemService(Context.VIBRATOR_SERVICE);
		}
	    vibrator.vibrate(duration);
	}
	
	/**
	 * The string is parsed in the default time zone and the epoch milliseconds are returned as a
	 * decimal string. Empty or unparseable input returns the current time instead.
	 */
	public static String getTimeMillisconds(String time) {
		if (TextUtils.isEmpty(time)) {
			return System.currentTimeMillis() + "";
		}
		
		Calendar calendar = Calendar.getInstance();  
		try {  
			calendar.setTime(mSimpleDateFormat.parse(time));  
		    return calendar.getTimeInMillis() + "";
		} catch (Exception e) {  
			e.printStackTrace();
			return System.currentTimeMillis() + "";
		}
	}
	
	/**
	 * Fields are not zero-padded, so month 3 day 5 gives "-3-5" at the end.
	 */
	public static String getTimeDate() {
		Calendar c = Calendar.getInstance();
		int curYear = c.get(Calendar.YEAR);
		int curMonth = c.get(Calendar.MONTH) + 1;
		int curDay = c.get(Calendar.DAY_OF_MONTH);
		return curYear + "-" + curMonth + "-" + curDay;
	}


	/**
	 * Formats epoch milliseconds relative to today. Today gives "HH:mm". One or two days earlier
	 * in the same month gives a prefix word plus "HH:mm". Another day this month gives "MM-dd
	 * HH:mm", another month this year gives "MM-dd", and another year gives "yyyy-MM-dd". Empty
	 * input returns today's unpadded month-day, and non-numeric input throws
	 * NumberFormatException.
	 */
	public static String getTimeString(String millisconds) {
		Calendar c = Calendar.getInstance();
		int curYear = c.get(Calendar.YEAR);
		int curMonth = c.get(Calendar.MONTH) + 1;
		int curDay = c.get(Calendar.DAY_OF_MONTH);
		if (TextUtils.isEmpty(millisconds)) {
			return curMonth + "-" + curDay;
		}
		int curHour = c.get(Calendar.HOUR_OF_DAY);
		int curMinute = c.get(Calendar.MINUTE);
		Date date = new Date(Long.parseLong(millisconds));
		// The same Calendar is reused, so the current fields must be read before setTime replaces
		// them.
		c.setTime(date);

		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH) + 1;
		int day = c.get(Calendar.DAY_OF_MONTH);
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		
		String hourStr;
		if (hour > 9) {
			hourStr = "" + hour;
		} else {
			hourStr = "0" + hour;
		}
		
		String minuteStr;
		if (minute > 9) {
			minuteStr = "" + minute;
		} else {
			minuteStr = "0" + minute;
		}
		
		String monthStr;
		if (month > 9) {
			monthStr = "" + month;
		} else {
			monthStr = "0" + month;
		}
		
		String dayStr;
		if (day > 9) {
			dayStr = "" + day;
		} else {
			dayStr = "0" + day;
		}
		
		if (curYear == year) {
			if (curMonth == month) {
				if (curDay == day) {
					return hourStr + ":" + minuteStr;
				} else if (curDay - day == 1) {
					return "昨天" + hourStr + ":" + minuteStr;
				} else if (curDay - day == 2) {
					return "前天" + hourStr + ":" + minuteStr;
				} else {
					return monthStr + "-" + dayStr + " " + hourStr + ":"
							+ minuteStr;
				}
			} else {
				return monthStr + "-" + dayStr;
			}
		}
		return year + "-" + monthStr + "-" + dayStr;
	}
	
	/**
	 * Returns the MD5 of the UTF-8 bytes as 32 lower-case hex characters, or null only if the
	 * digest cannot be created. A null argument throws NullPointerException.
	 */
	public static String md5Hex(String val) {
		byte[] hash = null;
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.reset();
			md5.update(val.getBytes("UTF-8"));
			hash = md5.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		if (hash != null) {
			StringBuilder hex = new StringBuilder(hash.length * 2);
			for (byte b : hash) {
				// Bytes below 0x10 get a leading zero, so 0x0a gives "0a" and every byte takes two
				// characters.
				if ((b & 0xFF) < 0x10)
					hex.append("0");
				hex.append(Integer.toHexString(b & 0xFF));
			}
			return hex.toString();
		}
		return null;
	}
	
	/**
	 * A random UUID hashed to 32 hex characters, followed by "." and the suffix, e.g. "...f3.jpg".
	 */
	public static String randomName(String suffix) {
		String name = UUID.randomUUID().toString();
		name = MianUtil.md5Hex(name);
		return name + "." + suffix;
	}

	/** 获取应用当前版本的版本号 */
	public static String getCurrentVersionName() {
		String vname = "";
		String pkName = MianApp.getApp().getPackageName();
		PackageInfo packageInfo;
		try {
			packageInfo = MianApp.getApp().getPackageManager()
					.getPackageInfo(pkName, 0);
			vname = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return vname;
	}
	
	/**
	 * 根据给定的资源文件名获取对应的资源id
	 * @param name
	 * @return资源文件对应id  不存在返回-1
	 */
	public static int getImgResIdByName(String name) {
		int resId = -1;
		try {
			Field f = R.drawable.class.getDeclaredField(name);
			f.setAccessible(true);
			resId = f.getInt(R.drawable.class);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		return resId;
	}
	
	/**
	 * 根据给定的图片名getUri
	 * @param name
	 * @return Uri
	 */
	public static Uri getDrawableUri(String name) {
		// Only a positive id is turned into an android.resource uri of package/type/entry;
		// otherwise null is returned.
		int resId = MianUtil.getImgResIdByName(name);
		Uri uri = null;
		if (resId > 0) {
			Resources r = MianApp.getApp().getResources();
			uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://"
					+ r.getResourcePackageName(resId) + "/"
					+ r.getResourceTypeName(resId) + "/"
					+ r.getResourceEntryName(resId));
		}
		return uri;
	}
	
	/**
	 * Writes the decoded resource into f as a quality-100 JPEG and returns f whether or not the
	 * write succeeded. Only IOException is caught.
	 */
	public static File getFileFromDrawable(File f, int resId) {
		Bitmap bitmap = BitmapFactory.decodeResource(MianApp.getApp().getResources(), resId);
		try {
			FileOutputStream fop = new FileOutputStream(f);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fop);
			fop.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return f;
	}
	
	/**
	 * Each call deletes and rewrites the placeholder JPEG in the image cache from the
	 * img_face_holder drawable.
	 */
	public static File getEmptyBitmapFile() {
		File f = new File(MianConstant.f_image_cache, "temp_empty_pic.jpg");
		if (f.exists()) {
			f.delete();
		}
		if (!f.exists() || f.length() == 0) {
			Bitmap bitmap = BitmapFactory.decodeResource(MianApp.getApp().getResources(), R.drawable.img_face_holder);
			try {
				FileOutputStream fop = new FileOutputStream(f);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fop);
				fop.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return f;
	}
	
	
	/**
	 * 获取给定Uri对应文件的图片文件，超过maxSize时按maxWidth缩小后另存
	 * @param uri
	 * @param maxSize
	 * @return
	 */
	public static File getPictureFileLessThan(Uri uri, int maxSize, int maxWidth) {
		File f = null;
		String path = MianUtil.getPathFromUri(uri);
		if (path == null) {
			return null;
		}
        f = new File(path);
        if (!f.exists() || f.length() == 0) {
        	return null;
        }
		long length = f.length();
		if (length < maxSize) {
			return f;
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opts);
			int outH = opts.outHeight;
			int outW = opts.outWidth;
			opts.inSampleSize = 1;
			// Doubles the sample size until both sides fit. A 4000x3000 picture with maxWidth 1200
			// goes 1 -> 2 -> 4, giving 1000x750.
			while (outH / opts.inSampleSize > maxWidth
					|| outW	/ opts.inSampleSize > maxWidth) {
				opts.inSampleSize <<= 1;
			}
			// BitmapFactory treats any sample size of 1 or less as no subsampling, so 0 and 1
			// decode at full size.
			if (opts.inSampleSize == 1) {
				opts.inSampleSize = 0;
			}
			opts.inJustDecodeBounds = false;
			Bitmap scaledBitmap = BitmapFactory.decodeFile(path, opts);
			File newF = new File(MianConstant.f_image_cache, MianUtil.randomName("jpg"));
			newF = MianUtil.getFileFromBitmap(newF, scaledBitmap);
			// A picture that failed to decode or write leaves no file, and gives null as above.
			f = newF.length() > 0 ? newF : null;
		}
		
		return f;
	}
	
	/**
	 * Writes a quality-95 JPEG and then recycles the bitmap, so callers must not use it
	 * afterwards. With a null file, a null bitmap or zero size, nothing is written and the file is
	 * returned as given.
	 */
	public static File getFileFromBitmap(File file, Bitmap bitmap) {
		if (file != null && bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
				fos.close();
				bitmap.recycle();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return file;
	}
	
	/**
	 * 将给定的uri 转成 用于聊天发送图片的uri（超过500KB时会缩小）
	 * @param uri
	 * @return
	 */
	public static Uri getUriForChatPicture(Uri uri) {
		// Pictures of 500 KB or more are downscaled to at most 1200 px per side; smaller ones are
		// sent as the original file.
		File f = getPictureFileLessThan(uri, 1024 * 500, 1200);
		if (f == null) {
			return null;
		}
		return Uri.fromFile(f);
	}
	
	public static Uri getUriForChatPictureThum(Uri uri) {
		// The thumbnail variant: 100 KB threshold and 300 px bound, null when the picture cannot
		// be resolved.
		File f = getPictureFileLessThan(uri, 1024 * 100, 300);
		return f == null ? null : Uri.fromFile(f);
	}

	/**
	 * 将给定的uri 转为其对象的本地文件的路径
	 * @param uri
	 * @return String
	 */
	private static String getPathFromUri(Uri uri) {
		String path = null;
		// Only the "content" and "file" schemes are handled; any other scheme, or a null uri,
		// gives null. For content uris the path comes from the MediaStore DATA column; a provider
		// that gives no cursor or no such column gives null.
		if (uri != null && uri.getScheme().equals("content")) {
			String[] proj = { MediaStore.Images.Media.DATA };
			Cursor cursor = MianApp.getApp().getContentResolver().query(uri, proj, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column_index >= 0) {
					path = cursor.getString(column_index);
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		} else if (uri != null && uri.getScheme().equals("file")) {
			path = uri.getPath();
		}
		return path;
	}
	
	/**
	 * Replaces any existing long-click listener. A long press copies the view's full text,
	 * vibrates for 50 ms and shows a toast. It returns true, which consumes the event so no
	 * further long-click handling runs.
	 */
	@SuppressLint("NewApi")
	public static void setOnLongClickToCopy(final TextView txt) {
		txt.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					ClipboardManager copy = (android.content.ClipboardManager) MianApp.getApp()
							.getSystemService(
							Context.CLIPBOARD_SERVICE);
					copy.setText(txt.getText());
				} else {
					android.content.ClipboardManager copy = (android.content.ClipboardManager) MianApp.getApp()
							.getSystemService(
							Context.CLIPBOARD_SERVICE);
					ClipData clipData = ClipData.newPlainText("", txt.getText());
					copy.setPrimaryClip(clipData);
				}
				vibrate(50);
				showToast(R.string.msg_content_copy);
				return true;
			}
		});
	}
	
	/**
	 * 获取控件
	 * @param view
	 * @param id
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <T extends View> T getViewById(View view, int id) {
		return (T) (view == null ? null : view.findViewById(id));
	}

	/**
	 * 获取控件，并在点击时通过反射调用activity中的指定方法
	 * @param view
	 * @param id
	 * @param methodName
	 * @param activity
	 * @return
	 */

	@SuppressWarnings("unchecked")
	public static <T extends View> T getViewById(View view, int id,
			final String methodName, final Activity activity) {
		// The click calls a no-argument method with this name declared on the activity's own
		// runtime class. getDeclaredMethod does not search superclasses, so inherited methods are
		// not found. Reflection failures are only printed, and an existing click listener on the
		// view is replaced.
		T t = MianUtil.getViewById(view, id);
		if (!TextUtils.isEmpty(methodName)) {
			t.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						Class<?> clazz = activity.getClass();
						Method method = clazz.getDeclaredMethod(methodName);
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
		return t;
	}

	/**
	 * An interruption is printed and swallowed; the thread's interrupt flag is cleared by the
	 * exception.
	 */
	public static void sleep(long duration) {
		try {
			Thread.sleep(duration);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 判断是否给定的字符串都为空
	 * 
	 * @param strings
	 * @return boolean
	 */
	public static boolean isAllEmpty(String... strings) {
		// A null array throws, but a call with no arguments passes an empty array and returns
		// true.
		boolean result = false;
		if (strings == null) {
			throw new IllegalArgumentException(
					"at least one string should be passed");
		} else {
			for (String s : strings) {
				if (!TextUtils.isEmpty(s)) {
					return false;
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * 判断给定的字符串是否都有值
	 * 
	 * @param strings
	 *            至少有一个参数
	 * @return boolean 只要有一个为空 返回false
	 */
	public static boolean isAllNotEmpty(String... strings) {
		// Returns false at the first null or empty string. As with isAllEmpty, a call with no
		// arguments returns true.
		boolean result = false;
		if (strings == null) {
			throw new IllegalArgumentException(
					"at least one string should be passed");
		} else {
			for (String s : strings) {
				if (TextUtils.isEmpty(s)) {
					return false;
				}
			}
			result = true;
		}
		return result;
	}

	public static boolean isListEmpty(List<?> list) {
		return list == null || list.size() == 0;
	}

	/**
	 * The top of the window's visible frame; the value depends on the window having been laid out.
	 */
	public static int getStatusBarHeight(Activity activity) {
		Rect frame = new Rect();
		activity.getWindow().getDecorView()
				.getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	/**
	 * Fills the screen fields on MianApp that the getters below read; it must run before code that
	 * reads those fields directly.
	 */
	public static void initScreenParams() {
		DisplayMetrics metrics = MianApp.getApp().getResources()
				.getDisplayMetrics();
		MianApp.mScreenWidth = metrics.widthPixels;
		MianApp.mScreenHeight = metrics.heightPixels;
		MianApp.mScreenDensity = metrics.density;
	}

	/**
	 * A stored 0 means not yet initialised, so the first call fills all three screen fields.
	 */
	public static float getScreenDensity() {
		if (MianApp.mScreenDensity == 0) {
			initScreenParams();
		}
		return MianApp.mScreenDensity;
	}

	public static int getScreenHeight() {
		if (MianApp.mScreenHeight == 0) {
			initScreenParams();
		}
		return MianApp.mScreenHeight;
	}

	public static int getScreenWidth() {
		if (MianApp.mScreenWidth == 0) {
			initScreenParams();
		}
		return MianApp.mScreenWidth;
	}
	
	/**
	 * Orders newest register time first, comparing without subtraction so large values cannot
	 * overflow. Equal times keep their order. The input list is not changed, and the result is a
	 * fixed-size Arrays.asList view, so add and remove on it throw UnsupportedOperationException.
	 */
	public static List<FriendBean> sortFriendsByRegisterTime(final List<FriendBean> list) {
		if (!MianUtil.isListEmpty(list)) {
			int size = list.size();
			FriendBean[] friends = new FriendBean[size];
			for (int i = 0; i < size; ++i) {
				friends[i] = list.get(i);
			}
			Arrays.sort(friends, new Comparator<FriendBean>() {
				@Override
				public int compare(FriendBean lhs, FriendBean rhs) {
					long lhsTime = lhs.getRegister_time();
					long rhsTime = rhs.getRegister_time();
					return lhsTime == rhsTime ? 0 : (lhsTime > rhsTime ? -1 : 1);
				}
			});
			return Arrays.asList(friends);
		}
		return list;
	}
}
