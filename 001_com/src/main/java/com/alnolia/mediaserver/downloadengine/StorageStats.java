/*
 * Takes a size snapshot of a filesystem through StatFs when constructed. state and removable are
 * public fields that callers fill in.
 */
package com.alnolia.mediaserver.downloadengine;

import android.os.StatFs;

public class StorageStats {
    public StorageStats(String path) {
        this.path = path;

        try {
            StatFs fs = new StatFs(path);

            long blockSize = fs.getBlockSize();
            long blocks = fs.getBlockCount();
            long availableBlocks = fs.getAvailableBlocks();

            // 1000 blocks of 4096 bytes give 4,096,000 bytes.
            this.totalBytes = blocks * blockSize;
            this.availableBytes = availableBlocks * blockSize;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public boolean isMounted() {
        // The constant-first equals makes a null state return false.
        return "mounted".equals(state);
    }

    public String state;
    public String path;
    public long totalBytes;
    public long availableBytes;
    public boolean removable;
}
