/*
 * Keeps one logger per tag in a shared map, and each logger caches a flag per level so that a
 * disabled call returns before any formatting. setLevelAll changes the default level and the level
 * of every existing logger while holding the map's lock, which create also takes. Messages are
 * formatted with the US locale, and a Throwable passed as the last argument adds its stack trace
 * to the message.
 */
package app.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tagged logger writing to android.util.Log. Each level has a flag, so callers can test it
 * before building a message; the level is an android.util.Log priority and listeners hear of
 * its changes.
 */
public final class Logger2 {

    public enum LogCategory {
        ACD,
        AUDIO,
        CACHE,
        CALL,
        CONFERENCE,
        DATA_CHANNEL,
        ENGINE,
        EVENT_BUS,
        FRAME_FETCHER,
        MEETING_POINT,
        NATIVE,
        PARTICIPANT,
        PRESENCE,
        RECORDING,
        ROSTER,
        SCREEN_SHARE,
        SCREENSHARE_CONSUMER,
        SCREENSHARE_PRODUCER,
        SINK,
        USER,
        VIDEO,
        VIDEO_CONSUMER,
        VIDEO_PRODUCER
    }

    /**
     * Called on whichever thread changes the level, after the flags have been updated.
     */
    public interface LevelListener {
        void onLevelChanged(Logger2 logger, int newLevel);
    }

    /**
     * Keyed by tag; create returns the first logger made for a tag, so a different name passed
     * later for the same tag is ignored.
     */
    private static final Map<String, Logger2> LOGGERS = new ConcurrentHashMap<>();
    /**
     * Level given to new loggers; volatile, so a constructor running on another thread sees the
     * value last set by setLevelAll.
     */
    private static volatile int defaultLevel = Log.INFO;

    public final String tag;
    public final String name;
    public final Locale locale = Locale.US;
    public int level;
    public boolean enabled;
    public boolean verboseEnabled;
    public boolean debugEnabled;
    public boolean infoEnabled;
    public boolean warnEnabled;
    public boolean errorEnabled;
    /**
     * Null until some caller assigns a list, and while it is null setLevel notifies no one.
     */
    public List<LevelListener> levelListeners;

    private Logger2(String tag, String name) {
        this.tag = tag;
        this.name = name;
        applyLevel(defaultLevel);
    }

    public static Logger2 forCategory(LogCategory category) {
        return create(category.name(), category.name());
    }

    public static Logger2 create(String tag, String name) {
        // The first get takes no lock; the second get under the lock stops two threads from both
        // creating a logger for the same tag.
        Logger2 logger = LOGGERS.get(tag);
        if (logger == null) {
            synchronized (LOGGERS) {
                logger = LOGGERS.get(tag);
                if (logger == null) {
                    logger = new Logger2(tag, name);
                    LOGGERS.put(tag, logger);
                }
            }
        }
        return logger;
    }

    /**
     * Sets the level of every logger, and of those created later.
     */
    public static void setLevelAll(int level) {
        // Holding the lock stops create from adding a logger with the old default while this loop
        // runs.
        synchronized (LOGGERS) {
            defaultLevel = level;
            for (Logger2 logger : LOGGERS.values()) {
                logger.setLevel(level);
            }
        }
    }

    public void setLevel(int level) {
        // Setting the same level again changes no flag and calls no listener.
        if (level == this.level) return;
        applyLevel(level);
        final List<LevelListener> listeners = levelListeners;
        if (listeners != null) {
            // The loop runs over a copy, so a listener can add or remove listeners from inside its
            // callback without a ConcurrentModificationException.
            for (LevelListener listener : new ArrayList<>(listeners)) {
                listener.onLevelChanged(this, level);
            }
        }
    }

    private void applyLevel(int level) {
        this.level = level;
        // Log priorities rise from VERBOSE to ASSERT, so level INFO enables info, warn and error
        // but not debug or verbose, and a level above ASSERT turns everything off.
        verboseEnabled = level <= Log.VERBOSE;
        debugEnabled = level <= Log.DEBUG;
        infoEnabled = level <= Log.INFO;
        warnEnabled = level <= Log.WARN;
        errorEnabled = level <= Log.ERROR;
        enabled = level <= Log.ASSERT;
    }

    public void verbose(String format, Object... args) {
        if (verboseEnabled) write(Log.VERBOSE, format, args);
    }

    public void debug(String format, Object... args) {
        if (debugEnabled) write(Log.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
        if (infoEnabled) write(Log.INFO, format, args);
    }

    public void warn(String format, Object... args) {
        if (warnEnabled) write(Log.WARN, format, args);
    }

    public void error(String format, Object... args) {
        if (errorEnabled) write(Log.ERROR, format, args);
    }

    public void error(Throwable throwable) {
        if (errorEnabled) Log.e(tag, String.valueOf(throwable), throwable);
    }

    private void write(int priority, String format, Object... args) {
        String message = String.valueOf(format);
        Throwable throwable = null;
        if (args != null && args.length > 0) {
            // The Throwable also stays in args, so a format can print it too, for example with %s.
            if (args[args.length - 1] instanceof Throwable) {
                throwable = (Throwable) args[args.length - 1];
            }
            try {
                message = String.format(locale, message, args);
            } catch (RuntimeException e) {
                // A message that is not a valid format is written as it is.
            }
        }
        if (throwable != null) {
            // The trace goes on the lines after the message, so it is written even when the format
            // failed.
            message = message + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, tag, message);
    }
}
