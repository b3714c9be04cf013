/*
 * Stand-in for the RongYun IM SDK's io.rong.imlib.AnnotationNotFoundException, which
 * RongIMClient.registerMessageType declares for a content type without its message annotation.
 */
package io.rong.imlib;

public class AnnotationNotFoundException extends Exception {
}
