/*
 * Binds a caller-owned list of RecordingInfo entries to rows, each with actions for ringtone,
 * rename, delete and share. getView fills in the name, date, duration and size, and attaches click
 * listeners that capture the row position. Setting a ringtone first checks write-settings
 * permission on newer platforms and then shows a confirm dialog that writes a MediaStore entry.
 * Renaming changes the file on disk and updates the entry in the shared list before the list is
 * refreshed. Deleting is passed to the PermissionRequester, and the click handlers cast the
 * context to MyRecordingsActivity, so the adapter must be built with that activity.
 */
package app.adapters;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdevan.R;
import com.ixdevan.activities.MyRecordingsActivity;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.RecordingInfo;

import app.core.permissions.PermissionRequester;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class RecordingsAdapter extends BaseAdapter {

    private Context context;
    /**
     * The constructor keeps the caller's list reference, so renames made here change the caller's
     * entries too.
     */
    private ArrayList<RecordingInfo> recordings;
    /**
     * Receives delete requests as row positions; the adapter removes nothing itself.
     */
    private PermissionRequester deleteCallback;
    private RingtonePermissionListener listener;

    /**
     * Called instead of showing the ringtone dialog when the app may not write system settings.
     */
    public interface RingtonePermissionListener {
        void onPermissionNeeded();
    }

    public RecordingsAdapter(Context context, ArrayList<RecordingInfo> recordings, RingtonePermissionListener listener, PermissionRequester callback) {
        this.context = context;
        this.recordings = recordings;
        this.listener = listener;
        this.deleteCallback = callback;
    }

    /**
     * The entry is looked up again by position when Yes is pressed, and any exception from
     * setAsRingtone becomes a failure toast rather than a crash.
     */
    private void showRingtoneDialog(final int position) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setMessage("Are you sure want to set " + recordings.get(position).getName() + " as ringtone ?");
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    setAsRingtone(new File(recordings.get(position).getPath()));
                } catch (Exception ex) {
                    Toast.makeText(context, "Failed to set ringtone.System has denied the request.Please set manually from device settings.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        alertDialog.setNegativeButton("No", null);
        alertDialog.show();
    }

    private void setAsRingtone(File file) {

        String absPath = file.getAbsolutePath();

        // The MIME type comes from the text after the last dot, lower-cased: "/rec/a.M4A" gives
        // "audio/m4a".
        String ext = absPath.substring(absPath.lastIndexOf(".") + 1);

        String mimeType = "audio/" + ext.toLowerCase();

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.Audio.Media.ARTIST, context.getString(R.string.app_name));
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
        values.put(MediaStore.Audio.Media.IS_ALARM, false);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        // The content URI is chosen from the file path, so the delete and insert below go to the
        // matching audio table.
        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

        // remove any existing media entry for this file before inserting it again
        context.getContentResolver().delete(uri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});

        Uri newUri = context.getContentResolver().insert(uri, values);
        // The inserted row's URI becomes the system default ringtone, which needs the
        // write-settings permission checked in getView.
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, newUri);

        String name = file.getName();
        // The toast shows the name with its last extension removed: "a.m4a" shows "a".
        name = name.substring(0, name.lastIndexOf("."));
        Toast.makeText(context, name + " successfully set as ringtone.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Shares through an ACTION_SEND chooser, using the URI that AppUtils.getShareableUri builds
     * for the file.
     */
    private void shareFile(String path) {
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("audio/*");
        Uri uri = AppUtils.getShareableUri(context, new File(path));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        context.startActivity(Intent.createChooser(intent, "Share Via"));
    }

    private void showRenameDialog(String name, String textHint, final int position) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        View dialogView = View.inflate(context, R.layout.common_popup, null);
        dialog.setView(dialogView);

        final EditText input = (EditText) dialogView.findViewById(R.id.commonInput);
        input.setText(name);
        // Places the cursor after the current name so typing appends to it.
        input.setSelection(input.getText().length());
        final ImageView clearButton = (ImageView) dialogView.findViewById(R.id.closeImageView);

        // The dialog is created before the button listeners are set, so the submit and cancel
        // handlers can dismiss it.
        final Dialog alertDialog = dialog.create();
        dialogView.findViewById(R.id.commonSubmitBtn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Input that is empty or only whitespace shows an error and keeps the dialog open.
                if (TextUtils.isEmpty(input.getText().toString().trim())) {
                    input.setError("Field is empty.");
                    input.requestFocus();
                } else {

                    // If the trimmed input matches the current name, the dialog closes without
                    // touching the disk.
                    if (recordings.get(position).getName().equals(input.getText().toString().trim())) {
                        alertDialog.dismiss();
                    } else {

                        File from = new File(recordings.get(position).getPath());

                        // If the file is gone, nothing is renamed, but the list is still refreshed
                        // and the dialog closed below.
                        if (from.exists()) {
                            String pathOld = from.getAbsolutePath();

                            // The extension keeps its dot: "/rec/a.m4a" gives ".m4a", so the new
                            // path is "/rec/" + trimmed input + ".m4a".
                            String ext = pathOld.substring(pathOld.lastIndexOf("."));
                            String pathNew = pathOld.substring(0, pathOld.lastIndexOf("/") + 1) + input.getText().toString().trim() + ext;

                            File to = new File(pathNew);

                            // The list entry changes only when the rename on disk succeeds; on
                            // failure, or when another file has the new name, it is left as it was.
                            if (!to.exists() && from.renameTo(to)) {
                                String oldPath = recordings.get(position).getPath();
                                recordings.get(position).setName(input.getText().toString().trim());
                                recordings.get(position).setPath(pathNew);
                                // The old path is scanned so the media index notices it is gone,
                                // the new path so it is indexed, and then the old entry is also
                                // removed directly.
                                AppUtils.scanMediaFile(context, new File(oldPath)); // for notify delete file.
                                AppUtils.scanMediaFile(context, new File(pathNew));
                                AppUtils.removeFromMediaStore(context, new File(oldPath));
                            } else {
                                Toast.makeText(context, "Can't rename file. Something went wrong.", Toast.LENGTH_SHORT).show();
                            }

                        }

                        // Runs whether the rename succeeded or not, so the row shows the entry's
                        // current state.
                        notifyDataSetChanged();
                        alertDialog.dismiss();
                    }
                }
            }
        });

        dialogView.findViewById(R.id.commonCancelBtn).setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                alertDialog.dismiss();
            }
        });
        // The clear button is shown only while the input holds text.
        input.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence text, int start, int before, int count) {

                if (TextUtils.isEmpty(text)) {
                    clearButton.setVisibility(View.GONE);
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                }

            }

            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            public void afterTextChanged(Editable arg0) {
            }

        });

        // Clearing empties the input and hides the button straight away.
        clearButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                input.setText("");
                clearButton.setVisibility(View.GONE);

            }
        });

        alertDialog.show();
    }

    /**
     * One row per recording; getItem and getItemId below return fixed values, so rows are told
     * apart only by position.
     */
    public int getCount() {
        return recordings.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    /**
     * convertView is reused when given, and each listener is set again on every bind so a recycled
     * row acts on its current position.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = View.inflate(context, R.layout.custom_recordings_layout, null);
        }
        TextView recodingTextView = (TextView) v.findViewById(R.id.recodingTextView);
        TextView recodingTimeTextView = (TextView) v.findViewById(R.id.recodingTimeTextView);
        TextView durationTextView = (TextView) v.findViewById(R.id.durationTextView);
        TextView fileSizeTextView = (TextView) v.findViewById(R.id.fileSizeTextView);

        ImageView setAsRingtoneBtn = (ImageView) v.findViewById(R.id.setAsRingtoneBtn);
        ImageView editBtn = (ImageView) v.findViewById(R.id.editBtn);
        ImageView deleteBtn = (ImageView) v.findViewById(R.id.deleteBtn);
        ImageView shareBtn = (ImageView) v.findViewById(R.id.shareBtn);

        recodingTextView.setText(recordings.get(position).getName());

        long timeStampOrder = recordings.get(position).getLastModified();
        String time = "Unknown";
        try {
            // Formats day, abbreviated month, year and 12-hour time with an AM/PM marker in the
            // device time zone; if formatting fails the text stays "Unknown".
            SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy hh:mm:ss aa");

            Calendar mydate = Calendar.getInstance();
            mydate.setTimeInMillis(timeStampOrder);

            sdf.setTimeZone(TimeZone.getDefault());

            time = sdf.format(mydate.getTime());
        } catch (Exception ignored) {
        }
        recodingTimeTextView.setText(time);

        long millisInput = recordings.get(position).getDurationMs();

        // Whole minutes, then the seconds left over: 125000 ms gives 2 minutes and 125 - 120 = 5
        // seconds, so "02 : 05". Minutes are not capped, so one hour shows as "60 : 00".
        durationTextView.setText(String.format("%02d : %02d",
                TimeUnit.MILLISECONDS.toMinutes(millisInput),
                TimeUnit.MILLISECONDS.toSeconds(millisInput) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisInput))));

        setAsRingtoneBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                // From API 23 on, the dialog appears only if Settings.System.canWrite allows it,
                // otherwise the listener is asked to get permission; older versions show the
                // dialog directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.System.canWrite(context)) {
                        // The dialog is skipped while the activity is finishing.
                        if (!((MyRecordingsActivity) context).isFinishing())
                            showRingtoneDialog(position);
                    } else {
                        if (listener != null) {
                            listener.onPermissionNeeded();
                        }
                    }
                } else {
                    showRingtoneDialog(position);

                }
            }
        });

        editBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (!((MyRecordingsActivity) context).isFinishing())
                    showRenameDialog(recordings.get(position).getName(), "Enter name", position);
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                // Deletion is passed up by position; with no callback the button does nothing.
                if (deleteCallback != null)
                    deleteCallback.onDeleteRequested(position);
            }
        });

        shareBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {

                File file = new File(recordings.get(position).getPath());
                // Sharing only starts when the file still exists at the stored path.
                if (file.exists()) {
                    shareFile(recordings.get(position).getPath());
                } else {
                    Toast.makeText(context, "Recording has been moved or not found in device.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Shows the formatted size, or the raw byte count if formatting throws.
        try {
            fileSizeTextView.setText(AppUtils.formatFileSize(recordings.get(position).getSizeBytes()));
        } catch (Exception ex) {
            fileSizeTextView.setText("" + recordings.get(position).getSizeBytes());
        }

        return v;
    }
}
