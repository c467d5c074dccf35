/*
 * Stand-in for an outside Flutter plugin's registry of engine-lifecycle listeners: g.a(listener)
 * keeps the listener where the plugin's host part, which creates background engines, reaches it.
 */
package r4;

import java.util.ArrayList;
import java.util.List;

public final class b_2 {
    public static final b_2 g = new b_2();

    public final List<a_2> listeners = new ArrayList<>();

    public void a(a_2 listener) {
        this.listeners.add(listener);
    }
}
