/*
 * Sends Rong IM command notification messages. A caller fills a CommandEntity with the
 * conversation type, target id, command name, content and an optional listener, then calls
 * sendCommand. The message goes out only when the entity is valid and RongYunController is not
 * still initialising its client; otherwise the listener hears of failure at once. The outcome
 * reaches the caller only through the listener, since sendCommand returns false on every path.
 */
package com.galrovia.mianmian.util.rongyun;

import com.galrovia.mianmian.util.MianUtil;

import io.rong.imlib.RongIMClient;
import io.rong.message.CommandNotificationMessage;

public class CommandUtil {
    private static CommandUtil mInstance;

    private CommandUtil() {
    }

    public static CommandUtil getInstance() {
        if (mInstance == null) {
            synchronized (CommandUtil.class) {
                mInstance = new CommandUtil();
            }
        }
        return mInstance;
    }

    public interface OnFinishedListener {
        void onFinished(boolean success);
    }

    /**
     * Holder for one command. It is valid only when type is set and targetId, name and content all
     * pass MianUtil.isAllNotEmpty.
     */
    public static final class CommandEntity {
        public RongIMClient.ConversationType type;
        public String targetId;
        public String name;
        public String content;
        public OnFinishedListener listener;

        public boolean isValid() {
            return type != null && MianUtil.isAllNotEmpty(targetId, name, content);
        }
    }

    public boolean sendCommand(final CommandEntity entity) {
        if (entity.isValid()
                && !RongYunController.getInstance().isInitingRongImClient()) {
            final CommandNotificationMessage msg = CommandNotificationMessage.obtain(entity.name, entity.content);
            RongYunController
                    .getInstance()
                    .getRongImClient()
                    .sendMessage(entity.type, entity.targetId, msg,
                            new RongIMClient.SendMessageCallback() {

                                @Override
                                public void onError(int messageId, RongIMClient.SendMessageCallback.ErrorCode errorCode) {
                                    // On a timeout, the controller is asked for its client with
                                    // getRongImClient(true) before the failure is reported.
                                    if (RongIMClient.SendMessageCallback.ErrorCode.TIMEOUT == errorCode) {
                                        RongYunController.getInstance().getRongImClient(true);
                                    }
                                    if (entity.listener != null) {
                                        entity.listener.onFinished(false);
                                    }
                                }

                                @Override
                                public void onSuccess(int messageId) {
                                    if (entity.listener != null) {
                                        entity.listener.onFinished(true);
                                    }
                                }

                                @Override
                                public void onProgress(int messageId, int progress) {

                                }

                            });
        } else if (entity.listener != null) {
            // Not sent: the caller hears of it as a failure and may try again.
            entity.listener.onFinished(false);
        }
        return false;
    }
}
