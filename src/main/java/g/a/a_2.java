/*
 * g.a.a_2 is the name under which this app's code calls Timber 4: each member hands on to Timber's own.
 */
package g.a;

import timber.log.Timber;

public final class a_2 {
    public static void a(String message, Object... args) { Timber.d(message, args); }

    public static void b(String message, Object... args) { Timber.e(message, args); }

    public static void c(Throwable t) { Timber.w(t); }

    public static void d(Throwable t, String message, Object... args) { Timber.e(t, message, args); }

    public static void e(String message, Object... args) { Timber.v(message, args); }

    public static void g(String message, Object... args) { Timber.i(message, args); }

    public static void h(String message, Object... args) { Timber.w(message, args); }

    public static void i(Throwable t) { Timber.e(t); }
}
