package cz.dorvezo.ali;

/**
 * printf-style logger onto android.util.Log, tagged with the simple name of the owning class. A
 * Throwable passed as the last argument is logged with its stack trace.
 */
public class Log {
    private final String mTag;

    public Log(Class<?> owner) {
        mTag = owner.getSimpleName();
    }

    public void debug(String format, Object... args) {
        log(android.util.Log.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
        log(android.util.Log.INFO, format, args);
    }

    public void warning(String format, Object... args) {
        log(android.util.Log.WARN, format, args);
    }

    public void error(String format, Object... args) {
        log(android.util.Log.ERROR, format, args);
    }

    private void log(int priority, String format, Object[] args) {
        // Without arguments the format is logged as it stands, so a literal % in it needs no
        // escaping.
        String message = args.length == 0 ? format : String.format(format, args);
        // The Throwable still counts as a format argument; its stack trace is added after the
        // formatted message.
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            message += '\n' + android.util.Log.getStackTraceString((Throwable) args[args.length - 1]);
        }
        android.util.Log.println(priority, mTag, message);
    }
}
