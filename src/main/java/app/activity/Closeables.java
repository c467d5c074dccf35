/*
 * Closes listeners for BackPressedDispatcher.dispose without letting one failing close stop the
 * others.
 */
package app.activity;

public final class Closeables {
    private Closeables() {
    }

    public static void close(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception ignored) {
        }
    }
}
