/*
 * As a class rather than an interface, it lets a listener be an anonymous subclass with one
 * method, and any callbacks it does not override are ignored.
 */
package com.galrovia.mianmian.impl;

import android.view.animation.Animation;

/**
 * Animation.AnimationListener with empty methods; override the ones needed.
 */
public class AnimationListenerAdapter implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
