/*
 * Stand-in for ShareSDK's AuthorizeAdapter (cn.sharesdk.framework.authorize.AuthorizeAdapter),
 * the hook an app gives ShareSDK's authorize page. The sharing stand-in opens no authorize page,
 * so it never creates one; the page would hand in its title bar.
 */
package cn.sharesdk.framework.authorize;

import cn.sharesdk.framework.TitleLayout;

public class AuthorizeAdapter {
	TitleLayout mTitleLayout;

	public void onCreate() {
		// called by the authorize page once its views exist; subclasses restyle them here
	}

	public void hideShareSDKLogo() {
		// the stand-in shows no logo
	}

	public TitleLayout getTitleLayout() {
		return mTitleLayout;
	}
}
