/*
 * Supplies list rows built from the shared AppUtils.menuTitles and AppUtils.menuIcons arrays. The
 * row count depends on a stored purchase flag: when it is true the last entry is left out. getView
 * inflates a new row for each position, sets the icon and title at that index, and colours the
 * final title red.
 */
package app.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdevan.R;
import com.ixdevan.utils.AppUtils;
import com.ixdevan.utils.PreferenceHelper;

public class NavigationAdapter extends BaseAdapter {

    private Context context;

    public NavigationAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {

        // With the flag true the count is one less, so the last index of menuTitles is never
        // requested; with it false or absent every title is shown.
        if (PreferenceHelper.getPreferences(context).getBoolean(AppUtils.purchaseFlagKey, false)) {
            return AppUtils.menuTitles.length - 1;
        } else {
            return AppUtils.menuTitles.length;
        }

    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, which the
        // ViewHolder lint suppression above allows.
        View view = View.inflate(context, R.layout.custom_navigation_row, null);
        ImageButton currentImage = (ImageButton) view.findViewById(R.id.currentImage);
        TextView currentText = (TextView) view.findViewById(R.id.currentText);
        // menuIcons is read at the same index as menuTitles, so it needs at least as many entries
        // as the count returned above.
        currentImage.setImageResource(AppUtils.menuIcons[position]);
        currentText.setText(AppUtils.menuTitles[position]);

        // Only the last title gets the red colour, and that row appears only when the purchase
        // flag is not set.
        if (position == AppUtils.menuTitles.length - 1) {
            currentText.setTextColor(Color.parseColor("#d92424"));
        }
        return view;

    }
}
