/*
 * Stand-in for the device token service of Google Play services, which no registry serves: one
 * random token per install and sender, kept in the app's preferences.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {
    private final SharedPreferences prefs;

    private InstanceID(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("instance_id", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    public synchronized String getToken(String sender, String scope) throws IOException {
        String token = prefs.getString(sender, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(sender, token).commit();
        }
        return token;
    }
}
