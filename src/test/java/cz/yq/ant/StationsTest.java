/*
 * Tests of station and course editing in Sectors, start-list loading in Startlist with the Linker
 * source and the Lister view, and the Starter clock. Each test starts Main on a fresh install and
 * loads a sample race. It then works through each screen by clicking, typing and answering
 * dialogs, and finally asserts on views, dialog messages and Dator's static data. Sectors cells
 * are found by a computed view ID from cell(), and typing goes through type() so the screen's
 * per-field check runs. The Starter test shifts the default time zone and restores it in a finally
 * block.
 */
package cz.yq.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Spinner;
import android.widget.TextView;

import cz.yq.ant.stubs.WebStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** Stations/courses (Sectors), start list (Startlist, Linker source, Lister view), start clock (Starter). */
@RunWith(RobolectricTestRunner.class)
public class StationsTest {
    /**
     * Column numbers used by cell(). The Sectors view IDs below also use columns 0, 2 and 6.
     */
    private static final int ON = 1, NUM = 3, TASKS = 4, FLAGS = 5, LIMIT = 7, WARN = 8, SOL = 9;
    /**
     * A header plus three competitors, with START_TIME left as %s. Empty strings give entries with
     * no time, and Starter fills in real times.
     */
    private static final String LIST = "ID;NUM;NAME;CLASS;START_TIME\n;7;Alpha Anna;O;%s\n;8;Beta Bob;P;%s\n;9;Gamma Gus;O;%s\n";

    /** Sectors' row views have ids 0x820000 + row * 256 + column. */
    private static TextView cell(Activity a, int row, int col) {
        // For example, row 4 and column NUM (3) give 0x820000 + 1024 + 3 = 0x820403.
        return a.findViewById(0x820000 + row * 256 + col);
    }

    private static void type(TextView box, String text) {
        box.requestFocus();
        box.setText(text);
        // The IME "next" action makes Sectors check the field as typed. Idling then runs the work
        // it posts.
        box.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        AppDriver.idle();
    }

    /** The message of the dialog on top, null when none shows. */
    private static String dialog() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Returns null when a dialog was shown and later dismissed, not only when none was ever
        // created.
        return d != null && d.isShowing() ? String.valueOf(shadowOf(d).getMessage()) : null;
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        AppDriver.idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String listed(Activity a) {
        return text(a, R.id.textLister).trim();
    }

    /** Startlist's source button -> Linker: type (0 none, 1 file, 2 http), address, charset -> Done. */
    private static void setSource(Startlist sl, int type, String addr, String chs) {
        AppDriver.click(sl, R.id.buttonSetting);
        AppDriver.link(sl, type, addr, chs);
    }

    private static TextView countRow(Startlist sl, String name) {
        // Finds the view that shows the class name, steps up to its row, and returns that row's
        // count.
        return ((View) AppDriver.findText(sl.findViewById(R.id.layoutList), name).getParent()).findViewById(R.id.textCount);
    }

    @Test
    public void stationsEditedFromMain() {
        Main main = AppDriver.loadSample(AppDriver.startMain(), "Sample ANT Event");
        AppDriver.click(main, R.id.buttonStations);
        Sectors s = AppDriver.next(main, Sectors.class);
        // 0x820200 is row 2, column 0; that row's class label reads Para.
        assertEquals("Para", ((TextView) s.findViewById(0x820200).findViewById(R.id.textClass)).getText());
        AppDriver.click(s, R.id.buttonEdit);
        cell(s, 0, ON).performClick();                     // Open 1 on: Para 1 shares the number
        assertEquals(s.getString(R.string.sect_reset_all), dialog());
        answer(DialogInterface.BUTTON_POSITIVE);
        cell(s, 1, ON).performClick();                     // Open 2 on, Para 2 follows
        AppDriver.click(s, R.id.buttonAdd);
        type(cell(s, 4, NUM), "1");                        // new row: Open 1 again
        AppDriver.click(s, R.id.buttonDone);
        // The new row 4 reuses number 1, so Done is refused and the screen stays open.
        assertTrue(dialog(), dialog().contains(s.getString(R.string.err_num_collision)));
        assertFalse(s.isFinishing());
        // While saving is refused, Dator's count stays at 4; it becomes 5 only after the
        // successful Done below.
        assertEquals(4, Dator.getInt(1814));
        answer(DialogInterface.BUTTON_POSITIVE);
        type(cell(s, 4, NUM), "3");
        ((Spinner) s.findViewById(0x820402)).setSelection(1);   // class Para
        // 0x820406 is row 4, column 6.
        s.findViewById(0x820406).performClick();                // zero answer off
        type(cell(s, 4, TASKS), "2");                      // presets limit 60 and warning 10
        AppDriver.click(s, R.id.buttonDone);
        assertTrue(s.isFinishing());
        assertEquals(5, Dator.getInt(1814));
        // All five rows are on: rows 0 and 1 were switched on, rows 2 and 3 followed them, and row
        // 4 is the new row.
        for (int i = 0; i < 5; i++) assertTrue("on " + i, Dator.getFlag(1832, i));
        // The six values read for row 4 should show the edits above: class, number 3, two tasks,
        // the preset 60 and 10, and the zero answer off.
        assertEquals("2 3 2 60 10 false", Dator.getInt(1810, 4) + " " + Dator.getInt(1831, 4) + " " + Dator.getInt(1850, 4)
                + " " + Dator.getInt(1826, 4) + " " + Dator.getInt(1859, 4) + " " + Dator.getFlag(1860, 4));
        AppDriver.returnTo(main, s);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_stations));
        s = AppDriver.next(main, Sectors.class);
        // Opened from the menu, Sectors is in view mode, yet toggling a row's switch there is
        // still saved by Done.
        cell(s, 4, ON).performClick();                     // switch Para 3 off, in view mode
        AppDriver.click(s, R.id.buttonDone);
        assertTrue(s.isFinishing());
        assertFalse(Dator.getFlag(1832, 4));
        assertEquals(4, Dator.getInt(1801));
    }

    @Test
    public void coursesEditedFromMainMenu() {
        Main main = AppDriver.loadSample(AppDriver.startMain(), "Sample, classic course");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_courses));
        Sectors s = AppDriver.next(main, Sectors.class);
        assertEquals("Courses", s.getTitle().toString());
        // Row 0, the class's base course, is hidden.
        assertEquals(View.GONE, s.findViewById(0x820000).getVisibility());   // the class's base course
        AppDriver.click(s, R.id.buttonEdit);
        type(cell(s, 2, TASKS), "20");
        cell(s, 2, SOL).setText("ABC");
        AppDriver.click(s, R.id.buttonDone);
        assertTrue(s.isFinishing());
        // Row 2 gets 20 tasks and solution "ABC", while row 1 keeps its 7 tasks.
        assertEquals("20 ABC 7", Dator.getInt(450, 2) + " " + Dator.getStr(403, 2) + " " + Dator.getInt(450, 1));
    }

    @Test
    public void sectorsChecksFieldsAndAsksBeforeSaving() {
        Main main = AppDriver.loadSample(AppDriver.startMain(), "Sample ANT Event");
        AppDriver.click(main, R.id.buttonStations);
        Sectors s = AppDriver.next(main, Sectors.class);
        AppDriver.click(s, R.id.buttonEdit);
        type(cell(s, 1, NUM), "0");                        // checked while typed
        // Number 0 is marked red as soon as it is typed, before Done.
        assertEquals(Color.RED, cell(s, 1, NUM).getCurrentTextColor());
        AppDriver.click(s, R.id.buttonRestore);            // drops the edit
        // Restore drops the edit and shows the stored number 2 again.
        assertEquals("2", cell(s, 1, NUM).getText().toString());

        cell(s, 0, ON).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);           // no binding: Para 1 stays off
        type(cell(s, 0, FLAGS), "7");
        type(cell(s, 0, WARN), "60");                      // not below half of 120
        AppDriver.click(s, R.id.buttonDone);               // enabled row: refused
        String msg = dialog();
        // Both errors are listed in one message because row 0 is enabled.
        assertTrue(msg, msg.contains(s.getString(R.string.err_bad_flags)) && msg.contains(s.getString(R.string.err_bad_warn)));
        answer(DialogInterface.BUTTON_POSITIVE);
        type(cell(s, 0, FLAGS), "5");
        type(cell(s, 0, WARN), "30");
        type(cell(s, 1, LIMIT), "");                       // disabled row: offered to ignore
        AppDriver.click(s, R.id.buttonDone);
        msg = dialog();
        // Row 1 is disabled, so its empty limit is offered to be ignored. Row 1's earlier bad
        // number was restored, so no entry starts with "#1 (".
        assertTrue(msg, msg.startsWith(s.getString(R.string.stat_ignore_errors)) && msg.contains(s.getString(R.string.err_bad_limit)));
        assertFalse(msg, msg.contains("#1 ("));              // row 1 mended
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(s.getString(R.string.stat_flags_warn), dialog());
        // While this warning shows, the stored flags value is 6, not yet the typed 5; confirming
        // writes 5.
        assertEquals(6, Dator.getInt(1820, 0));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(s.isFinishing());
        assertEquals("5 30 0", Dator.getInt(1820, 0) + " " + Dator.getInt(1859, 0) + " " + Dator.getInt(1826, 1));
        assertTrue(Dator.getFlag(1832, 0));
        // Row 2 stays off because the binding dialog was answered No.
        assertFalse(Dator.getFlag(1832, 2));
    }

    @Test
    public void startlistCountsPerClassAndShowsClassInLister() {
        Main main = AppDriver.loadSample(AppDriver.startMain(), "Sample ANT Event");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_startlist));
        Startlist sl = AppDriver.next(main, Startlist.class);
        // The settings block is hidden for this race.
        assertEquals(View.GONE, sl.findViewById(R.id.layoutSettings).getVisibility());
        assertEquals("25", countRow(sl, "Open").getText().toString());
        assertEquals("4", countRow(sl, "Para").getText().toString());
        ((View) countRow(sl, "Para").getParent()).findViewById(R.id.buttonShow).performClick();
        Lister l = AppDriver.next(sl, Lister.class);
        assertEquals("Start list (Para)", l.getTitle().toString());
        // Each Lister line has the number, an empty field, a letter and the padded number with the
        // name.
        assertEquals("105;;O;105 Veselá Hana\n106;;O;106 Krejčí Václav\n107;;O;107 Marek Oldřich\n131;;O;131 Čermák Emil", text(l, R.id.textLister).trim());
    }

    @Test
    public void startlistFromFileAndFromWebServer() throws Exception {
        Main main = AppDriver.loadSample(AppDriver.startMain(), "Sample event, extern startlist");
        AppDriver.click(main, R.id.buttonStartlist);
        Startlist sl = AppDriver.next(main, Startlist.class);
        assertEquals("https://ant.example/startlist.txt", text(sl, R.id.textTargetURL));
        // Done with nothing loaded asks first; No still closes the screen.
        AppDriver.click(sl, R.id.buttonDone);              // nothing loaded yet: asks
        assertEquals(sl.getString(R.string.startlist_load_warn), dialog());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(sl.isFinishing());
        AppDriver.returnTo(main, sl);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_startlist));
        sl = AppDriver.next(main, Startlist.class);
        setSource(sl, 0, "", "");                          // no start list
        assertTrue(sl.isFinishing());
        // Source type 0 stores Startlist.NONE.
        assertEquals(Startlist.NONE, Dator.getInt(1729));
        AppDriver.returnTo(main, sl);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_startlist));
        sl = AppDriver.next(main, Startlist.class);
        assertEquals(sl.getString(R.string.startlist_none), text(sl, R.id.textTargetURL));
        File file = new File(Dator.getStr(48), "list1250.txt");
        // Written in windows-1250 with a non-ASCII name, so a wrong charset setting would corrupt
        // that name.
        Files.write(file.toPath(), String.format(LIST, "", "", "").replace("Gamma", "Žluťák").getBytes("windows-1250"));
        setSource(sl, 1, file.getPath(), "windows-1250");
        assertEquals(Startlist.EXTERN, Dator.getInt(1729));
        assertEquals(3, Dator.getInt(314));
        TextView count = countRow(sl, sl.getString(R.string.startlist));
        assertEquals("3", count.getText().toString());
        assertEquals(View.VISIBLE, ((View) count.getParent()).getVisibility());
        File copy = new File(Dator.getStr(48), "ini/startlist.sample_ext_startlist.ini");
        // The stored copy is UTF-8 text, identical to the source text.
        assertEquals(String.format(LIST, "", "", "").replace("Gamma", "Žluťák"), new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        ((View) count.getParent()).findViewById(R.id.buttonShow).performClick();
        // Start numbers are padded to three digits in the displayed name.
        assertEquals("7;;O;007 Alpha Anna\n8;;O;008 Beta Bob\n9;;O;009 Žluťák Gus", text(AppDriver.next(sl, Lister.class), R.id.textLister).trim());

        File root = Files.createTempDirectory("web").toFile();
        // A file with no header, read in the default ID;NUM;NAME;CLUB;LEG order. The ";;;" line
        // adds nothing, and leg "2" becomes the ".2" suffix.
        Files.write(new File(root, "sl.txt").toPath(), ";21;Delta Dan;Club;\n;22;Echo Eva;Club;2\n;;;\n;23;Fox Fay;;\n".getBytes("UTF-8"));
        WebStub web = WebStub.start(0, root);
        // substring(5) drops "http:" from the base URL, leaving an address that starts with "//".
        setSource(sl, 2, web.getBaseUrl().substring(5) + "/sl.txt", "");   // http, the stored format
        // The counts and the Lister text below were loaded before the server stopped.
        web.stop();
        assertEquals("3", countRow(sl, sl.getString(R.string.startlist)).getText().toString());
        sl.findViewById(R.id.buttonShow).performClick();
        assertEquals("21;;O;021 Delta Dan\n22;;O;022.2 Echo Eva\n23;;O;023 Fox Fay", text(AppDriver.next(sl, Lister.class), R.id.textLister).trim());
    }

    @Test
    public void readCompetitorWithAndWithoutHeader() {
        AppDriver.loadSample(AppDriver.startMain(), "Sample ANT Event");
        int n = Dator.getInt(314);
        // With FOO among the columns, the call returns "FOO"; with an empty header it returns
        // null.
        assertEquals("FOO", Startlist.initStartlistFormat("ID;NUM;NAME;CLASS;LEG;FOO;SUBCLASS"));
        assertEquals(1, Startlist.readCompetitor("x1;5;Anna;Para;B;10:00:00;", -1));
        // A line with no name adds nobody and returns 0.
        assertEquals(0, Startlist.readCompetitor(";6;;P", -1));                 // no name
        assertNull(Startlist.initStartlistFormat(""));                          // ID;NUM;NAME;CLUB;LEG
        assertEquals(1, Startlist.readCompetitor(";12;Bob;Club;;extra", 1));
        CompData anna = Dator.getCompetitor(n), bob = Dator.getCompetitor(n + 1);
        assertEquals("005.B Anna 2 x1 10:00:00 O", anna.mName + " " + anna.mClass + " " + anna.mID + " " + anna.mStartTime + " " + anna.mSubclass);
        assertEquals("012 Bob 1 Club", bob.mName + " " + bob.mClass + " " + bob.mClub);
        assertEquals(5, Dator.getInt(314, 2));
        assertEquals(26, Dator.getInt(314, 1));

        Dator.setData(1458, true);                                               // a variant race
        Startlist.initStartlistFormat("ID;NUM;NAME;LEG");
        assertEquals(3, Startlist.readCompetitor(";5;Eve;1BBAB", 1));           // wave B, ball B
        // Anna, Bob and the three entries from Eve's line add 5 to the count n taken at the start.
        assertEquals(n + 5, Dator.getInt(314));
        assertEquals(5, Dator.getInt(358, n + 2));
        assertEquals("005.1 Eve 2", Dator.getCompetitor(n + 3).mName + " " + Dator.getCompetitor(n + 3).mClass);
    }

    @Test
    public void starterShowsWhoStartsNextAfterTheDelay() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        long now = System.currentTimeMillis();
        // keep the local time around noon, so the times below never cross midnight
        int hour = (int) (now / 3600000 % 24);
        // Changes the JVM-wide default zone, which the finally block below restores.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - hour)));
        try {
            SimpleDateFormat f = new SimpleDateFormat("HH:mm:ss");
            // Beta starts 7 minutes ago, Gus 2 minutes ago, and Alpha 3 minutes from now.
            String t1 = f.format(new Date(now - 7 * 60000)), t2 = f.format(new Date(now - 2 * 60000)),
                    t3 = f.format(new Date(now + 3 * 60000));
            Main main = AppDriver.loadSample(AppDriver.startMain(), "Sample event, extern startlist");
            AppDriver.click(main, R.id.buttonStartlist);
            Startlist sl = AppDriver.next(main, Startlist.class);
            File file = new File(Dator.getStr(48), "timed.txt");
            Files.write(file.toPath(), String.format(LIST, t3, t1, t2).getBytes("UTF-8"));
            setSource(sl, 1, file.getPath(), "");
            AppDriver.click(sl, R.id.buttonStarter);
            assertTrue(sl.isFinishing());
            Starter st = AppDriver.next(sl, Starter.class);
            assertTrue(text(st, R.id.chronometerReal)
                    .startsWith(new SimpleDateFormat("H:").format(new Date())));    // the time of day
            // Starter lists entries by start time, not in file order.
            assertEquals(t1 + " 008 Beta Bob\n" + t2 + " 009 Gamma Gus\n" + t3 + " 007 Alpha Anna\n",
                    text(st, R.id.textStartlist));
            ((TextView) st.findViewById(R.id.editDelay)).setText("5");
            AppDriver.click(st, R.id.buttonStart);
            assertEquals(View.VISIBLE, st.findViewById(R.id.layoutRaceClock).getVisibility());
            // With delay 5, only Beta, who started 7 minutes ago, shows as current; Gus's start 2
            // minutes ago still counts as upcoming.
            assertEquals(t1 + " 008 Beta Bob", text(st, R.id.textCurrent));
            assertEquals(t2 + " 009 Gamma Gus\n" + t3 + " 007 Alpha Anna", text(st, R.id.textStartlist));

            main.onBackPressed();                           // Marshal -> supervisor mode
            AppDriver.click(main, R.id.buttonStarter);
            st = AppDriver.next(main, Starter.class);
            AppDriver.click(st, R.id.buttonStart);          // no delay: Gus has started too
            // With no delay, Gus's start 2 minutes ago has passed as well, so he is current and
            // only Alpha is still listed.
            assertEquals(t2 + " 009 Gamma Gus", text(st, R.id.textCurrent));
            assertEquals(t3 + " 007 Alpha Anna", text(st, R.id.textStartlist));
        } finally {
            // Runs even when an assertion fails, so later tests see the original zone.
            TimeZone.setDefault(zone);
        }
    }
}
