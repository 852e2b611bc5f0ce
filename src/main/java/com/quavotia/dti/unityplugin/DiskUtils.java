/*
 * Reports the free space, in whole megabytes, of either the external storage directory or the
 * internal data directory, using StatFs on the chosen path.
 */
package com.quavotia.dti.unityplugin;

import android.os.Environment;
import android.os.StatFs;

public class DiskUtils {


    private static final long MEGA_BYTE = 1024 * 1024;
    public static int FreeSpace(boolean external){

        StatFs stats = getStats(external);
        long availableSpace;
        // The cast to long comes before the multiply so the product cannot overflow int. For
        // example, 250000 blocks of 4096 bytes give 1,024,000,000 bytes, which integer division
        // floors to 976 MB.
        availableSpace = (long) stats.getAvailableBlocks() * stats.getBlockSize()/MEGA_BYTE;
        
        return (int)availableSpace;
    }

    private static StatFs getStats(boolean external){
        String path;
        if(external)
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        else
            path = Environment.getDataDirectory().getAbsolutePath();

        return new StatFs(path);
    }

}
