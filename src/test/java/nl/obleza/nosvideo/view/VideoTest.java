/*
 * Drives the video screen end to end under Robolectric. Data comes from a StubServer, and playback
 * runs on the shadow media player, whose streams are registered before each test. Helpers open the
 * screen by intent or through a link on the news page, then call the texture listener by hand,
 * since there is no display, and wait until playback runs. Tests then check stream choice, the
 * controls, error fallback, completion, and the handing over of the playing player through
 * PlayerHolder across rotation, background and a later screen. start must clear any player left
 * pending by an earlier test before a screen opens.
 */
package nl.obleza.nosvideo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import nl.obleza.nieuwsuur.app.Device;
import nl.obleza.nieuwsuur.app.MainActivity;
import nl.obleza.nosvideo.R;
import nl.obleza.nosvideo.VideoDetailActivity;
import nl.obleza.nosvideo.util.PlayerHolder;
import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    /**
     * The two streams of video 9: HIGH is expected first, LOW after one playback error.
     */
    private static final String HIGH = "http://api.videoapp.example/streams/9-high.mp4";
    private static final String LOW = "http://api.videoapp.example/streams/9-low.mp4";
    private StubServer stub;
    private ActivityController<VideoDetailActivity> controller;
    private NOSVideoViewContainer container;

    @Before
    public void start() throws Exception {
        stub = Device.servers();
        Device.freshProcess();
        // Empties the holder's pending player, so a screen opened in this test cannot adopt a
        // player handed over by an earlier one.
        PlayerHolder.getInstance().takePending();
        // The device's media player knows these streams: 65 seconds each.
        for (String stream : new String[]{HIGH, LOW, "http://api.videoapp.example/streams/7.mp4"}) {
            // The second MediaInfo argument is the preparation delay, so prepare completes as soon
            // as the looper runs. The shadow player only knows sources registered here.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(65000, 0));
        }
    }

    private void open(String type, long id) {
        open(new Intent(RuntimeEnvironment.getApplication(), VideoDetailActivity.class).putExtra("type", type).putExtra("id", id));
    }

    private void open(Intent intent) {
        // setup runs the screen through create, start and resume. The container must be looked up
        // again after any recreation, as the rotation test does.
        controller = Robolectric.buildActivity(VideoDetailActivity.class, intent).setup();
        container = (NOSVideoViewContainer) controller.get().findViewById(R.id.video);
    }

    /** Makes the container's texture surface available, as the device's display would. */
    private void surfaceAvailable() throws Exception {
        // The surface and player appear asynchronously, so both are awaited before the listener is
        // called; the 320×180 size is arbitrary.
        Device.waitFor(() -> container.videoSurface != null && container.mediaPlayer != null);
        TextureView surface = (TextureView) container.videoSurface;
        surface.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
        Device.waitFor(() -> container.isPlaying());
    }

    private void playing(String type, long id) throws Exception {
        open(type, id);
        surfaceAvailable();
    }

    private View control(int id) {
        return container.mediaController.findViewById(id);
    }

    /**
     * A down and an up 50 ms apart at the same point form a tap. Idling 500 ms of main-looper time
     * lets delayed work posted by the tap run.
     */
    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Compares icons by the resource id each drawable was created from, since drawables themselves
     * are not comparable.
     */
    private int imageOf(int id) {
        return shadowOf(((ImageButton) control(id)).getDrawable()).getCreatedFromResId();
    }

    /** Taps a link on the running app's news page and opens the video screen that it starts. */
    private void openFromNews(MainActivity main, String link) throws Exception {
        WebView news = (WebView) main.findViewById(nl.obleza.nieuwsuur.app.R.id.webView);
        // Calls the page's client as a link click would. The intent the main screen starts is then
        // used to open the video screen.
        shadowOf(news).getWebViewClient().shouldOverrideUrlLoading(news, link);
        open(shadowOf(main).getNextStartedActivity());
        surfaceAvailable();
    }

    @Test
    public void videoLinkPlaysTheBestStreamWithControls() throws Exception {
        openFromNews(Robolectric.buildActivity(MainActivity.class).setup().get(), "http://broadcaster.example/video/9");
        // The highest-bitrate stream of video 9 is chosen first.
        assertEquals(DataSource.toDataSource(HIGH), shadowOf(container.mediaPlayer).getDataSource());

        // The first tap on the video shows the controller and the second hides it.
        tap((View) container.videoSurface);
        assertTrue(container.mediaController.isShowing());
        // Shows the 65000 ms duration registered in start, with minutes padded to two digits, as
        // formatTime does below one hour.
        assertEquals("01:05", ((TextView) control(R.id.date)).getText().toString());
        assertEquals(R.drawable.video_button_pause, imageOf(R.id.pause));
        tap((View) container.videoSurface);
        assertFalse(container.mediaController.isShowing());
    }

    @Test
    public void thumbnailFitsTheContainerWidth() throws Exception {
        open("video", 9);
        Device.waitFor(() -> container.getBackground() instanceof BitmapDrawable);
        // With the default screen 320 px wide, the image format of width 320 is the one requested.
        assertTrue(stub.newsApi.served.contains("/images/9-320.png"));
    }

    @Test
    public void controlsPauseSeekSkipAndGoFullscreen() throws Exception {
        playing("video", 9);
        control(R.id.pause).performClick();
        assertFalse(container.isPlaying());
        assertEquals(R.drawable.video_button_play, imageOf(R.id.pause));

        SeekBar seekBar = (SeekBar) control(R.id.mediacontroller_progress);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // The bar runs to 1000: progress 250 seeks to 65000 × 250 / 1000 = 16250 ms. Each idle
        // lets the posted seek finish before the position is read.
        drag.onProgressChanged(seekBar, 250, true);
        drag.onStopTrackingTouch(seekBar);
        idle();
        assertEquals(16250, container.getCurrentPosition());
        // Fast-forward adds 15000 ms to reach 31250, shown as 31250 × 1000 / 65000 = 480.8,
        // truncated to 480. Rewind takes 5000 ms off to reach 26250.
        control(R.id.ffwd).performClick();
        idle();
        assertEquals(31250, container.getCurrentPosition());
        assertEquals(480, seekBar.getProgress());
        control(R.id.rew).performClick();
        idle();
        assertEquals(26250, container.getCurrentPosition());

        control(R.id.fullscreen).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
    }

    @Test
    public void errorsRetryAnotherStreamThenEndTheScreen() throws Exception {
        playing("video", 9);
        // Error (1, 0) on HIGH makes the screen retry with LOW and stay open. A second error shows
        // the toast and finishes the screen, so only one retry is made.
        shadowOf(container.mediaPlayer).invokeErrorListener(1, 0);
        assertEquals(DataSource.toDataSource(LOW), shadowOf(container.mediaPlayer).getDataSource());
        assertFalse(controller.get().isFinishing());

        shadowOf(container.mediaPlayer).invokeErrorListener(1, 0);
        assertEquals("De video kan niet worden afgespeeld.", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());

        // A video whose details cannot be loaded also ends the screen. The load is asynchronous,
        // hence the wait.
        open("video", 404);
        Device.waitFor(() -> controller.get().isFinishing());
    }

    @Test
    public void completionShowsThePlayButtonWhichPlaysAgain() throws Exception {
        playing("broadcast", 7);
        // Completion releases the player to null and leaves exactly one view described "Afspelen".
        // Clicking it creates a new player, so the surface has to become available again before
        // stream 7 plays anew.
        shadowOf(container.mediaPlayer).invokeCompletionListener();
        assertEquals(null, container.mediaPlayer);
        ArrayList<View> playButtons = new ArrayList<>();
        container.findViewsWithText(playButtons, "Afspelen", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, playButtons.size());

        playButtons.get(0).performClick();
        surfaceAvailable();
        assertEquals(DataSource.toDataSource("http://api.videoapp.example/streams/7.mp4"), shadowOf(container.mediaPlayer).getDataSource());
    }

    @Test
    public void rotationHandsThePlayingPlayerOver() throws Exception {
        playing("video", 9);
        Object player = container.mediaPlayer;
        int fetched = stub.newsApi.served.size();

        // Recreation must hand over the very same player object and fetch nothing again, so the
        // request count is unchanged.
        controller.recreate();
        container = (NOSVideoViewContainer) controller.get().findViewById(R.id.video);
        assertSame(player, container.mediaPlayer);
        surfaceAvailable();
        assertEquals(fetched, stub.newsApi.served.size());
    }

    @Test
    public void aVideoPlayedAfterTheHandOverGoesWithItsSurface() throws Exception {
        playing("video", 9);
        // Saving state hands the player over. Taking it from the holder here plays the part of the
        // other screen, so playVideo must build a new player.
        controller.saveInstanceState(new Bundle());
        // Another screen takes the handed-over player; this one plays its video anew.
        PlayerHolder.getInstance().takePending();
        container.playVideo(container.videoDetail);
        surfaceAvailable();
        TextureView view = (TextureView) container.videoSurface;
        Surface surface = ReflectionHelpers.getField(view, "surface");
        // The listener returns true when the view lets go of its texture. Its Surface must then be
        // released and the player dropped, or the new player would outlive its surface.
        assertTrue("the view releases its texture", view.getSurfaceTextureListener().onSurfaceTextureDestroyed(new SurfaceTexture(0)));
        assertFalse(surface.isValid());
        assertNull(container.mediaPlayer);
    }

    @Test
    public void backFromTheBackgroundPlaysOnAndTheNextScreenPlaysItsOwnVideo() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openFromNews(main, "http://broadcaster.example/video/9");
        Object player = container.mediaPlayer;
        int fetched = stub.newsApi.served.size();

        // Home and back, as the device runs it: the same player plays on, nothing is fetched.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().start().resume();
        assertSame(player, container.mediaPlayer);
        surfaceAvailable();
        assertEquals(fetched, stub.newsApi.served.size());

        // Destroying without saving state leaves nothing to hand over. Opening broadcast 7 from
        // the same news page must then fetch its own details and play its own stream.
        controller.pause().stop().destroy();
        openFromNews(main, "http://broadcaster.example/uitzending/7");
        assertTrue(stub.newsApi.served.contains("/mobile/broadcast/7/detail.json"));
        assertEquals(DataSource.toDataSource("http://api.videoapp.example/streams/7.mp4"), shadowOf(container.mediaPlayer).getDataSource());
    }
}
