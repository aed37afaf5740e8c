package nl.obleza.nieuwsuur.app;

/**
 * Declares no fields or methods.
 */
class EmptyMarker {
}
