/*
 * Declares a class with no fields or methods beyond the default constructor.
 */
package nl.obleza.nosvideo.timerange;

public class EmptyHolder {
}
