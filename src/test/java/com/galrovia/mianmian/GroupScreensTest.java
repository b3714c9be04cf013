package com.galrovia.mianmian;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.galrovia.mianmian.activity.group.ActivityChatFromGroupComversation;
import com.galrovia.mianmian.activity.group.ActivityChatFromGroupList;
import com.galrovia.mianmian.activity.group.ActivityChooseAnonymousChatGroup;
import com.galrovia.mianmian.activity.group.ActivityGroupComplain;
import com.galrovia.mianmian.activity.group.ActivityGroupInfo;
import com.galrovia.mianmian.activity.group.ActivityGroupInfoTa;
import com.galrovia.mianmian.activity.group.ActivityGroupList;
import com.galrovia.mianmian.activity.group.ActivityJoinGroupFromH5;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The group feature is closed in this version: each group screen closes itself when started. */
@RunWith(RobolectricTestRunner.class)
public class GroupScreensTest {

	@Test
	public void groupScreensCloseAtStart() {
		TestSupport.login("13811112222");
		for (Class<? extends Activity> screen : java.util.List.of(ActivityChatFromGroupComversation.class,
				ActivityChatFromGroupList.class, ActivityChooseAnonymousChatGroup.class, ActivityGroupComplain.class,
				ActivityGroupInfo.class, ActivityGroupInfoTa.class, ActivityGroupList.class, ActivityJoinGroupFromH5.class)) {
			assertTrue(screen.getSimpleName(), Robolectric.buildActivity(screen).setup().get().isFinishing());
		}
	}
}
