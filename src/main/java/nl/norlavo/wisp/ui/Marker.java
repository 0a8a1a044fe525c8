/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package nl.norlavo.wisp.ui;

public interface Marker {
}
