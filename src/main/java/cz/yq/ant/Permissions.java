/*
 * Shows a screen where the user enables or disables four permissions, each kept as a Dator value
 * where 2 means the user chose disabled and 0 or 1 mean not disabled. An inner Option ties one
 * data ID to its status text and its enable and disable buttons. actionChange routes a click to
 * the matching Option, which stores the choice and sets mActive. The message box or alert dialog
 * then calls hndStartEnableRequest or hndStartDisableRequest by name, and startRequest uses
 * mActive to open a system settings screen or a runtime permission request. Static helpers let
 * other screens check whether each permission is either granted or explicitly disabled.
 */
package cz.yq.ant;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

public class Permissions extends AntActivity {
    /**
     * Incremented before every startCreation call, so each created instance passes a new sequence
     * number, even when creation stops early.
     */
    private static int smCounter;
    private static final String NAME = "Permissions";
    /**
     * Request code for RECORD_AUDIO, matched in onRequestPermissionsResult; the Bluetooth code
     * below has no case there, so its results fall through.
     */
    private final int MY_PERMISSIONS_RECORDING = 1;
    private final int MY_PERMISSIONS_BLUETOOTH = 2;


    private Option mSettings;
    private Option mDND;
    private Option mRecording;
    private Option mBT;
    /**
     * Set by doEnable and doDisable before a dialog opens, so the dialog callback can tell
     * startRequest which Option was clicked; while it is still 0, startRequest does nothing.
     */
    private int mActive; // ID of currently active permission: 42, 17, 39 or 5.

    private class Option {
        int mDataID;
        View mEnableView;
        View mDisableView;
        TextView mStatusView;
        String mWarnText;

        Option(int dataID, int idStatus, String warnKey, int idEnable, int idDisable) {
            mDataID = dataID;
            // Resolved once here and shown later by doDisable as the confirmation text.
            mWarnText = Utility.resolveString(Permissions.this, warnKey, null, null);
            // findViewById only finds these views after setResources has set the layout, which is
            // why onCreate builds the Options after that call.
            mStatusView = (TextView) findViewById(idStatus);
            mEnableView = findViewById(idEnable);
            mDisableView = findViewById(idDisable);
        }

        /**
         * Maps the data ID to the matching Utility access check; any other ID counts as granted.
         */
        boolean hasAccess() {
            if (mDataID == 42) {
                return Utility.hasWriteSettingsAccess(Permissions.this);
            } else if (mDataID == 17) {
                return Utility.hasPolicySettingAccess(Permissions.this);
            } else if (mDataID == 5) {
                return Utility.hasBluetoothSettingAccess(Permissions.this);
            } else if (mDataID == 39) {
                return Utility.hasRecordingSettingAccess(Permissions.this);
            } else {
                return true;
            }
        }

        /**
         * Values 0 and 1 show the live grant state. When granted, it shows enabled with only the
         * disable button visible; otherwise it shows unknown with both buttons. Value 2 shows
         * disabled with only the enable button. Any other value leaves the views unchanged.
         */
        void doManageControls() {
            int value = Dator.getInt(mDataID);
            switch (value) {
                case 0:
                case 1:
                    boolean flg = hasAccess();
                    if (flg) {
                        mStatusView.setText(R.string.perm_enabled);
                        mStatusView.setTextColor(Color.GREEN);
                        mEnableView.setVisibility(View.INVISIBLE);
                        mDisableView.setVisibility(View.VISIBLE);
                    } else {
                        mStatusView.setText(R.string.perm_unknown);
                        mStatusView.setTextColor(Color.GRAY);
                        mEnableView.setVisibility(View.VISIBLE);
                        mDisableView.setVisibility(View.VISIBLE);
                    }
                    return;
                case 2:
                    mStatusView.setText(R.string.perm_disabled);
                    mStatusView.setTextColor(Color.RED);
                    mEnableView.setVisibility(View.VISIBLE);
                    mDisableView.setVisibility(View.INVISIBLE);
                    return;
            }
        }

        void doEnable() {
            mActive = mDataID;
            // Storing 1 clears a previous disabled choice even if the permission is still not
            // granted; when access already exists, no dialog is shown.
            Dator.setData(mDataID, 1);
            boolean flg = hasAccess();
            if (flg) return;
            String txt = Utility.resolveString(Permissions.this, "help_perm_hint", null, null);
            // If given permission is not yet granted, we call an appropriate methods
            // to have nominal handling by permissions management.
            Utility.showMsgBox(Permissions.this, txt, "hndStartEnableRequest");
        }

        void doDisable() {
            mActive = mDataID;
            // The value 2 is stored before the dialog. The callback method is set only when access
            // is currently granted and the ID is not 39, so in every other case the dialog only
            // warns and starts nothing.
            Dator.setData(mDataID, 2);
            String method = null;
            if (mDataID != 39 && hasAccess()) {
                method = "hndStartDisableRequest";
            }
            Utility.showAlertDialog(Permissions.this, null,
                    mWarnText, 1, // Yes-No option
                    method, null, null);
        }

    }  // class Option.


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A false result stops creation before any view or Option is set up.
        if (!startCreation(NAME, ++smCounter)) { return; }

        setAppLocale();
        setResources(R.layout.activity_permissions, R.menu.menu_help);
        setTitle(R.string.action_permissions);
        doLoadOptions();

        // Each data ID links the Option to its Dator entry and to the matching branch in hasAccess
        // and startRequest.
        mSettings = new Option(42, R.id.textSettingsStatus, "warn_perm_settings", R.id.buttonSettingsEnable, R.id.buttonSettingsDisable);
        mDND = new Option(17, R.id.textDNDStatus, "warn_perm_dnd", R.id.buttonDNDEnable, R.id.buttonDNDDisable);
        mRecording = new Option(39, R.id.textRecordingStatus, "warn_perm_recording", R.id.buttonRecordingEnable, R.id.buttonRecordingDisable);
        mBT = new Option(5, R.id.textBluetoothStatus, "warn_perm_bt", R.id.buttonBluetoothEnable, R.id.buttonBluetoothDisable);

        Utility.setText(this, R.id.textDNDTitle, resolveString("perm_dnd"));
        Utility.setText(this, R.id.textDNDInfo, resolveString("help_perm_dnd"));

        createHelp(HelpDialog.Topic.PERM);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Bluetooth runtime permissions exist only since API 31.
            Utility.setVisibility(this, R.id.layoutBluetooth, View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, for example after a system settings screen or
        // permission dialog, so the status views match the current grants.
        doFillOptions();
        doManageControls();
    }

    private void doManageControls() {
        mSettings.doManageControls();
        mDND.doManageControls();
        mBT.doManageControls();
        mRecording.doManageControls();
    }

    /**
     * Dispatches on the clicked view's id; an unmatched id changes nothing, but the controls are
     * still refreshed.
     */
    public void actionChange(View ctl) {
        int id = ctl.getId();
        if (id == R.id.buttonSettingsEnable) { mSettings.doEnable(); }
        else if (id == R.id.buttonSettingsDisable) { mSettings.doDisable(); }
        else if (id == R.id.buttonDNDEnable) { mDND.doEnable(); }
        else if (id == R.id.buttonDNDDisable) { mDND.doDisable(); }
        else if (id == R.id.buttonRecordingEnable) { mRecording.doEnable(); }
        else if (id == R.id.buttonRecordingDisable) { mRecording.doDisable(); }
        else if (id == R.id.buttonBluetoothEnable) { mBT.doEnable(); }
        else if (id == R.id.buttonBluetoothDisable) { mBT.doDisable(); }
        // Refreshes at once because doEnable and doDisable have just changed the stored values.
        doManageControls();
    }

    public void actionDone(View ctl) {
        log(Log.DEBUG, "DONE button pressed");
        doTakeOptions();
        // Unlike handleBack, an incomplete state only shows a toast; the options are still saved
        // and the screen finishes.
        if (isNeeded() && isDefined(this) == false) {
            Utility.showToast(this, R.string.perm_incomplete, Toast.LENGTH_SHORT);
        }
        doSaveOptions();
        finish("DONE action");
    }

    /**
     * Saves and finishes without the completeness check that actionDone and handleBack make.
     */
    public void hndSaveExit() {
        doSaveOptions();
        finish("completing the task");
    }

    /**
     * The enable flag matters only for recording; for the other IDs, enabling and disabling open
     * the same system screen, where the user grants or revokes the permission.
     */
    void startRequest(boolean enable) {
        if (mActive == 42) {
            startWriteSettingsRequest();
        } else if (mActive == 17) {
            startPolicySettingRequest();
        } else if (mActive == 39) {
            startRecordingSettingRequest(enable);
        } else if (mActive == 5) {
            startBluetoothSettingRequest();
        }
    }

    public void hndStartEnableRequest() {
        startRequest(true);
    }

    public void hndStartDisableRequest() {
        startRequest(false);
    }

    private void startWriteSettingsRequest() {
        // ACTION_MANAGE_WRITE_SETTINGS needs API 23, so older systems return without action.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        log(Log.DEBUG, "Asking for write settings permission");
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package URI opens this app's own entry instead of the full list.
        intent.setData(Uri.parse("package:" + getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    private void startPolicySettingRequest() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }

        log(Log.DEBUG, "Calling Notification Policy Setting intent");
        // No package data is set, so the system shows its general list of apps with this access.
        Intent intent = new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS);
        log(Log.DEBUG, "Starting Notification Policy Setting intent");
        startActivity(intent);
    }

    private void startRecordingSettingRequest(boolean enable) {
        // Disabling starts no request here; the stored value 2 alone marks recording as disabled.
        if (enable == false) { // The user wants DISABLE permission.
            return;
        }
        log(Log.DEBUG, "Calling Audio Recording Setting requestPermissions");
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO},
                MY_PERMISSIONS_RECORDING);
    }

    private void startBluetoothSettingRequest() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return;
        }

        log(Log.DEBUG, "Calling Bluetooth Setting requestPermissions");
        // Both Bluetooth permissions are asked for in one request under request code 2.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                MY_PERMISSIONS_BLUETOOTH);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results of the Bluetooth permission request are ignored.

        switch (requestCode) {
            // A grant returns at once; a denial or an empty result array opens this package's app
            // details screen, where the user can grant the permission by hand.
            case MY_PERMISSIONS_RECORDING: {
                if (grantResults.length > 0) {
                    log(Log.DEBUG, "Grant results: len=%d, res[0]=%d", grantResults.length, grantResults[0]);
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) { return; }
                } else {
                    log(Log.WARN, "Grant results: len=%d, res[0]=", grantResults.length);
                }
                // Recording permission has not been granted - let's redirect to the context containing all permissions of the app.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:cz.yq.ant.trail"));
                log(Log.DEBUG, "Starting Application Permissions Setting intent");
                startActivity(intent);
            }
            // Every request code ends here, so Bluetooth results are never acted on.
            return;
        }
    }

    @Override
    protected boolean handleBack(String what)
    {
        // Returns false after the toast when a required permission is neither granted nor
        // disabled, and true otherwise; unlike actionDone it does not save the options.
        log(Log.DEBUG, "%s button pressed", what);
        doTakeOptions();
        if (isNeeded() && isDefined(this) == false) {
            Utility.showToast(this, R.string.perm_incomplete, Toast.LENGTH_SHORT);
            return false;
        }
        return true;
    }

    /**
     * Returns false when flag 1429 is set or on systems below API 23, so callers skip the
     * completeness check there.
     */
    public static boolean isNeeded() {
        if (Dator.getFlag(1429)) { return false; }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) { return false; }
        return true;
    }

    /**
     * Each permission passes if it is granted or stored as 2. For example, write settings not
     * granted with value 0 returns false, while the same with value 2 moves on to the next check.
     * Flag 1429 makes the result true at once.
     */
    public static boolean isDefined(Activity activity) {
        if (Dator.getFlag(1429)) { return true; }
        if (Utility.hasWriteSettingsAccess(activity) == false && Dator.getInt(42) != 2) { return false; }
        if (Utility.hasPolicySettingAccess(activity) == false && Dator.getInt(17) != 2) { return false; }
        if (Utility.hasRecordingSettingAccess(activity) == false  && Dator.getInt(39) != 2) { return false; }
        if (Utility.hasBluetoothSettingAccess(activity) == false  && Dator.getInt(5) != 2) { return false; }
        return true;
    }

    /**
     * Returns 1 only when the user has not disabled the permission and it is granted, and 2
     * otherwise; for example, a stored 1 whose access was revoked in system settings gives 2. Flag
     * 1429 forces 2.
     */
    public static int getPolicyStatus(Activity activity) {
        if (Dator.getFlag(1429)) { return 2; }
        if (Dator.getInt(17) == 2) { return 2; }
        if (Utility.hasPolicySettingAccess(activity)) { return 1; }
        return 2;
    }

    public static int getWriteStatus(Activity activity) {
        if (Dator.getFlag(1429)) { return 2; }
        if (Dator.getInt(42) == 2) { return 2; }
        if (Utility.hasWriteSettingsAccess(activity)) { return 1; }
        return 2;
    }

    /**
     * Unlike the policy and write checks, this one and the Bluetooth check ignore flag 1429.
     */
    public static int getRecordingStatus(Activity activity) {
        if (Dator.getInt(39) == 2) { return 2; }
        if (Utility.hasRecordingSettingAccess(activity)) { return 1; }
        return 2;
    }

    public static int getBluetoothStatus(Activity activity) {
        if (Dator.getInt(5) == 2) { return 2; }
        if (Utility.hasBluetoothSettingAccess(activity)) { return 1; }
        return 2;
    }

    // Instance specific options loading. ------------------------------------------------

    private void doFillOptions() {
    }

    private void doLoadOptions() {
    }

    // intent specific options saving -----------------------------------------------------

    private void doTakeOptions() {
    }

    private void doSaveOptions() {
    }

}
