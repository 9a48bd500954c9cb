/*
 * Holds one product's package name, version code, optional proid and a list of child
 * package/version pairs. XmlUtil.writeRequestBody reads these to build one product element with
 * its children.
 */
package com.sytadex.util.unionprotocol.protocol;

import java.util.ArrayList;

/**
 * check信息整合类
 * 
 */
public class CheckBean {
	private String mProId = null;
	private String mPackageName = null;
	private int mVersionCode = 0;

	public CheckBean(String packageName, int versionCode)
	{
		this(packageName,versionCode,null);
	}
	/**
	 * The two-argument constructor delegates here with a null proid.
	 */
	public CheckBean(String packageName, int versionCode, String proId)
	{
		mPackageName = packageName;
		mVersionCode = versionCode;
		mProId = proId;
		// The list is created in every construction, so getChildList never returns null for a bean
		// built here.
		mChildList = new ArrayList<Child>();
	}

	public String getProId() {
		return mProId;
	}

	public void setProId(String proId) {
		mProId = proId;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packgname) {
		mPackageName = packgname;
	}

	public int getVersionCode() {
		return mVersionCode;
	}

	public void setVersion(int version) {
		mVersionCode = version;
	}

	/**
	 * Its fields are separate from the outer bean's fields of the same names, and addChild is the
	 * only place in this class that creates one.
	 */
	class Child {
		public Child(String packgname, int version) {
			mPackageName = packgname;
			mVersionCode = version;
		}

		private String mPackageName;
		private int mVersionCode;

		public String getPackageName() {
			return mPackageName;
		}

		public void setPackageName(String packgname) {
			mPackageName = packgname;
		}

		public int getVersionCode() {
			return mVersionCode;
		}

		public void setVersionCode(int version) {
			mVersionCode = version;
		}

	}

	private ArrayList<Child> mChildList;

	/**
	 * Returns the bean's own list, so entries a caller adds or removes appear in the next request
	 * body built from this bean.
	 */
	public ArrayList<Child> getChildList() {
		return mChildList;
	}

	public void addChild(String packgname, int version) {
		Child child = new Child(packgname, version);
		mChildList.add(child);
	}

}
