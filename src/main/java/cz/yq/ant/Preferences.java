package cz.yq.ant;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** Represents Preferences activity. */
public class Preferences extends AntActivity {

    /** Just the class name. */
    private static final String NAME = Preferences.class.getSimpleName();

    /** Activity instance counter. */
    private static int smCounter = 0;

    /** Current parameters. */
    private ParamSet mCurr;

    /** Original parameters. */
    private ParamSet mOrig;

    /** Locale name array. */
    private String[] mLanTexts;

    /** Data model, locale part. */
    private Spinner mLanView;

    /** Data model, storage part. */
    private EditText mStorageView;

    /** Data model, instruction part. */
    private CheckBox mInstrCatView;

    /** Data model, task confirmation part. */
    private CheckBox mConfirmView;

    /** Data model, task doubleclick part. */
    private CheckBox mDoubleclickView;

    /** Data model, task printing part. */
    private CheckBox mPrintView;

    /** Data model, printer part. */
    private Spinner mPrinterView;

    /** List of printers' names. */
    private List<String> mlPrinterNames;

    /** List of printers' items. */
    private List<String> mlPrinterItems;

    /** Data model, priority button part. */
    private CheckBox mMasterView;

    /** Original label of the DONE button. */
    private String mDoneOrig;

    /** Flag for maps being present. */
    private boolean mMaps;

    /** Data model. */
    private class ParamSet {

        /** Index of the preferred locale. */
        int mLanIdx;

        /** Language ISO string. */
        String mLanISO;

        /** Wanted storage root. */
        String mStorage;

        /** Instruction confirmation flag. */
        boolean mInstrCat;

        /** Task confirmation flag. */
        boolean mConfirm;

        /** Task double click flag. */
        boolean mDoubleclick;

        /** Printer name. */
        String mPrinter;

        /** Task/runner printing flag. */
        boolean mPrint;

        /** Master priority flag. */
        boolean mMaster;

        /**
         * Copies every field, including mLanISO. A new ParamSet field must be added here and in
         * equals.
         */
        private void dup(ParamSet par) {
            mLanIdx = par.mLanIdx;
            mLanISO = par.mLanISO;
            mStorage = par.mStorage;
            mInstrCat = par.mInstrCat;
            mConfirm = par.mConfirm;
            mDoubleclick = par.mDoubleclick;
            mPrint = par.mPrint;
            mPrinter = par.mPrinter;
            mMaster = par.mMaster;
        }

        /**
         * mLanISO is left out because doTakeOptions derives it from mLanIdx. mStorage and mPrinter
         * must be non-null.
         */
        private boolean equals(ParamSet par) {
            return mLanIdx == par.mLanIdx
                    && mStorage.equals(par.mStorage)
                    && mInstrCat == par.mInstrCat
                    && mConfirm == par.mConfirm
                    && mDoubleclick == par.mDoubleclick
                    && mPrinter.equals(par.mPrinter)
                    && mPrint == par.mPrint
                    && mMaster == par.mMaster;
        }
    }


    /**
     * Find the flag resource ID for the given locale.
     * @param lang language ISO code.
     * @return resource ID or zero
     */
    public static int getFlagID(String lang) {
        // Zero means "no flag". getCustomView tests for it and shows a generic icon instead.
        int idFlag = 0;
        switch (lang) {
        case "cs":
            idFlag = R.drawable.cz;
            break;
        case "de":
            idFlag = R.drawable.ge;
            break;
        case "en":
            idFlag = R.drawable.gb;
            break;
        case "es":
            idFlag = R.drawable.es;
            break;
        case "fi":
            idFlag = R.drawable.fi;
            break;
        case "hr":
            idFlag = R.drawable.hr;
            break;
        case "it":
            idFlag = R.drawable.it;
            break;
        case "lv":
            idFlag = R.drawable.lv;
            break;
        case "no":
            idFlag = R.drawable.no;
            break;
        case "pl":
            idFlag = R.drawable.pl;
            break;
        case "pt":
            idFlag = R.drawable.pt;
            break;
        case "sv":
            idFlag = R.drawable.se;
            break;
        case "sk":
            idFlag = R.drawable.sk;
            break;
        case "sl":
            idFlag = R.drawable.si;
            break;
        default:
            break;
        }
        return idFlag;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When startCreation declines, none of the setup below runs.
        boolean proceed = startCreation(NAME, ++smCounter);
        if (proceed) {
            setAppLocale();
            setResources(R.layout.activity_preferences, R.menu.menu_help);

            setTitle(R.string.action_preferences);

            mCurr = new ParamSet();
            mOrig = new ParamSet();
            // Fills mCurr and takes the mOrig snapshot before any view exists. Views are filled
            // later in onResume.
            doLoadOptions();

            mStorageView = (EditText)findViewById(R.id.editStorage);
            mLanView = (Spinner)findViewById(R.id.spinnerLocale);
            mLanTexts = getResources().getStringArray(R.array.pref_locale_list);
            // The first locale entry is the "follow the phone" choice, shown with its own text.
            mLanTexts[0] = getString(R.string.pref_locale_default);
            LocaleAdapter adapter
                    = new LocaleAdapter(this, R.layout.row_language, mLanTexts);
            mLanView.setAdapter(adapter);

            mDoneOrig = Utility.getText(this, R.id.buttonDone);
            mInstrCatView = (CheckBox)findViewById(R.id.checkInstrSingle);
            mConfirmView = (CheckBox)findViewById(R.id.checkTaskConfirm);
            mDoubleclickView = (CheckBox)findViewById(R.id.checkTaskDoubleclick);
            mPrintView = (CheckBox)findViewById(R.id.checkPrintEnabled);
            mPrinterView = (Spinner)findViewById(R.id.spinnerPrinter);
            mMasterView = (CheckBox)findViewById(R.id.checkPriorityMaster);

            if (Utility.hasBluetoothSettingAccess(this)
                    && Dator.getInt(5) != 2) {
                Utility.setVisibility(this, R.id.textPrintingNotEnabled, View.GONE);
                Utility.setVisibility(this, R.id.checkPrintEnabled, View.VISIBLE);

                if (mCurr.mPrint)
                    setPrintingEnabled();
            }
            else {
                Utility.setVisibility(this, R.id.textPrintingNotEnabled, View.VISIBLE);
                Utility.setVisibility(this, R.id.checkPrintEnabled, View.GONE);

                String msg = resolveString("pref_printing_not_enabled");
                Utility.setText(this, R.id.textPrintingNotEnabled, msg);

                // Forces the '-' prefix on save when printing cannot be offered.
                mCurr.mPrint = false;
            }

            String mapDir = Dator.getStr(1256);
            // Both an empty value and "none:" mean no maps.
            mMaps = !mapDir.isEmpty() && !mapDir.equals("none:");

            createHelp(HelpDialog.Topic.PREF);

            //
            // Hide settings not relevant to the current mode
            //
            if (!isSuper()) {
                if (!isTimed())
                    findViewById(R.id.layoutInstructions).setVisibility(View.GONE);
                if (!isMarshal())
                    findViewById(R.id.layoutPrinter).setVisibility(View.GONE);
                if (!isCard())
                    findViewById(R.id.layoutTaskProtection).setVisibility(View.GONE);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        doFillOptions();
        doManageControls();
    }


    /** Called from the property change dialog. */
    public void hndExit() {
        finish("approval by user");
    }


    /**
     * Android facility saving the whole UI state.
     * @param savedInstanceState UI state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Reads the views first so the Bundle holds what is on screen, not what was last loaded.
        doTakeOptions();

        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Locale", mCurr.mLanIdx);
        savedInstanceState.putString("Storage", mCurr.mStorage);
        savedInstanceState.putBoolean("InstrCat", mCurr.mInstrCat);
        savedInstanceState.putBoolean("Confirm", mCurr.mConfirm);
        savedInstanceState.putBoolean("Doubleclick", mCurr.mDoubleclick);
        savedInstanceState.putBoolean("Master", mCurr.mMaster);
        savedInstanceState.putBoolean("Print", mCurr.mPrint);
        savedInstanceState.putString("Printer", mCurr.mPrinter);
    }


    /**
     * Android facility restoring the whole UI state.
     * @param savedInstanceState UI state.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // The defaults cover keys absent from the Bundle.
        mCurr.mStorage = savedInstanceState.getString("Storage", "");
        mCurr.mLanIdx = savedInstanceState.getInt("Locale", 0);
        mCurr.mInstrCat = savedInstanceState.getBoolean("InstrCat");
        mCurr.mConfirm = savedInstanceState.getBoolean("Confirm");
        mCurr.mDoubleclick = savedInstanceState.getBoolean("Doubleclick");
        mCurr.mMaster = savedInstanceState.getBoolean("Master", mCurr.mMaster);
        mCurr.mPrint = savedInstanceState.getBoolean("Print", mCurr.mPrint);
        mCurr.mPrinter = savedInstanceState.getString("Printer", mCurr.mPrinter);
        if (mCurr.mPrint)
            setPrintingEnabled();

        doFillOptions();
    }


    /** Loads current options from the Dator. */
    private void doLoadOptions() {
        mCurr.mStorage = Dator.getStr(48);
        mCurr.mInstrCat = Dator.getFlag(943);
        mCurr.mConfirm = Dator.getFlag(12);
        mCurr.mDoubleclick = Dator.getFlag(18);
        mCurr.mMaster = Dator.getFlag(28);

        String printer = Dator.getStr(38);
        if (printer == null || printer.isEmpty()) {
            mCurr.mPrint = false;
            mCurr.mPrinter = "";
        }
        else {
            // The stored printer value is a one-character flag followed by the printer name: '+'
            // means printing is on. "+Lab" gives mPrint true and mPrinter "Lab". "-" gives mPrint
            // false and mPrinter "". This must stay in step with the encoding in doSaveOptions.
            mCurr.mPrint = printer.charAt(0) == '+';
            mCurr.mPrinter = printer.substring(1);
        }

        Configuration cfg = getResources().getConfiguration();
        String currentLang = cfg.locale.getLanguage();
        String phoneLang = Resources.getSystem().getConfiguration().locale.getLanguage();
        log(2, "Locale: current_app=%s, phone=%s", currentLang, phoneLang);

        mCurr.mLanISO = Dator.getStr(25);
        if (!mCurr.mLanISO.isEmpty()) {
            // User has made a choice in the past
            mCurr.mLanIdx = Utility.findLocale(mCurr.mLanISO);
        }
        else {
            // No stored choice, follow the phone locale
            int idx = Utility.findLocale(phoneLang);
            if (idx < 0) {
                // Fall back to English, if phone language not found
                mCurr.mLanISO = "en";
                mCurr.mLanIdx = Utility.findLocale("en");
            }
            else {
                // Keep the default entry, if phone language found
                mCurr.mLanISO = phoneLang;
                // Index 0 is the "default" entry, whose text onCreate replaces. Keeping 0 means
                // the phone language stays in control.
                mCurr.mLanIdx = 0;
            }
        }

        mOrig.dup(mCurr);
    }


    /** Manages the control visibility. */
    private void doManageControls() {
        return;
    }


    /** Applies current data to the GUI. */
    private void doFillOptions() {
        // Setting fields

        Utility.setText(this, R.id.editStorage, mCurr.mStorage);
        mLanView.setSelection(mCurr.mLanIdx);
        mInstrCatView.setChecked(mCurr.mInstrCat);
        mConfirmView.setChecked(mCurr.mConfirm);
        mDoubleclickView.setChecked(mCurr.mDoubleclick);
        mPrintView.setChecked(mCurr.mPrint);
        mPrinterView.setVisibility(mCurr.mPrint ? View.VISIBLE : View.GONE);
        mMasterView.setChecked(mCurr.mMaster);
    }


    /** Takes current options from the GUI. */
    private void doTakeOptions() {
        // Setting fields
        mCurr.mLanIdx = mLanView.getSelectedItemPosition();
        if (mCurr.mLanIdx > 0) {
            // Explicit locale setting
            mCurr.mLanISO = Utility.findLocale(mCurr.mLanIdx);
        }
        else {
            // No locale setting needed - follow the phone
            String phoneLang = Resources.getSystem().getConfiguration().locale.getLanguage();
            int idx = Utility.findLocale(phoneLang);
            // Same fallback as doLoadOptions: the default entry with an unsupported phone language
            // resolves to "en".
            mCurr.mLanISO = idx < 0 ? "en" : phoneLang;
        }

        mCurr.mStorage = mStorageView.getText().toString();
        mCurr.mInstrCat = mInstrCatView.isChecked();
        mCurr.mConfirm = mConfirmView.isChecked();
        mCurr.mDoubleclick = mDoubleclickView.isChecked();
        mCurr.mPrint = mPrintView.isChecked();
        mCurr.mMaster = mMasterView.isChecked();
        int printIdx = mPrinterView.getSelectedItemPosition();
        // Spinner position 0 is the header item added in setPrintingEnabled, so names are offset
        // by one. Position 2 gives mlPrinterNames.get(1). With no items the position is -1, and
        // the name stays empty.
        mCurr.mPrinter = printIdx > 0 ? mlPrinterNames.get(printIdx - 1) : "";
    }


    /**
     * Tests the current settings.
     * @return <i>true</i> if settings OK, <i>false</i> otherwise.
     */
    private boolean doTestOptions() {
        // An empty result from checkStorage means the storage root is rejected. Each warning
        // carries a leading "\n".
        String warn = Utility.checkStorage(this, mCurr.mStorage).isEmpty()
                ? "\n" + getString(R.string.err_no_workdir)
                : "";
        if (mCurr.mPrint && mCurr.mPrinter.isEmpty())
            warn += "\n" + getString(R.string.pref_bt_no_printer);

        if (!warn.isEmpty()) {
            // Drops the first newline only. "\nA\nB" is shown as "A\nB". The colour is opaque red
            // in ARGB.
            Utility.showToast(this, warn.substring(1), Gravity.TOP, 0xffff0000);
            return false;
        }
        else
            return true;
    }


    /** Restarts the whole app. */
    public void doRestart() {
        Intent intent = new Intent(this, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        finish("restarting in new language");

        // Ends the process after Main has been started in a new task, so nothing from the old
        // locale stays in memory.
        Runtime.getRuntime().exit(0);
    }


    /**
     * Saves to the Dator.
     * @return <i>true</i> if everything OK, <i>false</i> if reopening in a new language expected.
     */
    private boolean doSaveOptions() {
        Dator.setData(48, mCurr.mStorage);
        Dator.setData(943, mCurr.mInstrCat);
        Dator.setData(12, mCurr.mConfirm);
        Dator.setData(18, mCurr.mDoubleclick);
        Dator.setData(28, mCurr.mMaster);
        // Mirrors the decoding in doLoadOptions. The '+' or '-' prefix is always written, so the
        // saved value is never empty. With printing off and no printer it is "-".
        String printer = (mCurr.mPrint ? "+" : "-") + mCurr.mPrinter;
        Dator.setData(38, printer);
        // Index 0 is stored as an empty string, meaning "follow the phone". doLoadOptions reads an
        // empty value as "no choice made" and selects index 0 again.
        Dator.setData(25, mCurr.mLanIdx == 0 ? "" : mCurr.mLanISO); // Last step

        // Must be computed before dup, because dup overwrites mOrig.mLanIdx with the new index.
        boolean localChange = mCurr.mLanIdx != mOrig.mLanIdx;
        mOrig.dup(mCurr);

        if (localChange) {
            // The new locale is applied before the restart prompt is shown.
            setLocale(mCurr.mLanISO);
            Utility.showMsgBox(this, getString(R.string.pref_locale_warn), "doRestart");
        }

        // False when the locale changed, so callers do not finish. The message box then calls
        // doRestart instead.
        return !localChange;
    }


    /**
     * Called from the XML layout.
     * @param view view responding (DONE button).
     */
    public void actionDone(View view) {
        log(3, "DONE button pressed");

        doTakeOptions();
        if (doTestOptions()) {
            if (doSaveOptions())
                finish("DONE action");
        }
    }


    /** Called from confirmation dialog, triggered by the Reset button. */
    public void doReset() {
        Dator.setData(48, "");
        // The default storage root, found as Main finds it when none is set; Done saves it.
        mCurr.mStorage = Utility.checkStorage(this);
        String storage = mCurr.mStorage;
        log(4, "Resetting storage to %s", storage);
        Utility.setText(this, R.id.editStorage, storage);
    }


    /**
     * Called from the XML layout.
     * @param view view responding (RESET button).
     */
    public void actionReset(View view) {
        log(3, "Reset button pressed");
        Utility.showYesNo(this, getString(R.string.pref_sure_reset), "doReset", null);
    }


    /**
     * Called from the XML layout.
     * @param view view responding (BROWSE button).
     */
    public void actionBrowse(View view) {
        log(3, "Browse button pressed");

        String path = Utility.getText(this, R.id.editStorage);
        // An empty field falls back to the stored storage root as the start folder.
        if (path.isEmpty())
            path = Dator.getStr(48);

        Utility.callFileDialog(this, path, true, true);
    }


    /** Enables or disables spinner according to the checkbox. */
    public void actionPrinting(View view) {
        if (mPrintView.isChecked())
            setPrintingEnabled();
        else
            mPrinterView.setVisibility(View.GONE);
    }


    /**
     * Intent response handler.
     * @param reqCode request code ID.
     * @param resCode response code ID.
     * @param data intent parameters.
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        String mod = Utility.Mod.Name(reqCode);
        log(4, "Returned from req=%s, res=%d, data=%s", mod, resCode, data);

        if (reqCode == Utility.Mod.FileDialog.ordinal()) {
            // We've got result from some file dialog
            if (resCode == RESULT_OK) {
                // Accept a new storage root
                mCurr.mStorage = data.getStringExtra("RESULT_PATH");
                log(2, "Accepting FileDialog selection, path=%s", mCurr.mStorage);
                Utility.setText(this, R.id.editStorage, mCurr.mStorage);
            }
            else if (resCode == RESULT_CANCELED) {
                // Not accept a new storage root
                log(2, "File not selected");
            }
        }
        else if (reqCode == REQCODE_ENABLE_BT && resCode == RESULT_OK) {
            // Local bluetooth adapter enabled
            setPrintingEnabled();
        }
    }


    /**
     * Response to the property change dialog.
     * Entered when only OK button pressed.
     */
    public void hndSaveExit() {
        if (doSaveOptions())
            finish("completing the task");
    }


    /**
     * Standard response to the BACK hardware key.
     * @param src source -- hardware key or another reason.
     * @return <i>true</i> if nothing changed, <i>false</i> otherwise.
     */
    @Override
    protected boolean handleBack(String src) {
        log(3, "%s button pressed", src);
        doTakeOptions();

        // Testing is good before eventually restarting the whole thing
        if (!doTestOptions())
            return false;

        // Calls the ParamSet overload, not Object.equals, because the argument is a ParamSet.
        if (mCurr.equals(mOrig))
            return true;
        else {
            // Returns false so the activity stays open until the dialog calls hndSaveExit or
            // hndExit.
            Utility.showYesNo(this, R.string.query_save_setting, "hndSaveExit", "hndExit");
            return false;
        }
    }


    /**
     * Activates the choice box with printers.
     * The box is first made invisible and the printing option deactivated.
     */
    private void setPrintingEnabled() {
        // Starts from "printing off" so every failure branch below leaves the checkbox cleared and
        // the spinner hidden. Only the populated branch turns printing back on.
        mPrinterView.setVisibility(View.GONE);
        mPrintView.setChecked(false);
        mCurr.mPrint = false;

        // Get bluetooth adapter
        if (!(Utility.hasBluetoothSettingAccess(this) && Dator.getInt(5) != 2)) {
            // no changes here
            }
        else if (!getBluetoothAdapter()) {
            log(6, "Bluetooth adapter not found");
            Utility.showToast(this, R.string.err_bt_adapter_missing, Toast.LENGTH_SHORT);
            }
        else if (!testBluetoothAdapter())
            // This is here just to ascertain that bluetooth will be on (and known to be on)
            // when selection of paired devices starts
            enableBluetoothAdapter();
        else {
            // The enable request returns through onActivityResult with REQCODE_ENABLE_BT, which
            // calls this method again.
            Set<BluetoothDevice> paired = mBluetoothAdapter.getBondedDevices();

            // With no paired devices, printing stays off.
            if (paired.size() == 0)
                // not a single device paired
                Utility.showToast(this, R.string.pref_bt_pairing_error, Toast.LENGTH_SHORT);
            else {
                log(3, "Found %d Bluetooth devices", paired.size());
                int thePrinter = 0;         // No explicit choice as yet
                int nDev = 0;

                // Set up the list of printer names
                mlPrinterNames = new ArrayList<>();

                // Set up the array of spinner items (starting with the header)
                mlPrinterItems = new ArrayList<>();
                mlPrinterItems.add(getString(R.string.pref_bt_select_printer) + "...");
                for (BluetoothDevice device : paired) {
                    BluetoothClass cls = device.getBluetoothClass();
                    String name = device.getName();
                    mlPrinterNames.add(name);
                    // 1664 is the imaging/printer device class
                    if (cls.getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING
                            && cls.getDeviceClass() == 1664) {
                        mlPrinterItems.add("(*) " + name);
                        log(3, "Found BT Printer " + name);
                        }
                    else if (name.toLowerCase().contains("printer")) {
                        mlPrinterItems.add("(*) " + name);
                        log(3, "Found BT Printer " + name);
                        }
                    else {
                        mlPrinterItems.add("(  ) " + name);
                        log(3, "Found BT Device " + name);
                        }
                    // nDev is incremented before the comparison so that thePrinter equals the
                    // spinner position, counting the header. If two devices share a name, the last
                    // one wins.
                    ++nDev;
                    if (mCurr.mPrinter.equals(name))
                        thePrinter = nDev;
                }
                mPrinterView.setVisibility(View.VISIBLE);
                Utility.setSpinnerAdapter(this, mPrinterView, mlPrinterItems);
                // Zero leaves the header selected, so no printer is chosen.
                if (thePrinter > 0)
                    mPrinterView.setSelection(thePrinter);
                mPrintView.setChecked(true);
                mCurr.mPrint = true;
            }
        }
    }


    /** Represents locale (language selector) adapter. */
    public class LocaleAdapter extends ArrayAdapter<String> {

        /** Constructor.
         * @param context current context.
         * @param res row layout resource.
         * @param values array of values.
         */
        public LocaleAdapter(Context context, int res, String[] values) {
            super(context, res, values);
        }

        /** Common drop-down view.
         * @param pos row number.
         * @param convert view being converted.
         * @param parent parent.
         * @return row view.
         */
        @Override
        public View getDropDownView(int pos, View convert, ViewGroup parent) {
            return getCustomView(pos, convert, parent);
        }

        /** Common displayed view.
         * @param pos row number.
         * @param convert view being converted.
         * @param parent parent.
         * @return row view.
         */
        @Override
        public View getView(int pos, View convert, ViewGroup parent) {
            return getCustomView(pos, convert, parent);
        }

        /** Gets a view for the row.
         * The view comprises the locale name and its flag bitmap.
         * @param pos row number.
         * @param convert view being converted.
         * @param parent parent.
         * @return row view.
         */
        public View getCustomView(int pos, View convert, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.row_language, parent, false);

            TextView textName = (TextView)layout.findViewById(R.id.language_name);
            textName.setText(mLanTexts[pos]);

            String iso = Utility.findLocale(pos);
            ImageView icon = (ImageView)layout.findViewById(R.id.language_icon);
            int idFlag = getFlagID(iso);
            // A locale without its own flag gets a stock system icon.
            if (idFlag == 0)
                icon.setImageResource(android.R.drawable.ic_menu_call);
            else
                icon.setImageResource(idFlag);

            log(2, "LocaleAdapter.getCustomView: %d", pos);

            return layout;
        }
    }

} // Preferences
