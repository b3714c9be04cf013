/*
 * Callbacks for a database operation: start, finish, failure, and success with or without a result
 * list.
 */
package com.galrovia.mianmian.database;

import java.util.List;

public interface OnOperateListener<T> {
	
	public void onOperateSuccessed();
	
	public void onOperateFailed();
	
	public void onPreOperate();
	
	public void onFinishOperate();

	public void onOperateSuccessed(List<T> list);
	
	
}
