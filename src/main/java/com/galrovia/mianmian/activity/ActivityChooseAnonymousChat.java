/*
 * Shows the friend list with a letter index and lets the user pick friends, then opens an
 * anonymous chat with the first one picked. Friends load from the local database on a background
 * task; if nothing comes back or nothing is cached, dialog 1027 offers to fetch them from the
 * server. A search header filters mUsers by name or phone into a second list whose adapter copies
 * each pick into the main adapter. The selected state of mTxtOk means nothing is chosen yet, and
 * doOk reads that state.
 */
package com.galrovia.mianmian.activity;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.R;
import com.galrovia.mianmian.base.BaseDialogView;
import com.galrovia.mianmian.base.BaseListAdapter;
import com.galrovia.mianmian.base.BaseListviewWithLetterIndexActivity;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.database.FriendDBHelper;
import com.galrovia.mianmian.impl.TextWatcherAdapter;
import com.galrovia.mianmian.task.SimpleTask;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.ViewHolder;
import com.galrovia.mianmian.view.XListView;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.ArrayList;
import java.util.List;

public class ActivityChooseAnonymousChat extends BaseListviewWithLetterIndexActivity {
	private EditText mEditSearch;
	private XListView mListViewSearchResult;
	private View mSearchMask;
	/** 是否多选，false:单选，true：多选 */
	protected boolean mMutiChooseSwitch;
	/** 完成文本 */
	protected TextView mTxtOk;
	/** 用户数据 */
	protected List<FriendBean> mUsers = new ArrayList<FriendBean>();
	private TextView mTxtSearch;
	private TextView mTxtSearchCancel;
	private View mTitleBar;
	/**
	 * Title bar height saved when search opens, before the bar is collapsed to 0, so
	 * doDismissSearchLayout can restore it.
	 */
	private int mTitleBarHeight;
	/**
	 * The main adapter's live selection list, as returned by getSelected, not a copy, so search
	 * results re-mark friends picked since search opened.
	 */
	private List<FriendBean> mOriginalSelectedList;

	@Override
	protected void initViews() {
		super.initViews();
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		setPageTitle(R.string.launch_anonymous_chat);
		mTxtOk = getTextviewById(R.id.txt_title_bar_right, R.string.ok, "doOk", this);
		mTxtOk.setVisibility(View.VISIBLE);
		// Starts selected because the selection starts empty; here "selected" means "nothing
		// chosen", and doOk shows a toast while it is set.
		mTxtOk.setSelected(true);
		mTitleBar = getViewById(R.id.header);
		mSearchMask = getViewById(R.id.mask_activity_choose_anonymous_search, "doDismissSearchLayout", mActivityThis);
	}

	@Override
	protected void initAdapter() {
		mAdapter = new ChooseFriendAdapter(ActivityChooseAnonymousChat.this);
	}

	@Override
	protected void initHeaderView() {
		View header = mInflater.inflate(R.layout.view_contact_list_search, null);
		mTxtSearch = (TextView) header.findViewById(R.id.txt_view_contact_list_search_content);
		mTxtSearchCancel = (TextView) header.findViewById(R.id.txt_view_contact_list_search_cancel);
		mEditSearch = (EditText) header.findViewById(R.id.edit_view_contact_list_search_content);
		mListViewSearchResult = getViewById(R.id.listview_activity_choose_anonymous_search_result);
		mListViewSearchResult.setPullRefreshEnable(false);

		mTxtSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read before the height is set to 0 below; reading it afterwards would save 0 and
				// the bar could not be restored.
				mTitleBarHeight = mTitleBar.getHeight();
				mOriginalSelectedList = ((ChooseFriendAdapter) mAdapter).getSelected();
				mTxtSearch.setVisibility(View.GONE);
				mEditSearch.setVisibility(View.VISIBLE);
				mEditSearch.requestFocus();
				MianUtil.showInputManager(mEditSearch);
				mSearchMask.setVisibility(View.VISIBLE);
				ViewGroup.LayoutParams lpTitle = mTitleBar.getLayoutParams();
				lpTitle.height = 0;
				mTitleBar.setLayoutParams(lpTitle);
				// 初始化属性
				MianApp.initScreenParams();
				// 50 density-independent pixels in pixels; for example, density 2.0 gives 100 px
				// as the final width of the cancel button.
				final int originalWidth = (int) (50 * MianApp.mScreenDensity);
				final ViewGroup.LayoutParams lpSearch = mTxtSearchCancel.getLayoutParams();
				// 动画
				ValueAnimator anim = ValueAnimator.ofInt(0, originalWidth).setDuration(200);
				anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public void onAnimationUpdate(ValueAnimator valueAnimator) {
						// Each frame writes the animated width back into the layout params, so the
						// cancel button grows from 0 to originalWidth over 200 ms.
						int width = (Integer) valueAnimator.getAnimatedValue();
						lpSearch.width = width;
						mTxtSearchCancel.setLayoutParams(lpSearch);
					}
				});
				anim.start();
			}
		});
		mTxtSearchCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doDismissSearchLayout();
			}
		});
		final List<FriendBean> listSearchResult = new ArrayList<FriendBean>();
		final ChooseFriendAdapter searchResultAdapter = new ChooseFriendAdapter(mActivityThis);
		mListViewSearchResult.setAdapter(searchResultAdapter);
		mListViewSearchResult.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row id, not the position, is used as the adapter index, so this relies on
				// the adapter's item id matching its data index.
				int pos = (int) id;
				FriendBean bean = (FriendBean) searchResultAdapter.getItem(pos);
				if (bean != null) {
					if (mMutiChooseSwitch) {
						// The pick goes to both adapters, so it stays in the main list after the
						// search closes.
						searchResultAdapter.addMutiSelected(bean);
						((ChooseFriendAdapter) mAdapter).addMutiSelected(bean);
					} else {
						searchResultAdapter.addSingleSelected(bean);
						((ChooseFriendAdapter) mAdapter).addSingleSelected(bean);
					}
					// The OK button shows as "nothing chosen" only while the main selection is
					// empty.
					mTxtOk.setSelected(((ChooseFriendAdapter) mAdapter).getSelected().size() <= 0);
					// The cancel button reads OK while the search list has a pick, but its click
					// still only closes the search; picks already live in the main adapter.
					mTxtSearchCancel.setText((searchResultAdapter.getSelected().size() > 0) ? R.string.ok
							: R.string.cancel);
				}
			}
		});
		mEditSearch.addTextChangedListener(new TextWatcherAdapter() {
			@Override
			public void afterTextChanged(Editable edit) {
				int start = mEditSearch.getSelectionStart();
				mEditSearch.setSelection(start);
				String content = edit.toString();
				// An empty query or no loaded users hides the results and clears only the search
				// selection; main picks stay.
				if (TextUtils.isEmpty(content) || MianUtil.isListEmpty(mUsers)) {
					searchResultAdapter.clearSelected();
					mListViewSearchResult.setVisibility(View.GONE);
				} else {
					listSearchResult.clear();
					for (FriendBean bean : mUsers) {
						// Plain case-sensitive substring match on name or phone; for example,
						// "138" matches any phone number containing 138.
						if (bean.getName().contains(content) || bean.getPhoneNumber().contains(content)) {
							listSearchResult.add(bean);
						}
					}
					if (listSearchResult.size() > 0) {
						mListViewSearchResult.setVisibility(View.VISIBLE);
						// 搜索列表
						searchResultAdapter.clearAndAddData(listSearchResult);
						// Marks in the new results the main-list picks that are among them. An
						// empty main selection makes this return early.
						searchResultAdapter.addMutiSelected(mOriginalSelectedList);
					} else {
						searchResultAdapter.clearSelected();
						mListViewSearchResult.setVisibility(View.GONE);
					}
				}
				mTxtSearchCancel.setText((searchResultAdapter.getSelected().size() > 0) ? R.string.ok : R.string.cancel);
			}
		});
		// A list header scrolls with the rows and shifts every list position by one, which is why
		// clicks are indexed by id.
		mListView.addHeaderView(header);
	}

	public void doDismissSearchLayout() {
		// Only acts while the search field is open, so back press, mask tap and cancel can all
		// call it safely when search is closed.
		if (mEditSearch.getVisibility() == View.VISIBLE) {
			MianUtil.hideInputManager(mEditSearch);
			mEditSearch.setVisibility(View.GONE);
			mTxtSearch.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams lp = mTxtSearchCancel.getLayoutParams();
			lp.width = 1;
			mTxtSearchCancel.setLayoutParams(lp);
			lp = mTitleBar.getLayoutParams();
			lp.height = mTitleBarHeight;
			mTitleBar.setLayoutParams(lp);
			// 隐藏搜索列表
			mListViewSearchResult.setVisibility(View.GONE);
			mSearchMask.setVisibility(View.GONE);
			// Clearing the text fires afterTextChanged with empty content, which clears the search
			// selection and hides the result list.
			mEditSearch.setText(null);
			mTxtSearchCancel.setText(R.string.cancel);
		}
	}

	/**
	 * Keeps the selection apart from the row data. Rows show their radio as selected when the
	 * selection contains an equal bean.
	 */
	public static class ChooseFriendAdapter extends BaseListAdapter<FriendBean> {
		private ArrayList<FriendBean> mListSelectedFriends = new ArrayList<FriendBean>();

		public ChooseFriendAdapter(Activity activity) {
			super(activity);
		}

		public ArrayList<FriendBean> getSelected() {
			return mListSelectedFriends;
		}

		public void clearSelected() {
			if (mListSelectedFriends.size() > 0) {
				mListSelectedFriends.clear();
			}
		}

		/**
		 * Single choice: the new friend replaces any earlier one. Tapping the friend already
		 * chosen does nothing and does not deselect.
		 */
		public void addSingleSelected(FriendBean friend) {
			if (mListSelectedFriends.size() == 0) {
				mListSelectedFriends.add(friend);
			} else {
				if (mListSelectedFriends.contains(friend)) {
					return;
				}
				mListSelectedFriends.clear();
				mListSelectedFriends.add(friend);
			}
			notifyDataSetChanged();
		}

		/**
		 * Toggles the friend: returns 1 when added and -1 when removed.
		 */
		public int addMutiSelected(FriendBean friend) {
			int flag = 1;
			if (mListSelectedFriends.contains(friend)) {
				mListSelectedFriends.remove(friend);
				flag = -1;
			} else {
				mListSelectedFriends.add(friend);
			}
			notifyDataSetChanged();
			return flag;
		}

		/**
		 * Replaces the selection with the given friends that are also in this adapter's data. A
		 * null or empty list leaves the current selection untouched.
		 */
		public void addMutiSelected(List<FriendBean> list) {
			if (list == null || list.size() == 0) {
				return;
			}
			mListSelectedFriends.clear();
			for (FriendBean friend : list) {
				if (mData.contains(friend)) {
					mListSelectedFriends.add(friend);
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.item_choose_to_anonymous_chat, null);
			}
			TextView txtAlpha = ViewHolder.getViewById(convertView, R.id.txt_item_choose_to_anonymous_chat_alpha);
			TextView txtName = ViewHolder.getViewById(convertView, R.id.txt_item_choose_to_anonymous_chat_name);
			ImageView imgAvatar = ViewHolder.getViewById(convertView, R.id.img_item_choose_to_anonymous_chat_avatar);
			ImageView imgRadio = ViewHolder.getViewById(convertView, R.id.img_item_choose_to_anonymous_chat_radio);
			FriendBean bean = mData.get(position);
			String name = bean.getName();
			MianUtil.displayImageAvatarRound(imgAvatar, bean.getPhotoUri());
			imgRadio.setSelected(mListSelectedFriends.contains(bean));
			String catalog = MianUtil.getFirstSpellCharacter(name);
			// Initials made only of digits are grouped under "#"; TextUtils.isDigitsOnly also
			// returns true for an empty string.
			if (TextUtils.isDigitsOnly(catalog)) {
				catalog = "#";
			}
			// A letter heading shows on the first row and wherever the initial differs from the
			// row above; initials A, A, B show headings on rows 0 and 2 only.
			if (position == 0) {
				txtAlpha.setVisibility(View.VISIBLE);
				txtAlpha.setText(catalog);
			} else {
				String lastCatalog = MianUtil.getFirstSpellCharacter(mData.get(position - 1).getName());
				if (TextUtils.isDigitsOnly(lastCatalog)) {
					lastCatalog = "#";
				}
				if (catalog.equals(lastCatalog)) {
					txtAlpha.setVisibility(View.GONE);
				} else {
					txtAlpha.setVisibility(View.VISIBLE);
					txtAlpha.setText(catalog);
				}
			}
			txtName.setText(name);
			return convertView;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open search first and only leaves the screen when no search is showing.
		if (mEditSearch != null && mEditSearch.getVisibility() == View.VISIBLE) {
			doDismissSearchLayout();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void getData() {
		showLoadingDialog();
		new SimpleTask<List<FriendBean>>() {
			@Override
			protected List<FriendBean> doInBackGround() {
				List<FriendBean> list = FriendDBHelper.getInstance().findAllAddress();
				// Filters the list on the background thread before it reaches onPostExcute.
				onPostRefreshFriends(list);
				return list;
			}

			@Override
			protected void onPostExcute(List<FriendBean> t) {
				// A null result or no local cache asks the user to pull friends from the server;
				// the loading dialog is dismissed either way.
				if (t == null || !MianUtil.isLocalCached()) {
					// 没有缓存，提示去服务器拉取数据
					showMyDialog(1027);
				} else {
					mUsers = t;
					mAdapter.clearAndAddData(mUsers);
				}
				dismissLoadingDialog();
			}
		};
	}

	/**
	 * 检查通讯录中已注册的好友，少于3个就不显示
	 * 
	 * @param list
	 */
	protected void onPostRefreshFriends(List<FriendBean> list) {
		// Registered friends are those with a non-empty user id. If fewer than three exist, they
		// are removed from the list in place; for example, 2 registered among 10 leaves 8
		// unregistered contacts.
		if (!MianUtil.isListEmpty(list)) {
			List<FriendBean> registerFriends = new ArrayList<>();
			for (FriendBean friend : list) {
				if (friend != null && !TextUtils.isEmpty(friend.getUserId())) {
					registerFriends.add(friend);
				}
			}
			if (registerFriends.size() < 3) {
				// 少于3个，不用显示
				list.removeAll(registerFriends);
			}
		}
	}

	protected void refreshFriendsIfNotCached() {
		// Uses the loading dialog that cannot be cancelled while the server fetch runs.
		showLoadingDialogNotCancelable();
		new SimpleTask<List<FriendBean>>() {
			@Override
			protected List<FriendBean> doInBackGround() {
				List<FriendBean> list = MianApp.getApi().refreshFriends();
				// Applies the same registered-friend filter to server data as to local data.
				onPostRefreshFriends(list);
				return list;
			}

			@Override
			protected void onPostExcute(List<FriendBean> t) {
				mUsers = t;
				mAdapter.clearAndAddData(mUsers);
				dismissLoadingDialogNotCancelable();
			}
		};
	}

	@Override
	protected Dialog createDialog(int id) {
		// Only builds dialog 1027 when the base class returns no dialog for this id. Its OK button
		// closes it and starts the server fetch.
		Dialog dialog = super.createDialog(id);
		if (dialog == null) {
			switch (id) {
			case 1027:
				BaseDialogView base = new BaseDialogView(this, R.string.reminder_no_user_first);
				base.setOkButtonClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissMyDialog(1027);
						refreshFriendsIfNotCached();
					}
				});
				dialog = base.getDialog();
				break;
			}
		}
		return dialog;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The position counts the search header row, so the id is used as the data index instead.
		int pos = (int) id;
		FriendBean bean = (FriendBean) mAdapter.getItem(pos);
		if (bean != null) {
			if (mMutiChooseSwitch) {
				((ChooseFriendAdapter) mAdapter).addMutiSelected(bean);
			} else {
				((ChooseFriendAdapter) mAdapter).addSingleSelected(bean);
			}
			// Same rule as in the search list: the OK button shows as "nothing chosen" while the
			// selection is empty.
			mTxtOk.setSelected(((ChooseFriendAdapter) mAdapter).getSelected().size() <= 0);
		}
	}

	public void doOk() {
		if (mTxtOk.isSelected()) {
			MianUtil.showToast(R.string.no_selected_user);
		} else {
			List<FriendBean> list = ((ChooseFriendAdapter) mAdapter).getSelected();
			// Only the first selected friend opens a chat, even in multi-choice mode; a bean type
			// of 1 sets the last flag.
			if (list.size() > 0) {
				FriendBean bean = list.get(0);
				MianUtil.startActivityChat(mActivityThis, bean, true, (bean.getType() == 1));
				finish("BC_FINISH_ACTIVITY_CHTAT_FROM_PROFILE");
			}
		}
	}

	@Override
	public int getAlphaIndex(String s) {
		// Finds the first user whose initial, with digit-only initials counted as "#", starts with
		// s by scanning mUsers in order. Returns -1 when there is no match or mUsers is null.
		if (mUsers != null) {
			int size = mUsers.size();
			for (int i = 0; i < size; i++) {
				String start = MianUtil.getFirstSpellCharacter(mUsers.get(i).getName());
				if (TextUtils.isDigitsOnly(start)) {
					start = "#";
				}
				if (start.startsWith(s)) {
					return i;
				}
			}
			return -1;
		} else {
			return -1;
		}
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_choose_anonymous_chat;
	}
}
