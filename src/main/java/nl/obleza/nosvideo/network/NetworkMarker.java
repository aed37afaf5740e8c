/*
 * Declares an empty public class with no fields, constructors beyond the default, or methods.
 */
package nl.obleza.nosvideo.network;

public class NetworkMarker {
}
