/*
 * Static Java front for a native download library, with all state kept in static fields.
 * initialize loads the native libraries once, then creates an "etm" directory under the app's
 * files directory and passes it to native init. On success it registers each given mount point's
 * downloads folder as a task source and picks one as the download target. setDownloadDir and
 * loadTasksFromDir assert initialized, so they belong after a successful initialize. shutdown
 * clears the flag and calls native fini but leaves the libraries loaded, so a later initialize
 * skips loading.
 */
package com.alnolia.mediaserver.downloadengine;

import android.content.Context;

import com.alnolia.logging.Logger;

import java.io.File;
import java.util.List;

public final class DownloadEngine {
    /**
     * Setup download engine.
     */
    public synchronized static int initialize(final Context context,
            final String libraryLoadPath, final List<String> loadTasksFromPaths, final String downloadPath) {
        // res stays 0 when already initialized, so repeat calls report success without redoing
        // work; it becomes -1 if the etm directory cannot be ensured.
        int res = 0;
        if (!initialized) {
            res = -1;
            // The libraries must be loaded before native init is called; libraryLoaded keeps a
            // re-initialize after shutdown from loading them again.
            loadNativeLibrary(libraryLoadPath);

            final File filesDir = context.getFilesDir();
            filesDir.mkdirs();

            final File etmDir = new File(filesDir.getPath() + File.separator + "etm");
            if (ensureDirectory(etmDir.getAbsolutePath())) {
                // Only a 0 result marks the engine initialized; any other code is returned
                // unchanged to the caller.
                res = init(etmDir.getAbsolutePath());
                if (0 == res) {
                    initialized = true;
                    // With a null or empty list, no task folder is registered and downloadPath
                    // keeps its old value, initially "".
                    if (null != loadTasksFromPaths && loadTasksFromPaths.size() > 0) {
                        // Load tasks from the given mount points.
                        loadTasksFromExternalDirs(context, loadTasksFromPaths);

                        // Set the target path.
                        if (null == downloadPath) {
                            // Without an explicit path, the first entry wins: ["/storage/a",
                            // "/storage/b"] targets the downloads folder under /storage/a. An
                            // explicit downloadPath is also treated as a mount point and gets the
                            // same suffix.
                            setDownloadDir(context, loadTasksFromPaths.get(0));
                        } else {
                            setDownloadDir(context, downloadPath);
                        }
                    }
                }
            }
        }

        return res;
    }

    public synchronized static void shutdown() {
        // The flag is cleared before native teardown, so initialize runs again on its next call.
        initialized = false;

        fini();
    }

    public final static void loadTasksFromExternalDirs(final Context context, final List<String> mntDirs) {
        for (final String mnt : mntDirs) {
            final File file = getExternalDownloadDir(mnt);
            if (null != file) {
                DownloadEngine.loadTasksFromDir(file.getPath());
            }
        }
    }

    private final static File getExternalDownloadDir(final String mntPoint) {
        // Joins the mount point, a fixed app-specific files path and "downloads"; this always
        // yields a new File.
        final File dir = new File(mntPoint + File.separator +
                "Android/data/com.alnolia.anime/files" + File.separator + "downloads");
        return dir;
    }

    private synchronized static void loadTasksFromDir(final String path) {
        assert initialized;

        if (null != path) {
            final File file = new File(path);
            // Creates the folder if missing; a folder that cannot be made is never passed to
            // native code.
            if (ensureDirectory(file.getAbsolutePath())) {
                logger.debug("task load path={}", file.getAbsolutePath());

                setLoadTasksFromPath(file.getAbsolutePath());
            }
        } else {
            logger.warn("invalid external files dir={}.", path);
        }
    }

    public synchronized static void setDownloadDir(final Context context, final String mntPoint) {
        assert initialized;

        final File dir = getExternalDownloadDir(mntPoint);
        if (null != dir && ensureDirectory(dir.getAbsolutePath())) {
            final String path = dir.getAbsolutePath();
            logger.debug("downloadPath={}", path);
            // Cached only after the directory is ensured, so getDownloadPath reports the last path
            // accepted here.
            downloadPath = path;

            setDownloadPath(downloadPath);
        } else {
            logger.warn("invalid download path dir={}.", dir.getAbsolutePath());
        }
    }

    public final static String getDownloadPath() {
        return downloadPath;
    }

    /**
     * False until setDownloadDir has set a path, or when that directory cannot be made.
     */
    public final static boolean isDownloadPathUsable() {
        return !downloadPath.isEmpty() && ensureDownloadPath();
    }

    public final static boolean ensureDownloadPath() {
        return ensureDirectory(downloadPath);
    }

    public final static boolean ensureDirectory(final String path) {
        final File dir = new File(path);

        // mkdirs returns false for an existing directory, so isDirectory counts that as success;
        // false means it neither existed nor could be made.
        return dir.mkdirs() || dir.isDirectory();
    }

    private static void loadNativeLibrary(final String libraryPath) {
        if (!libraryLoaded) {
            // A null path loads the engine by library name from the system search path; otherwise
            // the absolute file is loaded.
            if (null != libraryPath) {
                logger.info("load download engine library from {}.", libraryPath);
                System.load(libraryPath);
            }
            else {
                System.loadLibrary("downloadengine");
            }

            // Loaded in both cases, after the engine library.
            System.loadLibrary("mediaserver_jni");
            libraryLoaded = true;
        }
    }

    /*
     * Native methods.
     */
    private native static void fini();

    private native static int init(String filesDir);
    public native static int setLoadTasksFromPath(String path);
    public native static int setDownloadPath(String path);
    public native static int clearTaskLoadPath();

    /**
     * Starts empty and changes only in setDownloadDir.
     */
    private static String downloadPath = "";

    private static boolean libraryLoaded = false;
    private static boolean initialized = false;

    private final static Logger logger = Logger.getLogger(DownloadEngine.class);
}
