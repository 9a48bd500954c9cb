/*
 * Asks a version server whether the given packages and their related entries need updating, then
 * shows the answer as an update dialog. checkUnionVersion builds an XML request from CheckUnion
 * entries and queues it on HttpAdapter, with UnionDataHttpOperator parsing the reply.
 * ConnectListener posts the result to a Handler, which calls onShowUI to show a MyAdapter list
 * inside an AlertDialog. Choosing "later" saves the current time, and checks are skipped while
 * isExpired holds for that time. Acting on a row removes it, and the dialog closes once no rows
 * remain.
 */
package com.sytadex.util.unionprotocol;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.sytadex.util.unionprotocol.protocol.CheckBean;
import com.sytadex.util.unionprotocol.protocol.PublicDefine;
import com.sytadex.util.unionprotocol.protocol.ResultBean;
import com.sytadex.util.unionprotocol.protocol.ResultBean.ResultAction;
import com.sytadex.util.unionprotocol.protocol.XmlUtil;
import com.sytadex.utils.net.HttpAdapter;
import com.sytadex.utils.net.IConnectListener;
import com.sytadex.utils.net.request.THttpRequest;
import com.sytadex.utils.net.response.IResponse;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UnionProtocol {

	/**
	 * One check: the package whose version is reported, plus the action and category passed to
	 * Util.scanAllUnionPackage for that package's CheckBean.
	 */
	class CheckUnion {
		/** 检测包名 **/
		String mPkgName = null;
		/** 接收响应Action **/
		String mAction = null;
		/** 分类 **/
		String mCategory = null;

		public CheckUnion(String pkgName, String action, String category) {
			mPkgName = pkgName;
			mAction = action;
			mCategory = category;
		}
	}

	/**
	 * Default listener, used when callers give none; it only relays events to mHandler as
	 * messages, so handling runs on the Handler's thread.
	 */
	public class ConnectListener implements IConnectListener {

		@Override
		public void onStart(THttpRequest httpRequest) {
			sendMessage(EVENT_NET_START, httpRequest);
		}

		@Override
		public void onFinish(THttpRequest httpRequest,
				IResponse httpResponse) {
			// Only type 2 responses, as built by UnionDataHttpOperator, are forwarded; their
			// payload is the parsed ArrayList of ResultBean.
			if (httpResponse != null
					&& httpResponse.getResponseType() == 2) {
				Object object = httpResponse.getResponse();
				sendMessage(EVENT_NET_FINISH, object);
			}
		}

		@Override
		public void onException(THttpRequest httpRequest,
				int errorReason) {
			sendMessage(EVENT_NET_EXCEPTION, errorReason);
		}
	}

	/**
	 * Flattens server results into one list of actions needing an update and renders each as a
	 * ListItem row; rows are removed once acted on.
	 */
	class MyAdapter extends BaseAdapter {
		private Context mContext = null;
		private ArrayList<ResultAction> mResultActions = null;

		public MyAdapter(Context context, ArrayList<ResultBean> resultList) {
			mContext = context;
			mResultActions = new ArrayList<ResultAction>();
			parseResultBean(resultList);
		}

		private void parseResultBean(ArrayList<ResultBean> resultList) {
			if (resultList != null && resultList.size() > 0) {
				for (ResultBean resultBean : resultList) {
					ResultAction productAction = resultBean.getProductAction();
					// A bean whose own action is NORMAL_VERSION and that has no children adds
					// nothing. Otherwise its product action is listed unless it is NORMAL_VERSION,
					// followed by every child that is not NORMAL_VERSION. Example: a
					// NORMAL_VERSION product with two children, one of them NORMAL_VERSION, yields
					// a single row for the other child.
					if (productAction.mAction == PublicDefine.NORMAL_VERSION && resultBean.getChildList() == null) {
						continue;
					}
					if (productAction.mAction != PublicDefine.NORMAL_VERSION) {
						mResultActions.add(productAction);
					}
					ArrayList<ResultAction> childList = resultBean.getChildList();
					if (childList != null) {
						for (ResultAction resultAction : childList) {
							if (resultAction.mAction != PublicDefine.NORMAL_VERSION) {
								resultAction.mProductName = Util.getAppNameByPkgName(mContext, resultAction.mPackageName);
								mResultActions.add(resultAction);
							}
						}
					} else {
						continue;
					}
				}
			}

		}

		@Override
		public int getCount() {
			return mResultActions != null ? mResultActions.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Positions past the end of the current list give null instead of throwing.
			return mResultActions != null
					&& mResultActions.size() > position ? mResultActions
					.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ListItem item = null;
			TextView sContent = null;
			Button sBtn = null;
			if (convertView != null) {
				// Recycled views are cast to ListItem, so only rows created by this method may be
				// passed back in.
				item = (ListItem) convertView;
				if (position < mResultActions.size()) {
					ResultAction resultAction = mResultActions.get(position);
					sContent = item.getTextView();
					sContent.setText(resultAction.mProductName);
					sBtn = item.getButton();
				}
			} else {
				if (mContext != null) {
					item = new ListItem(mContext);
					sContent = item.getTextView();
					sBtn = item.getButton();
					if (position < mResultActions.size()) {
						sContent.setText(mResultActions.get(position).mProductName);
					}
				}
			}
			// Listeners are set again on every call because a recycled row now stands for a
			// different position.
			if (sContent != null) {
				sContent.setOnTouchListener(new View.OnTouchListener() {

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Returning true consumes every touch on the label; only the release
						// triggers the action, matching a button press.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							onClickItem(position);
						}
						return true;
					}
				});
			}
			if (sBtn != null) {
				sBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onClickItem(position);
					}
				});
			}
			return item;
		}

		/**
		 * 列表项操作
		 * 
		 * @param position
		 */
		private void onClickItem(int position) {
			// Needs a network connection, then opens the action through Util.operateItem with both
			// a market URL and the server download address; the returned code decides what
			// follows.
			if (position < mResultActions.size()) {
				if (!(Util.isNetWorkAvailable(mContext))) {
					Toast.makeText(
							mContext,
							InternationalUtil.getInstance().getValue(
									"network_unavailable"),
							Toast.LENGTH_SHORT).show();
					return;
				}
				ResultAction resultAction = mResultActions.get(position);
				if (resultAction != null) {
					String prodcutName = resultAction.mProductName;
					String marketUrl = MARKET_URL_PREFIX + resultAction.mPackageName;
					String downloadUrl = resultAction.mLatestVerDownloadAddress;
					HashMap<Integer, String> hashMap = new HashMap<Integer, String>();
					hashMap.put(PublicDefine.URL_TYPE_GOOGLE_MARKET, marketUrl);
					hashMap.put(PublicDefine.URL_TYPE_HTTP_SERVER, downloadUrl);
					int code = Util.operateItem(mContext, hashMap, prodcutName);
					if (code == PublicDefine.UPDATE_FAIL) {
						Toast.makeText(mContext, InternationalUtil.getInstance().getValue("address_invalid"),
								Toast.LENGTH_SHORT).show();
					} else {
						// After a successful action the row is dropped. A direct download
						// refreshes the list at once, while market or browser launches leave the
						// refresh to UpdateAsyncTask. When the list becomes empty the dialog is
						// dismissed instead.
						mResultActions.remove(position);
						if (mResultActions.size() > 0) {
							if (code == PublicDefine.UPDATE_DOWNLOAD_DIRECTLY) {
								//刷新视图
								notifyDataSetChanged();
							} else if(code == PublicDefine.UPDATE_GOTO_BROWSER || code == PublicDefine.UPDATE_GOTO_MARKET){
								new UpdateAsyncTask().execute(this);
							}

						} else {
							if (mDialog != null) {
								mDialog.dismiss();
							}
						}
					}

				}
			}
		}


		public ArrayList<ResultAction> getResultActions() {
			return mResultActions;
		}

		public void setResultActions(ArrayList<ResultAction> resultActions) {
			mResultActions = resultActions;
		}
	}

	/**
	 * Waits in the background until the activity named by mContext's class is no longer on top,
	 * then refreshes the adapter or closes the dialog on the main thread.
	 */
	private class UpdateAsyncTask extends AsyncTask<MyAdapter, MyAdapter, MyAdapter> {

		private boolean mMark = true;

		@Override
		protected MyAdapter doInBackground(MyAdapter... params) {
			MyAdapter adapter = params[0];
			if(adapter != null){
				// 等待当前界面离开前台
				while (mMark) {
					if(mContext == null){
						mMark = false;
					}else{
						ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
						if(activityManager != null){
							List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
							if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
								ActivityManager.RunningTaskInfo topTaskInfo = runningTaskInfos.get(0);
								if (topTaskInfo != null) {
									String topActivity = topTaskInfo.topActivity.getClassName();
									String sOwnerActivity = mContext.getClass().getName();
									if (!topActivity.equals(sOwnerActivity)) {
										mMark = false;
									}
								}
							}
						}
					}
				}
			}
			return adapter;

		}

		@Override
		protected void onPostExecute(MyAdapter adapter) {
			super.onPostExecute(adapter);
			if (adapter != null) {
				if (adapter.getCount() > 0) {
					adapter.notifyDataSetChanged();
				} else {
					// No rows are left, so the dialog created by onShowUI is dismissed.
					mDialog.dismiss();
				}
			}
		}

	}

	/**
	 * Message codes sent by ConnectListener through sendMessage; the built-in handler acts only on
	 * EVENT_NET_FINISH.
	 */
	private final int EVENT_NET_START = -1;
	private final int EVENT_NET_FINISH = 0;
	private final int EVENT_NET_EXCEPTION = 1;
	/** 网络连接适配器 **/
	private HttpAdapter mHttpAdapter = null;
	/** 备用请求路径 **/
	private ArrayList<String> mHostList;
	/** 上下文 **/
	private Context mContext = null;
	/** 事件处理器 **/
	private Handler mHandler = null;
	/**
	 * Created in onShowUI; row actions and UpdateAsyncTask dismiss it once the list is empty.
	 */
	private AlertDialog mDialog = null;
	/** 过期时间 单位为毫秒 **/
	private long mExpiredTime = PublicDefine.DELAY_DAY;
	/** app市场地址前缀 **/
	private static final String MARKET_URL_PREFIX = "market://details?id=";

	public UnionProtocol(Context context) {
		mHttpAdapter = new HttpAdapter(context);
		mHostList = new ArrayList<String>();
		mContext = context;
		initHandler();
	}

	public UnionProtocol(Context context, Handler handler) {
		mHttpAdapter = new HttpAdapter(context);
		mHostList = new ArrayList<String>();
		mContext = context;
		// A non-null handler replaces the built-in one, so showing results then depends entirely
		// on that handler.
		if(handler != null){
			mHandler = handler;
		}else{
			initHandler();
		}
	}

	private void initHandler() {
		mHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg != null) {
					switch (msg.what) {
					case EVENT_NET_FINISH:
						Object object = msg.obj;
						if (object != null && object instanceof ArrayList<?>) {
							ArrayList<ResultBean> resultList = (ArrayList<ResultBean>) object;
							// An empty reply shows no dialog.
							if (resultList != null && resultList.size() > 0) {
								onShowUI(resultList);
							}
						}
						break;
					default:
						break;
					}
				}
			}

		};
	}

	/**
	 * <br>功能简述:检测版本
	 * <br>功能详细描述:
	 * <br>注意:
	 * @param channelUrl 分配渠道号
	 * @param url 主机地址
	 * @param checkUnions
	 * @param extra 附加请求参数
	 * @param listener 网络监听，为null时使用默认监听
	 */
	public void checkUnionVersion(String channelUrl, String url,
			ArrayList<CheckUnion> checkUnions, String extra, IConnectListener listener) {
		if (checkUnions != null && checkUnions.size() > 0 && channelUrl != null && url != null) {
			// While the period since the saved "later" time lies inside the mExpiredTime window,
			// no request is sent. Example: with mExpiredTime 1000, a period of 400 returns here
			// and a period of 1500 proceeds.
			if (isExpired()) {
				return;
			}
			byte[] postData = getPostData(channelUrl, checkUnions, extra);
			if (postData != null) {
				try {
					IConnectListener connectListener = listener == null ? new ConnectListener() : listener;
					THttpRequest request = new THttpRequest(url, postData, connectListener);
					// The reply is parsed by UnionDataHttpOperator, and every host added with
					// addBackupHostList is attached as a backup address.
					request.setOperator(new UnionDataHttpOperator());
					request.addBackupUrls(mHostList);
					mHttpAdapter.addTask(request);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (URISyntaxException e) {
					e.printStackTrace();
				}

			}
		}
	}

	/**
	 * <br>功能简述:
	 * <br>功能详细描述: 检测版本
	 * <br>注意:
	 * @param channelUrl 分配渠道号
	 * @param url 主机地址
	 * @param checkUnion
	 * @param extra 附加请求参数
	 * @param listener 网络监听，为null时使用默认监听
	 */
	public void checkUnionVersion(String channelUrl, String url, CheckUnion checkUnion, String extra,
			IConnectListener listener) {
		if (checkUnion != null && channelUrl != null && url != null) {
			if (isExpired()) {
				return;
			}
			ArrayList<CheckUnion> arrayList = new ArrayList<CheckUnion>(1);
			arrayList.add(checkUnion);
			checkUnionVersion(channelUrl, url, arrayList, extra, listener);
			// The list can be cleared at once because the request body was already built inside
			// the call.
			arrayList.clear();
		}
	}

	/**
	 * <br>功能简述:
	 * <br>功能详细描述: 针对GOWidget桌面进行询问
	 * <br>注意:
	 * @param channelUrl 分配渠道号
	 * @param url 主机地址
	 * @param extra 附加请求参数
	 * @param listener 网络监听，为null时使用默认监听
	 */
	public void checkGOWidget(String channelUrl, String url, String extra, IConnectListener listener){
		if(channelUrl == null){
			// A null channel falls back to the default channel id and a null url to the built-in
			// host.
			channelUrl = PublicDefine.DEFAULT_CHANNEL_ID;
		}
		if(url == null){
			url = "https://versions.example:8888/versions/check3";
		}
		checkUnionVersion(channelUrl, url, new CheckUnion(
				"com.sytadex.go.launcherex", "com.sytadex.go.launcherex.gowidget",
				android.content.Intent.CATEGORY_DEFAULT), extra, listener);
	}

	/**
	 * 
	 * <br>功能简述:
	 * <br>功能详细描述: 注意这个检查不针对GO桌面主程序直接检查
	 * <br>注意:
	 * @param channelUrl 分配渠道号
	 * @param url 主机地址
	 * @param extra 附加请求参数
	 * @param listener 网络监听，为null时使用默认监听
	 */
	public void checkGOPlugin(String channelUrl, String url, String extra, IConnectListener listener) {
		if (channelUrl == null) {
			channelUrl = PublicDefine.DEFAULT_CHANNEL_ID;
		}
		if (url == null) {
			url = "https://versions.example:8888/versions/check3";
		}
		// Both entries share one package, so getPostData merges them into a single CheckBean that
		// is scanned for both actions.
		ArrayList<CheckUnion> checkUnionList = new ArrayList<CheckUnion>(2);
		CheckUnion checkUnion = new CheckUnion(
				"com.sytadex.go.launcherex", "com.sytadex.go.launcherex.gowidget",
				android.content.Intent.CATEGORY_DEFAULT);
		checkUnionList.add(checkUnion);
		checkUnion = new CheckUnion("com.sytadex.go.launcherex",
				"com.sytadex.go.launcherex.goplugin",
				android.content.Intent.CATEGORY_DEFAULT);
		checkUnionList.add(checkUnion);
		checkUnionVersion(channelUrl, url, checkUnionList, extra, listener);
	}
	/**
	 * <br>功能简述:
	 * <br>功能详细描述: 保存时间
	 * <br>注意:
	 */
	private void saveCurrentTime() {
		if (mContext != null) {
			SharedPreferences sp = mContext.getSharedPreferences("time_data",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = sp.edit();
			edit.putLong("clickTime", System.currentTimeMillis());
			// The stored time is what isExpired measures against.
			edit.commit();
		}
	}

	/**
	 * 
	 * <br>功能简述: 得到上次得到时间
	 * <br>功能详细描述:
	 * <br>注意:
	 * @return
	 */
	private long getLastTime() {
		// With no context or no saved value the result is 0.
		long sTime = 0;
		if (mContext != null) {
			try {
				sTime = mContext.getSharedPreferences("time_data", Context.MODE_PRIVATE)
				.getLong("clickTime", 0);
			} catch (ClassCastException e) {
				e.printStackTrace();
			}
		}
		return sTime;
	}

	/**
	 * 
	 * <br>功能简述: 设置有效期
	 * <br>功能详细描述:
	 * <br>注意:
	 * @param expiredTime
	 */
	public void setExpiredTime(long expiredTime) {
		mExpiredTime = expiredTime;
	}

	/**
	 * 
	 * <br>功能简述: 判断当前时间离当前一次点击已否到达下次处理时间
	 * <br>功能详细描述:
	 * <br>注意:
	 * @return
	 */
	private boolean isExpired() {
		long lastClickTime = Util.getPeriodToCurTime(getLastTime());
		// The window is open at both ends: with mExpiredTime 1000, a period of 999 or -999 counts,
		// while 1000 or -1000 does not.
		return lastClickTime < mExpiredTime && lastClickTime > -mExpiredTime;
	}

	private byte[] getPostData(String channelUrl,
			ArrayList<CheckUnion> checkUnions, String extra) {
		byte[] xmlData = null;
		if (checkUnions != null && checkUnions.size() > 0) {
			ArrayList<CheckBean> checkBeans = new ArrayList<CheckBean>();
			for (CheckUnion checkUnion : checkUnions) {
				CheckBean checkBean = null;
				// Entries with the same package name share one CheckBean, so each further action
				// and category is scanned into the existing bean.
				for (CheckBean cBean : checkBeans) {
					if (cBean.getPackageName() != null && cBean.getPackageName().equals(checkUnion.mPkgName)) {
						checkBean = cBean;
						break;
					}
				}
				int version = Util.getVersionCodeByPkgName(mContext, checkUnion.mPkgName);
				if (checkBean == null) {
					checkBean = new CheckBean(checkUnion.mPkgName, version);
				}
				Util.scanAllUnionPackage(mContext, checkUnion.mAction, checkUnion.mCategory,
						checkBean);
				//检查CheckBean 是否已存在在列表
				if(!checkBeans.contains(checkBean)){
					checkBeans.add(checkBean);
				}
			}
			// With no checks the result stays null, and checkUnionVersion then sends nothing.
			xmlData = XmlUtil.writeRequestBody(mContext, checkBeans, channelUrl, extra);
		}
		return xmlData;
	}

	/**
	 * 
	 * <br>
	 * 功能简述:
	 * <br>
	 * 功能详细描述: 添加备份用路径
	 */
	public void addBackupHostList(String host) {
		if (host != null) {
			// Backup hosts accumulate and are attached to every later request; null is ignored.
			mHostList.add(host);
		}
	}

	private void sendMessage(int what, Object obj) {
		if (mHandler != null) {
			// With no handler, events are dropped.
			Message message = new Message();
			message.what = what;
			message.obj = obj;
			mHandler.sendMessage(message);
		}
	}

	private void onShowUI(ArrayList<ResultBean> resultList) {
		if (resultList != null) {
			try {
				// The reload picks up a locale change made since the last load; any error here
				// stops the dialog from appearing.
				InternationalUtil.getInstance().reloadLanguageResource();
			} catch (Throwable e) {
				e.printStackTrace();
				return;
			}
			
			final MyAdapter adapter = new MyAdapter(mContext, resultList);
			// The dialog appears only if at least one row needs updating.
			if (adapter != null && adapter.getCount() > 0) {
				mDialog = new AlertDialog.Builder(mContext)
						.setTitle(
								InternationalUtil.getInstance().getValue(
										"title"))
						.setAdapter(adapter,
								new DialogInterface.OnClickListener() {

									// Row taps are handled by the listeners set in getView, so
									// this item callback does nothing.
									public void onClick(DialogInterface dialog,
											int which) {

									}
								})
						.setPositiveButton(
								InternationalUtil.getInstance().getValue("all"),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// 执行全部更新操作
										ArrayList<ResultAction> resultActions = adapter
												.getResultActions();
										// Update-all acts on the rows still in the adapter, not on
										// the full server reply.
										if (resultActions != null
												&& resultActions.size() > 0) {
											if (mContext != null) 
												Util.updateAllApp(
														mContext, resultActions);
										}
									}
								})
						.setNegativeButton(
								InternationalUtil.getInstance().getValue(
										"later"),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// 执行稍后询问操作
										saveCurrentTime();
									}
								}).create();
				mDialog.show();
			}

		}
	}
}
