/*
 * Extras whose map can be written after construction. It starts with a copy of another Extras'
 * entries, or of Extras.Empty.INSTANCE when none is given, and putValue replaces any entry under
 * the same key.
 */
package app.viewmodel;

public final class MutableExtras extends Extras {
    public final void putValue(Extras.Key key, Object value) {
        this.getMap().put(key, value);
    }

    public MutableExtras(Extras initialExtras) {
        this.getMap().putAll(initialExtras.getMap());
    }

    public MutableExtras() {
        this(Extras.Empty.INSTANCE);
    }
}
