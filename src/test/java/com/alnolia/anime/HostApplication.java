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
 */
public class HostApplication extends KankanApplication {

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
