/*
 * Contract for getting a push endpoint and subscribing it to, or removing it from, a topic.
 */
package nl.obleza.nieuwsuur.app.helpers;

public interface PushClient {
	String getEndpointArn();
	boolean subscribe(String endpointArn);
    boolean unsubscribe();
	boolean isSubscribed();
}
