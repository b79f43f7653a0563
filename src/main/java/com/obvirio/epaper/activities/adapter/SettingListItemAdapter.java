/*
 * Supplies the fixed rows of a settings list and also handles taps on them. Two parallel arrays
 * give each row's title and summary string ids. The title id at a position decides both how the
 * summary is filled and what a tap does, so the arrays must keep the same length and order. The
 * update row shows the current software version and the image path row shows the stored image
 * path. Taps open the matching screen, start the login page or run a version check.
 */
package com.obvirio.epaper.activities.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvirio.epaper.ConfigureManager;
import com.obvirio.epaper.activities.SubAboutActivity;
import com.obvirio.epaper.activities.SubFeedbackActivity;
import com.obvirio.epaper.activities.SubHelpActivity;
import com.obvirio.epaper.activities.SubMoreSettingsActivity;
import com.obvirio.epaper.core.VersionChecker;
import com.obvirio.epaper.file.LocalFileManager;
import com.obvirio.epaper.market.R;
import com.obvirio.register.LoginUtils;

public class SettingListItemAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    /**
     * Sets the row order. getCount uses this array's length, so SUMMARY_IDS needs an entry at the
     * same index for each title.
     */
    private static final int[] TITLE_IDS = { R.string.setting_user_profile, R.string.setting_client_settings,
            R.string.setting_help, R.string.setting_about, R.string.setting_update,
            R.string.setting_feedback, R.string.setting_img_path, };

    private static final int[] SUMMARY_IDS = { R.string.setting_summary_profile,
            R.string.setting_summary_client_settings, R.string.setting_summary_help, R.string.setting_summary_about,
            R.string.setting_summary_update, R.string.setting_summary_feedback,
            R.string.setting_summary_img_path, };

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final LocalFileManager mLocalFileManager;

    public SettingListItemAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mLocalFileManager = new LocalFileManager(mContext);
    }

    public int getCount() {
        return TITLE_IDS.length;
    }

    public Object getItem(int position) {
        // The item is just its position, since the rows come from the constant arrays.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = mInflater.inflate(R.layout.list_item_more_settings, parent, false);
        }
        TextView title = (TextView) view.findViewById(R.id.txt_setting_title);
        TextView summary = (TextView) view.findViewById(R.id.txt_setting_summary);

        title.setText(TITLE_IDS[position]);
        if (TITLE_IDS[position] == R.string.setting_update) {

            ConfigureManager cm = new ConfigureManager(mContext);
            // The update row's summary is the about_version string formatted with the app's simple
            // software version, in place of its fixed summary.
            summary.setText(String.format(mContext.getResources().getString(R.string.about_version),
                    cm.getSimpleSoftwareVersion()));
        } else if (TITLE_IDS[position] == R.string.setting_img_path) {
            String path = mLocalFileManager.getPath(mLocalFileManager.PATH_KEY_IMAGE);
            // With no path, the row shows its fixed summary, not text left from a recycled row.
            if (!TextUtils.isEmpty(path)) {
                summary.setText(path);
            } else {
                summary.setText(SUMMARY_IDS[position]);
            }
        } else {
            summary.setText(SUMMARY_IDS[position]);
        }

        // A row whose summary ends up empty hides the summary view with GONE, leaving the title
        // alone in the row. This is checked again on each bind because rows are reused.
        if (!summary.getText().equals("")) {
            summary.setVisibility(View.VISIBLE);
        } else {
            summary.setVisibility(View.GONE);
        }
        return view;
    }

    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // The switch is on the title resource id rather than the position, so reordering TITLE_IDS
        // keeps each tap on its action. The image path row has no case and does nothing when
        // tapped.
        switch (TITLE_IDS[position]) {
        case R.string.setting_user_profile:
            LoginUtils.go2LoginPage(mContext);
            break;
        case R.string.setting_client_settings:
            Intent setting = new Intent(mContext, SubMoreSettingsActivity.class);
            mContext.startActivity(setting);
            break;
        case R.string.setting_help:
            Intent help = new Intent(mContext, SubHelpActivity.class);
            mContext.startActivity(help);
            break;
        case R.string.setting_about:
            Intent about = new Intent(mContext, SubAboutActivity.class);
            mContext.startActivity(about);
            break;
        case R.string.setting_update:
            VersionChecker checker = new VersionChecker(mContext);
            checker.check();
            break;
        case R.string.setting_feedback:
            Intent feedback = new Intent(mContext, SubFeedbackActivity.class);
            mContext.startActivity(feedback);
            break;
        default:
            break;
        }
    }
}
