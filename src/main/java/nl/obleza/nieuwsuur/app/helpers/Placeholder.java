/*
 * Declares an empty package-private class with no members.
 */
package nl.obleza.nieuwsuur.app.helpers;

class Placeholder { }
