/*
 * Hosts a video surface, a MediaController and a MediaPlayer in one frame, and implements
 * MediaPlayerControl by delegating to that player. playVideo creates a fresh player and a 1×1
 * surface; when the surface is ready, onSurfaceReady attaches the player and starts asynchronous
 * preparation, and expandSurface later grows the surface to full size. onSaveInstanceState hands
 * the live player to the shared PlayerHolder and sets stateSaved so surface teardown does not
 * release it. init or reloadVideo then takes that pending state, and restoreVideo rebinds the same
 * player. Fullscreen, navigation hiding and errors are reported through ViewCallbacks.
 */
package nl.obleza.nosvideo.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.io.IOException;

import app.util.Logs;
import nl.obleza.nosvideo.R;
import nl.obleza.nosvideo.domain.Image;
import nl.obleza.nosvideo.domain.VideoDetail;
import nl.obleza.nosvideo.image.ImageLoaderConfig;
import nl.obleza.nosvideo.util.PlayerHolder;
import nl.obleza.nosvideo.util.ViewFactory;

public class NOSVideoViewContainer extends FrameLayout implements
		MediaController.MediaPlayerControl, VideoSurface.SurfaceListener {

	/**
	 * Optional; every use in this class checks it for null first.
	 */
	ViewCallbacks viewCallbacks;

	/**
	 * Last system UI visibility seen, kept so onNavigationVisibilityChanged can tell which bits
	 * flipped.
	 */
	private int navVisibilityFlags;

	VideoSurface videoSurface;
	MediaController mediaController;
	MediaPlayer mediaPlayer;

	/**
	 * While true, surface destruction keeps the player, and onSurfaceReady attaches it without
	 * setting a new data source.
	 */
	private boolean viewToBeMoved = false;

	private String videoUrl;
	VideoDetail videoDetail;

	private boolean showFullscreenButton = false;
	/**
	 * True after the player was handed to PlayerHolder; it stops onSurfaceDestroyed from releasing
	 * a player this view no longer owns.
	 */
	private boolean stateSaved = false;
	/**
	 * A single instance lets scheduleControlsHide cancel the earlier post before reposting.
	 */
	private final Runnable navigationRunnable = new ShowNavigationRunnable(this);

	private View playButton;
	private ProgressBar progressBar;

	/**
	 * Tracking the loading state of video
	 */
	boolean sourceLoading = false;
	/**
	 * Tracking if the play button should display for this player
	 */
	boolean showPlayButton = true;

	/**
	 * Shared holder from getInstance that carries playback state from a saving container to the
	 * next one.
	 */
	PlayerHolder videoSession;

	public NOSVideoViewContainer(final Context context) {
		super(context);
		init(context, null);
	}

	public NOSVideoViewContainer(final Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public NOSVideoViewContainer(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	private void init(final Context context, final AttributeSet attrs) {
		// With attributes, only fullscreenButton is read and showPlayButton keeps its default.
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.videoview);
			showFullscreenButton = a.getBoolean(
					R.styleable.videoview_fullscreenButton, false);
			a.recycle();
		} else {
			showFullscreenButton = false;
			showPlayButton = true;
		}
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			setOnSystemUiVisibilityChangeListener(new SystemUiVisibilityListener(this));
		}

		// No views exist yet during construction, so this only clears videoDetail before any
		// pending state is applied.
		resetVideo(true);

		videoSession = PlayerHolder.getInstance();
		// A pending state stored in PlayerHolder, such as one from onSaveInstanceState, is applied
		// at once.
		if (videoSession.hasPending()) {
			applyVideoState(videoSession.takePending());
		}
	}

	public void reloadVideo() {
		if (videoSession.hasPending()) {
			applyVideoState(videoSession.takePending());
		}
	}
	
	private void applyVideoState(final PlayerHolder.PlaybackState pending) {
		// A stored player means a full restore on a new surface; with only a detail, that detail
		// is kept and ThumbApplyRunnable is posted to the message queue.
		if (pending.getPlayer() != null) {
			restoreVideo(pending.getPlayer(), pending.getDetail(),
					pending.autoplay);
		} else if (pending.getDetail() != null) {
			videoDetail = pending.getDetail();
			post(new ThumbApplyRunnable(this));
		}
	}
	
	@Override
	protected Parcelable onSaveInstanceState() {
		// isPlaying is read before pause, so the stored autoplay flag reflects playback before
		// saving; pause also shows the controls. Detaching and nulling mediaPlayer leaves the
		// player with PlayerHolder.
		if (mediaPlayer != null && videoSurface != null) {
			videoSession.preparePlayback(mediaPlayer, videoDetail, mediaPlayer.isPlaying());
			pause();
			videoSurface.detachPlayer(mediaPlayer);
			stateSaved = true;
			mediaPlayer = null;
		} else if (videoDetail != null) {
			// No player but a detail: it is stored with autoplay false.
			videoSession.preparePlayback(null, videoDetail, false);
		}
		
		return super.onSaveInstanceState();
	}

	public void setViewCallbacks(final ViewCallbacks viewCallbacks) {
		this.viewCallbacks = viewCallbacks;
	}

	private void restoreVideo(final MediaPlayer player,
			final VideoDetail videoDetail, final boolean autoplay) {
		// Unlike playVideo, no new player is created and no loading indicator is added, and the
		// surface is full size from the start.
		this.videoDetail = videoDetail;
		videoUrl = this.videoDetail.getHighQualityUrl();

		// The old surface is removed without calling onSurfaceDestroyed, so no player is released
		// here.
		if (videoSurface != null) {
			removeView((View) videoSurface);
			videoSurface = null;
		}
		videoSurface = ViewFactory.createView(getContext());		
		((View) videoSurface).setKeepScreenOn(true);

		setupMediaController();

		mediaPlayer = player;
		setPlayerListeners(mediaPlayer);
		videoSurface.setDisplayReadyListener(new SurfaceReadyListener(this, autoplay));
		addView((View) videoSurface, 0, new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// Ownership returns to this container, so a later surface destruction releases the player
		// again.
		stateSaved = false;
		post(new DetailThumbRunnable(this, videoDetail));
	}
	

	/**
	 * Load a new video for playback
	 * 
	 * @param videoDetail
	 *            The video parameters
	 */
	public void playVideo(final VideoDetail videoDetail) {
		// false keeps any loading indicator, which addLoadingIndicator then reuses.
		resetVideo(false);

		this.videoDetail = videoDetail;
		addLoadingIndicator();

		videoSurface = ViewFactory.createView(getContext());
		((View) videoSurface).setKeepScreenOn(true);
		// This container is the surface listener, so onSurfaceReady sets the data source.
		videoSurface.setDisplayReadyListener(this);

		setupMediaController();

		// Any player still held is released before the new one replaces it.
		releasePlayer();
		// A new player is this container's own, so its surface's destruction releases it.
		stateSaved = false;
		mediaPlayer = new MediaPlayer();
		setPlayerListeners(mediaPlayer);

		videoUrl = this.videoDetail.getHighQualityUrl();
		// Index 0 puts the 1×1 surface beneath children already present until expandSurface makes
		// it full size.
		addView((View) videoSurface, 0, new LayoutParams(1, 1, Gravity.CENTER_VERTICAL));
	}

	/**
	 * Adds a ProgressBar to the container
	 */
	private void addLoadingIndicator() {
		// At most one indicator is attached at a time.
		if (progressBar == null) {
			progressBar = new ProgressBar(getContext());
			addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}

	/**
	 * Sets the thumbnail image
	 * 
	 * @param image
	 *            an {@link nl.obleza.nosvideo.domain.Image Image} object to be used for
	 *            the background
	 */
	public void setVideoThumb(final Image image) {
		// Black is set first, so the area stays black until a bitmap arrives through
		// ThumbLoadListener, or for good if none does.
		setBackgroundColor(getResources().getColor(android.R.color.black));

		if (image != null) {
			final String imageUrl = image.findUrlForWidth(getWidth());
			if (imageUrl != null) {
				ImageLoaderConfig
						.getImageLoader(getContext()).loadImage(
								imageUrl,
								new ThumbLoadListener(this));
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	final void setThumb(final Bitmap b) {
		// setBackground exists only from API 16; older versions use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			setBackground(new BitmapDrawable(getResources(), b));
		} else {
			setBackgroundDrawable(new BitmapDrawable(getResources(), b));
		}
	}

	public void setViewToBeMoved(final boolean viewToBeMoved) {
		this.viewToBeMoved = viewToBeMoved;
	}

	/**
	 * Clears up resources in preparation of reuse
	 * 
	 * @param clearProgress
	 *            if the progrebar should be removed
	 */
	private void resetVideo(final boolean clearProgress) {
		releaseViews(clearProgress);
		videoDetail = null;
	}

	/**
	 * onSurfaceDestroyed runs before the surface is removed, so the player is released unless the
	 * view is being moved or its state was saved.
	 */
	void releaseViews(final boolean releaseProgress) {
		if (mediaController != null) {
			removeView(mediaController);
			mediaController = null;
		}

		if (videoSurface != null) {
			onSurfaceDestroyed();

			removeView((View) videoSurface);
			videoSurface = null;
		}
		
		if (playButton != null) {
			removeView(playButton);
			playButton = null;
		}

		// With releaseProgress false the loading indicator survives.
		if (progressBar != null && releaseProgress) {
			removeView(progressBar);
			progressBar = null;
		}
	}

	/**
	 * Sets up the MediaController
	 */
	private void setupMediaController() {
		// A previous controller is removed so only one is attached.
		if (mediaController != null) {
			removeView(mediaController);
			mediaController = null;
		}
		mediaController = new MediaController(getContext());
		// setMediaPlayer runs before setAnchorView inflates the controls, so the icons are first
		// synced when show is called.
		mediaController.setMediaPlayer(this);
		mediaController.setAnchorView(this);
		if (showFullscreenButton) {
			mediaController.showFullscreenButton();
		} else {
			mediaController.hideFullscreenButton();
		}

		// Callers assign videoSurface before calling this, because the tap-handling touch listener
		// is set on it.
		final android.support.v4.view.GestureDetectorCompat gestureDetector = new android.support.v4.view.GestureDetectorCompat(
				getContext(), new TapGestureListener(this));
		((View) videoSurface).setOnTouchListener(new GestureTouchListener(this,
				gestureDetector));
	}

	/**
	 * Prepares the player with all required listeners
	 * 
	 * @param player
	 *            the {@link android.media.MediaPlayer MediaPlayer} that is
	 *            being controlled
	 */
	private void setPlayerListeners(final MediaPlayer player) {
		// Listeners are attached anew each time, including for a restored player, so its callbacks
		// reach this container.
		player.setOnPreparedListener(new PreparedListener(this));
		player.setOnCompletionListener(new CompletionListener(this));
		player.setOnInfoListener(new InfoListener(this));
		player.setOnErrorListener(new ErrorListener(this));
	}

	/**
	 * Sets player Uri and asynchronously prepares it
	 * 
	 * @param player
	 *            The {@link android.media.MediaPlayer MediaPlayer} that is
	 *            being controlled
	 */
	void loadAndPrepare(final MediaPlayer player) {
		// Marked as loading before the URL is checked, so it is set even when loading fails at
		// once.
		sourceLoading = true;
		videoUrl = videoDetail.getHighQualityUrl(videoUrl);
		if (videoUrl != null) {
			// reset returns a used player to the idle state that setDataSource requires.
			player.reset();
			try {
				player.setDataSource(videoUrl);
				player.prepareAsync();
			} catch (final IOException e) {
				// Failures are reported with finish set to true; without callbacks they pass
				// silently.
				if (viewCallbacks != null) {
					viewCallbacks.onPlaybackError(true);
				}
			}
		} else if (viewCallbacks != null) {
			viewCallbacks.onPlaybackError(true);
		}
	}

	/**
	 * Displays the play button
	 */
	final void showPlayButton() {
		// Does nothing when showPlayButton is false; otherwise any existing button is replaced, so
		// at most one is attached.
		if (showPlayButton) {
			if (playButton != null) {
				removeView(playButton);
				playButton = null;
			}
			playButton = LayoutInflater.from(getContext()).inflate(
					R.layout.play_video_button, this, false);
			playButton.setOnClickListener(new PlayClickListener(this));
			// Index 0 puts the button beneath children already present.
			addView(playButton, 0, new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
	}

	/**
	 * Sets the video surface to the full view size
	 */
	final void expandSurface() {
		((View) videoSurface).setLayoutParams(new LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		// Growing the surface also removes the loading indicator.
		if (progressBar != null) {
			removeView(progressBar);
			progressBar = null;
		}
	}

	@Override
	public void onSurfaceReady() {
		// Needs both a player and a URL; playVideo sets both before adding the surface.
		if (mediaPlayer != null && videoUrl != null) {
			Logs.verbose("Surface set");
			videoSurface.setMediaPlayerOnSurface(mediaPlayer);
			// For a view being moved, only the display is attached again and the player keeps its
			// current source.
			if (!viewToBeMoved) {
				try {
					mediaPlayer.setDataSource(videoUrl);
					mediaPlayer.prepareAsync();
				} catch (final IOException ioErr) {
					if (viewCallbacks != null) {
						viewCallbacks.onPlaybackError(true);
					}
				}
			}
		}
	}

	@Override
	public void onSurfaceDestroyed() {
		// The player is released only while this view still owns it and is not being moved.
		if (!viewToBeMoved && !stateSaved) {
			Logs.verbose("%s Releasing media player (%s)", this, mediaPlayer);
			releasePlayer();
		}
	}

	private void releasePlayer() {
		if (mediaPlayer != null) {
			// The field is cleared before release, so a second call finds null and does nothing.
			final MediaPlayer oldPlayer = mediaPlayer;
			mediaPlayer = null;
			oldPlayer.release();
		}
	}

	@Override
	public void start() {
		if (mediaPlayer != null) {
			mediaPlayer.start();
			Logs.verbose("Starting media playback");
			// Every start reschedules navigationRunnable to run 3000 ms later.
			scheduleControlsHide();
		}
	}

	@Override
	public void pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();

			Logs.verbose("Pausing media playback");
			showControls();
		}
	}

	@Override
	public int getDuration() {
		// Returns 0 without a player, which makes the controller's duration guard leave the seek
		// bar alone.
		return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
	}

	@Override
	public int getCurrentPosition() {
		return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
	}

	@Override
	public void seekTo(final int i) {
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(i);
		}
	}

	@Override
	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	@Override
	public int getBufferPercentage() {
		// Always 0, so the controller's secondary progress stays empty.
		return 0;
	}

	@Override
	public boolean canPause() {
		// These three return true, so updateButtonStates never disables pause, rewind or fast
		// forward.
		return true;
	}

	@Override
	public boolean canSeekBackward() {
		return true;
	}

	@Override
	public boolean canSeekForward() {
		return true;
	}

	@Override
	public boolean isFullScreen() {
		return viewCallbacks != null && viewCallbacks.isFullscreenActive();
	}

	@Override
	public void toggleFullScreen() {
		if (viewCallbacks != null) {
			// System UI is restored before the callback toggles, because setFullscreenUi only acts
			// while fullscreen is still active.
			setFullscreenUi(false);
			viewCallbacks.toggleFullscreen();
		}
		if (mediaController != null) {
			mediaController.updateFullscreenButton();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private boolean setFullscreenUi(boolean fullscreen) {
		boolean touched = false;
		final Context context = getContext();
		// Acts only when fullscreen is active, the orientation is not portrait and the API level
		// is at least 16; the return value tells callers whether to update the navigation state.
		if (isFullScreen()
				&& context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			View video = null;
			if (viewCallbacks != null) {
				video = viewCallbacks.getFullscreenView();
			}
			// The callbacks' fullscreen view receives the flags when there is one; otherwise this
			// container does.
			final View target = video != null ? video : this;
			// true hides the status and navigation bars with a stable layout; false leaves only
			// LAYOUT_STABLE, which brings the bars back.
			target.setSystemUiVisibility(fullscreen ? View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_LOW_PROFILE : View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
			touched = true;
		}
		return touched;
	}

	/**
	 * Hides navigation when playing, or always when force is true.
	 */
	final void setNavigationHiddenMode(boolean force) {
		// Acts only while playing unless force is set, and hides the controller before hiding the
		// bars.
		if (isPlaying() || force) {
			if (mediaController != null) {
				mediaController.hide();
			}
			boolean hidden = setFullscreenUi(true);
			if (hidden) {
				if (viewCallbacks != null) {
					viewCallbacks.setNavigationHidden(true);
				}
			}
		}
	}

	final void showControls() {
		if (mediaController != null) {
			// show(0) disables the controller's own auto-hide, leaving the timing to this
			// container's delayed runnable.
			mediaController.show(0);
			scheduleControlsHide();

			if (setFullscreenUi(false)) {
				if (viewCallbacks != null) {
					viewCallbacks.setNavigationHidden(false);
				}
			}
		}
	}

	private void scheduleControlsHide() {
		// An earlier hide is dropped, so the controls stay 3000 ms after the latest call.
		removeCallbacks(navigationRunnable);
		postDelayed(navigationRunnable, 3000);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	void onNavigationVisibilityChanged(int visibility) {
		// XOR gives the bits that changed. If HIDE_NAVIGATION was set and is now clear, diff has
		// that bit and visibility lacks it, so the controls come back. No other change shows them.
		final int diff = navVisibilityFlags ^ visibility;
		navVisibilityFlags = visibility;

		if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0 && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
			Logs.verbose("We go out of nav-hidden mode");
			showControls();
		}
	}

	/**
	 * Callback interface for the container's surrounding instance
	 */
	public interface ViewCallbacks {
		boolean isFullscreenActive();

		void toggleFullscreen();

		View getFullscreenView();

		void setNavigationHidden(boolean hidden);

		/**
		 * Every call in this class passes true.
		 */
		void onPlaybackError(boolean finish);

		void onPlaybackCompleted();
	}
}
