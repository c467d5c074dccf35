/*
 * Stand-in for an outside Flutter plugin's engine-lifecycle listener: c is told of a background
 * engine's creation, a of its teardown; d, b and e of the plugin's other steps.
 */
package r4;

import io.flutter.embedding.engine.FlutterEngine;

public interface a_2 {
    void c(FlutterEngine engine);

    void a();

    void d(c_2 starter);

    void b();

    void e();
}
