/*
 * Stand-in for an outside Flutter plugin's starter, handed to a_2.d.
 */
package r4;

public final class c_2 {
}
