/*
 * Stand-in for an outside Flutter plugin whose work the app's files don't show: b is told of the
 * application's start, c of the activity's messenger. It accepts both calls and does nothing.
 */
package q4;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;

public final class c_2 {
    public static final c_2 a = new c_2();

    public void b(Context context) {
    }

    public void c(Context context, BinaryMessenger messenger) {
    }
}
