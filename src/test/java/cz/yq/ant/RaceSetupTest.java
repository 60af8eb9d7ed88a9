/*
 * Drives the race set-up screens end to end under Robolectric. Each test starts Main, writes INI
 * files into the app's storage folder or a temporary web root, and steps through SourceList, Race,
 * Linker, RaceList, Lister and Competitor by clicking views. It then checks the toast, dialog
 * message, view visibility and Dator values left behind. The static helpers each wrap one user
 * gesture, and most end with idle() so queued work runs before the next assertion. A child screen
 * is taken with next(), and its result goes back with back(), in the order the system would do it.
 */
package cz.yq.ant;

import static cz.yq.ant.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import cz.yq.ant.stubs.WebStub;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

/** Race set-up from Main: samples, saved INI files, SourceList, Race, Linker, RaceList, Lister, web source. */
@RunWith(RobolectricTestRunner.class)
public class RaceSetupTest {
    /** Spinners tell their listener of a changed selection at layout, as on a device (Robolectric's
     *  default calls it at once on every setSelection, which loops Main's mode-0 dispatch). */
    @BeforeClass
    public static void realSpinners() {
        // Set in a BeforeClass method so it is in place before the first Activity of any test in
        // this class is built.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void legacySpinners() {
        // Cleared after the class so later test classes get Robolectric's default spinner
        // behaviour again.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Reads the custom layout's text view rather than the toast's own text, since the toasts
     * checked here carry a custom view. It throws when no toast was shown, so a test that expects
     * none checks getLatestToast() for null instead.
     */
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.customToastText)).getText().toString();
    }

    /**
     * Message of the newest AlertDialog; a dialog must have been shown.
     */
    static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Presses the positive button of the newest alert dialog. The idle() lets the work it starts,
     * such as a download, finish before the caller asserts.
     */
    static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Sets the text directly, without key events.
     */
    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The idle() lets the selection listener, which runs late under realSpinners, act before the
     * caller goes on.
     */
    static void choose(Activity a, int spinner, int pos) {
        ((Spinner) a.findViewById(spinner)).setSelection(pos);
        idle();
    }

    /** Clicks the shown button whose text or content description is label. */
    static void press(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches case-insensitive substrings, so "Done" may also find other
        // views. The loop keeps only a shown view whose content description or whole text equals
        // the label exactly, and it clicks only the first such view.
        a.getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_TEXT | View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        for (View v : found)
            if (v.isShown() && (label.equals(String.valueOf(v.getContentDescription()))
                    || v instanceof TextView && label.equals(((TextView) v).getText().toString()))) {
                v.performClick();
                idle();
                return;
            }
        throw new AssertionError("no button " + label);
    }

    static void write(File f, String text) throws IOException {
        // Creates the ini/ or res/ folder if needed; the result is ignored, so a folder that
        // already exists is fine.
        f.getParentFile().mkdirs();
        // Closing the writer flushes the text before the app reads the file. FileWriter uses the
        // platform default charset.
        try (FileWriter w = new FileWriter(f)) { w.write(text); }
    }

    /**
     * Builds a minimal config with one race, one class O and one station O/1, all with a fixed
     * date, which is why rows are picked by a date-prefixed name. Text in 'more' follows the
     * station keys, so lines without a section header fall into [Station O/1].
     */
    static String ini(String id, String name, String more) {
        return "[Race]\nID=" + id + "\nDate=2024-05-03\nName=" + name + "\n\n[Class Open]\nID=O\n\n"
                + "[Station O/1]\nTasks=2\nLimit=120\n" + more;
    }

    /** Hands the child's result back and resumes the caller, as the system does. */
    static void back(Activity parent, Activity child) {
        // Delivers the child's result first, then resumes the parent, so onActivityResult runs
        // before onResume, as on a device.
        returnTo(parent, child);
        resume(parent);
        idle();
    }

    /** Main: Race -> SourceList -> button, whose answer goes back to Main. */
    static void source(Main main, int button) {
        click(main, R.id.buttonRace);
        SourceList src = next(main, SourceList.class);
        click(src, button);
        back(main, src);
    }

    /** Picks the row starting with name in the RaceList that 'from' started. */
    static void pick(Activity from, String name) {
        // findText finds the row by its leading text; assertNotNull names the missing race instead
        // of failing later with a NullPointerException.
        RaceList list = next(from, RaceList.class);
        View row = findText(list.findViewById(R.id.layoutRaceList), name);
        assertNotNull(name + " listed", row);
        row.performClick();
        back(from, list);
    }

    static Race openRace(Main main) {
        // Race is reached through Main's options menu, not a button.
        shadowOf(main).clickMenuItem(R.id.action_race);
        return next(main, Race.class);
    }

    /** Race -> Linker (saved ini, race ID) -> Done -> download now. */
    static void loadSaved(Race race, String id) {
        press(race, "Source");
        Linker linker = next(race, Linker.class);
        // Spinner position 3 is the one the tests use for a saved INI file looked up by race ID.
        choose(linker, R.id.spinnerType, 3);
        type(linker, R.id.editRaceID, id);
        press(linker, "Done");
        back(race, linker);
        // Answers the download-now question that Race asks after Linker returns.
        yes();
    }

    @Test
    public void twoSamplesLoadOneAfterTheOther() {
        // loadSample starts from a fresh Main; the sample sets Marshal mode, and exactly one toast
        // is shown.
        Main main = loadSample(startMain(), "Sample ANT Event");
        assertEquals("Configuration loaded", toast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, Dator.getInt(29)); // [App] Mode=Marshal: Main offers the station choice
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonStations).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textInfo).getVisibility());
        // A loaded sample leaves no copy in the ini folder.
        assertFalse(new File(Dator.getStr(48) + "ini/cfg.sample.ini").exists());

        main.getOnBackPressedDispatcher().onBackPressed(); // Marshal -> Evaluation
        idle();
        assertEquals("Sample ANT Event", text(main, R.id.textInfo));
        // A second sample replaces the first one's race ID and mode.
        click(main, R.id.buttonNewRace);
        loadSample(main, "Sample, classic");
        assertEquals("sample_card", Dator.getStr(1423));
        assertEquals(4, Dator.getInt(29));
        assertEquals(Competitor.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // getNextStartedActivity removes what it returns, so a null second call shows Competitor
        // was started only once.
        assertNull(shadowOf(main).getNextStartedActivity()); // started once
    }

    @Test
    public void savedFileLoadsFromSourceList() throws IOException {
        Main main = startMain();
        String dir = Dator.getStr(48) + "ini/";
        // Two files are written, so the list must offer both and the test picks one by name.
        write(new File(dir + "cfg.local-1.ini"), ini("local-1", "Local race", ""));
        write(new File(dir + "cfg.other.ini"), ini("other", "Other race", ""));
        source(main, R.id.buttonLocal);
        // Choosing local files stores an ini: pattern with a $race_id placeholder.
        assertEquals("ini:cfg.$race_id.ini", Dator.getStr(856));
        pick(main, "2024-05-03 Local race");
        assertEquals("Configuration loaded", toast());
        assertEquals("Local race", text(main, R.id.textInfo));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutMode).getVisibility());
        assertEquals(1, Dator.getInt(1814));
        // Loading reads the file in place and leaves it there.
        assertTrue(new File(dir + "cfg.local-1.ini").exists());
    }

    /** Configure: a line without '=' and a bad value are errors, an unknown key a warning; Lister shows the report. */
    @Test
    public void iniWithErrorLineShowsReportInLister() throws IOException {
        Main main = startMain();
        // The three extra lines land in the station section. The line without '=' and the bad
        // Flags value are errors, and the unknown Colour key is a warning.
        write(new File(Dator.getStr(48) + "ini/cfg.bad.ini"), ini("bad", "Bad race", "Tasks 3\nFlags=9\nColour=red\n"));
        source(main, R.id.buttonLocal);
        pick(main, "2024-05-03 Bad race");
        Lister lister = next(main, Lister.class);
        assertTrue(text(lister, R.id.textLister).contains("   Tasks 3\nEE **** Wrong line format\n   Flags=9\n"
                + "EE **** Illegal value\n   Colour=red\nWW **** Unknown key\n"));
        assertTrue(text(lister, R.id.textLister).contains("Errors: 2, Warnings: 1"));
        // The same Dator flag is off after a failed load here and after Clear below.
        assertFalse(Dator.getFlag(1432));
        click(lister, R.id.buttonCancel);
        // Cancel closes Lister, leaving the failed configuration unused.
        assertTrue(lister.isFinishing());
    }

    @Test
    public void globalStartListAfterAClassOneCountsOnlyItsOwnEntries() throws IOException {
        Main main = startMain();
        // A class start list of two entries comes first, then a global one with a single entry.
        write(new File(Dator.getStr(48) + "ini/cfg.mixed.ini"), ini("mixed", "Mixed lists",
                "\n[Startlist O]\n;101;Novotná Alena\n;102;Novotný Rudolf\n\n[Startlist]\n;140;Extra Jan\n"));
        source(main, R.id.buttonLocal);
        pick(main, "2024-05-03 Mixed lists");
        Lister lister = next(main, Lister.class);
        assertTrue(text(lister, R.id.textLister).contains("EE **** Start list source defined twice"));
        // The value 1 matches the global list's single entry, not all three entries together.
        assertEquals(1, Dator.getInt(314));
    }

    @Test
    public void raceEditRefusesBadIdThenSaves() {
        Main main = startMain();
        source(main, R.id.buttonManual);
        Race race = next(main, Race.class);
        // A space in the ID is refused, and Race stays open with the error toast.
        type(race, R.id.editRaceID, "my race");
        press(race, "Done");
        assertEquals("Invalid race ID", toast());
        assertFalse(race.isFinishing());

        type(race, R.id.editRaceID, "race-24");
        type(race, R.id.editRaceDay, "3");
        type(race, R.id.editRaceMon, "5");
        type(race, R.id.editRaceYear, "2024");
        choose(race, R.id.spinnerAppMode, 1);
        click(race, R.id.checkTestMode);
        ((ViewGroup) race.findViewById(R.id.layoutInstrList)).getChildAt(0).findViewById(R.id.buttonDown).performClick();
        type(race, R.id.editAuthPIN, "1234");
        click(race, R.id.checkLock);
        // Test opens Competitor with Action 5, where the same PIN must be typed again; a match
        // returns success to Race.
        press(race, "Test"); // Competitor checks the PIN typed there
        Competitor lock = next(race, Competitor.class);
        assertEquals(5, lock.getIntent().getIntExtra("Action", 0));
        type(lock, R.id.editCompetitor, "1234");
        click(lock, R.id.buttonGoP);
        back(race, lock);
        assertEquals(race.getString(R.string.race_auth_succ), message());
        press(race, "Done");
        assertTrue(race.isFinishing());
        assertEquals("race-24", Dator.getStr(1423));
        // Day 3, month 5 and year 2024 are stored as two digits each, year first, giving 240503.
        assertEquals("240503", Dator.getStr(1415));
        assertEquals(1, Dator.getInt(29));
        assertTrue(Dator.getFlag(1429));
        assertEquals(2, Dator.getInt(944)); // "sit" moved to place 2, on
        assertEquals(1, Dator.getInt(906));
        assertTrue(Dator.getFlag(132));
        // The PIN is kept as an encoded int and read back through decodePIN.
        assertEquals("1234", Utility.decodePIN(Dator.getInt(135)));
        back(main, race);
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonNewRace).getVisibility());
    }

    @Test
    public void raceChecksIdAndDate() {
        Main main = startMain();
        // The source choice opens a RaceList, which is left without a pick.
        source(main, R.id.buttonANT); // a source URL that takes the race ID
        back(main, next(main, RaceList.class));
        Race race = openRace(main);
        String id = race.getString(R.string.race_err_invalid_id), date = race.getString(R.string.race_err_invalid_date);
        // Each row holds ID, day, month, year and the expected toast. The last row, 31.12.2099, is
        // valid, while 1999 is refused as too early.
        String[][] cases = {{"", "3", "5", "2024", race.getString(R.string.race_err_missing_id)},
                {"a/b", "3", "5", "2024", id}, {"r1", "32", "5", "2024", date}, {"r1", "0", "5", "2024", date},
                {"r1", "3", "13", "2024", date}, {"r1", "3", "5", "1999", date}, {"r1", "31", "12", "2099", null}};
        for (String[] c : cases) {
            type(race, R.id.editRaceID, c[0]);
            type(race, R.id.editRaceDay, c[1]);
            type(race, R.id.editRaceMon, c[2]);
            type(race, R.id.editRaceYear, c[3]);
            // Resetting before each press makes each row check only its own toast, and the final
            // null shows that the valid row raised none.
            ShadowToast.reset();
            press(race, "Done");
            if (c[4] != null)
                assertEquals(String.join(".", c), c[4], toast());
        }
        assertNull(ShadowToast.getLatestToast());
        assertEquals("991231", Dator.getStr(1415));
        // Accepting a new ID for a source that fetches by race ID leaves the configuration
        // unloaded, and Race says so.
        assertEquals(race.getString(R.string.ini_err_not_loaded), message()); // new ID for the source
    }

    @Test
    public void raceClearAsksWhenResultsExist() throws IOException {
        Main main = loadSample(startMain(), "Sample ANT Event");
        // A result file for class O, station 1 in the res folder makes Clear ask before it deletes
        // anything.
        File res = new File(Dator.getStr(48) + "res/" + ResultData.getResultFilename(2, "O", 1));
        write(res, "101;1\n");
        Race race = openRace(main);
        shadowOf(race).clickMenuItem(R.id.action_help);
        assertTrue(ShadowDialog.getLatestDialog() instanceof HelpDialog);
        press(race, "Clear");
        assertEquals(race.getString(R.string.race_clear_results), message());
        // Confirming deletes the result file and empties the race ID, both in Dator and on screen.
        yes();
        assertFalse(res.exists());
        assertFalse(Dator.getFlag(1432));
        assertEquals("", Dator.getStr(1423));
        assertEquals("", text(race, R.id.editRaceID));
    }

    @Test
    public void linkerPicksSampleSourceAndRaceDownloadsIt() {
        Main main = startMain();
        Race race = openRace(main);
        press(race, "Source");
        Linker linker = next(race, Linker.class);
        // Position 1 lists the samples; Search opens the RaceList that pick() reads, and the
        // picked row fills the race ID.
        choose(linker, R.id.spinnerType, 1); // sample
        press(linker, "Search");
        pick(linker, "Sample event, separate maps");
        assertEquals("maps_separate", text(linker, R.id.editRaceID));
        press(linker, "Done");
        back(race, linker);
        yes(); // download now
        assertEquals("Configuration loaded", toast());
        assertEquals("Sample event, separate maps", text(race, R.id.textSummaryName));
        press(race, "Done");
        assertTrue(race.isFinishing());
        // A sample source is stored as a sample: pattern with the race ID placeholder.
        assertEquals("sample:$race_id", Dator.getStr(856));
        assertEquals("maps_separate", Dator.getStr(1423));
        assertEquals(3, Dator.getInt(29));
    }

    @Test
    public void webSourceListsTheStubRacesAndLoadsOne() throws IOException {
        // The temporary folder is the web root; port 0 lets the stub take any free port, read back
        // with getPort().
        File root = Files.createTempDirectory("web").toFile();
        write(new File(root, "ini/spring.ini"), ini("101", "Spring cup", "\n[App]\nMode=Supervisor\n"));
        write(new File(root, "ini/autumn.ini"), ini("102", "Autumn cup", ""));
        WebStub web = WebStub.start(0, root);
        try {
            Main main = startMain();
            // The built-in ANT source gets no answer, so its race list fails with a toast.
            source(main, R.id.buttonANT); // its placeholder server cannot answer
            assertEquals("https://first.example/download-ini.cgi?id=$race_id", Dator.getStr(856));
            back(main, next(main, RaceList.class));
            assertEquals("Cannot get the race list", toast());
            Race race = openRace(main);
            press(race, "Source");
            Linker linker = next(race, Linker.class);
            choose(linker, R.id.spinnerType, 4); // http
            // The URL is typed without a scheme, and Search lists the stub's races with compact
            // date, name and ID.
            type(linker, R.id.editURL, "//127.0.0.1:" + web.getPort() + "/ini?id=$race_id");
            press(linker, "Search");
            RaceList list = next(linker, RaceList.class);
            idle();
            assertNotNull(findText(list.findViewById(R.id.layoutRaceList), "240503 Autumn cup (102)"));
            View row = findText(list.findViewById(R.id.layoutRaceList), "240503 Spring cup (101)");
            row.performClick();
            back(linker, list);
            assertEquals("101", text(linker, R.id.editRaceID));
            press(linker, "Done");
            back(race, linker);
            yes(); // download now
            assertEquals("Configuration loaded", toast());
            assertEquals("Spring cup", text(race, R.id.textSummaryName));
            press(race, "Done");
            back(main, race);
            // After Done the source is stored with the http: scheme added.
            assertEquals("http://127.0.0.1:" + web.getPort() + "/ini?id=$race_id", Dator.getStr(856));
            assertEquals("Spring cup", text(main, R.id.textInfo));
            // A downloaded configuration is saved locally under cfg.<race ID>.ini.
            assertTrue(new File(Dator.getStr(48) + "ini/cfg.101.ini").exists());
        } finally {
            // Stops the stub even when an assertion fails.
            web.stop();
        }
    }

    @Test
    public void charsetTypedInLinkerIsKeptThroughDownloadAndDone() throws IOException {
        Main main = startMain();
        write(new File(Dator.getStr(48) + "ini/cfg.open.ini"), ini("open", "Open race", ""));
        Race race = openRace(main);
        press(race, "Source");
        Linker linker = next(race, Linker.class);
        choose(linker, R.id.spinnerType, 3);
        type(linker, R.id.editRaceID, "open");
        // The charset typed in Linker must survive the download and Race's Done.
        type(linker, R.id.editCharset, "windows-1250");
        press(linker, "Done");
        back(race, linker);
        yes(); // download now
        assertEquals("Configuration loaded", toast());
        press(race, "Done");
        assertEquals("windows-1250", Dator.getStr(807));
    }

    /** After a load that turns the lock on in card mode, Race closes only when a PIN is set too. */
    @Test
    public void raceClosesAfterLoadingALockOnlyWithPin() throws IOException {
        Main main = startMain();
        // Both files turn the lock on in card mode; only the second also carries an encoded PIN.
        String dir = Dator.getStr(48) + "ini/", lock = "\n[App]\nMode=Card\n\n[Auth]\nOn=yes\n";
        write(new File(dir + "cfg.open.ini"), ini("open", "No PIN", lock));
        write(new File(dir + "cfg.shut.ini"), ini("shut", "PIN", lock + "Password=" + Utility.encodePIN("1234") + "\n"));
        Race race = openRace(main);
        loadSaved(race, "open");
        assertEquals("Configuration loaded", toast());
        assertTrue(Dator.getFlag(132));
        // Without a PIN, Race stays open after the load.
        assertFalse(race.isFinishing());
        loadSaved(race, "shut");
        assertEquals("1234", Utility.decodePIN(Dator.getInt(135)));
        // With the PIN loaded, the same load closes Race.
        assertTrue(race.isFinishing());
    }
}
