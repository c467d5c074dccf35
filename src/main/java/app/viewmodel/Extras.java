/*
 * A map of values under typed keys. Empty.INSTANCE is an Extras with no entries; MutableExtras
 * writes to the map after construction.
 */
package app.viewmodel;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Extras {
    private final Map<Key, Object> map = new LinkedHashMap<>();

    public final Map<Key, Object> getMap() {
        return this.map;
    }

    public interface Key {}

    public static final class Empty extends Extras {
        public static final Empty INSTANCE = new Empty();

        private Empty() {
        }
    }
}
