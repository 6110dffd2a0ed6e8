/*
 * Runs a title-less dialog that browses external storage as a single list, starting at the storage
 * root and walking into folders on tap. Each directory load replaces the list adapter with a
 * freshly sorted and filtered array, and the adapter draws a null entry as the "..Upper" row that
 * moves to the parent. A tap on a file reports its path to the listener and keeps the dialog open;
 * a long press on a file or folder reports its path and cancels the dialog. The listener is
 * assigned after construction, so the first listing is built before it exists.
 */
package com.talrivo.anyvideodownloader.config;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrivo.anyvideodownloader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FilePickerDialog extends Dialog implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	private ListView listView;
	private static final String sdCardPath = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	OnFileSelectedListener listener;
	private String currentPath;

	final char sortMode = 'n';

	Context context;

	public FilePickerDialog(Context context) {
		super(context);
		this.context = context;
		initViews();
	}

	public static FilePickerDialog showPicker(Context context,
			OnFileSelectedListener listener) {
		FilePickerDialog filePicker = new FilePickerDialog(context);
		filePicker.listener = listener;
		if (!filePicker.isShowing())
			filePicker.show();
		return filePicker;
	}

	private final void initViews() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		listView = new ListView(getContext());
		listView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		setContentView(listView);
		loadDirectory(sdCardPath);

	}

	void notifyFileSelected(String path) {
		if (listener != null)
			listener.onFileSelected(path);
	}

	File[] filterFiles(File[] rawFiles) {
		List<File> files = new ArrayList<File>();

		Comparator<Object> comparator = new Comparator<Object>() {

			@Override
			public boolean equals(Object object) {
				return false;
			}

			@Override
			public int compare(Object obj1, Object obj2) {
				long t1 = ((File) obj1).lastModified();
				long t2 = ((File) obj2).lastModified();

				long size1 = ((File) obj1).length();
				long size2 = ((File) obj2).length();

				String name1 = ((File) obj1).getName().toLowerCase();
				String name2 = ((File) obj2).getName().toLowerCase();
				int rtn = 0;
				// With sortMode fixed at 'n', names are compared in reverse and
				// case-insensitively, so the array ends up in descending name order.
				switch (sortMode) {
				case 'T': // descending
					rtn = (t1 - t2) > 0 ? -1 : (t1 - t2) == 0 ? 0 : (t1 - t2) < 0 ? 1
							: 0;
					break;
				case 't':
					rtn = (t1 - t2) > 0 ? 1 : (t1 - t2) == 0 ? 0 : (t1 - t2) < 0 ? -1
							: 0;
					break;
				case 'L': // descending
					rtn = (size1 - size2) > 0 ? -1 : (size1 - size2) == 0 ? 0
							: (size1 - size2) < 0 ? 1 : 0;
					break;
				case 'l':
					rtn = (size1 - size2) > 0 ? 1 : (size1 - size2) == 0 ? 0
							: (size1 - size2) < 0 ? -1 : 0;
					break;
				case 'N': // descending
				case 'n':
					rtn = name2.compareTo(name1);
					break;
				}

				return rtn;
			}

		};

		// Sorting happens before filtering. Folders are each inserted at the front, which turns
		// them back to ascending order, while kept files are appended in descending order. For
		// example a, b, x.pdf, y.pdf sort to y.pdf, x.pdf, b, a and are listed as a, b, y.pdf,
		// x.pdf.
		Arrays.sort(rawFiles, comparator);

		for (File file : rawFiles) {
			// Hidden entries, whose names start with a dot, are dropped.
			if (file.getName().substring(0, 1).equals("."))
				continue;
			if (file.isDirectory()) {
				files.add(0, file);
				continue;
			}
			// A file is kept when ".pdf" or ".xps" appears anywhere in its lowercased name, not
			// only at the end, so "a.pdf.txt" also passes.
			if (file.getName().toLowerCase().indexOf(".pdf") != -1
					|| file.getName().toLowerCase().indexOf(".xps") != -1) {
				files.add(file);
				continue;
			}
		}
		// Insert ".." to file list
		if (!sdCardPath.equals(currentPath))
			files.add(0, null);

		// At the storage root no null entry is added, so browsing cannot climb above it.
		return files.toArray(new File[files.size()]);
	}

	void loadDirectory(String path) {
		// currentPath must be set before filterFiles runs, because filterFiles compares it with
		// the root to decide whether to add the ".." row.
		currentPath = path;
		// listFiles() returns null for a path that is not a readable directory, which is then
		// listed as empty, with only the ".." row.
		File[] rawFiles = new File(path).listFiles();
		listView.setAdapter(new FileListAdapter(getContext(), filterFiles(rawFiles == null ? new File[0] : rawFiles)));

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		File file = (File) listView.getAdapter().getItem(position);
		// A null item is the ".." row, and it reloads the parent of the current folder.
		if (file == null)
			loadDirectory(new File(currentPath).getParent());
		else if (file.isDirectory())
			loadDirectory(file.getPath());
		else
			notifyFileSelected(file.getPath());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		File file = (File) listView.getAdapter().getItem(position);
		// Unlike a tap, a long press selects folders as well as files and then closes the dialog;
		// the ".." row is ignored.
		if (file != null) {

			notifyFileSelected(file.getPath());
			cancel();
		}
		return false;
	}

	private static class FileListAdapter extends BaseAdapter {
		private File[] files;
		private Context context;

		FileListAdapter(Context context, File[] files) {
			this.context = context;
			this.files = files;
		}

		public File getFile(int position) {
			return files[position];
		}

		@Override
		public int getCount() {
			return files.length;
		}

		@Override
		public Object getItem(int position) {
			return getFile(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			TextView nameText;
			ImageView icon;
			ImageView folderArrow;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view = convertView;
			// Rows are inflated only when no recycled view is given; the ViewHolder tag keeps the
			// three child views so recycled rows skip the lookups.
			if (view == null) {
				LayoutInflater layoutInflater = LayoutInflater.from(context);
				view = layoutInflater.inflate(R.layout.folder_list_item, null);
				view.setBackgroundColor(Color.WHITE);
				holder = new ViewHolder();
				holder.nameText = (TextView) view
						.findViewById(R.id.textViewPage);
				holder.icon = (ImageView) view.findViewById(R.id.imageView1);
				holder.folderArrow = (ImageView) view
						.findViewById(R.id.imageView2);
				view.setTag(holder);

			} else {
				holder = (ViewHolder) view.getTag();
			}

			File file = getFile(position);
			// The ".." row gets the parent icon and hides the arrow; folders show the arrow, and
			// files hide it.
			if (file == null) {
				holder.nameText.setText("..Upper");
				holder.icon
						.setImageResource(R.drawable.icon_upload_folder_upper);
				holder.folderArrow.setVisibility(View.INVISIBLE);
			} else {
				holder.nameText.setText(file.getName());

				if (file.isFile()) {
					holder.icon.setImageResource(R.drawable.icon_upload_file);
					holder.folderArrow.setVisibility(View.INVISIBLE);
				} else {
					holder.icon
							.setImageResource(R.drawable.icon_upload_folder);
					holder.folderArrow.setVisibility(View.VISIBLE);

				}
			}
			return view;
		}

	}

	public interface OnFileSelectedListener {
		public void onFileSelected(String path);
	}
}
