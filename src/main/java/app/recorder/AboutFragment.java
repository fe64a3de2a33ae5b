/*
 * Builds the about screen and wires its rate, share, feedback and licenses buttons, each of which
 * starts another activity or intent. onCreateView inflates the layout and calls setupButtons,
 * which also hides the host activity's skip-silence checkbox, so the host must be MainActivity.
 */
package app.recorder;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixdevan.R;
import com.ixdevan.activities.LicenseWebViewActivity;
import com.ixdevan.activities.MainActivity;
import com.ixdevan.utils.AppUtils;

public class AboutFragment extends Fragment {
    private void setupButtons(View view) {
        view.findViewById(R.id.rateAppBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.rateApp(getActivity());
            }
        });

        view.findViewById(R.id.shareAppBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareApp();
            }
        });

        view.findViewById(R.id.feedBackAndSuggestionsBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendEmail("feedback@mail.example", "IxdeVan", "");
            }
        });

        view.findViewById(R.id.licensesTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), LicenseWebViewActivity.class));
            }
        });
        ((MainActivity) getActivity()).getSkipSilenceCheckBox().setVisibility(View.GONE);
    }

    private void shareApp() {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        // The share text ends with the running app's package name, so the store link points at
        // whichever package is installed.
        share.putExtra(Intent.EXTRA_TEXT, "IxdeVan :- Easy and Must have tool for Quick, Fast and Easy Recordings.\n"
                + "Download Free : https://play_btn_normal.google.com/store/apps/details?id=" + getActivity().getPackageName());
        share.setType("text/plain");
        startActivity(share);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with no parent, so the container's layout params are not applied to the root
        // view.
        View view = View.inflate(getActivity(), R.layout.activity_about, null);
        setupButtons(view);
        return view;
    }

    /**
     * Builds a mailto URI by hand: the address and body are percent-encoded (an '@' becomes %40),
     * but the subject is appended as is. A null subject gives a bare mailto address and drops the
     * body too.
     */
    public void sendEmail(String email, String subject, String emailText) {
        StringBuilder uri = new StringBuilder("mailto:" + Uri.encode(email));
        if (subject != null) {
            uri.append("?subject=" + subject);
            if (emailText != null) {
                uri.append("&body=" + Uri.encode(emailText));
            }
        }

        Intent email_intent =
                new Intent(Intent.ACTION_SENDTO, Uri.parse(uri.toString()));
        // ACTION_SENDTO with a mailto URI limits the choice to email apps. If nothing handles it,
        // startActivity throws ActivityNotFoundException.
        startActivity(email_intent);
    }
}
