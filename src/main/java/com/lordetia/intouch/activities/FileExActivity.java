/*
 * Lets the user browse folders starting at external storage and pick a file, returning its file
 * Uri to the caller as the result. load is the single place that moves to a folder: it updates
 * currentParent, the action bar and the shared itemList, and every navigation step (start, tapping
 * a folder, back, the up button) goes through it. Back climbs one level at a time and closes with
 * no result only at the root.
 */
package com.lordetia.intouch.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetia.intouch.R;
import com.lordetia.intouch.abstracts.MxTFragmentActivity;
import com.lordetia.intouch.adapters.FileAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileExActivity extends MxTFragmentActivity implements AdapterView.OnItemClickListener {

	private ListView lvFiles;
	
	/**
	 * The adapter is built around this same list, so load refreshes the screen by clearing and
	 * refilling it rather than making a new list.
	 */
	private ArrayList<File> itemList;
	private FileAdapter adapter;

	private File currentParent;

	@Override
	protected void initData() {
		itemList = new ArrayList<File>();
		adapter = new FileAdapter(this, itemList);
	}

	@Override
	protected void initRootView(Bundle savedInstanceState) {
		setContentView(R.layout.activity_fileex);
	}

	@Override
	protected void initUIComponents(Bundle savedInstanceState) {
		lvFiles = (ListView) this.findViewById(R.id.lv_files);
		
		lvFiles.setAdapter(adapter);
		
		// Truncate long paths at the start of the action bar title
		int id = getResources().getIdentifier("action_bar_title", "id", "android");
		// getIdentifier returns 0 when the platform has no such view, so the title is ellipsized
		// only where it exists.
		if(id > 0) {
			TextView tvActionBarTitle = (TextView) this.findViewById(id);
			tvActionBarTitle.setEllipsize(TextUtils.TruncateAt.START);
		}
	}

	@Override
	protected void setListeners() {
		lvFiles.setOnItemClickListener(this);
	}

	@Override
	protected void loadData() {
		currentParent = Environment.getExternalStorageDirectory();
		load(currentParent);
	}

	@Override
	public void onBackPressed() {
		// getParent is null only at the filesystem root, so back from '/sdcard' first lists '/'
		// and only the next back closes the activity.
		if (currentParent.getParent() != null) {
			load(currentParent.getParentFile());
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		}

		// The up button is handled as back, and the call still falls through to the superclass.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = itemList.get(position);
		if (file.isDirectory()) {
			load(file);
		} else {
			Intent intent = new Intent();
			// Tapping a file ends the picker with RESULT_OK and the file's Uri as the intent data.
			intent.setData(Uri.fromFile(file));
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void load(File root) {
		this.currentParent = root;

		getActionBar().setDisplayHomeAsUpEnabled(root.getParent() != null);
		getActionBar().setTitle(root.getPath());

		// list returns null when the path is not a readable directory, so that case shows an empty
		// folder.
		String[] childs = root.list();
		if (childs == null) {
			childs = new String[0];
		}

		List<String> list = Arrays.asList(childs);
		// Names are sorted ignoring case before filtering, e.g. 'b', 'A', 'c' becomes 'A', 'b',
		// 'c'; Arrays.asList is backed by the array, so sorting it in place works.
		Collections.sort(list, new Comparator<String>() {

			@Override
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});

		this.itemList.clear();

		for (String child : list) {
			File file = new File(root.getPath() + File.separator + child);

			// Skip unreadable and hidden entries
			if (!file.canRead() || file.getName().startsWith(".")) {
				continue;
			}

			this.itemList.add(file);
		}

		adapter.notifyDataSetChanged();
	}
}
