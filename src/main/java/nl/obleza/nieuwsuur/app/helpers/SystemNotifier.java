/*
 * Posts notifications through the system NotificationManager, attaching the given intent, when
 * there is one, as the tap action.
 */
package nl.obleza.nieuwsuur.app.helpers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class SystemNotifier implements Notifier {

    Context context;
    NotificationManager manager;

    public SystemNotifier(Context context) {
        this.context = context;
        this.manager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void show(int id, NotificationCompat.Builder builder, Intent intent) {
        Notification notification;
        if (intent == null) {
           notification = builder.build();
        } else {
            // Request code 0 with FLAG_ONE_SHOT gives a pending intent that can be sent only once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this.context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
            notification = builder.setContentIntent(pendingIntent).build();
        }

		// Expand the notification when possible
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// From JELLY_BEAN on, the expanded view reuses the collapsed custom view. Low priority
			// is set on the built notification itself.
			notification.bigContentView = notification.contentView;
			notification.priority = Notification.PRIORITY_LOW;
		}

        // Posting with an id already shown replaces that notification.
        this.manager.notify(id, notification);
    }
}
