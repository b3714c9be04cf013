/*
 * Serves only as a holder for the nested ProfileItem, and the outer class has no members of its
 * own.
 */
package com.galrovia.mianmian.bean;

/**
 * Rows of the profile editor (ActivityPersonalProfileEdit).
 */
public class UserProfileBean {

	/**
	 * 一行资料：名称、值、是否可编辑
	 */
	public static class ProfileItem {
		private String name;
		private String value;
		private boolean editable;

		public ProfileItem(String name, String value, boolean editable) {
			this.name = name;
			this.value = value;
			this.editable = editable;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		/**
		 * value is the only field that changes after construction, so an editor can update a row
		 * in place.
		 */
		public void setValue(String value) {
			this.value = value;
		}

		public boolean isEditable() {
			return editable;
		}
	}
}
