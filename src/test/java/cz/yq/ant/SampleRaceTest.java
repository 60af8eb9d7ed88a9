/*
 * Checks that loading the named sample race from Main sets the race ID and race name that Dator
 * reports.
 */
package cz.yq.ant;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SampleRaceTest {
    @Test
    public void sampleRaceLoadsFromMain() {
        AppDriver.loadSample(AppDriver.startMain(), "Sample ANT Event");
        assertEquals("sample", Dator.getStr(1423));
        assertEquals("Sample ANT Event", Dator.getStr(1430));
    }
}
