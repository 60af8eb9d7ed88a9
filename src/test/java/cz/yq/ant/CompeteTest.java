/*
 * Drives the app under Robolectric from Main through Competitor, Selector, Marshal and Recorder,
 * checking how a competitor is identified (start number, new name, scanned code, NFC chip), how a
 * timed run quiets the phone, warns, ends and is recorded, and what is posted to a local web stub.
 * Most tests begin with marshal or marshalIn, which load a rewritten sample race and return the
 * Competitor screen. From there, enter, pick, answer and record walk one run and read back the
 * station's result file. AppDriver.kill runs before and after every test, and the stub started by
 * marshalIn is stopped after it. CourseTest reuses resume, enter, yes and dialogText.
 */
package cz.yq.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.nfc.Tag;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cz.yq.ant.stubs.ShadowMifareUltralight;
import cz.yq.ant.stubs.WebStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Competing at a timed station: identification, Marshal, Recorder, online answers. */
@RunWith(RobolectricTestRunner.class)
public class CompeteTest {
    /**
     * Set only by marshalIn, so it stays null in tests that never call it; stopWeb checks for
     * that.
     */
    private WebStub web;
    /**
     * Set by marshalIn and by tests that restart the app after a kill.
     */
    private Main main;

    @Before
    public void newProcess() {
        // Gives each test the app as after a new process start, whatever the previous test left
        // running.
        AppDriver.kill();
    }

    @After
    public void stopWeb() {
        AppDriver.kill(); // leaves no race behind for the next test class
        // The stub is stopped after the kill, so nothing in the app is still posting to it.
        if (web != null) web.stop();
    }

    /** As the screen on top closes: the caller pauses and resumes. */
    static void resume(Activity a) {
        // Pause then resume mimics a screen on top closing, and the idle lets work posted from
        // onResume run before the caller looks. marshalIn relies on Main's resume to open
        // Competitor.
        Instrumentation in = InstrumentationRegistry.getInstrumentation();
        in.callActivityOnPause(a);
        in.callActivityOnResume(a);
        AppDriver.idle();
    }

    static void yes() {
        // Works on the most recently shown AlertDialog, so the caller must have just caused one;
        // the idle lets the button's action finish.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    static String dialogText() {
        // Reads the message of the latest AlertDialog shown, through its Robolectric shadow.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * The sample race saved on the phone as an INI file (real mode, assigned start numbers, online answers
     * to the stub) plus more, loaded from Main, all stations on; the user grants what the app asks.
     */
    private Competitor marshal(String more) throws Exception {
        // Text in more is appended after the sample, so extra sections such as course parts become
        // part of the loaded race.
        return marshalIn(Samples.sample + more);
    }

    /** As marshal, for the race text given instead of the sample. */
    private Competitor marshalIn(String race) throws Exception {
        // Granting these permissions ahead of time keeps the app's permission requests from
        // stopping the walk through the screens.
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.WRITE_SETTINGS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        nm.setNotificationPolicy(new NotificationManager.Policy(0, 0, 0)); // as a phone has them
        // Marshal raises this 30000 ms baseline to 150000 during a run; the first test expects
        // 30000 back after record.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        // The stub keeps its files in a fresh temporary folder, where tests later read
        // answers.txt.
        web = WebStub.start(0, Files.createTempDirectory("web").toFile());
        // Switches the race from Mode=1 to Mode=0 with Assign=1, and points the upload URL at the
        // stub's /results with Answers=1. Each replace needs the exact line with its newline;
        // without it the text is left unchanged and no error is raised.
        String ini = race.replace("Mode=1\n", "Mode=0\nAssign=1\n").replace(
                "URL=https://ant.example/upload-results.cgi\n", "URL=" + web.getBaseUrl() + "/results\nAnswers=1\n");
        // Main is started before the file is written, because starting it creates the storage
        // folder from Dator.getStr(48) with its ini subfolder, as MainTest checks.
        main = AppDriver.startMain();
        Files.write(new File(Dator.getStr(48), "ini/cfg.sample.ini").toPath(), ini.getBytes(StandardCharsets.UTF_8));
        // Race, then Local in SourceList; returning to Main lets it open the RaceList of local
        // files.
        AppDriver.click(main, R.id.buttonRace);
        SourceList sl = AppDriver.next(main, SourceList.class);
        AppDriver.click(sl, R.id.buttonLocal);
        AppDriver.returnTo(main, sl);
        RaceList list = AppDriver.next(main, RaceList.class);
        // Picks the race by the row whose text contains 2001, then idles so RaceList sets its
        // result.
        AppDriver.findText(list.findViewById(R.id.layoutRaceList), "2001").performClick();
        AppDriver.idle();
        // RaceList's result code and intent are handed to Main explicitly, as if the list had
        // closed.
        shadowOf(main).receiveResult(new Intent(main, RaceList.class), shadowOf(list).getResultCode(),
                shadowOf(list).getResultIntent());
        AppDriver.idle();
        AppDriver.click(main, R.id.buttonStations);
        Sectors s = AppDriver.next(main, Sectors.class);
        // Every station is enabled, so Selector lists every station the competitor's class can
        // use.
        AppDriver.click(s, R.id.buttonEnableAllL);
        AppDriver.click(s, R.id.buttonDone);
        AppDriver.returnTo(main, s);
        // Main's resume, after the returned screens, is what opens Competitor.
        resume(main);
        return AppDriver.next(main, Competitor.class);
    }

    static void enter(Competitor c, String text) {
        ((TextView) c.findViewById(R.id.editCompetitor)).setText(text);
        // Idles after setting the text so the field's listeners settle before Go is clicked.
        AppDriver.idle();
        AppDriver.click(c, R.id.buttonGoP);
    }

    static Marshal pick(Competitor c, int row) {
        // Row is the index of the station in Selector's list. Returning to Competitor with the
        // choice opens Marshal for that station.
        Selector sel = AppDriver.next(c, Selector.class);
        ((ViewGroup) sel.findViewById(R.id.layoutSelector)).getChildAt(row).performClick();
        AppDriver.returnTo(c, sel);
        return AppDriver.next(c, Marshal.class);
    }

    static void answer(Activity a, int... ids) throws InterruptedException {
        for (int id : ids) {
            // The sleep comes before every click, the first one too, so even a tap right after
            // Start is not dropped.
            Thread.sleep(310); // Marshal drops a second tap within 300 ms
            AppDriver.click(a, id);
        }
    }

    /** Stop, Save and End: back in Competitor; returns the saved lines of the station's result file. */
    private List<String> record(Competitor c, Marshal m, String cls, int num) throws Exception {
        // Stop opens Recorder; Save writes the run and Logout closes it, and both screens hand
        // back in turn.
        AppDriver.click(m, R.id.buttonStop);
        Recorder r = AppDriver.next(m, Recorder.class);
        AppDriver.click(r, R.id.buttonSave);
        AppDriver.click(r, R.id.buttonLogout);
        AppDriver.returnTo(m, r);
        AppDriver.returnTo(c, m);
        // Marshal is destroyed explicitly so its destroy work has run before callers check the
        // ringer, interrupt filter and screen timeout.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(m);
        resume(c);
        return Files.readAllLines(new File(Dator.getStr(48) + "res/" + ResultData.getResultFilename(2, cls, num)).toPath());
    }

    @Test
    public void startNumberLeadsThroughSelectorToATimedRunAndItsResultLine() throws Exception {
        Competitor c = marshal("");
        Marshal m = pick(c, "101", 0); // class Open: Selector offers O/1 and O/2
        assertEquals("Open #1: 101 Novotná Alena", m.getTitle().toString());
        AudioManager am = m.getSystemService(AudioManager.class);
        NotificationManager nm = m.getSystemService(NotificationManager.class);
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode()); // quiet while the run lasts
        assertEquals(NotificationManager.INTERRUPTION_FILTER_NONE, nm.getCurrentInterruptionFilter());
        // 150000 ms while the run lasts, up from the 30000 set in marshalIn.
        assertEquals(150000, Settings.System.getInt(m.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        // Show comes before Start here, as in every run these tests time.
        AppDriver.click(m, R.id.buttonShow);
        AppDriver.click(m, R.id.buttonStart);
        answer(m, R.id.buttonA, R.id.buttonB, R.id.buttonZ, R.id.buttonC);
        // Stop stays visible after the four answers, because the run has no time limit shown here.
        assertEquals(View.VISIBLE, m.findViewById(R.id.buttonStop).getVisibility());
        List<String> lines = record(c, m, "O", 1);
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
        assertEquals(NotificationManager.INTERRUPTION_FILTER_ALL, nm.getCurrentInterruptionFilter());
        assertEquals(30000, Settings.System.getInt(m.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
        // Header: "#", an empty field, the app build, "/", the race name and the class name.
        assertEquals("#;;" + Dator.APP_BUILD + ";/;Sample ANT Event;Open", lines.get(0));
        // The -1 limit keeps trailing empty fields, so f[22] exists even though it is empty.
        String[] f = lines.get(1).split(";", -1);
        // Fields 2 to 11: race ID, class, part number, four empty fields, start number, name and
        // T.
        assertEquals("sample;O;1;;;;;101;101 Novotná Alena;T", String.join(";", List.of(f).subList(2, 12)));
        // Field 13 is the task count, 4, and fields 14 to 17 the answers in order. Field 12 is
        // checked below.
        assertEquals("4;A;B;Z;C", String.join(";", List.of(f).subList(13, 18)));
        int sum = 0; // total seconds = the sum of the answer times, cut to whole seconds
        StringBuilder ms = new StringBuilder();
        for (int i = 18; i < 22; i++) {
            // Each time is seconds with three decimals; for example 1.234 rounds to 1234 ms.
            int t = Math.round(Float.parseFloat(f[i]) * 1000);
            sum += t;
            ms.append(i > 18 ? "," : "").append(t);
        }
        // Integer division drops the fraction, so 5234 ms in all gives a total of 5.
        assertEquals(sum / 1000, Integer.parseInt(f[12]));
        // The field after the four times is empty when the run has no corrections.
        assertEquals("", f[22]);
        List<String> online = Files.readAllLines(new File(web.getFolder(), "answers.txt").toPath());
        assertEquals(6, online.size()); // arrival (-1), start (0), then each answer with all so far
        // The sixth post carries every answer and every time in milliseconds, joined by commas;
        // the line itself is the failure message.
        assertTrue(online.get(5), online.get(5).contains("answers=A,B,Z,C times=" + ms + " stat=1 task=4"));
        // The entry field is cleared once the run is recorded, ready for the next competitor.
        assertEquals("", ((TextView) c.findViewById(R.id.editCompetitor)).getText().toString());
    }

    private Marshal pick(Competitor c, String entry, int row) {
        // Types the entry, presses Go and takes Selector's row, returning the Marshal that opens.
        enter(c, entry);
        return pick(c, row);
    }

    @Test
    public void timeLimitWarnsThenEndsTheRunWithXAnswers() throws Exception {
        Competitor c = marshal("");
        Marshal m = pick(c, "105", 0); // class Para: P/1 (limit 120 s, warning 20 s before)
        AppDriver.click(m, R.id.buttonShow);
        AppDriver.click(m, R.id.buttonStart);
        answer(m, R.id.buttonB);
        TextView warn = m.findViewById(R.id.textWarningV);
        // With a 120 s limit and a warning 20 s before it, the warning is due at 100 s, so it is
        // still hidden at 90 s.
        ShadowLooper.idleMainLooper(90, TimeUnit.SECONDS);
        assertEquals(View.INVISIBLE, warn.getVisibility());
        // At 100 s the warning appears and Stop is hidden.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, warn.getVisibility());
        assertEquals(View.INVISIBLE, m.findViewById(R.id.buttonStop).getVisibility());
        // By 120 s the limit has passed and the warning reads time over.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertEquals(m.getString(R.string.warn_time_over), warn.getText().toString());
        String line = record(c, m, "P", 1).get(1);
        // The run ends on its own with a total of 120: B, then X for each of the three tasks not
        // answered. Only the first time is non-zero, and the last two fields are empty.
        assertTrue(line, line.matches(".*;105;105 Veselá Hana;T;120;4;B;X;X;X;\\d+\\.\\d{3};0\\.000;0\\.000;0\\.000;;"));
    }

    @Test
    public void newNameIsAddedToTheStartListOnlyWithAnUnusedNumber() throws Exception {
        Competitor c = marshal("");
        enter(c, "101 Nový Karel");
        // 101 is in the start list already, so the new name is refused.
        assertEquals("Start number 101 is already used.", dialogText());
        yes();
        Marshal m;
        enter(c, "133 Nový Karel");
        // The dialog is dismissed first with yes, so the next entry is handled afresh.
        Selector sel = AppDriver.next(c, Selector.class); // a new name may go to any station
        // A new name is not tied to a class, so all four stations are offered.
        assertEquals(4, ((ViewGroup) sel.findViewById(R.id.layoutSelector)).getChildCount());
        ((ViewGroup) sel.findViewById(R.id.layoutSelector)).getChildAt(2).performClick();
        AppDriver.returnTo(c, sel);
        // The third station belongs to class Para; the dialog asks before the name is added there.
        assertTrue(dialogText(), dialogText().contains("Class: Para"));
        yes();
        m = AppDriver.next(c, Marshal.class);
        assertEquals("Para #1: 133 Nový Karel", m.getTitle().toString());
        int idx = Dator.getInt(314) - 1;
        assertEquals("133 Nový Karel", Dator.getStr(330, idx));
        assertEquals("133", Dator.getStr(331, idx));
    }

    @Test
    public void newNameInARaceWithoutStartListIsItsOnlyCompetitor() throws Exception {
        // Drops both [Startlist O] and [Startlist P] sections along with their lines that start
        // with ";", so the race has no start list.
        Competitor c = marshalIn(Samples.sample.replaceAll("\\[Startlist [OP]\\]\\n(;[^\\n]*\\n)*", ""));
        enter(c, "133 Nový Karel");
        Selector sel = AppDriver.next(c, Selector.class);
        ((ViewGroup) sel.findViewById(R.id.layoutSelector)).getChildAt(2).performClick();
        AppDriver.returnTo(c, sel);
        yes();
        // With no start list before, the added name is the only entry.
        assertEquals(1, Dator.getInt(314));
        assertEquals("133 Nový Karel", Dator.getStr(330, 0));
    }

    @Test
    public void nameTypedOverAPickedItemAsksBeforeGoingOn() throws Exception {
        Competitor c = marshal("");
        AutoCompleteTextView name = c.findViewById(R.id.editCompetitor);
        name.setText("Pokorn");
        AppDriver.idle();
        // The listener is called directly with position 3 and id 3, picking an item from the names
        // that match "Pokorn".
        name.getOnItemClickListener().onItemClick(null, null, 3, 3); // the fourth of four
        enter(c, "Urban"); // three left
        // Typing over a picked item asks before going on, instead of opening Selector.
        assertEquals(c.getString(R.string.competitor_sure_change), dialogText());
    }

    @Test
    public void scannedCodeIsAcceptedAsATypedEntry() throws Exception {
        Competitor c = marshal("");
        // Registers an activity for the SCAN intent so the package manager resolves it; the app
        // then starts it for a result.
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        android.content.pm.ResolveInfo scanner = new android.content.pm.ResolveInfo();
        scanner.activityInfo = new android.content.pm.ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(c.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        AppDriver.findText(c.getWindow().getDecorView(), "Scan").performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult asked = shadowOf(c).getNextStartedActivityForResult();
        assertEquals(scan.getAction(), asked.intent.getAction());
        // The scanner answers 102 in SCAN_RESULT, and resume lets Competitor act on that result as
        // if typed.
        shadowOf(c).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "102"));
        resume(c);
        Selector sel = AppDriver.next(c, Selector.class);
        // Competitor looks up 102 in the start list and passes the full name to Selector.
        assertEquals("102 Novotný Rudolf", sel.getIntent().getStringExtra("CompName"));
    }

    static Tag chip(int num) {
        // Page 4 holds the number low byte first, then 0 and 'A'. For 4711 the bytes are 103 and
        // 18, since 18 × 256 + 103 = 4711.
        Tag tag = ShadowMifareUltralight.newChip(num);
        ShadowMifareUltralight.setPage(tag, 4, (byte) num, (byte) (num >> 8), (byte) 0, (byte) 'A');
        return tag;
    }

    @Test
    @Config(shadows = ShadowMifareUltralight.class)
    public void unknownChipGetsItsCompetitorAndLeavesWithTheLogout() throws Exception {
        // Appended sections give courses P/1 and O/1 three tasks each, on top of the sample.
        Competitor c = marshal("[Course P/1]\nOn=1\nTasks=3\n\n[Course O/1]\nOn=1\nTasks=3\n");
        ShadowMifareUltralight.nfcOn(c);
        // No one in the start list has chip 4711, so a second Competitor screen opens to ask whose
        // it is.
        ShadowMifareUltralight.touch(c, chip(4711));
        Competitor assign = AppDriver.next(c, Competitor.class); // whose chip is it?
        enter(assign, "134 Nová Čipová");
        Selector sel = AppDriver.next(assign, Selector.class); // the new name's class, by its course parts
        ((ViewGroup) sel.findViewById(R.id.layoutSelector)).getChildAt(0).performClick(); // Para (P/1)
        AppDriver.returnTo(assign, sel);
        assertTrue(dialogText(), dialogText().contains("Class: Para"));
        yes();
        // Once the name is assigned, the assigning screen closes and the first Competitor opens
        // Selector for the chip's competitor.
        AppDriver.returnTo(c, assign);
        Marshal m = pick(c, 0);
        assertEquals("Para #1: 134 Nová Čipová", m.getTitle().toString());
        AppDriver.click(m, R.id.buttonShow);
        AppDriver.click(m, R.id.buttonStart);
        // Four answers, each after the sleep in answer.
        answer(m, R.id.buttonA, R.id.buttonA, R.id.buttonA, R.id.buttonA);
        String line = record(c, m, "P", 1).get(1);
        // The chip number is written in the field just before the start number.
        assertTrue(line, line.contains(";;;;4711;134;134 Nová Čipová;T;"));
        ShadowMifareUltralight.touch(c, chip(4712)); // a later chip is read: whose is it?
        assign = AppDriver.next(c, Competitor.class);
        // Back leaves chip 4712 without a competitor.
        assign.getOnBackPressedDispatcher().onBackPressed(); // nobody's
        AppDriver.returnTo(c, assign);
        m = pick(c, "102", 0); // the next competitor by number has no chip
        // Competitor 102 was entered by number, so no chip travels with the run.
        assertEquals("", m.getIntent().getStringExtra("CompChip"));
    }

    @Test
    @Config(shadows = ShadowMifareUltralight.class)
    public void chipAfterARefusedNameOffersTheStationsOfItsCompetitor() throws Exception {
        Competitor c = marshal("");
        // An entry with no start number in it is refused.
        enter(c, "Nový Karel");
        assertEquals(c.getString(R.string.err_no_number_in_name), dialogText());
        yes();
        ShadowMifareUltralight.nfcOn(c);
        ShadowMifareUltralight.touch(c, chip(4711));
        Competitor assign = AppDriver.next(c, Competitor.class);
        // Assigning chip 4711 to 102 leads straight to Selector for 102's class, without a new Go.
        enter(assign, "102");
        AppDriver.returnTo(c, assign);
        Selector sel = AppDriver.next(c, Selector.class); // class Open: O/1 and O/2
        assertEquals("102 Novotný Rudolf", sel.getIntent().getStringExtra("CompName"));
    }

    /** Competitor 110 answers A B C D at station O/1 and stops: Recorder opens. */
    private Recorder stopped(Competitor c) throws Exception {
        // Row 0 is O/1, the first station of 110's class.
        Marshal m = pick(c, "110", 0);
        AppDriver.click(m, R.id.buttonShow);
        AppDriver.click(m, R.id.buttonStart);
        answer(m, R.id.buttonA, R.id.buttonB, R.id.buttonC, R.id.buttonD);
        AppDriver.click(m, R.id.buttonStop);
        return AppDriver.next(m, Recorder.class);
    }

    @Test
    public void resultIsRecoveredAfterAKillThenEditedOnReview() throws Exception {
        stopped(marshal("")); // not saved yet when the app is killed
        AppDriver.kill();
        main = AppDriver.startMain();
        // A Recorder result that was not saved before the kill makes Main ask on the next start
        // whether to recover it.
        assertEquals(main.getString(R.string.query_main_recovery), dialogText());
        yes();
        Recorder r = AppDriver.next(main, Recorder.class);
        AppDriver.click(r, R.id.buttonSave);
        // ResultData.getResultFilename builds the station's result file name, and Dator.getStr(48)
        // gives the storage folder it sits under.
        File res = new File(Dator.getStr(48) + "res/" + ResultData.getResultFilename(2, "O", 1));
        String saved = Files.readAllLines(res.toPath()).get(1);
        assertTrue(saved, saved.contains(";110;110 Pokorná Irena;T;"));
        shadowOf(main).clickMenuItem(R.id.action_special_review);
        r = AppDriver.next(main, Recorder.class);
        AppDriver.click(r, R.id.buttonEdit); // the marshal corrects answer 2
        // Taps the entry for answer 2, then E replaces it and Done ends the edit.
        r.findViewById(8458240 + 2).performClick();
        AppDriver.click(r, R.id.buttonE);
        AppDriver.click(r, R.id.buttonDone);
        AppDriver.click(r, R.id.buttonSave);
        List<String> lines = Files.readAllLines(res.toPath());
        // Header, the first save and the edited line, appended after it.
        assertEquals(3, lines.size());
        // The first field differs between saves, so it is stripped from both lines. Answer 2
        // changes from B to E, and the field that was empty near the end now holds E.
        String edited = saved.replaceFirst("^[^;]*", "").replace(";4;A;B;C;D;", ";4;A;E;C;D;").replaceFirst(";;$", ";E;");
        assertEquals(edited, lines.get(2).replaceFirst("^[^;]*", ""));
    }

    @Test
    public void shortNameTypedOnEditIsNotSaved() throws Exception {
        Recorder r = stopped(marshal(""));
        // Two letters typed into the competitor name on edit.
        AppDriver.click(r, R.id.buttonEdit);
        ((TextView) r.findViewById(R.id.editCompetitor)).setText("Al");
        AppDriver.click(r, R.id.buttonSave);
        // Save writes nothing, so no result file for O/1 appears.
        assertFalse(new File(Dator.getStr(48) + "res/" + ResultData.getResultFilename(2, "O", 1)).exists());
    }

    @Test
    public void pinIsTestedFromRaceThroughCompetitor() throws Exception {
        // The classic sample is loaded from Main, and resume opens Competitor as in marshalIn.
        main = AppDriver.loadSample(AppDriver.startMain(), "Sample, classic");
        resume(main);
        Competitor c = AppDriver.next(main, Competitor.class);
        shadowOf(c).clickMenuItem(R.id.action_race);
        Race race = AppDriver.next(c, Race.class);
        ((TextView) race.findViewById(R.id.editAuthPIN)).setText("1234");
        while (shadowOf(race).getNextStartedActivity() != null) ; // Main's earlier dispatches
        // The Test lock button is found by its text among the PIN field's siblings.
        AppDriver.findText((View) race.findViewById(R.id.editAuthPIN).getParent(), race.getString(R.string.race_test_lock))
                .performClick();
        Competitor test = AppDriver.next(race, Competitor.class); // Action 5: the PIN only
        enter(test, "1234");
        AppDriver.returnTo(race, test);
        boolean said = false; // (Race then shows its busy dialog over it)
        // Every shown dialog is checked, not just the latest, since the busy dialog comes last.
        // said turns true if any alert's message is the success text.
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs())
            said |= d instanceof AlertDialog && race.getString(R.string.race_auth_succ).equals(
                    String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        assertTrue(said);
    }
}
