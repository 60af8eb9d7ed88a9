package cz.yq.ant;

import static cz.yq.ant.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Race set-up from Main: samples, saved INI files, SourceList, Race, Linker, RaceList, Lister. */
@RunWith(RobolectricTestRunner.class)
public class RaceSetupTest {
    static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.customToastText)).getText().toString();
    }

    static void yes() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) { w.write(text); }
    }

    static String ini(String id, String name, String extra) {
        return "[Race]\nID=" + id + "\nDate=2024-05-03\nName=" + name + "\n\n[Class Open]\nID=O\n\n"
                + "[Station O/1]\nTasks=2\nLimit=120\n" + extra;
    }

    /** Main -> Race -> SourceList -> button; hands SourceList's answer back to Main. */
    static SourceList source(Main main, int button) {
        click(main, R.id.buttonRace);
        SourceList src = next(main, SourceList.class);
        click(src, button);
        assertTrue(src.isFinishing());
        returnTo(main, src);
        return src;
    }

    /** Picks the row starting with name in the list that 'from' started and hands the ID back. */
    static RaceList pick(Activity from, String name) {
        RaceList list = next(from, RaceList.class);
        View row = findText(list.findViewById(R.id.layoutRaceList), name);
        assertNotNull(name + " listed", row);
        row.performClick();
        returnTo(from, list);
        return list;
    }

    @Test
    public void twoSamplesLoadOneAfterTheOther() {
        Main main = loadSample(startMain(), "Sample ANT Event");
        assertEquals("Configuration loaded", toast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(2, Dator.getInt(29)); // [App] Mode=Marshal: Main asks for the station first
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonStations).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.textInfo).getVisibility());
        assertFalse(new File(Dator.getStr(48) + "ini/cfg.sample.ini").exists());

        main.getOnBackPressedDispatcher().onBackPressed(); // Marshal -> Evaluation
        idle();
        assertEquals("Sample ANT Event", text(main, R.id.textInfo));
        click(main, R.id.buttonNewRace);
        loadSample(main, "Sample, classic");
        assertEquals("sample_card", Dator.getStr(1423));
        assertEquals(4, Dator.getInt(29));
        assertEquals(Competitor.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(main).getNextStartedActivity()); // started once
    }
}
