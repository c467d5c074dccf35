/*
 * Marks a type that owns saved state.
 */
package state;

public interface StateOwner {}
