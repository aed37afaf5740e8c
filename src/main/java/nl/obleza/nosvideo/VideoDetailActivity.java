/*
 * Plays one video in an NOSVideoViewContainer, with this activity as the container's callbacks for
 * fullscreen, navigation and errors. Unless PlayerHolder holds a player handed over, onCreate
 * downloads the detail JSON for the intent's type and id, parses it with Gson and starts playback
 * and the thumbnail. Fullscreen is tied to orientation: toggling requests the other orientation,
 * and the landscape configuration that follows is what isFullscreenActive reports. A failed
 * download or parse shows a toast and closes the screen.
 */
package nl.obleza.nosvideo;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONTokener;

import app.util.Logs;
import nl.obleza.nosvideo.domain.VideoDetail;
import nl.obleza.nosvideo.network.http.HttpRequest;
import nl.obleza.nosvideo.network.http.impl.HttpRequestManager;
import nl.obleza.nosvideo.network.http.listener.RequestListenerAdapter;
import nl.obleza.nosvideo.util.GsonHolder;
import nl.obleza.nosvideo.util.PlayerHolder;
import nl.obleza.nosvideo.view.NOSVideoViewContainer;

/**
 * Plays one video or broadcast, given by the extras "type" and "id". Fullscreen follows the
 * orientation: landscape is fullscreen.
 */
public class VideoDetailActivity extends Activity implements NOSVideoViewContainer.ViewCallbacks {
    private NOSVideoViewContainer videoContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A container rebuilt after rotation takes the playing player over from PlayerHolder.
        boolean handedOver = PlayerHolder.getInstance().hasPending();
        setContentView(R.layout.activity_video_detail);
        videoContainer = (NOSVideoViewContainer) findViewById(R.id.video);
        videoContainer.setViewCallbacks(this);
        // With a handed-over player no download is made, so playback continues where it was.
        if (!handedOver) {
            loadDetail(getIntent().getStringExtra("type"), getIntent().getLongExtra("id", 0));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes back the playback that the container handed over when the screen went away.
        videoContainer.reloadVideo();
    }

    private void loadDetail(String type, long id) {
        // The string resource is a format taking type and id; a missing id extra gives 0.
        String url = getString(R.string.url_video_detail, type, id);
        HttpRequestManager.getInstance(this).request(url, this, new RequestListenerAdapter<JSONTokener>() {
            @Override
            public void onSuccess(JSONTokener responseData, HttpRequest request) {
                try {
                    // nextValue parses the next JSON value and toString writes it back out as text
                    // for Gson.
                    VideoDetail detail = GsonHolder.getGson().fromJson(responseData.nextValue().toString(), VideoDetail.class);
                    videoContainer.playVideo(detail);
                    videoContainer.setVideoThumb(detail.getImage());
                } catch (JSONException e) {
                    Logs.errorStack(e);
                    onPlaybackError(true);
                }
            }

            @Override
            public void onFailure(Throwable throwable, String response, HttpRequest request) {
                // Passing true closes the screen after the toast.
                onPlaybackError(true);
            }
        }, 0);
    }

    @Override
    public boolean isFullscreenActive() {
        // Derived from the current configuration rather than stored state, so it stays right after
        // rotation recreates the activity.
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    @Override
    public void toggleFullscreen() {
        // Locks the orientation: from portrait it requests landscape, whose configuration then
        // reports fullscreen as active.
        setRequestedOrientation(isFullscreenActive() ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    public View getFullscreenView() {
        return getWindow().getDecorView();
    }

    @Override
    public void setNavigationHidden(boolean hidden) {
        // getActionBar is null when the window has no action bar; then there is nothing to hide or
        // show.
        if (getActionBar() != null) {
            if (hidden) {
                getActionBar().hide();
            } else {
                getActionBar().show();
            }
        }
    }

    @Override
    public void onPlaybackError(boolean finish) {
        Toast.makeText(this, R.string.video_error, Toast.LENGTH_LONG).show();
        if (finish) {
            finish();
        }
    }

    @Override
    public void onPlaybackCompleted() {
        // The container shows its play button again by itself.
    }
}
