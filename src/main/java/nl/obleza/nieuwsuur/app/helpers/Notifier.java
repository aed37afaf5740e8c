/*
 * Contract for showing a built notification under an id, with an optional tap intent.
 */
package nl.obleza.nieuwsuur.app.helpers;

import android.content.Intent;
import android.support.v4.app.NotificationCompat;

public interface Notifier {
    void show(int id, NotificationCompat.Builder builder, Intent intent);
}
