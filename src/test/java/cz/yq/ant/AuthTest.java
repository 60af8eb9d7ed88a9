package cz.yq.ant;

import static cz.yq.ant.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.view.Menu;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

/** Card-mode PIN lock from an INI's [Auth] section: loading it, the supervisor's unlock by the PIN. */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    @Before
    @After
    public void newProcess() {
        kill();
    }

    /** Main -> Race -> SourceList Local -> RaceList: loads the card sample with [Auth], saved as ini/cfg.<file>.ini. */
    static Main loadLocked(String file, String pin) throws Exception {
        Main main = startMain();
        RaceSetupTest.write(new File(Dator.getStr(48) + "ini/cfg." + file + ".ini"), Samples.sample_card.replace(
                "[App]\n", "[Auth]\nOn=1\nPassword=" + Utility.encodePIN(pin) + "\n\n[App]\n"));
        RaceSetupTest.source(main, R.id.buttonLocal);
        RaceSetupTest.pick(main, "2001");
        return main;
    }

    /** A saved INI whose race ID is not its file's: the first load of a process reports the missing file. */
    @Test
    public void iniUnderAnotherNameIsReportedNotACrash() throws Exception {
        Main main = loadLocked("lock", "1234"); // the race list offers ID sample_card, so cfg.sample_card.ini is asked for
        assertEquals(Lister.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Dator.getStr(1051), Dator.getStr(1051).matches("(?s)EE \\*{4} .*ini/cfg\\.sample_card\\.ini .*"));
        assertFalse(Dator.getFlag(132));
    }

    static boolean raceMenuOn(Competitor c) {
        Menu m = shadowOf(c).getOptionsMenu();
        c.onPrepareOptionsMenu(m);
        return m.findItem(R.id.action_race).isEnabled();
    }

    /** The locked card phone: the supervisor's PIN unlocks the menu and the device panel; Launch locks it again. */
    @Test
    public void supervisorUnlocksTheCardPhoneByThePin() throws Exception {
        Main main = loadLocked("sample_card", "1234");
        assertTrue(Dator.getFlag(132));
        CompeteTest.resume(main);
        Competitor c = next(main, Competitor.class);
        assertFalse(raceMenuOn(c));
        CompeteTest.enter(c, "1234");
        assertEquals("Menu unlocked", RaceSetupTest.toast());
        assertTrue(raceMenuOn(c));
        assertEquals(View.GONE, c.findViewById(R.id.layoutCompIdent).getVisibility());
        assertTrue(c.findViewById(R.id.buttonUpload).isShown());
        click(c, R.id.buttonLaunch);
        assertFalse(raceMenuOn(c));
        assertTrue(c.findViewById(R.id.layoutCompIdent).isShown());
    }

    /** Mode 3: the maps sample with its maps in a folder; 102 by number, a timed run at station 2, saved. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void competitorRunsATimedStationWithMapsAndItsLineIsSaved() throws Exception {
        File dir = Files.createTempDirectory("maps").toFile();
        for (String n : new String[] {"1.1", "1.2", "1.3", "2.1", "2.2"})
            try (FileOutputStream o = new FileOutputStream(new File(dir, "map-" + n + ".png"))) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
            }
        Main main = startMain();
        RaceSetupTest.write(new File(Dator.getStr(48) + "ini/cfg.maps_complete7.ini"), Samples.maps_complete7.replace(
                "https://ant.example/download-maps.cgi?id=$event_id", "file:" + dir.getPath() + "/"));
        RaceSetupTest.source(main, R.id.buttonLocal);
        RaceSetupTest.pick(main, "2001");
        assertEquals(3, Dator.getInt(29));
        CompeteTest.resume(main);
        Competitor c = next(main, Competitor.class);
        CompeteTest.enter(c, "102");
        Marshal m = CompeteTest.pick(c, 1);
        android.view.ViewGroup maps = m.findViewById(R.id.layoutMaps);
        assertEquals(2, maps.getChildCount()); // its task maps, from the folder
        assertNotNull(((android.widget.ImageView) maps.getChildAt(1)).getDrawable());
        click(m, R.id.buttonStart);
        CompeteTest.answer(m, R.id.buttonC, R.id.buttonA);
        click(m, R.id.buttonStop);
        Recorder r = next(m, Recorder.class);
        click(r, R.id.buttonSave);
        List<String> lines = Files.readAllLines(new File(Dator.getStr(48) + "res/" + ResultData.getResultFilename(3, "", 2)).toPath());
        assertEquals("#;;" + Dator.APP_BUILD + ";/;Sample event, complete maps, landscape mode;", lines.get(0));
        assertTrue(lines.get(1), lines.get(1).matches(".*;maps_complete7;;2;;;;;102;102 Novotný Rudolf;T;\\d+;2;C;A;\\d+\\.\\d{3};\\d+\\.\\d{3};;"));
    }
}
