/*
 * Tests two duties of BackPressedDispatcher. First, setEnabled(false) switches off each registered
 * callback, and a later setEnabled(true) turns none back on. Second, dispose closes every
 * listener, even after one throws, removes every callback and empties both lists. Callback keeps
 * its enabled state and a removed mark in plain fields, so the tests read the results directly.
 * Screen is a LifecycleActivity that Robolectric builds, and the dispose test reaches its
 * dispatcher through BackPressedOwner.
 */
package app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackPressedDispatcherTest {
    public static class Screen extends LifecycleActivity {
        private final BackPressedDispatcher dispatcher = new BackPressedDispatcher(true) {};

        @Override
        public BackPressedDispatcher getBackPressedDispatcher() {
            return this.dispatcher;
        }

        /**
         * Returns null: nothing in these tests reads the lifecycle, the view-model store or the
         * factory.
         */
        @Override
        public Lifecycle getLifecycle() {
            return null;
        }

        @Override
        public ViewModelStore getViewModelStore() {
            return null;
        }

        @Override
        public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
            return null;
        }
    }

    /**
     * Stores its enabled state in a field, so setEnabled changes what isEnabled reports. remove
     * only sets removed, which the dispose test checks.
     */
    static class Callback extends BackPressedDispatcher.BackPressedCallback {
        boolean enabled;
        boolean removed;

        Callback(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public boolean isEnabled() {
            return this.enabled;
        }

        @Override
        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void remove() {
            this.removed = true;
        }
    }

    @Test
    public void disablingTurnsEveryCallbackOffAndEnablingTurnsNoneBackOn() {
        BackPressedDispatcher dispatcher = new BackPressedDispatcher(true) {};
        Callback on = new Callback(true);
        Callback off = new Callback(false);
        dispatcher.callbacks.add(on);
        dispatcher.callbacks.add(off);
        // Enabling with both callbacks in place changes neither: on stays true and off stays
        // false.
        dispatcher.setEnabled(true);
        assertEquals(List.of(true, false), List.of(on.enabled, off.enabled));
        // The off-then-on pair shows that enabling restores nothing: on was switched off by
        // setEnabled(false) and stays false.
        dispatcher.setEnabled(false);
        dispatcher.setEnabled(true);
        assertEquals(List.of(false, false), List.of(on.enabled, off.enabled));
    }

    @Test
    public void disposeClosesEveryListenerRemovesEveryCallbackAndEmptiesBoth() {
        BackPressedOwner owner = Robolectric.buildActivity(Screen.class).setup().get();
        BackPressedDispatcher dispatcher = owner.getBackPressedDispatcher();
        List<String> closed = new ArrayList<>();
        Callback callback = new Callback(true);
        dispatcher.callbacks.add(callback);
        // The first listener records itself and then throws. Dispose must still reach the second,
        // so the expected order is first, then second.
        dispatcher.listeners.add(() -> {
            closed.add("first");
            throw new IllegalStateException("already closed");
        });
        dispatcher.listeners.add(() -> closed.add("second"));
        dispatcher.dispose();
        assertEquals(List.of("first", "second"), closed);
        assertTrue(callback.removed);
        // Both lists must be empty once the closes and removals are done.
        assertTrue(dispatcher.callbacks.isEmpty() && dispatcher.listeners.isEmpty());
    }
}
