package com.alnolia.logging;

import android.util.Log;

/**
 * Logger over android.util.Log: the tag is the simple class name, messages
 * take "{}" placeholders filled in order; a Throwable left over after the
 * placeholders is printed with its stack.
 */
public class Logger {

    private final String tag;

    private Logger(String tag) {
        // Clipped to 23 characters, Android's log tag length limit on older releases.
        this.tag = tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static Logger getLogger(Class<?> clazz) {
        return new Logger(clazz.getSimpleName());
    }

    public static Logger getLogger(String name) {
        // "a.b.Player" gives "Player". A name with no dot is kept whole.
        return new Logger(name.substring(name.lastIndexOf('.') + 1));
    }

    public void trace(String format, Object... args) {
        log(Log.VERBOSE, format, args);
    }

    public void verbose(String format, Object... args) {
        log(Log.VERBOSE, format, args);
    }

    public void debug(String format, Object... args) {
        log(Log.DEBUG, format, args);
    }

    public void debug(Throwable t) {
        Log.d(tag, String.valueOf(t.getMessage()), t);
    }

    public void info(String format, Object... args) {
        log(Log.INFO, format, args);
    }

    public void warn(String format, Object... args) {
        log(Log.WARN, format, args);
    }

    public void error(String format, Object... args) {
        log(Log.ERROR, format, args);
    }

    public void error(Throwable t) {
        Log.e(tag, String.valueOf(t.getMessage()), t);
    }

    private void log(int priority, String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        int used = 0;
        int from = 0;
        String fmt = String.valueOf(format);
        int at;
        // Fills placeholders in order. Placeholders beyond the args stay as text. With null args
        // the format is logged unchanged.
        while (args != null && used < args.length && (at = fmt.indexOf("{}", from)) >= 0) {
            sb.append(fmt, from, at).append(args[used++]);
            from = at + 2;
        }
        sb.append(fmt.substring(from));
        // The stack is printed only if the Throwable was not used by a placeholder. warn("x {}",
        // 1, ex) logs "x 1", a newline, then the stack.
        if (args != null && used < args.length && args[args.length - 1] instanceof Throwable) {
            sb.append('\n').append(Log.getStackTraceString((Throwable) args[args.length - 1]));
        }
        Log.println(priority, tag, sb.toString());
    }
}
