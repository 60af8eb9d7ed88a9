/*
 * Exercises the NFC chip screen through a shadowed MIFARE Ultralight tag. Tags get number, type,
 * race, counter and version on pages 4 to 6, and record words from page 7. Touching a tag hands it
 * to the activity and runs the looper. Most tests first load the sample with NFC on and Race
 * options that assign unknown chips and write results. They then reach NfcHandler by a Main menu
 * item, or through a full Marshal run ending in Recorder's save. Listed records, button colours,
 * dialogs, saved and printed results, and the bytes left on the tags are checked.
 */
package cz.yq.ant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.nfc.Tag;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import cz.yq.ant.stubs.ShadowMifareUltralight;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.UUID;

/** NfcHandler: chip readout, clearing, race chip and the timed result written from Recorder. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowMifareUltralight.class)
public class NfcHandlerTest {
    /**
     * One character per chip of a full set, so chip i has type TYPES.charAt(i) and set[6] is the S
     * chip.
     */
    private static final String TYPES = "ABCDEZS";

    /** Sample race loaded, NFC on; Race screen: chips assigned to the start list, results written to chips. */
    private static Main race() {
        Main main = AppDriver.loadSample(AppDriver.startMain(), "Sample ANT Event");
        ShadowMifareUltralight.nfcOn(main);
        shadowOf(main).clickMenuItem(R.id.action_race);
        Race race = AppDriver.next(main, Race.class);
        ((CheckBox) race.findViewById(R.id.checkAssignToStartlist)).setChecked(true);
        ((CheckBox) race.findViewById(R.id.checkToeWrite)).setChecked(true);
        // actionDone is called directly rather than through a click, and returnTo brings Main
        // back.
        race.actionDone(null);
        AppDriver.returnTo(main, race);
        return main;
    }

    private static NfcHandler open(Main main, int menuItem) {
        shadowOf(main).clickMenuItem(menuItem);
        return AppDriver.next(main, NfcHandler.class);
    }

    /** A chip of a set: number and type on page 4, race and record counter on page 5, version 2 on page 6. */
    private static Tag chip(long serial, int num, char type, int raceId, int counter) {
        Tag t = ShadowMifareUltralight.newChip(serial);
        // The number takes two bytes, low first: 300 gives 0x2C, 0x01 and 4660 gives 0x34, 0x12.
        ShadowMifareUltralight.setPage(t, 4, (byte) num, (byte) (num >> 8), (byte) 0, (byte) type);
        // Race id and counter each take one byte, so values above 255 wrap.
        ShadowMifareUltralight.setPage(t, 5, (byte) raceId, (byte) 0, (byte) 0, (byte) counter);
        ShadowMifareUltralight.setPage(t, 6, (byte) 0, (byte) 0, (byte) 0, (byte) 2);
        return t;
    }

    private static void word(Tag t, int page, int b0, int b1, int b2, int b3) {
        ShadowMifareUltralight.setPage(t, page, (byte) b0, (byte) b1, (byte) b2, (byte) b3);
    }

    private static void touch(Activity a, Tag t) {
        ShadowMifareUltralight.touch(a, t);
        AppDriver.idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean green(Activity a, int id) {
        // Only an opaque pure-green ColorDrawable counts; any other background, or none, does not.
        return a.findViewById(id).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) a.findViewById(id).getBackground()).getColor() == 0xff00ff00;
    }

    private static void answer(boolean yes) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        AppDriver.idle();
    }

    /** Stations on, competitor bib answers B A D C at station Open #1, Recorder saves: NfcHandler (Action 4). */
    private static NfcHandler timedResult(Main main, String bib) {
        AppDriver.click(main, R.id.buttonStations);
        Sectors sectors = AppDriver.next(main, Sectors.class);
        AppDriver.click(sectors, R.id.buttonEnableAllP);
        AppDriver.click(sectors, R.id.buttonDone);
        AppDriver.returnTo(main, sectors);
        // Main is resumed by hand, and the activity it then starts is the Competitor screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        Competitor comp = AppDriver.next(main, Competitor.class);
        ((EditText) comp.findViewById(R.id.editCompetitor)).setText(bib);
        AppDriver.click(comp, R.id.buttonGoL);
        Selector sel = AppDriver.next(comp, Selector.class);
        // The Selector row tagged 0 is chosen with its Go button.
        sel.getWindow().getDecorView().findViewWithTag(0).findViewById(R.id.buttonGo).performClick();
        AppDriver.returnTo(comp, sel);
        Marshal marshal = AppDriver.next(comp, Marshal.class);
        AppDriver.click(marshal, R.id.buttonShow);
        AppDriver.click(marshal, R.id.buttonStart);
        for (int id : new int[]{R.id.buttonB, R.id.buttonA, R.id.buttonD, R.id.buttonC}) {
            try {
                Thread.sleep(350); // Marshal drops taps closer than 300 ms
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            marshal.findViewById(id).performClick();
        }
        AppDriver.click(marshal, R.id.buttonStop);
        Recorder rec = AppDriver.next(marshal, Recorder.class);
        AppDriver.click(rec, R.id.buttonSave);
        // Recorder's save leads straight to NfcHandler, which writes the result to a chip.
        return AppDriver.next(rec, NfcHandler.class);
    }

    /** A paired Bluetooth printer named "Lab". */
    static BluetoothDevice printer(Main main) {
        // Bluetooth permissions are granted so the bonded device can be listed.
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothDevice printer = org.robolectric.shadows.ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("Lab");
        // 1664 is 0x0680, the same class MiscScreensTest gives its printer.
        shadowOf(printer).setBluetoothClass(new BluetoothClass(1664));     // imaging: printer
        // Only this device is bonded, so it is picked at spinner position 1, not 2 as when a phone
        // is also bonded. The caller enables the adapter.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(printer));
        return printer;
    }

    @Test
    public void readoutOfFullSetAssignsSavesPrintsAndUploads() throws Exception {
        Main main = race();
        // Bluetooth printer "Lab" paired and chosen in Preferences.
        BluetoothDevice printer = printer(main);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).clickMenuItem(R.id.action_preferences);
        Preferences prefs = AppDriver.next(main, Preferences.class);
        prefs.findViewById(R.id.checkPrintEnabled).performClick();
        ((Spinner) prefs.findViewById(R.id.spinnerPrinter)).setSelection(1);
        prefs.actionDone(null);
        AppDriver.returnTo(main, prefs);
        assertEquals("+Lab", Dator.getStr(38));

        Tag[] set = new Tag[7];
        for (int i = 0; i < 7; i++)
            set[i] = chip(10 + i, 77, TYPES.charAt(i), 0, 0);
        word(set[1], 7, 0x11, 0x8d, 0, 1);            // B: control 1 at 10:01:53 (36113 s)
        word(set[6], 5, 0, 0, 0, 4);                  // S: four record words
        // The shown 96.0 is the mean of 95 and 95 + 2 = 97. The saved line keeps both times as
        // 95:97.
        word(set[6], 7, 95, 0, 2, 1);                 // timed station 1: 95 s, other timer +2 s
        word(set[6], 8, 0x21, 0, 0, 64 + 1);          // its answers: B, A
        word(set[6], 9, 80, 0, 0, 2);                 // timed station 2: 80 s
        word(set[6], 10, 0x30, 0, 0, 64 + 2);         // its answer: C

        NfcHandler h = open(main, R.id.action_readout);
        assertTrue(text(h, R.id.textList).contains("Lab"));
        touch(h, set[0]);
        // The first touch finds no holder for chip 77 and opens Competitor. Entering 101 there
        // assigns the chip to that bib.
        Competitor comp = AppDriver.next(h, Competitor.class);   // chip 77 is nobody's yet
        ((EditText) comp.findViewById(R.id.editCompetitor)).setText("101");
        AppDriver.click(comp, R.id.buttonGoL);
        AppDriver.returnTo(h, comp);
        // Bib 101's row now stores chip 77.
        assertEquals("77", Dator.getStr(308, Dator.searchArray(331, "101", 0)));
        assertEquals("101 Novotná Alena", h.getTitle().toString());
        // The remaining six touches complete the set, and every type button must turn green.
        for (int i = 1; i < 7; i++)
            touch(h, set[i]);
        for (int id : new int[]{R.id.buttonA, R.id.buttonB, R.id.buttonC, R.id.buttonD, R.id.buttonE, R.id.buttonZ, R.id.buttonS})
            assertTrue(green(h, id));
        assertEquals(h.getString(R.string.nfc_readout_completed), text(h, R.id.textHint));
        // The number prints with three digits as 077. The first line is the B chip control; the
        // others are the two timed stations with their answers.
        assertEquals("077 10:01:53   C1 B \n077 TC #1  96.0 B;A \n077 TC #2  80.0 C \n", text(h, R.id.textList));

        AppDriver.click(h, R.id.buttonSave);
        String name = ResultData.getResultFilename(8, null, 0);
        assertTrue(name.startsWith("res.010101.sample..TR0."));
        String saved = new String(Files.readAllBytes(new File(Dator.getStr(48), "res/" + name).toPath()),
                StandardCharsets.UTF_8);
        // A P line for the B control, and a T line for timed station 1 with 95:97 and answers B
        // and A.
        assertTrue(saved, saved.contains("2020/01/01 10:01:53;;sample;;;1;;;77;101;101 Novotná Alena;P;;1;B;0;\n"));
        assertTrue(saved, saved.contains(";;sample;;1;;;;77;101;101 Novotná Alena;T;95:97;2;B;A;0;0;;\n"));
        // The shadow socket's sink holds what the app sent to the printer; all available bytes are
        // read at once.
        InputStream paper = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        String printed = new String(paper.readNBytes(paper.available()), StandardCharsets.UTF_8);
        assertTrue(printed, printed.startsWith("Sample ANT Event\n101 Novotná Alena\n01/01/2001\n\n"));
        assertTrue(printed, printed.contains("TC #1  96.0 B;A"));

        AppDriver.click(h, R.id.buttonUpload);
        // Upload receives the saved file name as Filename1.
        Intent upload = shadowOf(h).peekNextStartedActivityForResult().intent;
        assertEquals(Upload.class.getName(), upload.getComponent().getClassName());
        assertEquals(name, upload.getStringExtra("Filename1"));
    }

    /** Leg 1AAAA is wave A, ball A: variant 1, checked against the courses of O-EA and O-NA. */
    @Test
    public void variantCompetitorsSetIsCheckedAgainstTheCourseOfItsBall() throws Exception {
        Main main = AppDriver.startMain();
        // Var=1 with only course O/NA/1 of one task defined. The start list gives bib 101, chip 77
        // and leg 1AAAA.
        RaceSetupTest.write(new File(Dator.getStr(48) + "ini/cfg.var.ini"), "[App]\nMode=Marshal\n\n[Race]\nID=var\nDate=2024-05-03\nName=Var race\nVar=1\n\n"
                + "[Class Open]\nID=O\n\n[Course O/NA/1]\nTasks=1\n\n[Startlist]\nFormat=ID;NUM;CHIP;NAME;LEG\n\n[Startlist O]\n;101;77;Var Ann;1AAAA\n");
        RaceSetupTest.source(main, R.id.buttonLocal);
        RaceSetupTest.pick(main, "2024-05-03 Var race");
        ShadowMifareUltralight.nfcOn(main);
        NfcHandler h = open(main, R.id.action_readout);
        for (int i = 0; i < 7; i++)
            touch(h, chip(40 + i, 77, TYPES.charAt(i), 0, 0));      // an empty set of wave A, ball A
        // The title carries the variant after the bib, as 101.1.
        assertEquals("101.1 Var Ann", h.getTitle().toString());
        // The empty set lacks the record of the course's single task, reported as PART 1.
        assertTrue(text(h, R.id.textList), text(h, R.id.textList).contains("Missing record: PART 1"));
    }

    @Test
    public void chipSetClearedReadsEmptyAndRaceChipWritten() {
        Main main = race();
        NfcHandler h = open(main, R.id.action_special_toe_clear);
        Tag[] set = new Tag[7];
        for (int i = 0; i < 7; i++) {
            // Each chip starts with race 9, counter 3, and data on its first and last record
            // pages, 7 and 39.
            set[i] = chip(20 + i, 300, TYPES.charAt(i), 9, 3);
            word(set[i], 7, 1, 2, 3, 4);
            word(set[i], 39, 1, 2, 3, 4);
            touch(h, set[i]);
        }
        assertEquals(h.getString(R.string.nfc_clear_completed), text(h, R.id.textHint));
        byte[] zero = new byte[4];
        for (Tag t : set) {
            assertArrayEquals(zero, ShadowMifareUltralight.page(t, 5));     // race 0 (the sample's ID is no number), no records
            assertEquals(2, ShadowMifareUltralight.page(t, 6)[3]);          // version
            for (int p = 7; p <= 39; p++)
                assertArrayEquals(zero, ShadowMifareUltralight.page(t, p));
        }
        // Finishing and returning to Main lets a readout screen open next.
        h.finish();
        AppDriver.returnTo(main, h);
        h = open(main, R.id.action_readout);
        // The cleared S chip reads without error but lists nothing.
        touch(h, set[6]);
        assertEquals("Chip S read", text(h, R.id.textInfo));
        assertEquals("", text(h, R.id.textList));

        h = open(main, R.id.action_special_toe_race);
        // Number 5 with type A is an ordinary chip, so the first touch only asks.
        Tag raceChip = chip(30, 5, 'A', 0, 0);
        touch(h, raceChip);
        answer(true);                                 // "not a race chip, write anyway?"
        // After the yes, the second touch writes the race chip marker to page 4.
        touch(h, raceChip);
        assertArrayEquals(new byte[]{0, 0, 'E', '&'}, ShadowMifareUltralight.page(raceChip, 4));
        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(h.getString(R.string.nfc_race_completed), shadowOf(done).getMessage().toString());
        // Zeroes page 6; the next touch writes the same bytes back without asking.
        byte[] start = ShadowMifareUltralight.page(raceChip, 6);
        ShadowMifareUltralight.setPage(raceChip, 6, new byte[4]);
        touch(h, raceChip);                           // a race chip is rewritten without asking
        assertArrayEquals(start, ShadowMifareUltralight.page(raceChip, 6));
        // This assert holds only while the latest dialog is still showing.
        assertEquals(done, ShadowAlertDialog.getLatestAlertDialog().isShowing() ? done : null);
    }

    @Test
    public void timedResultWrittenOnSChipAndReadOut() {
        Main main = race();
        NfcHandler h = timedResult(main, "101");
        // A blank S chip with number 77 takes the result.
        Tag s = chip(40, 77, 'S', 0, 0);
        touch(h, s);
        assertEquals(h.getString(R.string.nfc_result_saved), text(h, R.id.textInfo));
        // The list shows the answers run together as BADC, with the time to one decimal.
        assertTrue(text(h, R.id.textList), text(h, R.id.textList).matches("077 TC #1 +\\d+\\.\\d BADC"));
        // Counter 2: a times word on page 7 and its answer word on page 8.
        assertEquals(2, ShadowMifareUltralight.page(s, 5)[3]);                      // counter
        // Two answers per byte, the first in the high nibble: B A D C becomes 0x21, 0x43.
        assertArrayEquals(new byte[]{0x21, 0x43, 0, 64 + 1}, ShadowMifareUltralight.page(s, 8));  // B A D C
        assertEquals(1, ShadowMifareUltralight.page(s, 7)[3]);                      // station 1
        AppDriver.click(h, R.id.buttonDone);                                        // back to Recorder
        assertTrue(h.isFinishing());

        // Reading the same chip lists the answers separated by semicolons.
        NfcHandler readout = open(main, R.id.action_readout);
        touch(readout, s);
        assertTrue(text(readout, R.id.textList), text(readout, R.id.textList).matches("077 TC #1 +\\d+\\.\\d B;A;D;C \n"));
    }

    @Test
    public void resultWriterRefusesOtherChipsMarksForeignRaceAndOverwritesItsStation() {
        Main main = race();
        NfcHandler h = timedResult(main, "102");  // (app statics outlive a test: a new competitor)
        // A B chip is refused, because results go only on START/FINISH/INFO chips.
        touch(h, chip(50, 77, 'B', 0, 0));
        assertEquals("Wrong chip type, expected START/FINISH/INFO", text(h, R.id.textInfo));
        // Counter 32, with a record word at page 37, leaves no room for the pair.
        Tag full = chip(51, 77, 'S', 0, 32);
        word(full, 7 + 30, 1, 0, 0, 9);
        touch(h, full);
        assertEquals(h.getString(R.string.nfc_chip_full), text(h, R.id.textInfo));

        Tag s = chip(52, 77, 'S', 0, 0);
        touch(h, s);
        // The counter stays 2, so the second touch replaced the pair at pages 7 and 8 instead of
        // adding one.
        touch(h, s);                                  // same station again: the pair is rewritten
        assertEquals(2, ShadowMifareUltralight.page(s, 5)[3]);
        Tag foreign = chip(53, 77, 'S', 7, 2);
        // With counter 2, pages 7 and 8 are taken, so the new pair goes to pages 9 and 10 and the
        // counter becomes 4.
        word(foreign, 7, 60, 0, 0, 2);                // station 2 already there
        touch(h, foreign);
        assertEquals(4, ShadowMifareUltralight.page(foreign, 5)[3]);
        assertEquals(7, ShadowMifareUltralight.page(foreign, 5)[0]);               // race kept
        assertEquals((byte) 0x80, ShadowMifareUltralight.page(foreign, 9)[2]);      // not cleared for this race
    }

    @Test
    public void chipWordsDecodeAndForeignRaceIsChecked() {
        Main main = race();
        NfcHandler h = open(main, R.id.action_readout);
        Tag s = chip(60, 0, 'S', 0, 0);               // counter 0: records are found by their words
        ShadowMifareUltralight.setPage(s, 4, (byte) 0x34, (byte) 0x12, (byte) 'S', (byte) 0);  // 2-byte number 4660
        word(s, 7, 0x20, 0x00, 0, 64 + 3);            // an answer word without its times word: dropped
        word(s, 8, 0x10, 0x8c, 0, 128 + 1);           // start of course 1 at 09:57:36 (35856 s)
        word(s, 10, 0x10, 0x8d, 0x80, 192 + 1);       // (page 9 empty) finish of course 1 at 10:01:52, tagged
        // Byte 2 holds 0x80 plus 5, so the times are 100 and 105 s, listed as their mean 102.5.
        word(s, 11, 100, 0, 0x80 | 5, 3);             // timed station 3, 100 s and 105 s, tagged
        word(s, 12, 0x5a, 0x80, 0, 64 + 3);           // its answers: E Z X
        touch(h, s);
        // The lone answer word on page 7 and the empty page 9 leave no line. The tagged finish
        // gets "!", and the number prints in full as 4660.
        assertEquals("4660 09:57:36   S1   \n4660 10:01:52  !F1   \n4660 TC #3 102.5 E;Z;X \n",
                text(h, R.id.textList));

        // Type Q belongs to no set, and getChipNum returns -1 for such a page.
        touch(h, chip(61, 4660, 'Q', 0, 0));
        assertEquals(h.getString(R.string.nfc_chip_unrecognized), text(h, R.id.textInfo));
        assertEquals(-1, NfcHandler.getChipNum(new byte[]{1, 0, 0, 'Q'}));

        h = open(main, R.id.action_readout);
        // A B chip from race 7, with an untagged control 4 and a tagged control 5.
        Tag b = chip(62, 88, 'B', 7, 2);
        word(b, 7, 0x10, 0x8c, 0, 4);                 // untagged control 4
        word(b, 8, 0x10, 0x8d, 0x80, 5);              // tagged control 5
        touch(h, b);
        // Refusing the race check drops the chip: B does not turn green and C5 is not listed.
        answer(false);                                // race check: the chip is refused
        assertTrue(!green(h, R.id.buttonB) && !text(h, R.id.textList).contains("C5"));
        touch(h, b);
        answer(true);                                 // race configuration approved
        answer(true);                                 // skip untagged records
        // Only the tagged control 5 remains, marked "!".
        assertEquals("088 10:01:52 ! C5 B \n", text(h, R.id.textList));
    }

    @Test
    public void sChipTouchedTwiceListsItsTimedRecordOnce() {
        Main main = race();
        NfcHandler h = open(main, R.id.action_readout);
        Tag s = chip(70, 77, 'S', 0, 0);
        word(s, 7, 95, 0, 2, 1);
        word(s, 8, 0x21, 0, 0, 64 + 1);
        touch(h, s);
        touch(h, s);
        // The second touch of the same chip leaves one line for its timed station.
        assertEquals("077 TC #1  96.0 B;A \n", text(h, R.id.textList));
    }

    @Test
    public void timedRecordWithoutAnswersIsListedSavedAndPrinted() throws Exception {
        Main main = race();
        // Bluetooth printer "Lab" paired and chosen.
        BluetoothDevice printer = printer(main);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Sets the printer value directly, the same "+Lab" that Preferences stores.
        Dator.setData(38, "+Lab");

        NfcHandler h = open(main, R.id.action_readout);
        Tag s = chip(71, 77, 'S', 0, 0);
        word(s, 7, 95, 0, 0, 1);                      // timed station 1: 95 s
        word(s, 8, 0, 0, 0, 64 + 1);                  // no answers
        touch(h, s);
        // With a zero offset the mean of 95 and 95 is 95.0. With no answers the answer field is
        // empty.
        assertEquals("077 TC #1  95.0  \n", text(h, R.id.textList));
        // Save also prints the result on Lab.
        AppDriver.click(h, R.id.buttonSave);
        InputStream paper = shadowOf(printer.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        String printed = new String(paper.readNBytes(paper.available()), StandardCharsets.UTF_8);
        assertTrue(printed, printed.contains("TC #1  95.0"));
    }
}
