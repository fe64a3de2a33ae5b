/*
 * Builds the recorder settings screen and keeps each control in step with the shared preferences.
 * onCreateView inflates the layout, and setupViews reads stored values into the views, repairs
 * stale ones, then attaches listeners that write every change straight back. The sample-rate,
 * channel and format rows open small popups, and the two colour rows open a colour-picker dialog;
 * each choice is saved and echoed in its row's label. refreshAudioSummary runs last in setup and
 * stores the first non-empty AppUtils rate list in a field that the sample-rate popup later reads
 * by index. A channel choice is refused with a toast when the matching rate lists are empty.
 */
package app.recorder;

import static com.ixdevan.utils.AppUtils.audioChannelsKey;
import static com.ixdevan.utils.AppUtils.bitrateKey;
import static com.ixdevan.utils.AppUtils.fontColorKey;
import static com.ixdevan.utils.AppUtils.fontColorVisualizerKey;
import static com.ixdevan.utils.AppUtils.formatKey;
import static com.ixdevan.utils.AppUtils.pauseFlagKey;
import static com.ixdevan.utils.AppUtils.screenOnFlagKey;
import static com.ixdevan.utils.AppUtils.skipSilProgressKey;
import static com.ixdevan.utils.AppUtils.skipSilValueKey;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorSelectedListener;
import com.flask.colorpicker.builder.ColorPickerClickListener;
import com.flask.colorpicker.builder.ColorPickerDialogBuilder;
import com.ixdevan.R;
import com.ixdevan.activities.AdvancedSettingsActivity;
import com.ixdevan.activities.MainActivity;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;

import java.util.ArrayList;

/**
 * Acts as the one click listener for every settings row; onClick dispatches on the clicked view's
 * id.
 */
public class SettingsFragment extends Fragment implements View.OnClickListener
{
	private RelativeLayout bitrateLayout;
	private RelativeLayout channelLayout;
	private RelativeLayout audioFormatLayout;
	private RelativeLayout countingColorLayout;
	private RelativeLayout visualizerColorLayout;
	
	private TextView bitrateTextView;
	private TextView channelTextView;
	private TextView formatTextView;
	private View timerColorView;
	private View visualizerColorView;
	/**
	 * Set from PreferenceHelper in setupViews; every listener below reads and writes through it,
	 * so it is null until onCreateView has run.
	 */
	private SharedPreferences preferences;
	private AppCompatSeekBar skipSilenceSeekBar;

	private AppCompatCheckBox keepScreenOnCheckBox;
	private AppCompatCheckBox pauseWhileCallCheckBox;
	/**
	 * Filled by refreshAudioSummary; the bitrate popup makes one row per entry and looks the rate
	 * up again by index when a row is clicked.
	 */
	private ArrayList<Integer> sampleRates = new ArrayList<>();
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The view is inflated with no parent, and the container argument is not used.
		View view = View.inflate(getContext(), R.layout.settings_fragment, null);
		
		setupViews(view);
		
		return view;
	}
	
	private void setupViews(View view)
	{
		preferences = PreferenceHelper.getPreferences(getContext());
		
		bitrateLayout = (RelativeLayout) view.findViewById(R.id.bitrateLayout);
		channelLayout = (RelativeLayout) view.findViewById(R.id.channelLayout);
		audioFormatLayout = (RelativeLayout) view.findViewById(R.id.audioFormatLayout);
		countingColorLayout = (RelativeLayout) view.findViewById(R.id.countingColorLayout);
		visualizerColorLayout = (RelativeLayout) view.findViewById(R.id.visualizerColorLayout);

		bitrateTextView = (TextView) view.findViewById(R.id.bitrateTextView);
		channelTextView = (TextView) view.findViewById(R.id.channelTextView);
		formatTextView = (TextView) view.findViewById(R.id.formatTextView);
		timerColorView = view.findViewById(R.id.timerColorView);
		visualizerColorView = view.findViewById(R.id.visualizerColorView);

		skipSilenceSeekBar = (AppCompatSeekBar) view.findViewById(R.id.skipSilSenSeekBar);
		
		keepScreenOnCheckBox = (AppCompatCheckBox) view.findViewById(R.id.keepScreenOnCheckBox);
		pauseWhileCallCheckBox = (AppCompatCheckBox) view.findViewById(R.id.pauseWhileCallCheckBox);

		// Both previews fall back to the same default string when no colour is stored; stored
		// values come from toHexColor, a form Color.parseColor accepts.
		timerColorView.setBackgroundColor(Color.parseColor(preferences.getString(fontColorKey, "#d92424")));
		visualizerColorView.setBackgroundColor(Color.parseColor(preferences.getString(fontColorVisualizerKey, "#d92424")));
		
		// Reset unsupported stored sample rates to the default
		int savedRate = preferences.getInt(bitrateKey, 16000);
		// Any of these three stored values is replaced with 16000 before refreshAudioSummary
		// checks the stored rate against the supported list.
		if (savedRate == 65536 || savedRate == 131072 || savedRate == 327680)
		{
			preferences.edit().putInt(bitrateKey, 16000).apply();
		}
		
		// A missing key reads as .wav and shows WAV; the second lookup only matters when some
		// value is stored, so any stored value other than .wav or .mp3, including .amr, shows AMR.
		if (preferences.getString(formatKey, ".wav").equals(".wav"))
		{
			formatTextView.setText("Format : WAV");
		}
		else if (preferences.getString(formatKey, ".mp3").equals(".mp3"))
		{
			formatTextView.setText("Format : MP3");
		}
		else 
		{
			formatTextView.setText("Format : AMR");
		}

		bitrateLayout.setOnClickListener(this);
		channelLayout.setOnClickListener(this);
		audioFormatLayout.setOnClickListener(this);
		countingColorLayout.setOnClickListener(this);
		visualizerColorLayout.setOnClickListener(this);
		// The advanced row is looked up only to attach the listener; the following line casts the
		// context, so this fragment must be hosted by MainActivity.
		view.findViewById(R.id.advancedLayout).setOnClickListener(this);
		
		((MainActivity)getContext()).getSkipSilenceCheckBox().setVisibility(View.GONE);
		
		// Saved values are restored before the listeners below are attached, so restoring them
		// does not fire a write back to the preferences.
		keepScreenOnCheckBox.setChecked(preferences.getBoolean(screenOnFlagKey, false));
		pauseWhileCallCheckBox.setChecked(preferences.getBoolean(pauseFlagKey, true));
		skipSilenceSeekBar.setProgress(preferences.getInt(skipSilProgressKey, 50));

		keepScreenOnCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				preferences.edit().putBoolean(screenOnFlagKey, isChecked).apply();
			}
		});

		pauseWhileCallCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				preferences.edit().putBoolean(pauseFlagKey, isChecked).apply();
			}
		});

		skipSilenceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Silence threshold is progress * 10, with a minimum of 300
				if (progress <= 30)
				{
					// Every progress from 0 to 30 stores 300, and the two branches agree at 30;
					// e.g. progress 25 stores 300 and progress 45 stores 450.
					preferences.edit().putInt(skipSilValueKey, 300).apply();
				}
				else 
				{
					preferences.edit().putInt(skipSilValueKey, progress * 10).apply();
				}
				// The raw progress is saved apart from the threshold so setupViews can put the
				// thumb back where the user left it.
				preferences.edit().putInt(skipSilProgressKey, progress).apply();
			}
		});
		
		// Runs after the views are bound because it writes to bitrateTextView and channelTextView,
		// and it fills sampleRates, which the bitrate popup needs.
		refreshAudioSummary();
	}
	
	@Override public void onClick(View view)
	{
		// Ids not listed do nothing. Each colour row passes its preview view and the currently
		// stored colour, so the picker opens on the saved colour.
		switch (view.getId())
		{
			case R.id.bitrateLayout:
				showBitratePopup(bitrateLayout);
				break;
			case R.id.channelLayout:
				showChannelPopup(channelLayout);
				break;
			case R.id.audioFormatLayout:
				showFormatPopup(audioFormatLayout);
				break;
			case R.id.countingColorLayout:
				showColorPicker(timerColorView, preferences.getString(fontColorKey, "#d92424"));
				break;
			case R.id.visualizerColorLayout:
				showColorPicker(visualizerColorView, preferences.getString(fontColorVisualizerKey, "#d92424"));
				break;
			case R.id.advancedLayout:
				startActivity(new Intent(getContext(), AdvancedSettingsActivity.class));
				break;
		}
	}
	
	
	/**
	 * Builds a new popup on each call, with one row per entry of sampleRates; picking a row stores
	 * that rate, updates the label and closes the popup.
	 */
	private void showBitratePopup(View v)
	{
		PopupWindow popupWindow = new PopupWindow();

		popupWindow.setOutsideTouchable(true);
		// Anywhere else is cancelable
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

		View view = View.inflate(getContext(), R.layout.bitrate_pop_layout, null);
		LinearLayout mainSampleRootLayout = (LinearLayout) view.findViewById(R.id.mainSampleRootLayout);

		popupWindow.setContentView(view);

		View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override public void onClick(View clickedView)
			{
				// The tag holds the index into sampleRates
				int position = Integer.parseInt(clickedView.getTag().toString());
				// If sampleRates is [8000, 16000], the second row was tagged "1", so clicking it
				// stores and shows 16000.
				preferences.edit().putInt(bitrateKey, sampleRates.get(position)).apply();
				bitrateTextView.setText("Sample Rate : " + sampleRates.get(position) + " Hz");
				popupWindow.dismiss();
			}
		};

		// Rows are inflated into this popup's own layout each time, so reopening does not
		// duplicate them; an empty list gives a popup with no rows.
		for (int i = 0; i < sampleRates.size(); i++)
		{
			View sampleRateView = View.inflate(getContext(), R.layout.custom_sample_rate, null);
			((TextView) sampleRateView.findViewById(R.id.sampleRateTextView)).setText(sampleRates.get(i) + " Hz");
			sampleRateView.setTag(i + "");
			sampleRateView.setOnClickListener(onClickListener);
			mainSampleRootLayout.addView(sampleRateView);
		}

		// Centred in the window that holds v, then shifted 10 pixels right and down; the same
		// placement is used by the other two popups.
		popupWindow.showAtLocation(v,
								   Gravity.CENTER,
								   10,
								   10);
	}

	/**
	 * Writes one of three extensions to formatKey; these are the same strings setupViews compares
	 * when it picks the label.
	 */
	private void showFormatPopup(View v)
	{
		PopupWindow popupWindow = new PopupWindow();
		
		popupWindow.setOutsideTouchable(true);
		// Anywhere else is cancelable
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		View view = View.inflate(getContext(), R.layout.format_pop_layout, null);
		
		popupWindow.setContentView(view);
		
		View mp3Layout = view.findViewById(R.id.mp3Layout);
		View wavLayout = view.findViewById(R.id.wavLayout);
		View amrLayout = view.findViewById(R.id.amrLayout);
		
		wavLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View clickedView)
				{
					preferences.edit().putString(formatKey, ".wav").apply();
					formatTextView.setText("Format : WAV");
					popupWindow.dismiss();
				}
			});
		
		mp3Layout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View clickedView)
				{
					preferences.edit().putString(formatKey, ".mp3").apply();
					formatTextView.setText("Format : MP3");
					popupWindow.dismiss();
				}
			});
		
		amrLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View clickedView)
				{
					preferences.edit().putString(formatKey, ".amr").apply();
					formatTextView.setText("Format : AMR");
					popupWindow.dismiss();
				}
			});
			
		popupWindow.showAtLocation(v,
								   Gravity.CENTER,
								   10,
								   10);
	}

	/**
	 * Opens a colour dialog starting at colorCode; only Ok saves the colour and repaints
	 * colorView.
	 */
	private void showColorPicker(final View colorView, String colorCode)
	{
		final ColorPickerDialogBuilder builder = ColorPickerDialogBuilder.with(getContext());
		builder.setTitle("Choose color");
		builder.initialColor(Color.parseColor(colorCode));
		builder.wheelType(ColorPickerView.WHEEL_TYPE.FLOWER);
		builder.density(12);
		// This listener does nothing, so moving around the wheel does not change the preview
		// before Ok is pressed.
		builder.setOnColorSelectedListener(new OnColorSelectedListener()
			{
				@Override
				public void onColorSelected(int selectedColor)
				{
				}
			});
		builder.setPositiveButton("Ok", new ColorPickerClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int selectedColor, Integer[] allColors)
				{
					// The preview's id decides which key is written; any view other than
					// timerColorView writes the visualizer colour.
					if (colorView.getId() == R.id.timerColorView)
					{
						preferences.edit().putString(fontColorKey, toHexColor(selectedColor)).apply();
					}
					else
					{
						preferences.edit().putString(fontColorVisualizerKey, toHexColor(selectedColor)).apply();
					}

					colorView.setBackgroundColor(selectedColor);
				}
			});
		// Cancel writes nothing, so both the preference and the preview keep their previous
		// colour.
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialogInterface, int i)
				{
				}
			});
		builder.build().show();
	}

	/**
	 * Mono stores 1 and stereo stores 2 in audioChannelsKey, but only when that mode has a
	 * non-empty rate list; otherwise a toast is shown and the popup stays open.
	 */
	private void showChannelPopup(View v)
	{
		PopupWindow popupWindow = new PopupWindow();
		
		popupWindow.setOutsideTouchable(true);
		// Anywhere else is cancelable
		popupWindow.setFocusable(true);
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		View view = View.inflate(getContext(), R.layout.channels_pop_layout, null);
		
		popupWindow.setContentView(view);
		
		View monoLayout = view.findViewById(R.id.monoLayout);
		View stereoLayout = view.findViewById(R.id.stereoLayout);
		
		monoLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View clickedView)
				{
					if (isMonoSupported())
					{
						preferences.edit().putInt(audioChannelsKey, 1).apply();
						channelTextView.setText("Channel : MONO");
						popupWindow.dismiss();
					}
					else
					{
						Toast.makeText(getContext(), "Mono mode not supported.", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
		stereoLayout.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View clickedView)
				{
					if (isStereoSupported())
					{
						preferences.edit().putInt(audioChannelsKey, 2).apply();
						channelTextView.setText("Channel : STEREO");
						popupWindow.dismiss();
					}
					else
					{
						Toast.makeText(getContext(), "Stereo mode not supported.", Toast.LENGTH_SHORT).show();
					}
				}
			});
		
		popupWindow.showAtLocation(v,
								   Gravity.CENTER,
								   10,
								   10);
	}

	/**
	 * True when at least one mono list, 16-bit or 8-bit, has entries; used by both the channel
	 * popup and refreshAudioSummary.
	 */
	private boolean isMonoSupported()
	{
		return AppUtils.getMonoPcm16Rates().size() != 0 || AppUtils.getMonoPcm8Rates().size() != 0;
	}

	/**
	 * Same test as isMonoSupported, applied to the two stereo lists.
	 */
	private boolean isStereoSupported()
	{
		return AppUtils.getStereoPcm16Rates().size() != 0 || AppUtils.getStereoPcm8Rates().size() != 0;
	}

	/**
	 * %X prints the int as unsigned hex with alpha included; e.g. opaque red 0xFFFF0000 gives
	 * "#FFFF0000", which Color.parseColor reads back as the same colour.
	 */
	private String toHexColor(int color)
	{
		return String.format("#%06X", (color & 0xFFFFFFFF));
	}

	/**
	 * Picks the supported rate list, makes sure the stored rate belongs to it, and sets both
	 * summary labels.
	 */
	private void refreshAudioSummary()
	{
		sampleRates.clear();

		// Use the first non-empty list of supported sample rates
		if ((sampleRates = AppUtils.getMonoPcm16Rates()).size() == 0)
		{
			// Fallback order is mono 16-bit, mono 8-bit, stereo 16-bit, then stereo 8-bit, which
			// is taken as it is without a size check.
			if ((sampleRates = AppUtils.getMonoPcm8Rates()).size() == 0)
			{
				if ((sampleRates = AppUtils.getStereoPcm16Rates()).size() == 0)
				{
					sampleRates = AppUtils.getStereoPcm8Rates();
				}
			}
		}

		// A stored rate found in the list is shown as it is; otherwise it is replaced by the
		// second entry when there are two or more, else the first. E.g. a stored 16000 with the
		// list [8000, 11025, 22050] becomes 11025.
		if (sampleRates.contains(PreferenceHelper.getPreferences(getContext()).getInt(bitrateKey, 16000)))
		{
			bitrateTextView.setText("Sample Rate : " + PreferenceHelper.getPreferences(getContext()).getInt(bitrateKey, 16000) + " Hz");
		}
		else
		{
			if (sampleRates.size() > 1)
			{
				int sr = sampleRates.get(1);
				PreferenceHelper.getPreferences(getContext()).edit().putInt(bitrateKey, sr).apply();
			}
			else
			{
				int sr = sampleRates.get(0);
				PreferenceHelper.getPreferences(getContext()).edit().putInt(bitrateKey, sr).apply();
			}

			bitrateTextView.setText("Sample Rate : " + PreferenceHelper.getPreferences(getContext()).getInt(bitrateKey, 16000) + " Hz");
		}

		// Only the label adapts: a stored mode that is not supported shows the other mode, while
		// audioChannelsKey keeps its value. A missing key counts as mono.
		if (preferences.getInt(audioChannelsKey, 1) == 1)
		{
			if (isMonoSupported())
			{
				channelTextView.setText("Channel : MONO");
			}
			else
			{
				channelTextView.setText("Channel : STEREO");
			}
		}
		else
		{
			if (isStereoSupported())
			{
				channelTextView.setText("Channel : STEREO");
			}
			else
			{
				channelTextView.setText("Channel : MONO");
			}
		}
	}
}
