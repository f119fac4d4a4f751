package com.alnolia.anime;

import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.download.DownloadManager2;

import java.lang.reflect.Field;
import java.security.Permission;

/**
 * The app as the test host runs it. Robolectric ends every test with Application.onTerminate,
 * which this app ends by exiting the process (onTerminate is meant for emulated processes only).
 * Here the app's onTerminate runs whole and releases its services; only its final System.exit is
 * refused, so the test JVM lives on.
 * A test acts within milliseconds of onCreate, where a user needs seconds to reach a screen: the
 * app is handed on once the download manager's parse worker has loaded the saved tasks and waits
 * for its queue, as it has long before on a device. A task added while that load runs is also read
 * back from the database, as a second, paused copy.
 */
public class HostApplication extends KankanApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Thread worker = (Thread) read(DownloadManager2.getInstance(), "worker");
        long end = System.currentTimeMillis() + 10000;
        // waiting in parseQueue.wait(), not parked on a database connection
        while (worker.getState() != Thread.State.WAITING
                || !worker.getStackTrace()[0].getClassName().equals("java.lang.Object")) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the parse worker did not start");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void onTerminate() {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitRefused();
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            super.onTerminate();
        } catch (ExitRefused expected) {
            // the process stays for the next test: drop what only an ended process would drop
            forget(DownloadManager2.class, "instance");
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private static Object read(Object owner, String field) {
        try {
            Field f = owner.getClass().getDeclaredField(field);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void forget(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static class ExitRefused extends SecurityException {
    }
}
