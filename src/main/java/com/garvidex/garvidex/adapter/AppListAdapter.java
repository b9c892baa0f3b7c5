package com.garvidex.garvidex.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.garvidex.garvidex.calendar.PackageName;
import com.garvidex.garvidex.free.R;
import com.garvidex.garvidex.utility.AppsLoader;

import java.util.ArrayList;

/**
 * The apps of ActivitySystemAppsList: icon, name and package, with the switch checked when the
 * app is stored in tbPackageName for the profile. The switch only shows the state; the screen
 * flips it and stores the change on a row tap.
 */
public class AppListAdapter extends ArrayAdapter<AppsLoader.AppInfo> {

    private final long profileId;

    public AppListAdapter(Context context, ArrayList<AppsLoader.AppInfo> apps, long profileId) {
        super(context, 0, apps);
        this.profileId = profileId;
    }

    /**
     * Shows these apps in place of the current ones.
     */
    public void setItems(ArrayList<AppsLoader.AppInfo> apps) {
        clear();
        addAll(apps);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.row_app_list, parent, false);
        }
        AppsLoader.AppInfo app = getItem(position);

        ((ImageView) view.findViewById(R.id.row_app_icon)).setImageDrawable(app.icon);
        ((TextView) view.findViewById(R.id.row_app_label)).setText(app.label);
        ((TextView) view.findViewById(R.id.row_app_package)).setText(app.packageName);
        // Read from the database on every bind, so a recycled row shows the stored state and not
        // the one of the row it showed before.
        ((SwitchCompat) view.findViewById(R.id.switchCompat)).setChecked(
                PackageName.findByPackageAndProfile(getContext().getContentResolver(), profileId, app.packageName) != null);
        return view;
    }
}
