/*
 * Runs the screens reached from Main's menu and a screen's help dialog under Robolectric. A test
 * opens a screen by menu item, drives clicks on its real layout, and checks stored settings,
 * started intents, written files and view state. Image buttons are found by content description,
 * alerts are answered with their message read first, and Linker targets are filled through the
 * described button that opens them. Logs and Tutorial also start further activities whose results
 * are checked after a return.
 */
package cz.yq.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

import cz.yq.ant.stubs.WebStub;

/** Logs, Sysinfo, Permissions, Preferences, Tutorial and help, run from Main. */
@RunWith(RobolectricTestRunner.class)
public class MiscScreensTest {

    static <T extends Activity> T menu(Activity from, int item, Class<T> cls) {
        // The activity the menu click starts is fetched with AppDriver.next as type cls.
        shadowOf(from).clickMenuItem(item);
        return AppDriver.next(from, cls);
    }

    /** An image button is found by its content description. */
    static View desc(View root, String d) {
        // Searches depth first, parent before children, and the first match wins. A view without a
        // description compares as "null" through String.valueOf.
        if (d.contentEquals(String.valueOf(root.getContentDescription()))) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = desc(((ViewGroup) root).getChildAt(i), d);
            if (v != null) return v;
        }
        return null;
    }

    static void tap(Activity a, String d) {
        // An unknown description makes desc return null, and the test then fails here with a
        // NullPointerException.
        desc(a.getWindow().getDecorView(), d).performClick();
        AppDriver.idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Answers the dialog on screen and returns its message. */
    static String answer(int button) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The message is read before the click, which dismisses the dialog.
        String msg = shadowOf(d).getMessage().toString();
        d.getButton(button).performClick();
        AppDriver.idle();
        return msg;
    }

    static String toast() {
        // Use only after a toast was shown. Its text is in the app's custom toast layout.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.customToastText)).getText().toString();
    }

    /** The button described d opens Linker: type at spinner position pos, address typed, Done. */
    static void link(Activity from, String d, int pos, String addr) {
        // The positions used here are 2 with a path and 3 with a web address.
        tap(from, d);
        AppDriver.link(from, pos, addr, null);
    }

    @Test
    public void logsSaveCommentViewSendAndDelete() throws Exception {
        Logs logs = menu(AppDriver.startMain(), R.id.action_logs, Logs.class);
        // Save first reveals the comment box; Done writes the log with that comment.
        AppDriver.click(logs, R.id.buttonSaveLog);
        assertEquals(View.VISIBLE, logs.findViewById(R.id.layoutComment).getVisibility());
        ((TextView) logs.findViewById(R.id.editComment)).setText("radio check");
        AppDriver.click(logs, R.id.buttonDone);
        Thread.sleep(1000);
        AppDriver.click(logs, R.id.buttonSaveLog);
        ((TextView) logs.findViewById(R.id.editComment)).setText("");
        AppDriver.click(logs, R.id.buttonDone);
        ViewGroup list = (ViewGroup) logs.findViewById(R.id.logs_layout);
        assertEquals(2, list.getChildCount());
        // Logs are the storage files matching LOGS_FILENAME_REGEXP. Sorting by name puts the first
        // save, the one holding "radio check", at index 0.
        File[] saved = new File(Dator.getStr(48)).listFiles((d, n) -> n.matches(Logs.LOGS_FILENAME_REGEXP));
        assertEquals(2, saved.length);
        java.util.Arrays.sort(saved);
        String older = new String(Files.readAllBytes(saved[0].toPath()));
        // The header records the arguments, ending with the file's own path, and the comment
        // section comes last.
        assertTrue(older, older.contains("arguments: -d -v time -f " + saved[0]) && older.endsWith("---- Comment:\nradio check"));

        // view: the newest log is listed first
        list.getChildAt(0).findViewById(R.id.buttonFileShow).performClick();
        Lister lister = AppDriver.next(logs, Lister.class);
        assertTrue(text(lister, R.id.textLister).contains("stand-in logcat"));

        // send to the web server: the log is posted as a multipart LOG part
        WebStub web = WebStub.start(0, Files.createTempDirectory("web").toFile());
        try {
            // The address is typed without a scheme. The shown target equals the stub's base URL
            // plus /logs.
            link(logs, "Target", 3, "//127.0.0.1:" + web.getPort() + "/logs");
            assertEquals(web.getBaseUrl() + "/logs", text(logs, R.id.textTargetURL));
            // Row 0 is the newest log, saved[1], so that file is expected on the server.
            list.getChildAt(0).findViewById(R.id.buttonFileSend).performClick();
            // The send is asynchronous: the looper is run up to 50 times until the report activity
            // is queued.
            for (int i = 0; i < 50 && shadowOf(logs).peekNextStartedActivity() == null; i++) AppDriver.idle();
            Lister report = AppDriver.next(logs, Lister.class);
            assertTrue(text(report, R.id.textLister).startsWith("ANT: OK"));
            assertTrue(new File(web.getFolder(), "logs/" + saved[1].getName()).isFile());
        } finally {
            web.stop();
        }

        // copy to a folder
        File folder = Files.createTempDirectory("copy").toFile();
        // Row 1 is the older log, saved[0]. Its copy must match that log's content apart from
        // surrounding whitespace.
        link(logs, "Target", 2, folder.getPath());
        list.getChildAt(1).findViewById(R.id.buttonFileSend).performClick();
        AppDriver.idle();
        assertEquals(older, new String(Files.readAllBytes(new File(folder, saved[0].getName()).toPath())).trim());

        // delete asks first
        list.getChildAt(1).findViewById(R.id.buttonFileClear).performClick();
        // The question names the file. Yes deletes it and hides its row; the row is not removed,
        // because child 1 is still there.
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE).contains(saved[0].getName()));
        assertFalse(saved[0].exists());
        assertEquals(View.GONE, list.getChildAt(1).getVisibility());
    }

    @Test
    public void sysinfoShowsRaceModeStationsAndCounts() throws Exception {
        Main main = AppDriver.startMain();
        File ini = new File(Dator.getStr(48), "ini/test.ini");
        // String.replace adds On=1 after every Limit=120 line of the sample. The result is written
        // as UTF-8 to storage ini/test.ini.
        Files.write(ini.toPath(), Samples.sample.replace("Limit=120\n", "Limit=120\nOn=1\n").getBytes("UTF-8"));
        // Position 2 links the Race source to that file, and the positive answer confirms it.
        link(menu(main, R.id.action_race, Race.class), "Source", 2, ini.getPath());
        answer(DialogInterface.BUTTON_POSITIVE);
        Sysinfo s = menu(main, R.id.action_sysinfo, Sysinfo.class);
        assertEquals("5030006", text(s, R.id.textBuildNum));
        assertEquals("Sample ANT Event", text(s, R.id.textRaceName));
        assertEquals("Marshal (0)", text(s, R.id.textAppMode));
        assertEquals("Manual", text(s, R.id.textUploadMode));
        assertEquals("Open: 1-2;  Para: 1-2", text(s, R.id.textStationsList));
        // the start lists hold 25 and 4 competitors
        assertEquals("Open: 25;  Para: 4", text(s, R.id.textCompetitorsList));
    }

    @Test
    public void permissionsHoldBackUntilEachIsDecided() {
        Permissions p = menu(AppDriver.startMain(), R.id.action_permissions, Permissions.class);
        // Settings is enabled but DND is not granted, so Back is refused with a toast.
        assertEquals("Enabled", text(p, R.id.textSettingsStatus));
        assertEquals("Not granted", text(p, R.id.textDNDStatus));
        p.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(p.isFinishing());
        assertEquals(p.getString(R.string.perm_incomplete), toast());

        // Enabling recording asks first, then launches the platform's permission request intent.
        AppDriver.click(p, R.id.buttonRecordingEnable);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(p).getNextStartedActivity().getAction());
        // Each disable button also asks. After all three, DND reads Disabled, its button hides and
        // Back closes the screen.
        for (int id : new int[]{R.id.buttonDNDDisable, R.id.buttonRecordingDisable, R.id.buttonBluetoothDisable}) {
            AppDriver.click(p, id);
            answer(DialogInterface.BUTTON_POSITIVE);
        }
        assertEquals("Disabled", text(p, R.id.textDNDStatus));
        assertEquals(View.INVISIBLE, p.findViewById(R.id.buttonDNDDisable).getVisibility());
        p.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(p.isFinishing());
    }

    @Test
    @SuppressWarnings("removal")   // the SecurityManager keeps the JVM alive around doRestart's exit
    public void preferencesPrinterAndLanguage() {
        Main main = AppDriver.loadSample(AppDriver.startMain(), "Sample ANT Event");
        // Both Bluetooth permissions are granted so the paired devices can be read.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        Set<BluetoothDevice> paired = new LinkedHashSet<>();
        for (String name : new String[]{"Phone", "Lab"}) {   // a phone, then an imaging/printer device
            // Addresses differ by name length: Phone gives ...:50 and Lab gives ...:30.
            BluetoothDevice d = ShadowBluetoothDevice.newInstance("00:11:22:33:44:" + name.length() + "0");
            shadowOf(d).setName(name);
            shadowOf(d).setBluetoothClass(new BluetoothClass(name.equals("Lab") ? 0x0680 : 0x0200));
            paired.add(d);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(paired);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

        Preferences p = menu(main, R.id.action_preferences, Preferences.class);
        // Ticking print fills the printer spinner, where the printer device sits at position 2
        // marked "(*)".
        AppDriver.click(p, R.id.checkPrintEnabled);
        Spinner printers = (Spinner) p.findViewById(R.id.spinnerPrinter);
        assertEquals("(*) Lab", printers.getItemAtPosition(2));
        // Done with no printer chosen is refused with a toast.
        AppDriver.click(p, R.id.buttonDone);
        assertFalse(p.isFinishing());
        assertEquals(p.getString(R.string.pref_bt_no_printer), toast());
        printers.setSelection(2);
        AppDriver.click(p, R.id.buttonDone);
        assertTrue(p.isFinishing());
        assertEquals("+Lab", Dator.getStr(38));

        // a language change asks, then restarts Main (the process end is refused around the call)
        p = menu(main, R.id.action_preferences, Preferences.class);
        Spinner lang = (Spinner) p.findViewById(R.id.spinnerLocale);
        int sl = Utility.findLocale("sl");
        // The locale index also selects the spinner row, whose icon must come from the si
        // drawable.
        View row = lang.getAdapter().getView(sl, null, lang);
        assertEquals(R.drawable.si, shadowOf(((ImageView) row.findViewById(R.id.language_icon)).getDrawable()).getCreatedFromResId());
        lang.setSelection(sl);
        AppDriver.idle();
        AppDriver.click(p, R.id.buttonDone);
        // The locale is stored on Done, before the restart question is answered.
        assertEquals("sl", Dator.getStr(25));
        SecurityManager sm = System.getSecurityManager();
        // The replacement permits every check except exit, which throws. The exit reached through
        // the positive answer therefore cannot end the JVM, and the old manager comes back in
        // finally.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        });
        try {
            assertEquals(p.getString(R.string.pref_locale_warn), answer(DialogInterface.BUTTON_POSITIVE));
        } finally {
            System.setSecurityManager(sm);
        }
        // Main is started anew and Preferences finishes.
        assertEquals(Main.class.getName(), shadowOf(p).getNextStartedActivity().getComponent().getClassName());
        assertTrue(p.isFinishing());
    }

    static void draw(Activity a) {
        View d = a.getWindow().getDecorView();
        // Math.max keeps the bitmap at least 1x1, since the decor may measure zero.
        d.draw(new Canvas(Bitmap.createBitmap(Math.max(1, d.getWidth()), Math.max(1, d.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void tutorialTopicsZoomLinksAndHelp() {
        Main main = AppDriver.startMain();
        Tutorial t = menu(main, R.id.action_tutorial, Tutorial.class);
        ViewGroup topics = (ViewGroup) t.findViewById(R.id.layoutTopics);
        // called from Main it opens at the introduction; every topic with a text opens on a tap
        assertEquals(View.VISIBLE, topics.getChildAt(HelpDialog.Topic.INTRO.ordinal()).findViewById(R.id.layoutBody).getVisibility());
        for (HelpDialog.Topic topic : HelpDialog.Topic.values()) {
            View row = topics.getChildAt(topic.ordinal());
            // Topics without a help text are skipped. The intro is already open; every other topic
            // opens when its head is tapped.
            if (HelpDialog.getHelpName(topic).isEmpty()) continue;
            if (topic != HelpDialog.Topic.INTRO) row.findViewById(R.id.textHead).performClick();
            assertEquals(topic.name(), View.VISIBLE, row.findViewById(R.id.layoutBody).getVisibility());
        }
        // a reference to the chip race topic leads there, not to the race topic
        assertEquals(HelpDialog.Topic.CHIP_RACE.ordinal(), HelpDialog.getHelpID(HelpDialog.getHeadName(HelpDialog.Topic.CHIP_RACE)));
        // a topic chosen on an idle tutorial asks for the redraw that scrolls to it
        TopicView scroll = t.findViewById(R.id.scrollView);
        // Clears the flag so the assert sees only the invalidation caused by selectTopic.
        shadowOf(scroll).clearWasInvalidated();
        scroll.selectTopic(HelpDialog.Topic.LOGS.ordinal());
        assertTrue(shadowOf(scroll).wasInvalidated());
        ViewGroup pref = (ViewGroup) topics.getChildAt(HelpDialog.Topic.PREF.ordinal()).findViewById(R.id.layoutBody);
        // The link is the third child of the last row in the preferences topic body.
        TextView link = (TextView) ((ViewGroup) pref.getChildAt(pref.getChildCount() - 1)).getChildAt(2);
        float size = link.getTextSize();
        draw(t);
        t.findViewById(R.id.buttonZoom).performClick();
        // Zoom scales the text by 1.5, checked within one pixel.
        assertEquals(size * 1.5f, link.getTextSize(), 1f);

        // The link opens a second Tutorial at the permissions topic. Cancelling it returns, and
        // the first Tutorial finishes too.
        link.performClick();
        Tutorial t2 = AppDriver.next(t, Tutorial.class);
        View perm = ((ViewGroup) t2.findViewById(R.id.layoutTopics)).getChildAt(HelpDialog.Topic.PERM.ordinal());
        assertEquals(View.VISIBLE, perm.findViewById(R.id.layoutBody).getVisibility());
        t2.findViewById(R.id.buttonCancel).performClick();
        AppDriver.returnTo(t, t2);
        assertTrue(t.isFinishing());

        // the help dialog of a screen
        Logs logs = menu(main, R.id.action_logs, Logs.class);
        shadowOf(logs).clickMenuItem(R.id.action_help);
        Dialog d = ShadowDialog.getLatestDialog();
        TextView help = d.findViewById(R.id.textLister);
        // The dialog wraps the help text in one leading space and three trailing line breaks.
        assertEquals(" " + logs.getString(R.string.help_logs) + "\n\n\n", help.getText().toString());
        size = help.getTextSize();
        d.findViewById(R.id.buttonZoomI).performClick();
        // Zoom in truncates 1.5 times the size to whole pixels. Zoom out restores the start size
        // exactly.
        assertEquals((int) (size * 1.5f), help.getTextSize(), 0f);
        d.findViewById(R.id.buttonZoomO).performClick();
        assertEquals(size, help.getTextSize(), 0f);
        d.findViewById(R.id.buttonCancel).performClick();
        assertFalse(d.isShowing());
    }
}
