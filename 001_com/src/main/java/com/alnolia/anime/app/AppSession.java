package com.alnolia.anime.app;

/**
 * Process-wide session: values kept while the app runs, dropped by release() on terminate.
 */
public class AppSession {
    private static AppSession instance;

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    private AppSession() {
    }

    /**
     * The next getInstance makes a fresh session. A caller still holding the old one keeps it.
     */
    public void release() {
        synchronized (AppSession.class) {
            instance = null;
        }
    }
}
