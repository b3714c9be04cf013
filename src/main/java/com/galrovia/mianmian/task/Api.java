/*
 * Wraps the app's server endpoints, each sent as a form-encoded HTTP POST and answered with JSON
 * text. callApi is the single transport: it takes a parameter map whose "method" entry picks the
 * endpoint path, and it always returns a string, substituting a JSON error body when the network
 * is down, the call times out or fails, or the status is not 200. Each public method fills that
 * map, usually adding the session user id and token, and wraps the reply in a result bean. On
 * success, many methods then bring local state into line: the FriendDBHelper, UserDBHelper,
 * GroupMemberDBHelper, GroupMessageDBHelper and conversation tables, the session, and
 * RongYunController's conversation manager. They also send broadcasts so screens can refresh.
 * Friend rows are moved between type codes such as 1, 3 and 4 by matching on phone number plus the
 * current type.
 */
package com.galrovia.mianmian.task;

import android.content.ContentValues;
import android.content.Intent;
import android.text.TextUtils;

import com.galrovia.mianmian.MianApp;
import com.galrovia.mianmian.bean.AddFriendResultBean;
import com.galrovia.mianmian.bean.CheckUpdateResultBean;
import com.galrovia.mianmian.bean.ConversationBean;
import com.galrovia.mianmian.bean.FriendBean;
import com.galrovia.mianmian.bean.GroupBean;
import com.galrovia.mianmian.bean.GroupEditResultBean;
import com.galrovia.mianmian.bean.GroupMemberBean;
import com.galrovia.mianmian.bean.GroupMessageBean;
import com.galrovia.mianmian.bean.MessageBean;
import com.galrovia.mianmian.bean.MyGroupRole;
import com.galrovia.mianmian.bean.NormalResultBean;
import com.galrovia.mianmian.bean.SaveMessageResultBean;
import com.galrovia.mianmian.bean.UserBean;
import com.galrovia.mianmian.database.ConversationDBHelper;
import com.galrovia.mianmian.database.FriendDBHelper;
import com.galrovia.mianmian.database.GroupMemberDBHelper;
import com.galrovia.mianmian.database.GroupMessageDBHelper;
import com.galrovia.mianmian.database.MessageDBHelper;
import com.galrovia.mianmian.database.UserDBHelper;
import com.galrovia.mianmian.session.Session;
import com.galrovia.mianmian.util.Logger;
import com.galrovia.mianmian.util.MianUtil;
import com.galrovia.mianmian.util.rongyun.RongYunController;
import com.igexin.sdk.PushManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Api has no instance fields, only the timeout constant, so any number of instances can be
 * created; every request builds its own HttpClient.
 */
public class Api {
    /** 连接超时设置 */
    private final static int REQUEST_TIMEOUT = 30000;

    // 调用Server接口，返回字符串类型数据
    public String callApi(Map<String, String> map) {
        // The offline case returns a JSON body with state "0" instead of throwing, so every caller
        // can feed the result straight into a result bean, whatever went wrong.
        if (!MianUtil.isNetworkConnected()) {
            return "{\"state\":\"0\",\"msg\":\"网络未连接\"}";
        }
        // Returned for a non-200 status, a protocol error, an IO error or any other exception;
        // only a connect timeout gets its own message.
        String errorStr = "{\"state\":\"0\",\"msg\":\"出错了\"}";

        try {
            List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            String method = "";
            // With a null map nothing is sent: the POST goes to the bare base URL with an empty
            // body.
            if (map != null) {
                method = map.get("method");
                if (TextUtils.isEmpty(method)) {
                    method = "";
                }
                // The "method" entry names the endpoint path, so it is removed here to keep it out
                // of the form body. This changes the caller's map, which no longer holds "method"
                // after the call.
                map.remove("method");
                Set<String> keys = map.keySet();
                for (String key : keys) {
                    params.add(new BasicNameValuePair(key, map.get(key)));
                }
            }

            // The "mianmian.server" system property, when set, overrides the base URL; otherwise
            // MianApp.mIsTest picks between two built-in hosts. The path is appended with no
            // separator, so the base must end in "/". For example, method "Index/login" becomes
            // the base followed by "Index/login".
            String serverUrl = System.getProperty("mianmian.server", MianApp.mIsTest ? "http://203.0.113.10/"
                    : "http://service.api.example/");
            final String url = serverUrl + method;
            HttpPost post = new HttpPost(url);
            HttpEntity entity = new UrlEncodedFormEntity(params, HTTP.UTF_8);
            post.setEntity(entity);
            // A fresh client per call, with REQUEST_TIMEOUT (30000 ms) applied to both the
            // connection attempt and each socket read, so a stalled server fails after about 30
            // seconds per phase.
            HttpClient httpClient = new DefaultHttpClient();
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.CONNECTION_TIMEOUT, REQUEST_TIMEOUT);
            httpClient.getParams().setParameter(
                    CoreConnectionPNames.SO_TIMEOUT, REQUEST_TIMEOUT);
            HttpResponse httpResponse = httpClient.execute(post);

            // Only status 200 returns the server's body, decoded as UTF-8; any other status falls
            // through to errorStr.
            if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(httpResponse.getEntity(),
                        HTTP.UTF_8);
                Logger.i(result);

                return result;
            }
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            return "{\"state\":\"0\",\"msg\":\"连接超时\"}";

        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return errorStr;
    }

    // 发送注册验证码
    public NormalResultBean sendRegisterCode(String phoneNumber) {
        // Sends only the phone number to the register-code endpoint, with no session fields, since
        // no user is logged in yet.
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_telephone", phoneNumber);
        map.put("method", "Index/sendRegisterCode");
        String exeResult = callApi(map);

        return new NormalResultBean(exeResult);
    }

    // 发送忘记密码验证码
    public NormalResultBean sendForgetCode(String phoneNumber) {
        // Same shape as sendRegisterCode, but targets the forgotten-password code endpoint.
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_telephone", phoneNumber);
        map.put("method", "Index/sendForgetCode");
        String exeResult = callApi(map);
        return new NormalResultBean(exeResult);
    }

    // 手机注册
    public UserBean register(Map<String, String> map) {
        // The push SDK client id is sent with the caller's registration fields so the server can
        // address pushes to this device. The caller's map is changed: the two keys are added here,
        // and callApi then removes "method".
        final String pushClientId = PushManager.getInstance().getClientid(
                MianApp.getApp());
        map.put("user_getui_cid", pushClientId);
        map.put("method", "Index/register");
        String exeResult = callApi(map);
        UserBean result = new UserBean(exeResult);
        // Only a state of 1 leads to importing message history; any other state returns the bean
        // untouched.
        if (result.getState() == 1) {
            String myPhone = result.getUser_telephone();
            String myId = result.getUser_id();

            // The raw reply is parsed a second time, because user_history_conversation is read
            // here instead of from UserBean. Each entry becomes a local anonymous conversation
            // together with its messages.
            JSONObject obj = MianUtil.getJsonObject(exeResult);
            JSONArray hcArray = obj.optJSONArray("user_history_conversation");
            if (hcArray != null) {
                final int length = hcArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject con = hcArray.optJSONObject(i);
                    if (con != null) {
                        String sid = con.optString("send_user_id");
                        String sendPhone = MianUtil.getString(con
                                .optString("send_user_telephone"));
                        // An entry is skipped when the sender id or either phone is empty, or when
                        // the sender phone equals the user's own, so no conversation is created
                        // with oneself.
                        if (!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(myPhone)
                                && !TextUtils.isEmpty(sendPhone)
                                && !myPhone.equals(sendPhone)) {
                            // The conversation id joins both phones. With own phone "111" and
                            // sender "222" it is "phone_111_222", and every imported message gets
                            // the same id.
                            String cid = "phone_" + myPhone + "_" + sendPhone;
                            ConversationBean conversation = new ConversationBean();
                            conversation.setTarget_user_id(sid);
                            conversation.setType(2);
                            conversation.setConversation_id(cid);
                            conversation.setConversation_title("匿名陌生人");
                            conversation.setIs_new(1);

                            // Elements that are not objects are skipped, so msgList can end up
                            // shorter than cLength.
                            JSONArray contentArray = con.optJSONArray("send_conversation");
                            if (contentArray != null) {
                                int cLength = contentArray.length();
                                if (cLength > 0) {
                                    List<MessageBean> msgList = new ArrayList<MessageBean>();
                                    for (int m = 0; m < cLength; m++) {
                                        JSONObject contentObj = contentArray.optJSONObject(m);
                                        if (contentObj != null) {
                                            MessageBean msg = new MessageBean();
                                            msg.setContent(MianUtil.getString(contentObj
                                                    .optString("send_conversation_content")));
                                            msg.setTime(MianUtil.getTimeMillisconds(contentObj
                                                    .optString("send_conversation_timestamp")));
                                            msg.setConversation_id(cid);
                                            msg.setSender_user_id(sid);
                                            msgList.add(msg);
                                        }
                                    }
                                    // The last parsed message, in server order, supplies the
                                    // preview text and time. Both total and unread counts are set
                                    // to the number of parsed messages, so a history of 3 messages
                                    // shows 3 unread.
                                    int size = msgList.size();
                                    if (size > 0) {
                                        MessageBean msg = msgList.get(size - 1);
                                        conversation.setLast_content(msg.getContent());
                                        conversation.setLast_time(MianUtil.getLong(msg.getTime()));
                                        conversation.setTotal_count(size);
                                        conversation.setUnread_cont(size);
                                        // The conversation and its messages are stored only when
                                        // at least one message parsed. Both are written under
                                        // myId, the id from the reply, rather than the session's
                                        // id.
                                        ConversationDBHelper.getInstance().addMy(conversation, myId);
                                        MessageDBHelper.getInstance().addMy(msgList, myId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    // 登录
    public UserBean login(String phone, String pwd) {
        // Sends the password with the device id from MianUtil.getImei and the push client id. No
        // local state is touched; the caller handles the UserBean.
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_telephone", phone);
        map.put("user_password", pwd);
        map.put("user_telephone_id", MianUtil.getImei());
        final String pushClientId = PushManager.getInstance().getClientid(
                MianApp.getApp());
        map.put("user_getui_cid", pushClientId);
        map.put("method", "Index/login");
        String exeResult = callApi(map);
        return new UserBean(exeResult);
    }

    // 重新设置密码
    public UserBean resetPassword(String user_telephone, String user_new_password,
                                  String user_forget_code) {
        // Needs the code sent by sendForgetCode and returns the server's user data as a UserBean.
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_telephone", user_telephone);
        map.put("user_new_password", user_new_password);
        map.put("user_forget_code", user_forget_code);
        map.put("method", "Index/resetPassword");
        String exeResult = callApi(map);
        return new UserBean(exeResult);

    }

    // 发送给未注册用户邀请URL
    public NormalResultBean sendToUnregister(String target_user_telephone,
                                             String target_content) {
        // Asks the server to send target_content to a phone number that is not registered; the
        // result is returned as-is.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("target_user_telephone", target_user_telephone);
        params.put("target_content", target_content);
        params.put("method", "User/sendToUnregister");
        String exeResult = callApi(params);
        return new NormalResultBean(exeResult);
    }

    /** 获取好友列表 */
    public List<FriendBean> getFriendsFromServer(boolean... isAddFriend) {
        // Downloads the whole friend list and replaces every stored non-local friend row with it.
        // It returns the address-type friends read back from the database, an empty list when the
        // server list is empty, or null when the state check or JSON parsing fails.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("method", "User/getUserFriendList");
        String exeResult_friendlist = callApi(params);
        NormalResultBean resultBean = new NormalResultBean(exeResult_friendlist);
        if (resultBean.getState()) {
            try {
                JSONObject result = new JSONObject(exeResult_friendlist);
                List<FriendBean> list = new ArrayList<FriendBean>();
                FriendBean bean = null;
                // Four arrays are read in turn, each tagged with its FriendType: address,
                // not-address, black, then hidden. A missing array or a non-object element is
                // skipped.
                JSONArray friends = result.optJSONArray("address_friend_users");
                int length = 0;
                if (friends != null) {
                    length = friends.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject obj = friends.optJSONObject(i);
                        if (obj != null) {
                            bean = new FriendBean(obj.toString(), FriendBean.FriendType.ADDRESS);
                            list.add(bean);
                        }
                    }
                }
                friends = result.optJSONArray("not_address_friend_users");
                if (friends != null) {
                    length = friends.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject obj = friends.optJSONObject(i);
                        if (obj != null) {
                            bean = new FriendBean(obj.toString(), FriendBean.FriendType.NOT_ADDRESS);
                            list.add(bean);
                        }
                    }
                }
                friends = result.optJSONArray("user_black_friend_list");
                if (friends != null) {
                    length = friends.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject obj = friends.optJSONObject(i);
                        if (obj != null) {
                            bean = new FriendBean(obj.toString(),
                                    FriendBean.FriendType.BLACK);
                            list.add(bean);
                        }
                    }
                }
                friends = result.optJSONArray("user_hidden_friend_list");
                if (friends != null) {
                    length = friends.length();
                    for (int i = 0; i < length; i++) {
                        JSONObject obj = friends.optJSONObject(i);
                        if (obj != null) {
                            bean = new FriendBean(obj.toString(),
                                    FriendBean.FriendType.HIDE);
                            list.add(bean);
                        }
                    }
                }

                List<FriendBean> sortedList;
                // An empty server list leaves the database untouched, skips the cache flag and
                // broadcast below, and returns the empty list.
                if (list.size() > 0) {
                    // 排序
                    sortedList = MianUtil.sortFriend(list);
                    FriendDBHelper helper = FriendDBHelper.getInstance();
                    // Deleting before adding keeps only the server's copy of each non-local row,
                    // so rows removed on the server disappear locally too.
                    helper.deleteAllExceptLocal();
                    helper.addMy(sortedList);
                    // The conversation manager is given address plus black friends, so it also
                    // knows about blocked users. The list returned to the caller is then re-read
                    // as address friends only.
                    list = helper.findAllAddressAndBlack();
                    if (list != null) {
                        RongYunController.getInstance().getConversationManager().setFriendList(list);
                        list = helper.findAllAddress();
                    }
                    if (list == null) {
                        list = new ArrayList<FriendBean>();
                    }

                    // The vararg works as a flag: its value is never read, only whether any
                    // argument was passed. With no arguments, the local cache is marked as loaded.
                    // With one or more, the "added friend" broadcast goes out, but only if the
                    // cache was already loaded.
                    if (isAddFriend == null || isAddFriend.length == 0) {
                        MianUtil.setLocalCached(true);
                    } else {
                        if (MianUtil.isLocalCached()) {
                            MianApp.getApp().sendBroadcast(
                                    new Intent("BC_UPDATE_AFTER_ADD_NEW_FRIEND"));
                        }
                    }
                }

                return list;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Logger.e("获取好友数据出错");

        return null;
    }

    /** 上传本地联系人列表 */
    public boolean uploadLocalContacts(List<FriendBean> list) {
        // A null or empty list returns false without making a request.
        if (list == null || list.size() == 0) {
            Logger.e("无需上传本地联系人");
            return false;
        } else {
            // Each contact is sent as an object with its mark name and phone number, in a JSON
            // array passed as the telephone_list form field.
            JSONArray array = new JSONArray();
            for (FriendBean b : list) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("friend_user_mark_name", b.getName());
                map.put("friend_user_telephone", b.getPhoneNumber());
                array.put(new JSONObject(map));
            }

            Map<String, String> params = new HashMap<String, String>();
            params.put("user_id", Session.getUserId());
            params.put("user_token", Session.getUserToken());
            params.put("telephone_list", array.toString());
            params.put("method", "User/importTelephoneList");
            String exeResult = callApi(params);
            NormalResultBean result = new NormalResultBean(exeResult);
            final boolean isSuccess = result.getState();
            Logger.e(isSuccess ? "本地联系人上传成功" : "本地联系人上传失败");

            return result.getState();
        }
    }

    /** 获取未上传至服务端的好友 */
    public List<FriendBean> getFiendsPendingUpload() {
        FriendDBHelper helper = FriendDBHelper.getInstance();
        List<FriendBean> list = helper.findAllAddressAndBlack();
        // Contacts read from phone and SIM, minus those already stored as address or black
        // friends. removeAll uses FriendBean.equals. A null contact read gives an empty list, and
        // a null database read leaves every contact in the result.
        List<FriendBean> listNew = MianUtil.getContactsFromPhoneAndSim(false);
        List<FriendBean> dest = new ArrayList<FriendBean>();
        if (listNew != null) {
            dest.addAll(listNew);
            if (list != null) {
                dest.removeAll(list);
            }
        }
        return dest;
    }

    /** 获取黑名单用户列表 */
    public List<FriendBean> getBlacklist() {
        // Fetches blocked users and, when they differ from the stored black rows, rewrites the
        // friend table. It returns the sorted list, an empty list when none came back, or null
        // when the state check fails.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("method", "User/getBlackUserList");
        String exeResult = callApi(params);
        NormalResultBean bean = new NormalResultBean(exeResult);
        List<FriendBean> list = null;
        if (bean.getState()) {
            JSONObject obj = MianUtil.getJsonObject(exeResult);
            list = new ArrayList<FriendBean>();
            int length = 0;
            JSONArray array = obj.optJSONArray("black_users");
            String json;
            FriendBean b;
            if (array != null) {
                length = array.length();
                for (int i = 0; i < length; i++) {
                    // optString(i) hands the element's JSON text to FriendBean, so each entry is
                    // parsed by the bean itself.
                    json = array.optString(i);
                    b = new FriendBean(json, FriendBean.FriendType.BLACK);
                    list.add(b);
                }
            }

            // length is the raw array size, so this step runs whenever the server listed at least
            // one entry.
            if (length > 0) {
                list = MianUtil.sortFriend(list);
                FriendDBHelper helper = FriendDBHelper.getInstance();
                List<FriendBean> all = helper.findAllExceptLocal();
                // With no stored non-local friends, nothing is written, so the black list is kept
                // only when a friend list already exists.
                if (!MianUtil.isListEmpty(all)) {
                    List<FriendBean> blackFriends = helper.findAllBlack();
                    // A rewrite happens only if the stored black rows differ in count or do not
                    // contain every server entry. With 2 stored and 3 returned, the sizes differ:
                    // server entries replace their equals-matching rows in the full list, which is
                    // re-sorted and rewritten, and a broadcast goes out.
                    if (blackFriends == null || blackFriends.size() != length || !blackFriends.containsAll(list)) {
                        all.removeAll(list);
                        all.addAll(list);
                        all = MianUtil.sortFriend(all);
                        helper.deleteAllExceptLocal();
                        helper.addMy(all);
                        MianApp.getApp().sendBroadcast(new Intent("BC_UPDATE_AFTER_ADD_BLACKLIST"));
                    }
                }
            }
        }

        return list;
    }

    /** 获取未排序的黑名单用户列表 */
    public List<FriendBean> getBlacklistNoSort() {
        // Same request as getBlacklist, but it only parses. No sorting, database write or
        // broadcast.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("method", "User/getBlackUserList");
        String exeResult = callApi(params);
        NormalResultBean bean = new NormalResultBean(exeResult);
        List<FriendBean> list = null;
        if (bean.getState()) {
            Map<String, String> resultMap = MianUtil
                    .getMapFromJsonStr(exeResult);
            list = new ArrayList<FriendBean>();
            try {
                // black_users is read through a string map and parsed again. Elements must be JSON
                // objects: a bad element throws, and the list keeps the entries parsed before it.
                JSONArray array = new JSONArray(resultMap.get("black_users"));
                int length = array.length();
                String json;
                FriendBean b;
                for (int i = 0; i < length; i++) {
                    json = array.getJSONObject(i).toString();
                    b = new FriendBean(json, FriendBean.FriendType.BLACK);
                    list.add(b);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /** 设置单个用户为黑名单用户 */
    public NormalResultBean setBlackUser(String phoneNumber,
                                         boolean... updateRightNow) {
        // Blocks one user by phone number. On success, it marks the stored row blocked, tells the
        // conversation manager, and by default broadcasts.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("black_user_telephone", phoneNumber);
        params.put("method", "User/setBlackUser");
        String exeResult = callApi(params);
        NormalResultBean result = new NormalResultBean(exeResult);
        boolean updated;
        if (result.getState()) {
            FriendDBHelper helper = FriendDBHelper.getInstance();
            ContentValues values = new ContentValues();
            values.put("type", 3);
            // Sets type 3 on rows with this phone and any type above 0, so a friend of any
            // positive type can become blocked in one update.
            updated = helper.updateMy(values, "user_telephone=? AND type>?",
                    phoneNumber, "0");
            // The conversation manager and broadcast are reached only when the update reports a
            // change. A phone with no matching stored row changes nothing locally, even if the
            // server succeeded.
            if (updated) {
                RongYunController.getInstance().getConversationManager()
                        .setBlacklistByPhone(phoneNumber, true);
                // Broadcasts when no flag is passed or the first flag is true. setBlackUser(p,
                // false) updates quietly, so a caller can batch several calls and refresh once.
                if (updateRightNow == null || updateRightNow.length == 0
                        || updateRightNow[0]) {
                    MianApp.getApp().sendBroadcast(
                            new Intent("BC_UPDATE_AFTER_ADD_BLACKLIST"));
                }
            }
        }

        return result;
    }

    /** 设置多个用户为黑名单用户 */
    public List<FriendBean> setBlackUserList(List<FriendBean> list) {
        // Blocks many users in one request, keyed by phone number. It returns the caller's list
        // with failed phones removed, or null when the call fails. The list must not be null,
        // because it is iterated at once.
        JSONArray array = new JSONArray();
        Map<String, String> map;
        for (FriendBean b : list) {
            map = new HashMap<String, String>();
            map.put("friend_user_telephone", b.getPhoneNumber());
            array.put(new JSONObject(map));
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("black_user_list", array.toString());
        params.put("method", "User/setBlackUserList");
        String exeResult = callApi(params);
        NormalResultBean result = new NormalResultBean(exeResult);
        if (result.getState()) {
            JSONObject obj = MianUtil.getJsonObject(exeResult);
            // error_list names phones the server did not block. They are turned into phone-only
            // beans so they can be subtracted from the caller's list.
            JSONArray errArray = obj.optJSONArray("error_list");
            if (errArray != null) {
                int length = errArray.length();
                if (length > 0) {
                    List<FriendBean> errList = new ArrayList<FriendBean>();
                    JSONObject errObj;
                    String phone;
                    FriendBean friend;
                    for (int i = 0; i < length; i++) {
                        errObj = errArray.optJSONObject(i);
                        if (errObj != null) {
                            phone = errObj.optString("friend_user_telephone");
                            if (!TextUtils.isEmpty(phone)) {
                                friend = new FriendBean();
                                friend.setPhoneNumber(phone);
                                errList.add(friend);
                            }
                        }
                    }
                    // This changes the caller's list. The error beans carry only a phone number,
                    // so which entries are dropped depends on FriendBean.equals.
                    list.removeAll(errList);
                }
            }
            // Only rows still of type 1 move to type 3, one update per phone. If every phone
            // failed, the empty list is returned with no database change or broadcast.
            if (list.size() > 0) {
                FriendDBHelper helper = FriendDBHelper.getInstance();
                ContentValues values = new ContentValues();
                values.put("type", 3);
                for (FriendBean friend : list) {
                    helper.updateMy(values, "user_telephone=? AND type=?",
                            friend.getPhoneNumber(), "1");
                }
                MianApp.getApp().sendBroadcast(
                        new Intent("BC_UPDATE_AFTER_ADD_BLACKLIST"));

                return list;
            }
        } else {
            // On failure, null replaces the list, telling callers apart from the empty list
            // returned when all phones failed.
            list = null;
        }

        return list;
    }

    /** 删除黑名单用户 */
    public NormalResultBean deleteBlackFriend(FriendBean friend) {
        // Unblocks a user: on success, the stored row goes from type 3 back to 1, a broadcast is
        // sent, and the conversation manager clears the block flag.
        final String phoneNumber = friend.getPhoneNumber();
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("black_user_telephone", phoneNumber);
        params.put("method", "User/deleteBlackFriend");
        String exeResult = callApi(params);
        NormalResultBean result = new NormalResultBean(exeResult);
        if (result.getState()) {
            FriendDBHelper helper = FriendDBHelper.getInstance();
            ContentValues values = new ContentValues();
            values.put("type", 1);
            // Only a row currently of type 3 is changed. The broadcast and the conversation
            // manager call still run even if no row matched.
            helper.updateMy(values, "user_telephone=? AND type=?", phoneNumber,
                    "3");
            MianApp.getApp().sendBroadcast(
                    new Intent("BC_UPDATE_AFTER_ADD_BLACKLIST"));

            RongYunController.getInstance().getConversationManager()
                    .setBlacklistByPhone(phoneNumber, false);
        }

        return result;
    }

    /**
     * 获取别人的个人信息
     */
    public UserBean getUserInfo(String target_user_id) {
        // An empty id returns null without a network call.
        if (TextUtils.isEmpty(target_user_id)) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("other_user_id", target_user_id);
        params.put("method", "User/getUserInfo");
        String exeResult = callApi(params);
        // The user's own profile is returned but not cached. Other users' profiles replace any
        // cached row for that id: delete first, then add, so exactly one row remains.
        final boolean isSelf = target_user_id.equals(Session.getUserId());
        UserBean user = new UserBean(exeResult, false);
        if (user.getState() == 1) {
            if (!isSelf) {
                UserDBHelper helper = UserDBHelper.getInstance();
                helper.deleteMy("user_id=?", target_user_id);
                helper.addMy(user);
            }
        } else {
            // Any state other than 1 gives null, so callers cannot tell a failed request from a
            // missing user.
            user = null;
        }

        return user;
    }

    /**
     * 更新个人信息
     */
    public NormalResultBean updateUserInfo(Map<String, String> map) {
        // Sends the caller's profile fields with the session credentials added to the same map.
        map.put("user_id", Session.getUserId());
        map.put("user_token", Session.getUserToken());
        map.put("method", "User/updateUserInfo");
        String exeResult = callApi(map);
        NormalResultBean bean = new NormalResultBean(exeResult);
        if (bean.getState()) {
            // After success, the map holds only the caller's own fields again, since callApi
            // already removed "method". On failure, user_id and user_token stay in the map.
            map.remove("user_id");
            map.remove("user_token");
        }

        return bean;
    }

    /**
     * 获取新增好友列表
     */
    public List<FriendBean> getNewFriendList() {
        // Fetches newly added friends and merges them into the stored friend rows when they differ
        // from the stored registered friends. It returns them sorted by register time, an empty
        // list when there are none, or null when the state check fails.
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", Session.getUserId());
        map.put("user_token", Session.getUserToken());
        map.put("method", "User/getNewFriendList");
        String exeResult = callApi(map);
        NormalResultBean bean = new NormalResultBean(exeResult);
        List<FriendBean> newAddList;
        if (bean.getState()) {
            newAddList = new ArrayList<FriendBean>();
            int size = 0;
            try {
                JSONObject obj = new JSONObject(exeResult);
                JSONArray array = obj.optJSONArray("new_friend_users");
                String json;
                FriendBean b;
                if (array != null) {
                    // size is set to the array length before the loop. If a non-object element
                    // throws midway, size stays positive and the entries parsed so far still go
                    // through the merge below.
                    size = array.length();
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            json = array.getJSONObject(i).toString();
                            b = new FriendBean(json, FriendBean.FriendType.NEW_ADD);
                            newAddList.add(b);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (size > 0) {
                List<FriendBean> list = MianUtil
                        .sortFriendsByRegisterTime(newAddList);
                FriendDBHelper helper = FriendDBHelper.getInstance();
                List<FriendBean> all = helper.findAllExceptLocal();
                // With no stored non-local friends, nothing is written.
                if (!MianUtil.isListEmpty(all)) {
                    List<FriendBean> registerFriends = helper
                            .findAllRegisterFriends();
                    // The check compares against findAllRegisterFriends using the raw array size.
                    // A count mismatch or a missing entry triggers a full sorted rewrite of the
                    // non-local rows and the "added friend" broadcast.
                    if (registerFriends == null
                            || registerFriends.size() != size
                            || !registerFriends.containsAll(list)) {
                        all.removeAll(list);
                        all.addAll(list);
                        all = MianUtil.sortFriend(all);
                        helper.deleteAllExceptLocal();
                        helper.addMy(all);
                        MianApp.getApp().sendBroadcast(
                                new Intent("BC_UPDATE_AFTER_ADD_NEW_FRIEND"));
                    }
                }

                return list;
            }
            // Reached when the array is missing or empty; returns the empty list.
            return newAddList;
        }
        Logger.e("获取新增好友失败");

        return null;
    }

    /**
     * 发送用户反馈信息
     *
     * @param content :反馈内容
     */
    public NormalResultBean sendSuggest(String content) {
        // Sends feedback text with the session credentials; no local effect.
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", Session.getUserId());
        map.put("user_token", Session.getUserToken());
        map.put("content", content);
        map.put("method", "User/sendSuggest");
        String exeResult = callApi(map);
        return new NormalResultBean(exeResult);
    }

    /**
     * 修改用户密码
     *
     * @param old_user_password :原密码
     * @param new_user_password :新密码
     */
    public NormalResultBean changeUserPassword(String old_user_password,
                                               String new_user_password) {
        // The server checks the old password; the bean is returned without changing the session.
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", Session.getUserId());
        map.put("user_token", Session.getUserToken());
        map.put("old_user_password", old_user_password);
        map.put("new_user_password", new_user_password);
        map.put("method", "User/changeUserPassword");
        String exeResult = callApi(map);
        return new NormalResultBean(exeResult);
    }

    /**
     * 修改好友/黑名单好友备注名
     *
     * @param toId 好友手机号
     * @param name 新备注名
     */
    public NormalResultBean updateFriendUserMarkName(String toId, String name) {
        // On success, the stored name is changed for every row with this phone, whatever its type.
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", Session.getUserId());
        map.put("user_token", Session.getUserToken());
        map.put("friend_user_telephone", toId);
        map.put("friend_user_new_mark_name", name);
        map.put("method", "User/updateFriendUserMarkName");
        String exeResult = callApi(map);
        NormalResultBean bean = new NormalResultBean(exeResult);
        if (bean.getState()) {
            FriendDBHelper helper = FriendDBHelper.getInstance();
            ContentValues values = new ContentValues();
            values.put("user_name", name);
            helper.updateMy(values, "user_telephone=?", toId);
            // The table is re-read, re-sorted and rewritten so the new name sits in its sorted
            // position. The delete removes every row whose type is not 0, the same rows
            // findAllExceptLocal returned, so nothing is duplicated.
            List<FriendBean> list = helper.findAllExceptLocal();
            list = MianUtil.sortFriend(list);
            helper.deleteMy("type<>?", "0");
            helper.addMy(list);
            MianApp.getApp().sendBroadcast(
                    new Intent("BC_UPDATE_CONTACT_AFTER_REMARK"));
        }

        return bean;
    }

    /**
     * 修改本地联系人备注名
     */
    public NormalResultBean changeFriendAddress(String phoneNumber, String newName) {
        // Renames a contact on the server. The local list is then refreshed by a full download
        // instead of an in-place edit.
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", Session.getUserId());
        map.put("user_token", Session.getUserToken());
        map.put("friend_user_telephone", phoneNumber);
        map.put("friend_user_mark_name", newName);
        map.put("method", "User/changeFriendAddress");
        String exeResult = callApi(map);
        NormalResultBean bean = new NormalResultBean(exeResult);
        if (bean.getState()) {
            // Calling getFriendsFromServer with no arguments also marks the local cache as loaded.
            // A network failure here does not change the returned bean.
            getFriendsFromServer();
            MianApp.getApp().sendBroadcast(
                    new Intent("BC_UPDATE_CONTACT_AFTER_REMARK"));
        }

        return bean;
    }

    /**
     * TOKEN登录
     */
    public UserBean tokenLogin(String token) {
        // Logs in with a saved token plus the device id, sent as user_udid, with no password.
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_token", token);
        map.put("user_udid", MianUtil.getImei());
        map.put("method", "Index/tokenLogin");
        String exeResult = callApi(map);
        return new UserBean(exeResult);
    }

    /**
     * 修改用户头像
     *
     * @param user_head_image_url :又拍云的头像URL
     */
    public NormalResultBean updateUserHeadImage(String user_head_image_url) {
        // The server receives the image URL, which the caller has already uploaded, not the image
        // itself.
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_id", Session.getUserId());
        map.put("user_token", Session.getUserToken());
        map.put("upyun_head_url", user_head_image_url);
        map.put("method", "User/updateUserHeadImage");
        String exeResult = callApi(map);
        final NormalResultBean bean = new NormalResultBean(exeResult);
        if (bean.getState()) {
            // The session avatar is updated only after the server accepts it. The broadcast's
            // "update_user_avatar" extra tells receivers that the avatar changed.
            Session.setUserAvatarUrl(user_head_image_url);
            Intent intent = new Intent("BC_UPDATE_AFTER_UPDATE_USER_PROFILE");
            intent.putExtra("update_user_avatar", true);
            MianApp.getApp().sendBroadcast(intent);
        }

        return bean;
    }

    /** 更新版本信息 */
    public CheckUpdateResultBean checkUpdate() {
        // Needs no session fields; CheckUpdateResultBean parses the reply.
        Map<String, String> map = new HashMap<String, String>();
        map.put("method", "Index/androidUpdate");
        String exeResult = callApi(map);

        return new CheckUpdateResultBean(exeResult);
    }

    /**
     * 刷新好友列表
     */
    public List<FriendBean> refreshFriends() {
        // Unless the import status is -1, contacts not yet on the server are uploaded first so the
        // fetch below includes them. The upload result is ignored.
        if (MianApp.mAllowImportNewPhoneContactStatus != -1) {
            List<FriendBean> listPending = getFiendsPendingUpload();
            uploadLocalContacts(listPending);
        }
        return getFriendsFromServer();
    }

    // 举报用户
    public NormalResultBean reportUser(String user_id) {
        // Reports another user by id; nothing local changes.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("complain_user_id", user_id);
        params.put("method", "User/complainUser");
        String exeResult = callApi(params);
        return new NormalResultBean(exeResult);
    }

    // 创建群组
    public String buildGroup(String group_name,
                             List<FriendBean> targetMemList, String rongyun_group_id) {
        // Members are sent as an array of phone-only objects. The group's chat-service id is made
        // by the caller and stored by the server with the new group.
        JSONArray array = new JSONArray();
        Map<String, String> map;
        for (FriendBean b : targetMemList) {
            map = new HashMap<String, String>();
            map.put("user_telephone", b.getPhoneNumber());
            array.put(new JSONObject(map));
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("group_name", group_name);
        // Every group created here is sent as public ("1").
        params.put("group_is_public", "1");
        params.put("group_member_list", array.toString());
        params.put("group_rongyun_group_id", rongyun_group_id);
        params.put("method", "Group/buildGroup");
        // The raw reply string is returned, so the caller does its own parsing.
        return callApi(params);
    }

    /**
     * 修改群名称
     */
    public GroupEditResultBean updateGroupName(String group_id, String group_name) {
        // Sends a map containing only group_name; the shared updater fills in the rest.
        Map<String, String> params = new HashMap<String, String>();
        params.put("group_name", group_name);
        return updateGroupInfo(group_id, params);
    }

    /**
     * 修改群头像
     *
     * @param head_image URL
     */
    public GroupEditResultBean updateGroupAvatar(String group_id, String head_image) {
        // Sends a map containing only group_head_image.
        Map<String, String> params = new HashMap<String, String>();
        params.put("group_head_image", head_image);
        return updateGroupInfo(group_id, params);
    }

    /**
     * 更新群信息（群名称，群头像）
     *
     * @param params   group_name,group_head_image
     */
    public GroupEditResultBean updateGroupInfo(String group_id, Map<String, String> params) {
        // The session fields, group id and method are added to the caller's map, which can
        // therefore carry several fields in one request.
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("group_id", group_id);
        params.put("method", "Group/updateGroupInfo");
        String exeResult = callApi(params);
        return new GroupEditResultBean(exeResult);
    }

    /**
     * 删除群成员
     */
    public NormalResultBean removeMember(GroupBean group, GroupMemberBean mem) {
        // Removes one member, who is sent in a one-element array of phone-only objects.
        JSONArray array = new JSONArray();
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_telephone", mem.getUser_tetephone());
        array.put(new JSONObject(map));

        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("group_id", group.getGroup_id());
        params.put("group_member_remove_list", array.toString());
        params.put("method", "Group/removeMember");
        String exeResult = callApi(params);
        NormalResultBean bean = new NormalResultBean(exeResult);
        if (bean.getState()) {
            // Locally, the member row is matched on the group's chat-service id in the group_id
            // column, while the server request used getGroup_id().
            GroupMemberDBHelper.getInstance()
                    .deleteMy("group_id=? AND user_id=?",
                            group.getGroup_rongyun_group_id(), mem.getUser_id());
        }
        return bean;
    }

    /**
     * 添加群成员
     */
    public String addMember(String group_id,
                            List<FriendBean> targetMemList) {
        // Same member array format as buildGroup; the raw reply string is returned.
        JSONArray array = new JSONArray();
        Map<String, String> map;
        for (FriendBean b : targetMemList) {
            map = new HashMap<String, String>();
            map.put("user_telephone", b.getPhoneNumber());
            array.put(new JSONObject(map));
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("group_id", group_id);
        params.put("group_member_add_list", array.toString());
        params.put("method", "Group/addMember");
        return callApi(params);
    }

    /**
     * 加入群聊
     */
    public NormalResultBean joinGroup(String rongyun_group_id) {
        // Uses the add-member endpoint to add the current user's own phone. The group is named by
        // its chat-service id rather than by group_id.
        JSONArray array = new JSONArray();
        Map<String, String> map = new HashMap<String, String>();
        map.put("user_telephone", Session.getUserPhone());
        array.put(new JSONObject(map));
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("group_rongyun_group_id", rongyun_group_id);
        params.put("group_member_add_list", array.toString());
        params.put("method", "Group/addMember");
        String exeResult = callApi(params);
        return new NormalResultBean(exeResult);
    }

    /**
     * 退出群聊
     */
    public NormalResultBean quitGroup(GroupBean group) {
        // The server is sent group_id; the local delete, like removeMember's, matches the
        // chat-service id and the session user id.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("group_id", group.getGroup_id());
        params.put("method", "Group/quitGroup");
        String exeResult = callApi(params);
        NormalResultBean bean = new NormalResultBean(exeResult);
        if (bean.getState()) {
            GroupMemberDBHelper.getInstance()
                    .deleteMy("group_id=? AND user_id=?",
                            group.getGroup_rongyun_group_id(),
                            Session.getUserId());
        }
        return bean;
    }

    /**
     * 举报群聊
     */
    public NormalResultBean complainGroup(String group_id, String reason) {
        // Sends the reason text with the group id; no local effect.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("group_id", group_id);
        params.put("group_complain_reason", reason);
        params.put("method", "Group/complainGroup");
        String exeResult = callApi(params);
        return new NormalResultBean(exeResult);
    }

    /**
     * 查看用户群组列表
     */
    public List<GroupBean> getUserGroupList(String target_user_id) {
        // Lists another user's groups. It returns null when the state check fails, and otherwise a
        // list, empty when the array is missing.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("target_user_id", target_user_id);
        params.put("user_token", Session.getUserToken());
        params.put("method", "Group/getUserGroupList");
        String exeResult = callApi(params);
        NormalResultBean bean = new NormalResultBean(exeResult);
        List<GroupBean> list = null;
        if (bean.getState()) {
            list = new ArrayList<GroupBean>();
            try {
                JSONObject result = new JSONObject(exeResult);
                JSONArray array = result.optJSONArray("user_group_list");
                String json;
                GroupBean b;
                if (array != null) {
                    int length = array.length();
                    for (int i = 0; i < length; i++) {
                        json = array.getJSONObject(i).toString();
                        b = new GroupBean(json, target_user_id);
                        // Groups without a chat-service id are dropped, since they cannot be
                        // opened as conversations.
                        if (!TextUtils.isEmpty(b.getGroup_rongyun_group_id())) {
                            list.add(b);
                        }
                    }
                    // If a non-object element throws, the catch below leaves the list with the
                    // groups parsed before it, and that list is returned.
                    return list;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * 保存聊天消息记录
     */
    public SaveMessageResultBean saveOneChatMessage(
            Map<String, String> params) {
        // The caller's map carries the message fields; the session fields and method are added to
        // it.
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("method", "Group/saveOneChatMessage");
        String exeResult = callApi(params);
        return new SaveMessageResultBean(exeResult);
    }

    public MyGroupRole initMyGroupRole(String rongyun_group_id) {
        // Asks for the current user's data in one group, keyed by the chat-service id. MyGroupRole
        // parses the reply.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("group_rongyun_group_id", rongyun_group_id);
        params.put("method", "Group/getCurrentGroupChatInfo");
        String exeResult = callApi(params);
        return new MyGroupRole(exeResult);
    }

    public List<GroupMessageBean> loadChatMessage(String rongyun_group_id, String msg_id) {
        // Loads group messages for msg_id, sent as group_rongyun_message_id, and stores them. It
        // returns them, or null on failure, on an empty or missing array, or on a parse error.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("group_rongyun_group_id", rongyun_group_id);
        params.put("group_rongyun_message_id", msg_id);
        params.put("method", "Group/loadChatMessage");
        String exeResult = callApi(params);
        NormalResultBean bean = new NormalResultBean(exeResult);
        if (bean.getState()) {
            try {
                JSONObject obj = new JSONObject(exeResult);
                JSONArray arr = obj.optJSONArray("group_chat_message_list");
                if (arr != null) {
                    final int length = arr.length();
                    if (length > 0) {
                        List<GroupMessageBean> list = new ArrayList<GroupMessageBean>();
                        JSONObject child;
                        GroupMessageBean msg;
                        String time;
                        // Each message's conversation id comes from this top-level field, not from
                        // the message. A reply without it fails the whole load.
                        String rongyunGroupId = obj.getString("group_rongyun_group_id");
                        for (int i = 0; i < length; i++) {
                            // Every field is read with get*, so one missing or mistyped field
                            // throws. The catch below then returns null, and nothing is stored.
                            child = arr.getJSONObject(i);
                            msg = new GroupMessageBean();
                            msg.setChat_name(child.getString("group_user_chat_name"));
                            msg.setChat_head_image(child.getString("group_user_chat_head_image"));
                            time = child.getString("group_chat_message_timestamp");
                            msg.setTime(MianUtil.getTimeMillisconds(time));
                            msg.setContent(child.getString("group_chat_message_content"));
                            msg.setConversation_id(rongyunGroupId);
                            msg.setId(child.getString("group_rongyun_message_id"));
                            msg.setType(child.getInt("group_chat_message_type"));
                            msg.setSender_user_id(child.getString("user_id"));
                            list.add(msg);
                        }

                        // Messages are stored only after the whole array has parsed, so a partial
                        // load never reaches the database.
                        GroupMessageDBHelper.getInstance().addMy(list);
                        return list;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public GroupBean getGroupInfoByRongyunGroupId(String rongyun_group_id) {
        // Looks a group up by its chat-service id; the other key is left out.
        return getGroupInfo(null, rongyun_group_id);
    }

    public GroupBean getGroupInfoByGroupId(String group_id) {
        // Looks a group up by the server's group id.
        return getGroupInfo(group_id, null);
    }

    private GroupBean getGroupInfo(String group_id, String rongyun_group_id) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        // Empty or null keys are left out of the request. If both are empty, only the session
        // fields are sent.
        if (!TextUtils.isEmpty(group_id)) {
            params.put("group_id", group_id);
        }
        if (!TextUtils.isEmpty(rongyun_group_id)) {
            params.put("group_rongyun_group_id", rongyun_group_id);
        }
        params.put("method", "Group/getGroupInfo");
        String exeResult = callApi(params);
        return new GroupBean(exeResult);
    }

    /**
     * 短信邀请好友
     */
    public NormalResultBean sendInviteSMSToFriends(List<FriendBean> contactList) {
        // Sends SMS invitations through the server to the given phones, as an array of phone-only
        // objects.
        JSONArray array = new JSONArray();
        Map<String, String> map;
        for (FriendBean b : contactList) {
            map = new HashMap<String, String>();
            map.put("user_telephone", b.getPhoneNumber());
            array.put(new JSONObject(map));
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("user_telephone_list", array.toString());
        params.put("method", "User/sendInviteSMSToFriends");
        String exeResult = callApi(params);
        return new NormalResultBean(exeResult);
    }

    /**
     * 添加好友
     */
    public NormalResultBean addFriend(String name, String phone) {
        // Adds a friend by phone and mark name, then inserts the friend into the stored list
        // unless it is already known.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("friend_user_telephone", phone);
        params.put("friend_user_mark_name", name);
        params.put("method", "User/addFriend");
        String exeResult = callApi(params);
        AddFriendResultBean bean = new AddFriendResultBean(exeResult);
        FriendBean friend;
        int state = bean.getStateInt();
        // Any state of 1 or more counts as success, and the friend data in the reply becomes an
        // address-type bean.
        if (state >= 1) {
            friend = new FriendBean(bean.getFriend_user_info(), FriendBean.FriendType.ADDRESS);
            boolean needAdd = true;
            FriendDBHelper helper = FriendDBHelper.getInstance();
            // When the cache is loaded and the state is above 1, an existing row for this phone
            // cancels the insert. For example, state 2 with a stored row means no write and no
            // broadcast. State 1, or an unloaded cache, always inserts.
            if (MianUtil.isLocalCached() && state != 1) {
                FriendBean f = helper.findByPhone(phone);
                if (f != null) {
                    needAdd = false;
                }
            }
            if (needAdd) {
                List<FriendBean> list = helper.findAllExceptLocal();
                if (list == null) {
                    list = new ArrayList<FriendBean>();
                }
                // All non-local rows are cleared before the sorted list is rewritten with the new
                // friend added, so the table keeps sorted order.
                if (list.size() > 0) {
                    helper.deleteAllExceptLocal();
                }
                list.add(friend);
                list = MianUtil.sortFriend(list);
                helper.addMy(list);
                MianApp.getApp().sendBroadcast(
                        new Intent("BC_UPDATE_AFTER_ADD_NEW_FRIEND"));
            }
        }

        return bean;
    }

    /** 隐藏好友 */
    public NormalResultBean hideFriend(String phoneNumber) {
        // Hides a friend: on success, a row of type 1 with this phone becomes type 4.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("friend_user_telephone", phoneNumber);
        params.put("method", "User/addHiddenFriend");
        String exeResult = callApi(params);
        NormalResultBean bean = new NormalResultBean(exeResult);
        boolean updated;
        if (bean.getState()) {
            ContentValues values = new ContentValues();
            values.put("type", 4);
            updated = FriendDBHelper.getInstance()
                    .updateMy(values, "user_telephone=? AND type=?",
                            phoneNumber, "1");
            // The broadcast goes out only when a row actually changed.
            if (updated) {
                MianApp.getApp().sendBroadcast(
                        new Intent("BC_UPDATE_AFTER_HIDE_FRIEND"));
            }
        }

        return bean;
    }

    /** 取消隐藏好友 */
    public NormalResultBean deleteHideFriend(String phoneNumber) {
        // Reverses hideFriend: type 4 back to 1 on success, with a broadcast only when a row
        // changed.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("friend_user_telephone", phoneNumber);
        params.put("method", "User/removeHiddenFriend");
        String exeResult = callApi(params);
        NormalResultBean result = new NormalResultBean(exeResult);
        boolean updated;
        if (result.getState()) {
            FriendDBHelper helper = FriendDBHelper.getInstance();
            ContentValues values = new ContentValues();
            values.put("type", 1);
            updated = helper.updateMy(values, "user_telephone=? AND type=?",
                    phoneNumber, "4");
            if (updated) {
                MianApp.getApp().sendBroadcast(
                        new Intent("BC_UPDATE_AFTER_HIDE_FRIEND"));
            }
        }

        return result;
    }

    /** 获取隐藏好友列表 */
    public List<FriendBean> getHideFriendList() {
        // Fetches hidden friends and merges them into the stored rows when they differ from the
        // stored hidden rows. It returns the sorted list, an empty list when none came back, or
        // null when the state check fails.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("method", "User/getUserHiddenFriendList");
        String exeResult = callApi(params);
        NormalResultBean bean = new NormalResultBean(exeResult);
        List<FriendBean> list = null;
        if (bean.getState()) {
            JSONObject obj = MianUtil.getJsonObject(exeResult);
            list = new ArrayList<FriendBean>();
            int length = 0;
            JSONArray array = obj.optJSONArray("user_hidden_friend_list");
            FriendBean b;
            String json;
            if (array != null) {
                length = array.length();
                for (int i = 0; i < length; i++) {
                    json = array.optString(i);
                    // Empty elements are skipped, but length still counts them, so it can exceed
                    // the list size used in the check below.
                    if (!TextUtils.isEmpty(json)) {
                        b = new FriendBean(json, FriendBean.FriendType.HIDE);
                        list.add(b);
                    }
                }
            }

            if (length > 0) {
                list = MianUtil.sortFriend(list);
                FriendDBHelper helper = FriendDBHelper.getInstance();
                List<FriendBean> all = helper.findAllExceptLocal();
                if (!MianUtil.isListEmpty(all)) {
                    List<FriendBean> hideFriends = helper.findAllHides();
                    // A count mismatch or a missing entry triggers the same sorted rewrite as
                    // getBlacklist, but sends the "added friend" broadcast instead.
                    if (hideFriends == null || hideFriends.size() != length || !hideFriends.containsAll(list)) {
                        all.removeAll(list);
                        all.addAll(list);
                        all = MianUtil.sortFriend(all);
                        helper.deleteAllExceptLocal();
                        helper.addMy(all);
                        MianApp.getApp().sendBroadcast(
                                new Intent("BC_UPDATE_AFTER_ADD_NEW_FRIEND"));
                    }
                }
            }
        }

        return list;
    }
    
    /** 注销用户 */
    public NormalResultBean logout() {
        // Only tells the server; nothing in the session or the database is cleared here.
        Map<String, String> params = new HashMap<String, String>();
        params.put("user_id", Session.getUserId());
        params.put("user_token", Session.getUserToken());
        params.put("method", "User/logout");
        String exeResult = callApi(params);
        return new NormalResultBean(exeResult);
    }
}
