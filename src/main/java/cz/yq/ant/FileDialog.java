package cz.yq.ant;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File and folder chooser, started by Utility.callFileDialog. Extras: START_PATH (String, a folder
 * or a file), CAN_SELECT_DIR, CAN_SELECT_FILE, CAN_CREATE_DIR and CAN_CREATE_FILE (booleans). It
 * answers RESULT_OK with the absolute path in the String extra RESULT_PATH, or RESULT_CANCELED.
 */
public class FileDialog extends AntActivity {

	private static final String NAME = FileDialog.class.getSimpleName();
	private static int smCounter = 0;

	// Intent extras
	public static final String START_PATH = "START_PATH";
	public static final String CAN_SELECT_DIR = "CAN_SELECT_DIR";
	public static final String CAN_SELECT_FILE = "CAN_SELECT_FILE";
	public static final String CAN_CREATE_DIR = "CAN_CREATE_DIR";
	public static final String CAN_CREATE_FILE = "CAN_CREATE_FILE";
	public static final String RESULT_PATH = "RESULT_PATH";

	// Options
	private boolean mSelectDir;
	private boolean mSelectFile;
	private boolean mCreateDir;
	private boolean mCreateFile;

	// Data
	private File mDir;				// Folder being listed
	private File mChosen;			// File chosen in it, or null
	private ArrayList<Row> mRows;

	// Views
	private ViewGroup mListView;
	private EditText mNameView;

	/**
	 * One Row per list entry; the parent entry has mParent set and mFile pointing at the parent.
	 */
	class Row {
		File mFile;
		boolean mParent;
		View mLayout;
	}

	// Activity life
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!startCreation(NAME, ++smCounter)) return;

		setAppLocale();
		setResources(R.layout.activity_file_dialog, R.menu.menu_null);
		setTitle(R.string.fd_select);

		mSelectDir = getParamFlag(CAN_SELECT_DIR, false);
		mSelectFile = getParamFlag(CAN_SELECT_FILE, true);
		mCreateDir = getParamFlag(CAN_CREATE_DIR, false);
		mCreateFile = getParamFlag(CAN_CREATE_FILE, false);

		mListView = (ViewGroup)findViewById(R.id.fdLinearLayoutList);
		mNameView = (EditText)findViewById(R.id.fdEditTextFile);
		mRows = new ArrayList<>();

		Utility.setNext(mNameView, -1);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// A file given as the start preselects that file in its folder.
		String start = getParamString(START_PATH, "");
		log(3, "Starting at '%s' (dir=%s, file=%s, mkdir=%s, mkfile=%s)",
				start, mSelectDir, mSelectFile, mCreateDir, mCreateFile);
		File f = new File(start.isEmpty() ? mStorage : start).getAbsoluteFile();
		if (f.isFile() && mSelectFile)
			mChosen = f;
		mDir = findDir(f);

		Utility.setVisibility(this, R.id.fdButtonNew, (mCreateDir || mCreateFile) ? View.VISIBLE : View.GONE);
		Utility.setVisibility(this, R.id.fdLinearLayoutCreate, View.GONE);
		doBuildRows();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putString("Dir", mDir.getAbsolutePath());
		outState.putString("Chosen", mChosen == null ? "" : mChosen.getAbsolutePath());
		outState.putBoolean("Create", isCreating());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		mDir = findDir(new File(savedInstanceState.getString("Dir", mDir.getAbsolutePath())));
		String chosen = savedInstanceState.getString("Chosen", "");
		mChosen = chosen.isEmpty() ? null : new File(chosen);
		doShowCreate(savedInstanceState.getBoolean("Create", false));
		doBuildRows();
	}

	// Helpers
	/**
	 * Goes up from the given path to the nearest folder that can be listed; the root is the last
	 * resort.
	 */
	private File findDir(File f)
	{
		while (f != null && !(f.isDirectory() && f.listFiles() != null))
			f = f.getParentFile();
		return f != null ? f : new File("/");
	}

	private boolean isCreating()
	{
		return findViewById(R.id.fdLinearLayoutCreate).getVisibility() == View.VISIBLE;
	}

	private void doShowCreate(boolean show)
	{
		Utility.setVisibility(this, R.id.fdLinearLayoutCreate, show ? View.VISIBLE : View.GONE);
		if (show)
			mNameView.requestFocus();
		else
			hideKeyboard();
	}

	private Row doAddRow(File f, boolean parent)
	{
		Row r = new Row();
		r.mFile = f;
		r.mParent = parent;
		r.mLayout = LayoutInflater.from(this).inflate(R.layout.row_file_dialog, mListView, false);
		boolean dir = parent || f.isDirectory();
		((ImageView)r.mLayout.findViewById(R.id.fdrowimage)).setImageResource(dir ? R.drawable.folder : R.drawable.file);
		((TextView)r.mLayout.findViewById(R.id.fdrowtext)).setText(parent ? ".." : (dir ? f.getName() + "/" : f.getName()));
		r.mLayout.setTag(mRows.size());
		r.mLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				actionRow(v);
			}
		});
		mRows.add(r);
		mListView.addView(r.mLayout);
		return r;
	}

	/**
	 * Lists mDir: the parent entry, then the folders, then the files when files may be chosen,
	 * each group sorted by name.
	 */
	private void doBuildRows()
	{
		log(3, "Listing folder %s", mDir.getAbsolutePath());
		mRows.clear();
		mListView.removeAllViews();

		File[] list = mDir.listFiles();
		if (list == null)
			list = new File[0];
		String[] names = new String[list.length];
		for (int i = 0; i < list.length; i++)
			names[i] = list[i].getName();
		Arrays.sort(names, String.CASE_INSENSITIVE_ORDER);

		File parent = mDir.getParentFile();
		if (parent != null)
			doAddRow(parent, true);
		for (String n : names) {
			File f = new File(mDir, n);
			if (f.isDirectory())
				doAddRow(f, false);
		}
		if (mSelectFile) {
			for (String n : names) {
				File f = new File(mDir, n);
				if (!f.isDirectory())
					doAddRow(f, false).mLayout.setSelected(f.equals(mChosen));
			}
		}

		// A chosen file left behind in another folder is dropped.
		if (mChosen != null && !mDir.equals(mChosen.getParentFile()))
			mChosen = null;

		Utility.setText(this, R.id.path, mDir.getAbsolutePath());
		doManageControls();
	}

	private void doManageControls()
	{
		Utility.setEnabled(this, R.id.fdButtonSelect, mChosen != null || mSelectDir);
	}

	private void doReturn(File f)
	{
		String path = f.getAbsolutePath();
		log(3, "Returning path %s", path);
		Intent data = new Intent();
		data.putExtra(RESULT_PATH, path);
		setRes(RESULT_OK, data);
		finish("selection done");
	}

	// Action handlers
	public void actionRow(View view)
	{
		Row r = mRows.get((Integer)view.getTag());
		log(3, "Row %s pressed", r.mFile.getName());
		if (r.mParent || r.mFile.isDirectory()) {
			if (r.mFile.listFiles() == null) {
				Utility.showToast(this, R.string.fd_no_data, Utility.FOCUS);
				return;
			}
			mDir = r.mFile;
			mChosen = null;
			doBuildRows();
			return;
		}

		mChosen = r.mFile;
		for (Row o : mRows)
			o.mLayout.setSelected(o == r);
		doManageControls();
	}

	public void actionSelect(View view)
	{
		log(3, "SELECT button pressed");
		if (mChosen != null)
			doReturn(mChosen);
		else if (mSelectDir)
			doReturn(mDir);
	}

	public void actionNew(View view)
	{
		log(3, "NEW button pressed");
		doShowCreate(!isCreating());
	}

	/**
	 * Makes the named folder and opens it when folders may be created; otherwise, when files may
	 * be created, returns the path of the named file (the caller writes it).
	 */
	public void actionCreate(View view)
	{
		String name = Utility.getText(mNameView);
		log(3, "CREATE button pressed, name '%s'", name);
		if (name.isEmpty() || name.contains("/") || name.equals(".") || name.equals("..")) {
			Utility.showToast(this, R.string.fd_dir_name, Utility.FOCUS);
			return;
		}

		File f = new File(mDir, name);
		if (mCreateDir) {
			if (!f.isDirectory() && !f.mkdir()) {
				Utility.showMsgBox(this, getString(R.string.err_dir_create) + "\n"
						+ getString(R.string.path) + ": " + f.getAbsolutePath(), null);
				return;
			}
			mNameView.setText("");
			doShowCreate(false);
			mDir = f;
			mChosen = null;
			doBuildRows();
		} else if (mCreateFile)
			doReturn(f);
	}

	public void actionCancel(View view)
	{
		log(3, "CANCEL button pressed");
		setRes(RESULT_CANCELED);
		finish("CANCEL button pressed");
	}

	/**
	 * Back first closes the name field; otherwise it leaves without a selection.
	 */
	@Override
	protected boolean handleBack(String button) {
		log(3, "%s button pressed", button);
		if (isCreating()) {
			doShowCreate(false);
			return false;
		}
		setRes(RESULT_CANCELED);
		return true;
	}

}
