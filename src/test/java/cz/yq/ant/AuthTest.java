package cz.yq.ant;

import static cz.yq.ant.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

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
}
