/*
 * Runs the recording screen, a UI layer over the AwakeService that MainActivity holds as
 * awakeService. Button presses call that service directly and set its state field, and the service
 * reports back through the RecordingListener and LevelListener callbacks this fragment implements.
 * The fragment and the service share the service's recorder, state and chronometer fields, plus a
 * stored offset under AppUtils.currentDurationKey that lets the timer carry on after a pause or a
 * return to the screen. onCreateView must run initViews before onResume calls
 * restoreRecordingState, which syncs the UI with the service and registers the listeners. onStop
 * saves the offset and clears the listeners.
 */
package app.recorder;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.recorder.listener.LevelListener;
import app.recorder.listener.RecordingListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ixdevan.R;
import com.ixdevan.activities.MainActivity;
import com.ixdevan.activities.MyRecordingsActivity;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;
import com.ixdevan.utils.VisualizerView;

import java.io.File;

import services.AwakeService;

/**
 * Holds no recording data of its own. It mirrors the service's recorder and state fields into
 * button icons, labels, animations and two chronometers (the visible recordingTimer and the
 * service's chronometer).
 */
public class RecorderFragment extends Fragment implements RecordingListener,LevelListener {

	private VisualizerView visualizer;
	private Chronometer recordingTimer;
	private ImageButton stopButton;
	private ImageButton cancelButton;
	private FloatingActionButton recordButton;
	private Button myRecordingsButton;
	private ImageView micImage;
	/**
	 * Show and hide scale the stop and cancel buttons in and out. Pulse and dim fade the mic
	 * image.
	 */
	private Animation showAnimation, hideAnimation, pulseAnimation, dimAnimation;
	private CheckBox skipSilenceBox;
	/**
	 * True only between onResume and onPause. confirmCancelRecording checks it before showing its
	 * dialog.
	 */
	private boolean isResumed = false;
	private SharedPreferences prefs;
	private TextView configText;
	private TextView timeLeftText;
	private TextView playPauseText;
	private TextView pausedText;
	private Vibrator vibrator;

	// Hours and minutes of audio in the given format that still fit into the free storage
	private String computeTimeLeft(int frequency, int channels, int bitsPerSample) {

		// 16-bit mono at 16000 Hz is 256000 bits/s, or 32000 bytes/s.
		int bitsPerSecond = frequency * channels * bitsPerSample;

		try {
			// Usable bytes divided by bytes per second. For 1152000000 bytes of 16-bit mono at
			// 16000 Hz that is 36000 s, or 10 h 0 min. A frequency below 1 makes the divisor 0,
			// and the catch then returns "".
			int secsLeft = (int) (new File(Environment
					.getExternalStorageDirectory().getAbsolutePath())
					.getUsableSpace() / (bitsPerSecond / 8));

			// 7500 seconds gives 2 whole hours, then (7500 - 7200) / 60 = 5 minutes.
			int hours_left = secsLeft / 3600;
			int minutes_left = (secsLeft - hours_left * 3600) / 60;

			// Reads as hours and zero-padded minutes, so 2 h 5 min gives "2:05".
			return hours_left + ":" + String.format("%02d", minutes_left);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Binds every view field, builds the four animations and attaches all click and check
	 * listeners. restoreRecordingState and the listener callbacks read these fields, so this
	 * method must run first.
	 */
	private void initViews(View parent) {

		vibrator = (Vibrator)getActivity().getSystemService(Context.VIBRATOR_SERVICE);
		prefs = PreferenceHelper.getPreferences(getActivity());

		// Later in this method this field is reassigned to the checkbox MainActivity supplies.
		// That second checkbox is the one the rest of the fragment uses.
		skipSilenceBox = (CheckBox) parent.findViewById(R.id.skipSilenceCheckBox);

		recordButton = (FloatingActionButton) parent.findViewById(R.id.commonRecordingBtn);
		stopButton = (ImageButton) parent.findViewById(R.id.stopRecordingBtn);
		cancelButton = (ImageButton) parent.findViewById(R.id.cancelRecordingBtn);

		recordingTimer = (Chronometer) parent.findViewById(R.id.recordingTime);

		// The timer's text color is changed only when a color string is stored, so with none the
		// layout's own color stays.
		if (!TextUtils.isEmpty(prefs.getString(AppUtils.fontColorKey, ""))) {

			recordingTimer.setTextColor(Color.parseColor(prefs
					.getString(AppUtils.fontColorKey, "#FFFFFF")));
		}

		visualizer = (VisualizerView) parent.findViewById(R.id.visualizer);

		pausedText = (TextView) parent.findViewById(R.id.recordingPausedTextView);
		configText = (TextView) parent
				.findViewById(R.id.configTextView);
		timeLeftText = (TextView) parent
				.findViewById(R.id.timeLeftTextView);
		playPauseText = (TextView) parent.findViewById(R.id.playPauseTextView);

		myRecordingsButton = (Button) parent.findViewById(R.id.myRecordingsBtn);
		myRecordingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(getActivity(),
						MyRecordingsActivity.class));
			}
		});

		micImage = (ImageView) parent.findViewById(R.id.miceImageView);

		// The button has three paths. If no recorder exists it starts a new one. If the state is
		// RECORDING it pauses. In any other state it resumes and restores the elapsed time.
		recordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// A 40 ms vibration plays on each press unless the vibration preference is off
				// (the default is on). VibrationEffect exists only from API 26, so older devices
				// use the deprecated millisecond overload.
				if (prefs.getBoolean(AppUtils.vibrationKey, true)) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
						vibrator.vibrate(VibrationEffect.createOneShot(40,VibrationEffect.DEFAULT_AMPLITUDE));
					}else {
						vibrator.vibrate(40);
					}
				}
				if (((MainActivity) getActivity()).awakeService.recorder != null) {
					if (((MainActivity) getActivity()).awakeService.state == AwakeService.RecordState.RECORDING) {
						((MainActivity) getActivity()).awakeService.pauseRecording();
						((MainActivity) getActivity()).awakeService.state = AwakeService.RecordState.PAUSE;
					} else {
						((MainActivity) getActivity()).awakeService.resumeRecording();
						((MainActivity) getActivity()).awakeService.state = AwakeService.RecordState.RECORDING;
						((MainActivity) getActivity()).awakeService.chronometer.setBase(SystemClock.elapsedRealtime()
								+ prefs.getLong(AppUtils.currentDurationKey,
								SystemClock.elapsedRealtime()));
						recordingTimer.setBase(((MainActivity) getActivity()).awakeService.chronometer
								.getBase());

					}
				} else {
					// The visible timer is reset to zero before a fresh recording. The
					// skip-silence preference written by the checkbox below picks interval
					// recording or plain recording.
					recordingTimer.setBase(SystemClock.elapsedRealtime());
					if (prefs.getBoolean(AppUtils.skipSilenceKey, false)) {

						((MainActivity) getActivity()).awakeService.startIntervalRecording();
					} else {

						((MainActivity) getActivity()).awakeService.startRecording();
					}
					((MainActivity) getActivity()).awakeService.resumeRecording();
					((MainActivity) getActivity()).awakeService.state = AwakeService.RecordState.RECORDING;

				}
			}
		});

		// Stop acts only from RECORDING or PAUSE, so a press with no session in progress does
		// nothing. The state is set to STOP after the service's stopRecording call.
		stopButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {

				if (((MainActivity) getActivity()).awakeService.state == AwakeService.RecordState.RECORDING
						|| ((MainActivity) getActivity()).awakeService.state == AwakeService.RecordState.PAUSE) {
					((MainActivity) getActivity()).awakeService.stopRecording();
					((MainActivity) getActivity()).awakeService.state = AwakeService.RecordState.STOP;
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirmation dialog is not built while the activity is finishing.
				if (!getActivity().isFinishing())
					confirmCancelRecording();

			}
		});

		// The scale runs 0 to 1 over 200 ms around the pixel point (50, 50). The buttons are made
		// visible when it starts, so they appear as they grow.
		showAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, 50f, 50f);
		showAnimation.setDuration(200);
		showAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				stopButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});

		// The reverse scale, 1 to 0. The buttons become GONE only when it ends, so the shrinking
		// stays visible.
		hideAnimation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, 50f, 50f);
		hideAnimation.setDuration(200);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				stopButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
			}
		});

		// A single fade from half to full opacity over 350 ms, with no repeat set. It marks that
		// recording is active.
		pulseAnimation = new AlphaAnimation(0.5f, 1.0f);
		pulseAnimation.setDuration(350);

		// When the fade to half opacity ends, the image is swapped back to the plain mic and the
		// animation is cleared, so it is not left dimmed.
		dimAnimation = new AlphaAnimation(1.0f, 0.5f);
		dimAnimation.setDuration(350);
		dimAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

				micImage.setImageResource(R.drawable.mic);
				micImage.clearAnimation();
			}
		});

		// The activity's checkbox replaces the layout one and is made visible. Its state is saved
		// under skipSilenceKey, which the record button reads only when it starts a new recording.
		skipSilenceBox = ((MainActivity) getActivity())
				.getSkipSilenceCheckBox();
		skipSilenceBox.setVisibility(View.VISIBLE);
		skipSilenceBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
										 boolean isChecked) {

				PreferenceHelper.getPreferences(getActivity())
						.edit().putBoolean(AppUtils.skipSilenceKey, isChecked)
						.apply();
			}
		});

	}

	/**
	 * Runs on every onResume. It applies the color and audio-format preferences, fills the format
	 * and time-left labels, loads the gain settings into static AppUtils fields, then matches the
	 * controls to the service's recorder and state. It registers this fragment as both listeners
	 * last, so an exception earlier in the outer try skips registration and shows the error toast
	 * instead.
	 */
	private void restoreRecordingState() {

		try {
			String fontColor = prefs.getString(AppUtils.fontColorVisualizerKey,
					"#FFFFFF");

			if (null != fontColor) {
				// A value stored without a leading hash gets one, so "FF0000" becomes "#FF0000"
				// before parsing.
				if (!fontColor.startsWith("#")) {
					fontColor = '#' + fontColor;
				}
			}
			// Color.parseColor throws on a malformed string, and the catch then falls back to
			// white.
			visualizer.setColor(Color.parseColor(fontColor));
		} catch (Exception e) {
			visualizer.setColor(Color.WHITE);

		}

		try {
			// The value read under bitrateKey is used as a sample frequency in Hz: it is shown
			// with "Hz" and passed to computeTimeLeft as the frequency. The defaults give "16000
			// Hz, Mono, 16 bit".
			int bitRate = prefs.getInt(AppUtils.bitrateKey, 16000);
			int channel = prefs.getInt(AppUtils.audioChannelsKey, 1);

			int bitsPerSample = prefs.getInt(AppUtils.bitsPerRateKey, 16);

			String bitRateDesc, channelGroup;

			// Only a channel count of exactly 1 is labeled Mono. Every other value, 0 included,
			// shows Stereo.
			if (channel == 1) {
				channelGroup = "Mono";

			} else {
				channelGroup = "Stereo";
			}

			bitRateDesc = bitRate + " Hz, " + channelGroup + ", " + bitsPerSample
					+ " bit";

			configText.setText(bitRateDesc);

			String timeLeft = computeTimeLeft(bitRate, channel, bitsPerSample);
			// A result of "10:00" shows as "10:00 hours". If computeTimeLeft failed, only " hours"
			// is shown.
			timeLeftText.setText(timeLeft + " hours");
			AppUtils.defaultEnabled = (prefs.getBoolean(
					AppUtils.autoGainKey, true));

			try {
				// An unparsable stored gain sets 0.0, not the 1.0 that is used when no value is
				// stored.
				AppUtils.gainLevel = Double.parseDouble(prefs
						.getString(AppUtils.micGainSeekValueKey, "1.0"));
			} catch (Exception e) {
				AppUtils.gainLevel = 0.0;
			}

			// A non-null recorder means a session is in progress. The checkbox is locked so the
			// recording mode cannot change mid-session.
			if (((MainActivity) getActivity()).awakeService.recorder != null) {
				skipSilenceBox.setEnabled(false);
				if (((MainActivity) getActivity()).awakeService.state == AwakeService.RecordState.RECORDING) {

					recordingTimer.start();
					visualizer.setVisibility(View.VISIBLE);
					recordButton.setImageResource(R.drawable.ic_pause_main);
					playPauseText.setText("Pause");
					micImage.setImageResource(R.drawable.mic_glow);

					if (stopButton.getVisibility() == View.GONE) {
						stopButton.setAnimation(showAnimation);
						stopButton.startAnimation(showAnimation);
					}

					if (cancelButton.getVisibility() == View.GONE) {
						cancelButton.setAnimation(showAnimation);
						cancelButton.startAnimation(showAnimation);
					}

					micImage.setAnimation(pulseAnimation);
					micImage.startAnimation(pulseAnimation);

					// The running visible timer takes the service chronometer's base, so it shows
					// the full elapsed time after the screen returns.
					recordingTimer
							.setBase(((MainActivity) getActivity()).awakeService.chronometer
									.getBase());

					// The keep-screen-on flag is added only when the preference is set. onPause and
					// onRecordingStopped clear it.
					if(PreferenceHelper.getPreferences(getActivity()).getBoolean(AppUtils.screenOnFlagKey, false))
					{
						getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
				} else {
					// For a paused session the timer is not started. Setting its base from the
					// stored offset makes the frozen display show the elapsed time at pause.
					recordButton.setImageResource(R.drawable.ic_action_image_lens);
					micImage.setImageResource(R.drawable.mic);
					playPauseText.setText("Resume");

					visualizer.setVisibility(View.VISIBLE);

					if (stopButton.getVisibility() == View.GONE) {
						stopButton.setAnimation(showAnimation);
						stopButton.startAnimation(showAnimation);
					}

					if (cancelButton.getVisibility() == View.GONE) {
						cancelButton.setAnimation(showAnimation);
						cancelButton.startAnimation(showAnimation);
					}

					recordingTimer.setBase(SystemClock.elapsedRealtime()
							+ prefs.getLong(AppUtils.currentDurationKey,
							SystemClock.elapsedRealtime()));

				}
			} else {
				// With no recorder, the service leaves the foreground and the notification with id
				// AppUtils.requestCode is cancelled. Failures here are ignored.
				try {
					((MainActivity) getActivity()).awakeService.stopForeground(true);
					NotificationManager nm = (NotificationManager) getActivity().getSystemService(
							Context.NOTIFICATION_SERVICE);
					nm.cancel(AppUtils.requestCode);
				} catch (Exception e) {

				}
			}

			((MainActivity) getActivity()).awakeService.setListener(this);
			((MainActivity) getActivity()).awakeService.setLevelListener(this);

		} catch (Exception e) {
			if (!getActivity().isFinishing())
				Toast.makeText(getActivity(),
						"Recorder initialization error. Please restart app.",
						Toast.LENGTH_SHORT).show();

		}
	}

	/**
	 * Shows the saved file path unless the activity is finishing.
	 */
	private void showSavedToast(String recFilePath) {
		if (!getActivity().isFinishing())
			Toast.makeText(getActivity(), "Recording Saved : " + recFilePath,
					Toast.LENGTH_SHORT).show();
	}

	/**
	 * On Yes, if a recorder exists, the recording is discarded and the screen returns to its idle
	 * look. Both chronometers go back to zero, the recorder is nulled and the stored offset is
	 * removed. No only dismisses the dialog.
	 */
	private void confirmCancelRecording() {
		final AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());

		alertDialog.setMessage("Are you sure want to cancel recording ?");

		alertDialog.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						if (((MainActivity) getActivity()).awakeService != null
								&& ((MainActivity) getActivity()).awakeService.recorder != null) {
							((MainActivity) getActivity()).awakeService.discardRecording();
							((MainActivity) getActivity()).awakeService.state = AwakeService.RecordState.STOP;
							((MainActivity) getActivity()).awakeService
									.stopForeground(true);

							visualizer.setVisibility(View.GONE);
							micImage.setVisibility(View.VISIBLE);
							pausedText.setVisibility(View.GONE);

							try {
								if (visualizer != null) {
									visualizer.clear();
									visualizer.invalidate();
								}
							} catch (Exception e) {

							}

							playPauseText.setText("Start");

							stopButton.setAnimation(hideAnimation);
							stopButton.startAnimation(hideAnimation);
							cancelButton.setAnimation(hideAnimation);
							cancelButton.startAnimation(hideAnimation);

							recordingTimer.stop();
							recordingTimer.setBase(SystemClock
									.elapsedRealtime());
							((MainActivity) getActivity()).awakeService.chronometer
									.stop();
							((MainActivity) getActivity()).awakeService.chronometer
									.setBase(SystemClock.elapsedRealtime());
							((MainActivity) getActivity()).awakeService.recorder = null;

							prefs.edit().remove(AppUtils.currentDurationKey)
									.apply();

							micImage.setImageResource(R.drawable.mic);
							micImage.clearAnimation();

							recordButton.setImageResource(R.drawable.ic_main_mic);
							skipSilenceBox.setEnabled(true);
						}
					}
				});

		alertDialog.setNegativeButton("No",
				null);

		// The dialog is shown only between onResume and onPause, while isResumed is true.
		if (isResumed)
			alertDialog.show();

	}

	/**
	 * The offset is saved here only while RECORDING. A paused session has already saved it in
	 * onRecordingStopped(false). With the timer at 2:00 the saved value is -120000. The listeners
	 * are cleared afterward so the service does not call back into a stopped fragment.
	 */
	@Override
	public void onStop() {

		if (((MainActivity) getActivity()).awakeService != null) {
			if (((MainActivity) getActivity()).awakeService.recorder != null
					&& ((MainActivity) getActivity()).awakeService.state == AwakeService.RecordState.RECORDING) {
				prefs.edit()
						.putLong(
								AppUtils.currentDurationKey,
								recordingTimer.getBase()
										- SystemClock.elapsedRealtime())
						.apply();
			}
			((MainActivity) getActivity()).awakeService.clearListener();
			((MainActivity) getActivity()).awakeService.clearLevelListener();
		}

		super.onStop();

	}

	/**
	 * Returns the largest absolute sample value. It works in int, so Math.abs of -32768 gives
	 * 32768 without overflow. The buffer {3, -700, 250} gives 700, and an empty buffer gives 0.
	 */
	public double peakAmplitude(short[] buffer)
	{
		int peack = 0;

		for (short i : buffer)
		{
			if(Math.abs(i) > peack)
			{
				peack = Math.abs(i);
			}
		}

		return peack;
	}

	/**
	 * The completed flag picks between a finished recording, which saves the file and resets the
	 * screen, and a pause, which freezes the timers. Both paths hide the paused label, clear the
	 * keep-screen-on flag and dim the mic image.
	 */
	@Override
	public void onRecordingStopped(boolean completed) {
		pausedText.setVisibility(View.GONE);
		if(PreferenceHelper.getPreferences(getActivity()).getBoolean(AppUtils.screenOnFlagKey, false))
		{
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		micImage.setAnimation(dimAnimation);
		micImage.startAnimation(dimAnimation);

		// This mirrors the cancel reset, plus the saved-path toast. It re-enables the checkbox,
		// hides the buttons, zeroes both chronometers and nulls the recorder.
		if (completed) {

			skipSilenceBox.setEnabled(true);

			showSavedToast(((MainActivity) getActivity()).awakeService
					.getOutputPath());

			visualizer.setVisibility(View.GONE);
			micImage.setVisibility(View.VISIBLE);

			recordButton.setImageResource(R.drawable.ic_main_mic);
			playPauseText.setText("Start");

			stopButton.setAnimation(hideAnimation);
			stopButton.startAnimation(hideAnimation);
			cancelButton.setAnimation(hideAnimation);
			cancelButton.startAnimation(hideAnimation);

			recordingTimer.stop();
			recordingTimer.setBase(SystemClock.elapsedRealtime());
			((MainActivity) getActivity()).awakeService.chronometer.stop();
			((MainActivity) getActivity()).awakeService.chronometer
					.setBase(SystemClock.elapsedRealtime());
			((MainActivity) getActivity()).awakeService.recorder = null;

			// Removing the offset makes the next session start its timer from zero.
			prefs.edit().remove(AppUtils.currentDurationKey).apply();

			try {
				if (visualizer != null) {
					visualizer.clear();
					visualizer.invalidate();
				}
			} catch (Exception e) {

			}
		} else {

			// A stop with completed false is handled as a pause. It keeps the elapsed offset so a
			// later resume or restore can continue the timer from there.
			prefs.edit()
					.putLong(
							AppUtils.currentDurationKey,
							((MainActivity) getActivity()).awakeService.chronometer
									.getBase()
									- SystemClock.elapsedRealtime()).apply();
			((MainActivity) getActivity()).awakeService.chronometer.stop();
			// Both timers stop, and the button switches to its resume icon and label. Pressing it
			// then takes the resume path.
			recordingTimer.stop();
			recordButton
					.setImageResource(R.drawable.ic_action_image_lens);
			playPauseText.setText("Resume");
		}
	}

	/**
	 * Starts both chronometers and switches the screen to its recording look. The stop and cancel
	 * buttons animate in only if they are GONE, so a start after a resume does not replay the
	 * scale-in.
	 */
	@Override
	public void onRecordingStarted() {
		pausedText.setVisibility(View.GONE);
		if(PreferenceHelper.getPreferences(getActivity()).getBoolean(AppUtils.screenOnFlagKey, false))
		{
			getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		skipSilenceBox.setEnabled(false);

		recordingTimer.start();
		((MainActivity) getActivity()).awakeService.chronometer.start();

		visualizer.setVisibility(View.VISIBLE);
		recordButton.setImageResource(R.drawable.ic_pause_main);

		micImage.setImageResource(R.drawable.mic_glow);
		playPauseText.setText("Pause");

		micImage.setAnimation(pulseAnimation);
		micImage.startAnimation(pulseAnimation);

		if (stopButton.getVisibility() == View.GONE) {
			stopButton.setAnimation(showAnimation);
			stopButton.startAnimation(showAnimation);
		}

		if (cancelButton.getVisibility() == View.GONE) {
			cancelButton.setAnimation(showAnimation);
			cancelButton.startAnimation(showAnimation);
		}
	}

	/**
	 * Each buffer adds one visualizer sample, its peak amplitude, and triggers a redraw. Any
	 * exception is dropped so a bad buffer cannot stop the callbacks.
	 */
	@Override
	public void onAudioSamples(short[] buffer) {
		try {
			float peakPower = (float) peakAmplitude(buffer);
			if (visualizer != null) {
				visualizer.addSample(peakPower);
				visualizer.invalidate();
			}

		} catch (Exception e) {
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {

		View root = View.inflate(getActivity(), R.layout.recorder_fragment,
				null);

		initViews(root);

		DisplayMetrics dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		// These are width and height in inches, squared for the diagonal. A 480 x 800 px screen at
		// 240 dpi gives 2.0 and 3.33 inches, a diagonal of about 3.89.
		double x = Math.pow(dm.widthPixels / dm.xdpi, 2);
		double y = Math.pow(dm.heightPixels / dm.ydpi, 2);
		double screenInches = Math.sqrt(x + y);

		// The diagonal is rounded to one decimal first, so 4.46 becomes 4.5 and is not treated as
		// small. 3.89 becomes 3.9 and is.
		if (Math.round(screenInches * 10) / 10.0 < 4.5) {

			// On small screens the mic image is fixed at 110 dp square and the timer text is set
			// to 15 dp, converted to pixels.
			int size = (int) AppUtils.dpToPx(getActivity(), 110);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
			micImage.setLayoutParams(params);

			size = (int) AppUtils.dpToPx(getActivity(), 15);
			recordingTimer.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

		}

		return root;

	}

	/**
	 * After this the cancel dialog can no longer open. The keep-screen-on flag is cleared only
	 * when its preference is set, matching where it is added.
	 */
	@Override
	public void onPause() {
		super.onPause();
		isResumed = false;

		if(PreferenceHelper.getPreferences(getActivity()).getBoolean(AppUtils.screenOnFlagKey, false))
		{
			getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Marks the fragment resumed before restoring, so a cancel pressed right away can show its
	 * dialog.
	 */
	@Override
	public void onResume() {
		super.onResume();
		isResumed = true;

		restoreRecordingState();
	}

}
