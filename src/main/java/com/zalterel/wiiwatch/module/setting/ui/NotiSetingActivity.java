/*
 * Lists the installed non-system apps, each row with a switch and a check box that decide whether
 * the app stays off the ignore list, and saves the ignore and block lists when the screen is
 * destroyed. init starts LoadPackageTask, whose constructor shows the progress bar. Its background
 * step builds one map per package under the VIEW_ITEM_* keys, splits the maps into personal and
 * system lists and sorts both by label. onPostExecute then attaches PersonalAppListAdapter, which
 * shows mPersonalAppList, stretches the ListView to its full content height and hides the progress
 * bar. Row toggles write into those maps and into the IgnoreList and BlockList singletons.
 */
package com.zalterel.wiiwatch.module.setting.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.zalterel.wiiwatch.R;
import com.zalterel.wiiwatch.base.BaseActivity;
import com.zalterel.wiiwatch.module.noti.set.BlockList;
import com.zalterel.wiiwatch.module.noti.set.IgnoreList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class NotiSetingActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "NotificationAppList";
	private LayoutInflater mInflater;
	private ListView mPersonalAppListView;
	/**
	 * Filled on the worker thread by loadPackageList and read on the UI thread by the adapter,
	 * which is only created in onPostExecute; each map holds an icon Drawable, a label String, a
	 * package name String and a Boolean under the VIEW_ITEM_* keys.
	 */
	private List<Map<String, Object>> mPersonalAppList = null;
	private List<Map<String, Object>> mSystemAppList = null;
	private PersonalAppListAdapter mPersonalAppAdapter = null;
	private ProgressBar nofice_progress_bar;
	private ImageView reminder_return;
	/**
	 * Keys shared by loadPackageList, PackageItemComparator and the adapter; the checkbox key
	 * holds true when the app is in neither the ignore list nor the block list.
	 */
	private static final String VIEW_ITEM_ICON = "package_icon";
	private static final String VIEW_ITEM_TEXT = "package_text";
	private static final String VIEW_ITEM_NAME = "package_name";
	private static final String VIEW_ITEM_CHECKBOX = "package_switch";

	@Override
	protected int setLayout() {
		return R.layout.activity_noti_seting;
	}

	@Override
	protected void findViews() {
		reminder_return = (ImageView) findViewById(R.id.noti_reminder_return);
		nofice_progress_bar = (ProgressBar) findViewById(R.id.nofice_progress_bar);
		mPersonalAppListView = (ListView) findViewById(R.id.list_notify_personal_app);
	}

	@Override
	protected void init() {
		initListView();
	}

	@Override
	protected void initEvent() {
		reminder_return.setOnClickListener(this);
	}

	@Override
	protected void loadData() {
	}

	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.noti_reminder_return:
			finish();
			break;
		default:
			break;

		}
	}

	public void initListView() {
		// Creating the task already makes the progress bar visible, because its constructor runs
		// here on the UI thread before execute is called.
		LoadPackageTask loadPackageTask = new LoadPackageTask(NotiSetingActivity.this);
		// An exception while starting the task only shows the launchfail toast; onPostExecute then
		// never runs, so the list stays empty and the progress bar stays visible.
		try {
			loadPackageTask.execute("");
		} catch (Exception e) {
			Toast.makeText(NotiSetingActivity.this, R.string.launchfail, Toast.LENGTH_LONG).show();
		}
	}


	public void onDestroy() {
		super.onDestroy();
		// Toggles made on this screen change only the in-memory singletons until these two saves
		// run.
		saveIgnoreList(); // Save ignore list.
		saveBlockList(); // Save block list.
	}

	private void saveBlockList() {
		BlockList bl = BlockList.getInstance();
		bl.saveBlockList();
	}

	private void saveIgnoreList() {
		IgnoreList il = IgnoreList.getInstance();
		il.saveIgnoreList();
	}

	/**
	 * Initialize UI components
	 */
	private void initUiComponents() {
		mPersonalAppAdapter = new PersonalAppListAdapter(NotiSetingActivity.this);
		mPersonalAppListView.setAdapter(mPersonalAppAdapter);
		getTotaHeightofListView(mPersonalAppListView);
	}

	/**
	 * Sets the ListView's height to the sum of every row's height, measured with UNSPECIFIED
	 * specs, plus the dividers between rows, so all rows are laid out at once and the list needs
	 * no scrolling of its own. Each row is built by a fresh getView call with no recycled view.
	 * Example: three rows of 120 px with a 2 px divider give 360 + 2 × 2 = 364 px. Zero rows leave
	 * the height unchanged; a missing adapter returns after printing a message.
	 */
	public static void getTotaHeightofListView(ListView listView) {
		ListAdapter mAdapter = listView.getAdapter();
		if (mAdapter == null) {
			System.out.println("no======");
			return;
		}
		int totalHeight = 0;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View mView = mAdapter.getView(i, null, listView);
			mView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			totalHeight += mView.getMeasuredHeight();
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// The height is rewritten on every pass from the running total, so the value set after
			// the last row is the one that counts.
			params.height = totalHeight + (listView.getDividerHeight() * (mAdapter.getCount() - 1));
			listView.setLayoutParams(params);
			listView.requestLayout();
		}
	}

	/**
	 * Loads the installed packages in the background, splits them into
	 * personal and system apps and sorts both lists by label.
	 */
	private class LoadPackageTask extends AsyncTask<String, Integer, Boolean> {
		private final Context mContext;

		public LoadPackageTask(Context context) {
			Log.i(TAG, "LoadPackageTask(), Create LoadPackageTask!");
			mContext = context;
			createProgressDialog();
		}

		private void createProgressDialog() {
			nofice_progress_bar.setVisibility(View.VISIBLE);
			Log.i(TAG, "createProgressDialog(), ProgressDialog shows");

		}

		@Override
		protected Boolean doInBackground(String... params) {
			Log.i(TAG, "doInBackground(), Begin load and sort package list!");
			loadPackageList(); // Traverse packages in system and add them to
								// the app lists.
			sortPackageList(); // Sort packages in the app lists by label.

			// Always true; onPostExecute does not read the result.
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.i(TAG, "onPostExecute(), Load and sort package list complete!");
			// Runs on the UI thread after both lists are built and sorted, so the adapter's
			// getCount never meets a null list.
			initUiComponents(); // Initialize UI components on activity screen.
			nofice_progress_bar.setVisibility(View.GONE);
		}

		/**
		 * Traverse packages in system and add them to the app lists.
		 */
		private synchronized void loadPackageList() {
			// Fresh lists replace any earlier ones, so a second run of the task does not duplicate
			// rows.
			mPersonalAppList = new ArrayList<Map<String, Object>>();
			mSystemAppList = new ArrayList<Map<String, Object>>();
			HashSet<String> ignoreList = IgnoreList.getInstance().getIgnoreList();
			HashSet<CharSequence> blockList = BlockList.getInstance().getBlockList();
			HashSet<String> exclusionList = IgnoreList.getInstance().getExclusionList();

			List<PackageInfo> packages = getPackageManager().getInstalledPackages(0);
			for (PackageInfo packageInfo : packages) {
				if (packageInfo != null) {
					// Packages in the exclusion list are not shown.
					String packageName = packageInfo.packageName;
					// Excluded packages get no row in either list.
					if (exclusionList.contains(packageName)) {
						continue;
					}

					Map<String, Object> map = new HashMap<String, Object>();
					map.put(VIEW_ITEM_ICON,
							mContext.getPackageManager().getApplicationIcon(packageInfo.applicationInfo));
					map.put(VIEW_ITEM_TEXT,
							mContext.getPackageManager().getApplicationLabel(packageInfo.applicationInfo).toString());
					map.put(VIEW_ITEM_NAME, packageInfo.packageName);
					// A row starts on unless the package is ignored or blocked; for example a
					// package that is only in the block list starts off, and so does one that is
					// only in the ignore list.
					map.put(VIEW_ITEM_CHECKBOX,
							new Boolean(!(ignoreList.contains(packageInfo.packageName)
									|| blockList.contains(packageInfo.packageName))));

					if (isSystemApp(packageInfo.applicationInfo)) {
						// add this app to the system application list.
						mSystemAppList.add(map);
					} else {
						// add this app to the personal application list.
						mPersonalAppList.add(map);
					}
				}
			}

			Log.i(TAG, "loadPackageList(), PersonalAppList=" + mPersonalAppList);
		}

		/**
		 * Sort packages in the app lists by label.
		 */
		private synchronized void sortPackageList() {
			// Both lists are sorted in place with the same case-insensitive label order.
			Comparator<Map<String, Object>> comparator = new PackageItemComparator();
			if (mPersonalAppList != null) {
				Collections.sort(mPersonalAppList, comparator);
			}
			if (mSystemAppList != null) {
				Collections.sort(mSystemAppList, comparator);
			}

			Log.i(TAG, "sortPackageList(), PersonalAppList=" + mPersonalAppList);
		}
	}

	/**
	 * Adapter over mPersonalAppList only; a row's position is its index in that list, and getItem
	 * returns null, so callers read the list directly.
	 */
	private class PersonalAppListAdapter extends BaseAdapter {
		private Activity activity;

		public PersonalAppListAdapter(Context context) {
			activity = (Activity) context;
			// Sets the activity's shared mInflater, which getView uses to inflate rows.
			mInflater = activity.getLayoutInflater();
		}

		@Override
		public int getCount() {
			return mPersonalAppList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Fills a row from the map at position and wires both the switch and the check box to the
		 * same Boolean entry. Turning either one off adds the package name to the ignore list;
		 * turning either one on removes it from both the ignore list and the block list, so a
		 * blocked app becomes unblocked. The two controls do not update each other, so the other
		 * one only shows the new value once the row is drawn again from the map.
		 */
		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.package_list_layout, null);
				viewHolder.tvAppName = (TextView) convertView.findViewById(R.id.package_text);
				viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.package_icon);
				viewHolder.swPush = (Switch) convertView.findViewById(R.id.package_switch);
				viewHolder.boxCheck = (CheckBox) convertView.findViewById(R.id.package_check_box);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
				// A recycled view that has no holder tag gets one built from its children, the
				// same as a new view.
				if (viewHolder == null) {
					viewHolder = new ViewHolder();
					viewHolder.tvAppName = (TextView) convertView.findViewById(R.id.package_text);
					viewHolder.ivIcon = (ImageView) convertView.findViewById(R.id.package_icon);
					viewHolder.swPush = (Switch) convertView.findViewById(R.id.package_switch);
					viewHolder.boxCheck = (CheckBox) convertView.findViewById(R.id.package_check_box);
					convertView.setTag(viewHolder);
				}
			}

			// The row's stored value is shown before this row's listeners are attached, so a
			// recycled view fires no listener.
			viewHolder.swPush.setOnCheckedChangeListener(null);
			viewHolder.boxCheck.setOnCheckedChangeListener(null);
			Boolean curSw = (Boolean) mPersonalAppList.get(position).get(VIEW_ITEM_CHECKBOX);
			viewHolder.swPush.setChecked(curSw.booleanValue());
			viewHolder.boxCheck.setChecked(curSw.booleanValue());
			viewHolder.boxCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// position is fixed when the row is bound; because both listeners are replaced
					// on every rebind, they always act on the row this view currently shows.
					Map<String, Object> map = mPersonalAppList.get(position);
					if (map == null) {
						return;
					}

					map.remove(VIEW_ITEM_CHECKBOX);
					map.put(VIEW_ITEM_CHECKBOX, new Boolean(isChecked));
					String name = (String) map.get(VIEW_ITEM_NAME);
					// Turning a row off only ignores the app; it never adds it to the block list.
					if (!isChecked)
						IgnoreList.getInstance().addIgnoreItem(name);
					else {
						IgnoreList.getInstance().removeIgnoreItem(name);
						BlockList.getInstance().removeBlockItem(name);
					}
				}
			});

			viewHolder.swPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Map<String, Object> map = mPersonalAppList.get(position);
					if (map == null) {
						return;
					}

					map.remove(VIEW_ITEM_CHECKBOX);
					map.put(VIEW_ITEM_CHECKBOX, new Boolean(isChecked));
					String name = (String) map.get(VIEW_ITEM_NAME);

					if (!isChecked)
						IgnoreList.getInstance().addIgnoreItem(name);
					else {
						IgnoreList.getInstance().removeIgnoreItem(name);
						BlockList.getInstance().removeBlockItem(name);
					}
				}
			});

			// Get and set current package item icon.
			Map<String, Object> curMap = mPersonalAppList.get(position);
			Drawable curIcon = (Drawable) curMap.get(VIEW_ITEM_ICON);
			viewHolder.ivIcon.setImageDrawable(curIcon);

			String curText = (String) curMap.get(VIEW_ITEM_TEXT);
			viewHolder.tvAppName.setText(curText);

			return convertView;
		}

		/**
		 * Holds the four child views of a row in the row's tag, so a recycled row skips
		 * findViewById.
		 */
		public class ViewHolder {
			public TextView tvAppName;
			public ImageView ivIcon;
			public Switch swPush;
			public CheckBox boxCheck;
		}

	}

	/**
	 * Comparator for packages list items. Package items are sorted by app
	 * label, ignoring case. This comparator is used in sortPackageList().
	 */
	private class PackageItemComparator implements Comparator<Map<String, Object>> {
		private final String mKey;

		public PackageItemComparator() {
			// Sort map by key value.
			mKey = VIEW_ITEM_TEXT;
		}

		@Override
		public int compare(Map<String, Object> map1, Map<String, Object> map2) {
			// compareToIgnoreCase puts "alarm" before "Browser", although plain compareTo would
			// place every uppercase letter before every lowercase one.
			return ((String) map1.get(mKey)).compareToIgnoreCase((String) map2.get(mKey));
		}
	}

	/**
	 * An app counts as system when it is preinstalled or is an updated preinstalled app; for
	 * example an updated preinstalled browser goes to the system list, while an app the user
	 * installed goes to the personal list.
	 */
	public static boolean isSystemApp(ApplicationInfo pInfo) {
		return ((pInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 || (pInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
	}


}
