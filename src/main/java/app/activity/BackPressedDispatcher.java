/*
 * Keeps a list of back-press callbacks and a list of closeable listeners, plus a shared enabled
 * switch. dispose closes every listener, then removes every callback, and empties both lists.
 */
package app.activity;

import callback.BaseCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class BackPressedDispatcher {
    public final List<BackPressedCallback> callbacks = new ArrayList<>();
    public boolean enabled;
    public final CopyOnWriteArrayList<AutoCloseable> listeners = new CopyOnWriteArrayList<>();

    public BackPressedDispatcher(boolean enabled) {
        this.enabled = enabled;
    }

    public final void setEnabled(boolean value) {
        this.enabled = value;
        // Callback flags only ever go down here. Disabling sets every callback to false, but
        // re-enabling keeps each callback's current state, so a callback that was switched off
        // stays off.
        for (BackPressedCallback callback : this.callbacks) {
            callback.setEnabled(callback.isEnabled() && value);
        }
    }

    public final void dispose() {
        // CopyOnWriteArrayList iterates over a snapshot, so listeners added during this loop do
        // not break it.
        for (AutoCloseable listener : this.listeners) {
            Closeables.close(listener);
        }

        this.listeners.clear();

        for (BackPressedCallback callback : this.callbacks) {
            callback.remove();
        }

        this.callbacks.clear();
    }

    public abstract static class BackPressedCallback extends BaseCallback {
        public abstract boolean isEnabled();
    }
}
