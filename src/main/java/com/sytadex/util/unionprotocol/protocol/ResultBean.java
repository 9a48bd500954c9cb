/*
 * Holds one product from a check reply. readResult fills the product's own action from its info
 * element and adds one action per child element.
 */
package com.sytadex.util.unionprotocol.protocol;

import java.util.ArrayList;

/**
 * 请求返回的整合类
 * 
 * 
 */
public class ResultBean {

	/**
	 * Inner non-static class, so outside code creates it through an existing bean, as readResult
	 * does with resultBean.new ResultAction().
	 */
	public class ResultAction {
		public String mProductName = null;
		public long mAction = 0;
		public String mTips = null;
		public String mLatestVerDownloadAddress = null;
		public String mLatestVerReleaseDate = null;
		public String mVerCode = null;
		public String mVerDescription = null;
		public String mPackageName = null;
	}
	
	private ResultAction mProductAction = null;
	
	public ResultAction getProductAction()
	{
		return mProductAction;
	}

	private ArrayList<ResultAction> mChildList;
	
	public ArrayList<ResultAction> getChildList() {
		return mChildList;
	}

	public void addChild(ResultAction addChild) {
		if(null != mChildList){
			mChildList.add(addChild);
		}
	}

	public ResultBean()
	{
		mProductAction = new ResultAction();
		mChildList = new ArrayList<ResultAction>();
	}
}
