/*
 * Stand-in for the GCM client of Google Play services, which no registry serves; the code only
 * declares a field of this type.
 */
package com.google.android.gms.gcm;

public class GoogleCloudMessaging {
}
