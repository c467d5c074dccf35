/*
 * Stand-in for an androidx.lifecycle owner interface under a shortened name; nothing calls its
 * members.
 */
package androidx.lifecycle;

public interface k_2 {
}
