/*
 * Registers the device as an Amazon SNS platform endpoint and keeps one topic subscription in sync
 * with it. The endpoint ARN and the subscription ARN are cached in a private preferences file so
 * later calls can check and reuse them instead of creating new ones. Every remote call goes
 * through one lazily built SNS client that uses Cognito caching credentials in EU_WEST_1. When
 * that client cannot be built, each public method returns null or false. getEndpointArn supplies
 * the ARN that subscribe expects, and subscribe and unsubscribe post a PushEvent with their
 * outcome on the shared bus. The subscription ARN is stored under the topic ARN itself as the
 * preference key.
 */
package nl.obleza.nieuwsuur.app.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.amazonaws.AmazonClientException;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import app.util.Logs;
import nl.obleza.nosvideo.provider.CacheHolder;

public class AmazonPushClient implements PushClient {

    /**
     * Single shared instance; the context passed on the first getInstance call is the one every
     * later call uses.
     */
    private static AmazonPushClient instance;
    private final Context context;
 	private final SharedPreferences prefs;

    /**
     * Built on first use by getSnsClient and then reused; it stays null while creation fails, so
     * each later call tries again.
     */
    private AmazonSNSClient snsClient;

    private AmazonPushClient(Context context) {
		this.context = context;
		this.prefs = context.getSharedPreferences("amazon_preferences", Context.MODE_PRIVATE);
	}

    /** Return an instance of the Amazon Push API */
    public static AmazonPushClient getInstance(Context context) {
        if (instance == null) {
             instance = new AmazonPushClient(context);
        }
        return instance;
    }

    @Override
    public String getEndpointArn() {
        // Stays null when no SNS client can be built or when endpoint creation fails; callers must
        // check for null before subscribing.
        String endpointArn = null;

        // If we are able to create the service we can register
        if (getSnsClient() != null) {
             // A stored endpoint ARN is checked against SNS before it is returned, not trusted as
             // is.
             endpointArn = this.prefs.getString("endpoint_arn", null);
             if (endpointArn == null) {
    		    String platformAppArn = "YOUR_SNS_PLATFORM_APPLICATION_ARN";
                endpointArn = createEndpoint(platformAppArn);
             } else {
                // The stored endpoint must still exist and still carry the current GCM token. A
                // token mismatch is thrown as AmazonClientException so that both failures take the
                // same recreate path below.
                try {
                    GetEndpointAttributesRequest request = new GetEndpointAttributesRequest().withEndpointArn(endpointArn);
                    GetEndpointAttributesResult result = getSnsClient().getEndpointAttributes(request);
                    String gcmToken = getGcmToken(this.context);
                    String endpointToken = result.getAttributes().get("Token");
                    if (!endpointToken.equals(gcmToken)) {
                        throw new AmazonClientException("GCM Token does not match");
                    }
                } catch (AmazonClientException e) {
                    Logs.debugThrowable(e, "Stored Amazon endpoint is no longer valid, creating a new one");
                    String platformAppArn = "YOUR_SNS_PLATFORM_APPLICATION_ARN";
                    // createEndpoint overwrites the stored endpoint_arn only when creation
                    // succeeds; otherwise this method returns null.
                    endpointArn = createEndpoint(platformAppArn);
                }
             }
		}
		return endpointArn;
	}

    @Override
    public boolean subscribe(String endpointArn) {
        final String topicArn = "YOUR_SNS_TOPIC_ARN";
        boolean success = subscribeTopic(endpointArn, topicArn);
        // The event is posted whether or not subscribing worked, so bus listeners learn about
        // failures too.
        CacheHolder.getBus().post(new PushEvent(PushEvent.ACTION_SUBSCRIBE, success));
        return success;
    }

    @Override
    public boolean unsubscribe() {
        final String topicArn = "YOUR_SNS_TOPIC_ARN";
        boolean success = unsubscribeTopic(topicArn);
        CacheHolder.getBus().post(new PushEvent(PushEvent.ACTION_UNSUBSCRIBE, success));
        return success;
    }

    @Override
    public boolean isSubscribed() {
        final String topicArn = "YOUR_SNS_TOPIC_ARN";
        return isSubscriptionValid(topicArn);
    }

    /**
     * A subscription is valid only when an ARN is stored and SNS still returns attributes for it.
     * A failed lookup removes the stored ARN, so later checks return false without any remote
     * call.
     */
    private boolean isSubscriptionValid(String topicArn) {
        String sub = this.prefs.getString(topicArn, null);
        boolean valid = false;
        if (sub != null && getSnsClient() != null) {
            try {
                getSnsClient().getSubscriptionAttributes(sub);
                valid = true;
            } catch (AmazonClientException e) {
                Logs.debugThrowable(e, "Not subscribed to %s", sub);
                this.prefs.edit().remove(topicArn).apply();
            }
        }
        return valid;
    }

    /** Create a new endpoint on Amazon SNS */
    private String createEndpoint(String platformAppArn) {
        // Returns null when there is no GCM token or the SNS call fails. Only a successful
        // creation replaces the stored endpoint_arn.
        String resourceArn = null;
        String gcmToken = getGcmToken(this.context);
        if (gcmToken != null) {
            Logs.verbose("Using Gcm Token: %s", gcmToken);

            try {
                CreatePlatformEndpointRequest request = new CreatePlatformEndpointRequest()
                    .withPlatformApplicationArn(platformAppArn).withToken(gcmToken);
                resourceArn = getSnsClient().createPlatformEndpoint(request).getEndpointArn();

                Logs.verbose("Created SNS endpoint: %s", resourceArn);
                this.prefs.edit().putString("endpoint_arn", resourceArn).apply();
            } catch (AmazonClientException e) {
                Logs.debugThrowable(e, "Could not create SNS endpoint");
            }
        }
        return resourceArn;
    }

    /**
     * Asks InstanceID for a GCM token for the sender ID. An IOException yields null, which
     * createEndpoint treats as having no token.
     */
    private String getGcmToken(Context context) {
        String token = null;
        try {
            token = InstanceID.getInstance(context).getToken("YOUR_GCM_SENDER_ID", "GCM");
        } catch (IOException e) { e.printStackTrace(); }
        return token;
    }

    /**
     * provider.refresh() runs before the client is assigned, so a credentials failure caught below
     * leaves snsClient null rather than half set up.
     */
    private AmazonSNSClient getSnsClient() {
        if (this.snsClient == null) {
            try {
                CognitoCachingCredentialsProvider provider = new CognitoCachingCredentialsProvider(
                        context,
                        "YOUR_COGNITO_IDENTITY_POOL_ID", // Identity pool ID
                        Regions.EU_WEST_1 // Region
                );
                provider.refresh();
                 this.snsClient = new AmazonSNSClient(provider);

                // The region is set to match the region of the Cognito identity pool above.
                final Region euWest1 = Region.getRegion(Regions.EU_WEST_1);
                this.snsClient.setRegion(euWest1);
            } catch (AmazonClientException e) {
                Logs.debug("Can not create Amazon SNS Client: %s", e);
            }
        }
        return this.snsClient;
    }

    private boolean unsubscribeTopic(String topicArn) {
        boolean success = false;
        // Returns false without any remote call when no subscription ARN is stored. Any exception
        // from the lookup or the unsubscribe keeps the stored ARN and returns false.
        String subscriptionArn = this.prefs.getString(topicArn, null);
        if (subscriptionArn != null) {
            AmazonSNSClient snsClient = getSnsClient();
            if (snsClient != null) {
                try {
                    snsClient.getSubscriptionAttributes(subscriptionArn);
                    snsClient.unsubscribe(subscriptionArn);
                    this.prefs.edit().remove(topicArn).apply();
                    Logs.verbose("Unsubscribed for topic %s", topicArn);
                    success = true;
                } catch (Exception e) {
                    Logs.debugThrowable(e, "Could not unsubscribe for topic %s", topicArn);
                    Crashlytics.logException(e);
                }
            }
        }
        return success;
    }

    /**
     * Subscribes an endpoint to a SNS topic
     *
     * @param endpointArn Endpoint ARN
     * @param topicArn    The topic to subscribe to
     * @return whether the endpoint is subscribed to the topic
     */
    private boolean subscribeTopic(String endpointArn, String topicArn) {
        // A stored subscription is reused only when its Endpoint attribute equals the given ARN. A
        // subscription for another endpoint is unsubscribed first, and an invalid one is skipped,
        // so both cases fall through to creating a new subscription.
        if (getSnsClient() != null) {
            String subscriptionArn = this.prefs.getString(topicArn, null);
            if (subscriptionArn != null) {
                try {
                    String existingEndpointArn = getSnsClient().getSubscriptionAttributes(subscriptionArn).getAttributes().get("Endpoint");

                    if (existingEndpointArn.equals(endpointArn)) {
                        Logs.verbose("Returning stored subscription %s", subscriptionArn);
                        return true;
                    } else {
                        getSnsClient().unsubscribe(subscriptionArn);
                        Logs.verbose("Stored subscription does not match endpoint, creating a new one");
                    }
                } catch (AmazonClientException e) {
                    Logs.debugThrowable(e, "Stored Amazon subscription is no longer valid, creating a new one");
                }
            }
            
			try {
				// Subscribes the endpoint with the application protocol; the returned subscription
				// ARN replaces any stored one under the topic ARN key.
				String subscriptionResult = getSnsClient().subscribe(topicArn, "application", endpointArn).getSubscriptionArn();
				Logs.verbose("Creating new subscription for topic %s: %s", topicArn, subscriptionResult);
				this.prefs.edit().putString(topicArn, subscriptionResult).apply();
                return true;
			} catch (AmazonClientException e) {
                Logs.debugThrowable(e, "Could not subscribe to topic %s", topicArn);
                Crashlytics.logException(e);
			}
        }
		return false;
	}
}
