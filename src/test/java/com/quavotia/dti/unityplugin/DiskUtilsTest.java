/*
 * Checks that DiskUtils.FreeSpace reads the external or the data directory as asked and reports
 * whole MiB, rounded down.
 */
package com.quavotia.dti.unityplugin;

import static org.junit.Assert.assertEquals;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class DiskUtilsTest {

    @Test
    public void freeSpaceIsWholeMiBOfTheChosenStorage() {
        // ShadowStatFs.BLOCK_SIZE is 4096 bytes
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 10000, 3000, 3000);
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 10000, 1000, 1000);

        // 3000 blocks × 4096 bytes = 12,288,000 bytes, about 11.7 MiB, expected as 11; the 1000
        // blocks of the data directory give about 3.9 MiB, expected as 3.
        assertEquals(11, DiskUtils.FreeSpace(true));
        assertEquals(3, DiskUtils.FreeSpace(false));
    }
}
