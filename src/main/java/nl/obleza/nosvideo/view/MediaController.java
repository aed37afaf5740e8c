/*
 * Builds the playback control bar, attaches it bottom-aligned to an anchor view, and keeps its
 * buttons, seek bar and time labels in step with a MediaPlayerControl. setAnchorView inflates and
 * binds the controls, and show needs that anchor before it attaches anything. show adds the bar
 * and starts a MediaControllerHandler loop that refreshes progress about once a second and
 * schedules an auto-hide. Clicks and key events reach doPlayPause, toggleFullscreen and the player
 * control through small listener classes and dispatchKeyEvent.
 */
package nl.obleza.nosvideo.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Formatter;
import java.util.Locale;

import nl.obleza.nosvideo.R;

/**
 * A view containing controls for a MediaPlayer. Typically contains the buttons
 * like "Play/Pause", "Rewind", "Fast Forward" and a progress slider. It takes
 * care of synchronizing the controls with the state of the MediaPlayer.
 * 
 */
public class MediaController extends FrameLayout {

	/**
	 * Methods here that call the player check it for null first, so the controller can exist,
	 * inflate and show before any player is set.
	 */
	MediaPlayerControl playerControl;
	private Context context;
	private ViewGroup anchorView;
	private View controlsView;
	private ProgressBar seekBar;
	private TextView durationView;
	TextView currentTimeView;
	/**
	 * formatter writes into formatBuilder; formatTime empties the builder before each format, so
	 * every call returns only its own text.
	 */
	StringBuilder formatBuilder;
	Formatter formatter;
	private ImageButton pauseButton;
	private ImageButton fullscreenButton;
	private ImageButton fastForwardButton;
	private ImageButton rewindButton;
	private ImageButton nextButton;
	private ImageButton prevButton;
	private boolean skipAvailable;
	private boolean skipLocked;

	/**
	 * Each controller has its own handler; its messages drive the periodic progress refresh and
	 * the delayed auto-hide.
	 */
	Handler messageHandler = new MediaControllerHandler(this);

	/**
	 * While true, updateProgress returns 0 without touching the views, and the handler stops
	 * rescheduling progress refreshes.
	 */
	boolean dragging;
	private boolean showing;
	private boolean fullscreenEnabled;

	private View.OnClickListener prevListener, nextListener;

	private OnClickListener playPauseListener = new PlayPauseClickListener(
			this);
	private OnClickListener fullscreenListener = new FullscreenClickListener(
			this);
	private SeekBar.OnSeekBarChangeListener seekListener = new SeekBarListener(this);
	private OnClickListener rewindListener = new RewindClickListener(this);
	private OnClickListener forwardListener = new ForwardClickListener(this);

	public MediaController(Context context) {
		this(context, true);
	}

	public MediaController(Context context, boolean fullscreenEnabled) {
		super(context);
		this.context = context;
		this.fullscreenEnabled = fullscreenEnabled;
	}

	@Override
	public void onFinishInflate() {
		// Binding here only happens if controls were already inflated; otherwise it waits for
		// setAnchorView.
		if (controlsView != null) {
			bindControls(controlsView);
		}
	}

	/**
	 * The icon updates return early until setAnchorView has inflated the controls, so they only
	 * take effect when set after inflation or on the next show.
	 */
	public void setMediaPlayer(MediaPlayerControl player) {
		playerControl = player;
		updatePlayPauseButton();
		updateFullscreenButton();
	}

	/**
	 * Set the view that acts as the anchor for the control view. This can for
	 * example be a VideoView, or your Activity's main view.
	 * 
	 * @param view
	 *            The view to which to anchor the controller when it is visible.
	 */
	public void setAnchorView(ViewGroup view) {
		anchorView = view;

		FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Clearing first keeps a single inflated bar when setAnchorView is called again; the bar
		// fills this frame.
		removeAllViews();
		View v = inflateControls();
		addView(v, frameParams);
	}

	/**
	 * Create the view that holds the widgets that control playback. Derived
	 * classes can override this to create their own.
	 * 
	 * @return The controller view.
	 */
	protected View inflateControls() {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);

		controlsView = inflater.inflate(R.layout.media_controller, null);

		bindControls(controlsView);
		
		return controlsView;
	}

	private void bindControls(View controlsView) {
		// pauseButton takes focus so key navigation starts on it.
		pauseButton = ((ImageButton) controlsView.findViewById(R.id.pause));
		if (pauseButton != null) {
			pauseButton.requestFocus();
			pauseButton.setOnClickListener(playPauseListener);
		}

		nextButton = (ImageButton) controlsView.findViewById(R.id.next);
		// Skip buttons are removed from layout unless skipAvailable or skipLocked is set;
		// bindSkipButtons then enables each only when its listener exists.
		if (nextButton != null && !skipAvailable && !skipLocked) {
			nextButton.setVisibility(View.GONE);
		}

		prevButton = (ImageButton) controlsView.findViewById(R.id.prev);
		if (prevButton != null && !skipAvailable && !skipLocked) {
			prevButton.setVisibility(View.GONE);
		}

		seekBar = (SeekBar) controlsView
				.findViewById(R.id.mediacontroller_progress);
		if (seekBar != null) {
			if (seekBar instanceof SeekBar) {
				SeekBar seeker = (SeekBar) seekBar;
				seeker.setOnSeekBarChangeListener(seekListener);
			}
			// The bar always runs 0 to 1000 whatever the media length; updateProgress scales the
			// position into that range.
			seekBar.setMax(1000);
		}

		rewindButton = (ImageButton) controlsView.findViewById(R.id.rew);
		if (rewindButton != null) {
			rewindButton.setOnClickListener(rewindListener);
		}
		fastForwardButton = (ImageButton) controlsView.findViewById(R.id.ffwd);
		if (fastForwardButton != null) {
			fastForwardButton.setOnClickListener(forwardListener);
		}

		fullscreenButton = ((ImageButton) controlsView
				.findViewById(R.id.fullscreen));
		if (fullscreenButton != null) {
			fullscreenButton.setOnClickListener(fullscreenListener);
		}

		durationView = (TextView) controlsView.findViewById(R.id.date);
		currentTimeView = (TextView) controlsView.findViewById(R.id.time_current);

		// Recreated on every bind, so the formatter never writes into a builder left from earlier
		// controls.
		formatBuilder = new StringBuilder();
		formatter = new Formatter(formatBuilder, Locale.getDefault());

		bindSkipButtons();
	}
	
	private void updateButtonStates() {
		if (playerControl != null) {
			// This only ever disables buttons; setEnabled re-enables them and then calls this
			// again. An IncompatibleClassChangeError from a player call is swallowed, leaving the
			// remaining buttons as they are.
			try {
				if (pauseButton != null && !playerControl.canPause()) {
					pauseButton.setEnabled(false);
				}
				if (rewindButton != null && !playerControl.canSeekBackward()) {
					rewindButton.setEnabled(false);
				}
				if (fastForwardButton != null && !playerControl.canSeekForward()) {
					fastForwardButton.setEnabled(false);
				}
			} catch (IncompatibleClassChangeError ex) {
			}
		}
	}

	/**
	 * Show the controller on screen. It will go away automatically after the
	 * given timeout; a timeout of 0 keeps it on screen.
	 */
	public void show(int timeout) {
		// Attaching happens once per visible period; repeated calls while showing only refresh
		// icons, progress and the hide timer. Without an anchor nothing is attached and showing
		// stays false.
		if (!showing && anchorView != null) {
			updateProgress();
			if (pauseButton != null) {
				pauseButton.requestFocus();
			}
			updateButtonStates();

			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
					Gravity.BOTTOM);

			// Full width, wrapped height, pinned to the anchor's bottom edge.
			anchorView.addView(this, params);
			showing = true;
		}
		
		updatePlayPauseButton();
		updateFullscreenButton();

		// Starts the progress loop; the handler reposts it only while the bar is showing, the
		// player is playing and no drag is active.
		messageHandler.sendEmptyMessage(MediaControllerHandler.SHOW_PROGRESS);

		Message msg = messageHandler.obtainMessage(MediaControllerHandler.VISIBILITY_CHANGE);
		// Dropping any pending hide first makes each call restart the countdown; with timeout 0 no
		// hide is queued, so the bar stays until hide is called.
		messageHandler.removeMessages(MediaControllerHandler.VISIBILITY_CHANGE);
		if (timeout != 0) {
			messageHandler.sendMessageDelayed(msg, timeout);
		}
	}

	public boolean isShowing() {
		return showing;
	}

	/**
	 * Remove the controller from the screen.
	 */
	public void hide() {
		if (anchorView == null) {
			return;
		}

		try {
			anchorView.removeView(this);

			messageHandler.removeMessages(MediaControllerHandler.SHOW_PROGRESS);
		} catch (IllegalArgumentException ex) {
			; /* Just in case the view was removed before, continue */
		}
		// Reset even when removal threw, so the next show attaches the bar again.
		showing = false;
	}

	final String formatTime(int timeMs) {
		// Example: 3,725,000 ms is 3725 s, giving "1:02:05"; 65,000 ms gives "01:05". The hours
		// field is left out when zero and never wraps.
		int totalSeconds = timeMs / 1000;

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		formatBuilder.setLength(0);
		if (hours > 0) {
			return formatter.format("%d:%02d:%02d", hours, minutes, seconds)
					.toString();
		} else {
			return formatter.format("%02d:%02d", minutes, seconds).toString();
		}
	}

	final int updateProgress() {
		// Returns 0 with no player or during a drag; otherwise returns the position so the handler
		// can align its next tick.
		if (playerControl == null || dragging) {
			return 0;
		}

		int position = playerControl.getCurrentPosition();
		int duration = playerControl.getDuration();
		if (seekBar != null) {
			// A zero or negative duration leaves the bar as it was and avoids division by zero.
			// Example: position 30,000 of 120,000 ms sets progress 250 of 1000.
			if (duration > 0) {
				// use long to avoid overflow
				long pos = 1000L * position / duration;
				seekBar.setProgress((int) pos);
			}
			int percent = playerControl.getBufferPercentage();
			// Maps 0 to 100 percent onto the 0 to 1000 scale, e.g. 40 becomes 400.
			seekBar.setSecondaryProgress(percent * 10);
		}

		if (durationView != null) {
			durationView.setText(formatTime(duration));
		}
		if (currentTimeView != null) {
			currentTimeView.setText(formatTime(position));
		}

		return position;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Every touch on the bar is consumed and restarts the standard timeout.
		show(MediaControllerHandler.TIMEOUT);
		return true;
	}

	@Override
	public boolean onTrackballEvent(MotionEvent ev) {
		show(MediaControllerHandler.TIMEOUT);
		return false;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// With no player every key is consumed and none reaches normal dispatch.
		if (playerControl == null) {
			return true;
		}

		int keyCode = event.getKeyCode();
		// Only the first down event acts; repeats and key-ups are consumed without effect.
		final boolean uniqueDown = event.getRepeatCount() == 0
				&& event.getAction() == KeyEvent.ACTION_DOWN;
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
				|| keyCode == KeyEvent.KEYCODE_SPACE) {
			if (uniqueDown) {
				doPlayPause();
				show(MediaControllerHandler.TIMEOUT);
				if (pauseButton != null) {
					pauseButton.requestFocus();
				}
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
			// Play, pause and stop keys act only when they change the state, so a play key while
			// playing does nothing.
			if (uniqueDown && !playerControl.isPlaying()) {
				playerControl.start();
				updatePlayPauseButton();
				show(MediaControllerHandler.TIMEOUT);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP
				|| keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
			if (uniqueDown && playerControl.isPlaying()) {
				playerControl.pause();
				updatePlayPauseButton();
				show(MediaControllerHandler.TIMEOUT);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			// don't show the controls for volume adjustment
			return super.dispatchKeyEvent(event);
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				|| keyCode == KeyEvent.KEYCODE_MENU) {
			// Back and menu hide the bar on key down and are consumed, so they don't reach super.
			if (uniqueDown) {
				hide();
			}
			return true;
		}

		// Any other key shows the bar and then goes through normal dispatch.
		show(MediaControllerHandler.TIMEOUT);
		return super.dispatchKeyEvent(event);
	}

	public void updatePlayPauseButton() {
		// Returns early until controls are inflated and a player is set.
		if (controlsView == null || pauseButton == null
				|| playerControl == null) {
			return;
		}
		if (playerControl.isPlaying()) {
			pauseButton.setImageResource(R.drawable.video_button_pause);
		} else {
			pauseButton.setImageResource(R.drawable.video_button_play);
		}
	}

	public void updateFullscreenButton() {
		if (controlsView == null || fullscreenButton == null
				|| playerControl == null) {
			return;
		}

		playerControl.isFullScreen();
	}

	public void hideFullscreenButton() {
		if (fullscreenButton != null) {
			// INVISIBLE keeps the button's space in the bar, unlike the GONE used for the skip
			// buttons.
			fullscreenButton.setVisibility(INVISIBLE);
		}
	}

	public void showFullscreenButton() {
		if (fullscreenButton != null) {
			fullscreenButton.setVisibility(VISIBLE);
		}
	}

	/**
	 * The player's current state picks the action, and the icon is synced afterwards.
	 */
	final void doPlayPause() {
		if (playerControl == null) {
			return;
		}

		if (playerControl.isPlaying()) {
			playerControl.pause();
		} else {
			playerControl.start();
		}
		updatePlayPauseButton();
	}

	final void toggleFullscreen() {
		if (null == playerControl) {
			return;
		}
		playerControl.toggleFullScreen();
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (pauseButton != null) {
			pauseButton.setEnabled(enabled);
		}
		if (fastForwardButton != null) {
			fastForwardButton.setEnabled(enabled);
		}
		if (rewindButton != null) {
			rewindButton.setEnabled(enabled);
		}
		if (nextButton != null) {
			// Skip buttons stay disabled without a listener even when enabled is true.
			nextButton.setEnabled(enabled && nextListener != null);
		}
		if (prevButton != null) {
			prevButton.setEnabled(enabled && prevListener != null);
		}
		if (seekBar != null) {
			seekBar.setEnabled(enabled);
		}
		// Runs after the blanket update so that buttons the player cannot support end up disabled
		// again.
		updateButtonStates();
		super.setEnabled(enabled);
	}

	/**
	 * Positions and durations are in milliseconds, as formatTime and the seek bar scaling assume.
	 */
	public interface MediaPlayerControl {
		void start();

		void pause();

		int getDuration();

		int getCurrentPosition();

		void seekTo(int pos);

		boolean isPlaying();

		int getBufferPercentage();

		boolean canPause();

		boolean canSeekBackward();

		boolean canSeekForward();

		void toggleFullScreen();

		boolean isFullScreen();
	}

	/**
	 * A null listener clears click handling and disables that button.
	 */
	private void bindSkipButtons() {
		if (nextButton != null) {
			nextButton.setOnClickListener(nextListener);
			nextButton.setEnabled(nextListener != null);
		}
		if (prevButton != null) {
			prevButton.setOnClickListener(prevListener);
			prevButton.setEnabled(prevListener != null);
		}
	}
	
	static class MediaControllerHandler extends Handler {
		/**
		 * The weak reference lets the controller be collected while delayed messages are still
		 * queued; handleMessage then finds null and returns.
		 */
		private final WeakReference<MediaController> controllerRef;
		public static final int SHOW_PROGRESS = 2;
		public static final int VISIBILITY_CHANGE = 1;
		/**
		 * Default auto-hide delay in milliseconds used by show callers.
		 */
		static final int TIMEOUT = 3000;

		MediaControllerHandler(MediaController controller) {
			this.controllerRef = new WeakReference<MediaController>(controller);
		}

		@Override
		public void handleMessage(Message msg) {
			MediaController controller = controllerRef.get();
			// Messages are dropped once the controller is gone or has no player.
			if (controller == null || controller.playerControl == null) {
				return;
			}
			int pos;
			switch (msg.what) {
			case VISIBILITY_CHANGE:
				controller.hide();
				break;
			case SHOW_PROGRESS:
				pos = controller.updateProgress();
				if (!controller.dragging && controller.showing
						&& controller.playerControl.isPlaying()) {
					msg = obtainMessage(SHOW_PROGRESS);
					// Aligns the next refresh to the next whole second of playback: at 12,340 ms
					// the delay is 660 ms.
					sendMessageDelayed(msg, 1000 - (pos % 1000));
				}
				break;
			}
		}
	}
	
	
}
