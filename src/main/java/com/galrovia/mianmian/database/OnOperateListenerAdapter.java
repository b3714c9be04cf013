/*
 * Gives every OnOperateListener callback an empty body, so a caller overrides only what it needs.
 * It also adds an onOperateFailed(String) overload that the interface does not declare.
 */
package com.galrovia.mianmian.database;

import java.util.List;

public class OnOperateListenerAdapter<T> implements OnOperateListener<T>{

	@Override
	public void onOperateSuccessed() {
		
	}

	@Override
	public void onOperateFailed() {
		
	}
	
	public void onOperateFailed(String msg){
		
	}
	
	@Override
	public void onPreOperate() {
		
	}

	@Override
	public void onFinishOperate() {
		
	}

	@Override
	public void onOperateSuccessed(List<T> list) {
		
	}

}
