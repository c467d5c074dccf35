/*
 * Base of the back-press callbacks that BackPressedDispatcher switches off and removes.
 */
package callback;

public abstract class BaseCallback {
    public abstract void setEnabled(boolean enabled);

    public abstract void remove();
}
