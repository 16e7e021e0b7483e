/*
 * A small stand-in for the outside folder chooser library (ar.com.daidalos.afiledialog), which no
 * package registry here serves. It holds only what SettingView calls: a Dialog built in code that
 * shows the current folder, one row per subfolder (and ".." for the parent), and in folder mode a
 * "Select" button that hands the current folder to the listeners.
 */
package ar.com.daidalos.afiledialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileChooserDialog extends Dialog {

	public interface OnFileSelectedListener {
		void onFileSelected(Dialog source, File file);
		/**
		 * Nothing in this stub ever calls this overload, since it has no way to create a new file;
		 * the library calls it when the user makes a file, while this stub only calls the
		 * single-file form for a picked file or the Select button.
		 */
		void onFileSelected(Dialog source, File folder, String name);
	}

	private final List<OnFileSelectedListener> listeners = new ArrayList<OnFileSelectedListener>();
	private final TextView pathView;
	private final LinearLayout rows;
	private final Button selectButton;
	private File currentFolder = null;
	private boolean folderMode = false;

	public FileChooserDialog(Context context) {
		super(context);

		LinearLayout root = new LinearLayout(context);
		root.setOrientation(LinearLayout.VERTICAL);

		pathView = new TextView(context);
		pathView.setPadding(16, 16, 16, 16);
		root.addView(pathView);

		ScrollView scroll = new ScrollView(context);
		rows = new LinearLayout(context);
		rows.setOrientation(LinearLayout.VERTICAL);
		scroll.addView(rows);
		root.addView(scroll, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		selectButton = new Button(context);
		selectButton.setText("Select");
		selectButton.setVisibility(View.GONE);
		selectButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (currentFolder != null) {
					notifyFile(currentFolder);
				}
			}
		});
		root.addView(selectButton);

		setContentView(root);
	}

	public void addListener(OnFileSelectedListener listener) {
		listeners.add(listener);
	}

	public void setFolderMode(boolean mode) {
		folderMode = mode;
		selectButton.setVisibility(mode ? View.VISIBLE : View.GONE);
		refresh();
	}

	public void loadFolder(String path) {
		currentFolder = new File(path);
		refresh();
	}

	private void refresh() {
		rows.removeAllViews();
		if (currentFolder == null) {
			pathView.setText("");
			return;
		}
		pathView.setText(currentFolder.getPath());

		File parent = currentFolder.getParentFile();
		if (parent != null) {
			addRow("..", parent);
		}

		File[] files = currentFolder.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File a, File b) {
				return a.getName().compareTo(b.getName());
			}
		});
		for (File f : files) {
			if (f.isDirectory()) {
				addRow(f.getName(), f);
			}
		}
		if (!folderMode) {
			for (File f : files) {
				if (f.isFile()) {
					addRow(f.getName(), f);
				}
			}
		}
	}

	private void addRow(String text, final File target) {
		TextView row = new TextView(getContext());
		row.setText(text);
		row.setPadding(16, 24, 16, 24);
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (target.isDirectory()) {
					loadFolder(target.getPath());
				} else {
					notifyFile(target);
				}
			}
		});
		rows.addView(row);
	}

	private void notifyFile(File file) {
		// A copy, so a listener may add listeners while being told.
		for (OnFileSelectedListener l : new ArrayList<OnFileSelectedListener>(listeners)) {
			l.onFileSelected(this, file);
		}
	}
}
