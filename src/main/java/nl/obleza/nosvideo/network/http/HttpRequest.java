package nl.obleza.nosvideo.network.http;

/**
 * The request type that request listeners receive.
 */
public interface HttpRequest {
}
