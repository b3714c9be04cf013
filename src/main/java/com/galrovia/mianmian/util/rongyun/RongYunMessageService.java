/*
 * Android service that clients bind to so they can reach the running instance and register message
 * listeners on it, while its lifecycle callbacks only log. onBind hands out a binder whose
 * getService returns this service, letting a client in the same process call the add and remove
 * methods directly.
 */
package com.galrovia.mianmian.util.rongyun;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.galrovia.mianmian.impl.OnReceiveMessageListenerAdapter;
import com.galrovia.mianmian.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class RongYunMessageService extends Service {

    /**
     * Kept free of duplicates by addReceiveMessageListener, since contains and remove compare with
     * equals.
     */
    private List<OnReceiveMessageListenerAdapter> mReceiverMessageListenerList = new ArrayList<OnReceiveMessageListenerAdapter>();

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.e("RongYunMessageService--->","onCreate");
    }
    int i;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger.e("RongYunMessageService--->", "onStart");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.e("RongYunMessageService--->","onStartCommand");
        // The inherited onStartCommand calls onStart, so every start also logs onStart.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.e("RongYunMessageService--->","onDestroy");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.e("RongYunMessageService--->", "onUnbind");
        // The inherited onUnbind returns false, so onRebind is not called when clients bind again.
        return super.onUnbind(intent);
    }

    public class MyBinder extends Binder {
        public RongYunMessageService getService() {
            return RongYunMessageService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Created along with the service, so onBind never returns null.
     */
    private MyBinder mBinder = new MyBinder();

    public void addReceiveMessageListener( OnReceiveMessageListenerAdapter onReceiveMessageListener) {
        if (!mReceiverMessageListenerList.contains(onReceiveMessageListener)) {
            mReceiverMessageListenerList.add(onReceiveMessageListener);
        }
    }

    /**
     * Null and unregistered listeners are ignored.
     */
    public void removeReceiveMessageListener(OnReceiveMessageListenerAdapter onReceiveMessageListener) {
        if (onReceiveMessageListener != null) {
            if (mReceiverMessageListenerList.contains(onReceiveMessageListener)) {
                mReceiverMessageListenerList.remove(onReceiveMessageListener);
            }
        }
    }

}
