/*
 * Checks NeighboursLoader.UpdateRateCalculator.getUpdateRateMillis band by band: inputs of 1000
 * and above give 5000, 500 to 999 give 3000, 200 to 450 give 2000, 100 to 150 give 1000, and 80
 * gives 500.
 */
package com.telmerel.app.route;

import static org.junit.Assert.assertEquals;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(manifest = Config.NONE)
public class UpdateRateCalculatorTest {

    @Test
    public void testGetUpdateRateMillis() throws Exception {
        assertEquals(5000, NeighboursLoader.UpdateRateCalculator.getUpdateRateMillis(10000));
        assertEquals(5000, NeighboursLoader.UpdateRateCalculator.getUpdateRateMillis(1000));

        // The inputs 999 and 1000 pin the boundary between the 3000 and 5000 bands.
        assertEquals(3000, NeighboursLoader.UpdateRateCalculator.getUpdateRateMillis(999));
        assertEquals(3000, NeighboursLoader.UpdateRateCalculator.getUpdateRateMillis(600));
        assertEquals(3000, NeighboursLoader.UpdateRateCalculator.getUpdateRateMillis(500));

        assertEquals(2000, NeighboursLoader.UpdateRateCalculator.getUpdateRateMillis(450));
        assertEquals(2000, NeighboursLoader.UpdateRateCalculator.getUpdateRateMillis(200));

        assertEquals(1000, NeighboursLoader.UpdateRateCalculator.getUpdateRateMillis(150));
        assertEquals(1000, NeighboursLoader.UpdateRateCalculator.getUpdateRateMillis(100));

        assertEquals(500, NeighboursLoader.UpdateRateCalculator.getUpdateRateMillis(80));

        // An input of 0 falls back to the 5000 result rather than the shortest rate.
        assertEquals(5000, NeighboursLoader.UpdateRateCalculator.getUpdateRateMillis(0));
    }
}
