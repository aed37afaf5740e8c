/*
 * Settings screen with a push-notification toggle and contact, rate and share buttons. On view
 * creation it pre-sets the toggle from the stored preference, then starts
 * LoadNotificationStateTask, which confirms the state and attaches the toggle listener. A user
 * flip goes through PushManager, and the resulting PushEvent arrives over the event bus and is
 * applied on the UI thread by NotificationStateUpdater. showProgress and hideProgress swap the
 * progress bar and the toggle while a change is pending. The fragment stays subscribed to the bus
 * from onCreate until onDestroy.
 */
package nl.obleza.nieuwsuur.app;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import nl.obleza.nieuwsuur.app.helpers.ComScoreTracker;
import nl.obleza.nieuwsuur.app.helpers.PushEvent;
import nl.obleza.nieuwsuur.app.helpers.PushManager;
import nl.obleza.nieuwsuur.app.prefs.PushPreferences;
import nl.obleza.nosvideo.provider.CacheHolder;

public class SettingsFragment extends android.support.v4.app.Fragment {
    View settingsView;
    ProgressBar progressBar;
    /**
     * Set in onCreateView; the task, updater and listener check it for null to find out whether
     * the view exists.
     */
    ToggleButton notificationToggle;

    /**
     * Obtained in onAttach, and read by the background task and the toggle listener, so it is null
     * before attach.
     */
    PushManager notificationSettings;
    private SettingsCallbacks callbacks;
    com.squareup.otto.Bus bus;

    public interface SettingsCallbacks {
    }

    @com.squareup.otto.Subscribe
    public void onAmazonSubscriptionEvent(PushEvent event) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new NotificationStateUpdater(this, event));
        }
    }

    public static SettingsFragment newInstance() {
        // Sends a settings page-view tracking event each time an instance is created through this
        // factory.
        ComScoreTracker.sendView("name", "nieuwsuur.instellingen", "potag7", "npo3");
        SettingsFragment fragment = new SettingsFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bus = CacheHolder.getBus();
        // Matched by bus.unregister(this) in onDestroy(); keep the two calls paired.
        bus.register(this);
    }

    @Override
    public void onDestroy() {
        bus.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // No state to save.
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached in a field and reused on later calls. On reuse it is first
        // removed from its old parent, because a view can only have one parent at a time.
        if (settingsView == null) {
            settingsView = inflater.inflate(R.layout.fragment_settings, null);
            progressBar = (ProgressBar) settingsView.findViewById(R.id.pbNotifications);
            notificationToggle = (ToggleButton) settingsView.findViewById(R.id.tbNotifications);

            // Shows the stored preference at once; the background task then overwrites it with the
            // state PushManager reports.
            notificationToggle.setChecked(PushPreferences.isAmazonPushEnabled(getActivity()));

            loadNotificationState();

            TextView tvInfo = (TextView) settingsView.findViewById(R.id.tvInfo);
            // Makes the links in the info text clickable.
            tvInfo.setMovementMethod(LinkMovementMethod.getInstance());

            settingsView.findViewById(R.id.btnContact).setOnClickListener(new ContactClickListener(this));

            settingsView.findViewById(R.id.btnRate).setOnClickListener(new RateClickListener(this));
            settingsView.findViewById(R.id.btnShare).setOnClickListener(new ShareClickListener(this));
        } else {
            ((ViewGroup) settingsView.getParent()).removeView(settingsView);
        }
        return settingsView;
    }

    private void loadNotificationState() {
        new LoadNotificationStateTask(this).execute();
    }

    /**
     * Both methods require onCreateView to have run, since they use the view fields set there.
     */
    final void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        notificationToggle.setVisibility(View.GONE);
    }

    final void hideProgress() {
        progressBar.setVisibility(View.GONE);
        notificationToggle.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // An activity that does not implement SettingsCallbacks is accepted, and callbacks stays
        // null.
        try {
            callbacks = (SettingsCallbacks) activity;
        } catch (ClassCastException ignored) {
        }

        notificationSettings = PushManager.getInstance(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }
}
