/*
 * Checks a fresh start of Main: Race and Sample are shown, the mode layout is gone, and the
 * folders ini, pub, res and rec exist under Dator.getStr(48).
 */
package cz.yq.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    @Test
    public void freshInstallShowsRaceAndSampleAndMakesStorage() {
        Main main = AppDriver.startMain();

        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonRace).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.buttonSample).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutMode).getVisibility());
        String storage = Dator.getStr(48);
        // Each folder's name is the failure message if it is missing.
        for (String dir : new String[]{"ini", "pub", "res", "rec"})
            assertTrue(dir, new File(storage, dir).isDirectory());
    }
}
