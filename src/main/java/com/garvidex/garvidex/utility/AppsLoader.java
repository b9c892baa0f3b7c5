/*
 * Runs off the main thread. It walks every installed app from PackageManager, keeps those the
 * filter picks by the system flag or by the package names stored for the profile, turns each into
 * a label and icon entry, and sorts the list by label. The filter and profile id are fixed when
 * the loader is built.
 */
package com.garvidex.garvidex.utility;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import androidx.loader.content.AsyncTaskLoader;

import com.garvidex.garvidex.calendar.PackageName;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the installed apps that a filter selects, sorted by name, for a profile's list of apps.
 * The caller starts each load with forceLoad.
 */
public class AppsLoader extends AsyncTaskLoader<ArrayList<AppsLoader.AppInfo>> {

    /**
     * The spinner's choices, in its order: the user's apps, the system apps, the apps stored for
     * the profile.
     */
    public enum AppFilter {
        VISUALIZE_USER_APPS,
        VISUALIZE_SYSTEM_APPS,
        VISUALIZE_SELECTED_APPS
    }

    public static class AppInfo {
        public String packageName;
        public String label;
        public Drawable icon;
    }

    private final AppFilter filter;
    /**
     * Read only when the filter is VISUALIZE_SELECTED_APPS.
     */
    private final long profileId;

    public AppsLoader(Context context, AppFilter filter, long profileId) {
        super(context);
        this.filter = filter;
        this.profileId = profileId;
    }

    @Override
    public ArrayList<AppInfo> loadInBackground() {
        PackageManager pm = getContext().getPackageManager();
        // Null for the other filters; it is used only in the VISUALIZE_SELECTED_APPS case below.
        List<String> selected = filter == AppFilter.VISUALIZE_SELECTED_APPS
                ? PackageName.getPackageNames(getContext().getContentResolver(), profileId) : null;

        ArrayList<AppInfo> apps = new ArrayList<>();
        for (ApplicationInfo app : pm.getInstalledApplications(0)) {
            // Tests the FLAG_SYSTEM bit, so apps shipped with the device count as system apps.
            boolean system = (app.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            boolean wanted;
            switch (filter) {
                case VISUALIZE_SYSTEM_APPS:
                    wanted = system;
                    break;
                case VISUALIZE_SELECTED_APPS:
                    // The loop walks only installed apps, so a stored package that is no longer
                    // installed is not listed.
                    wanted = selected.contains(app.packageName);
                    break;
                case VISUALIZE_USER_APPS:
                default:
                    wanted = !system;
                    break;
            }
            if (!wanted)
                continue;

            AppInfo info = new AppInfo();
            info.packageName = app.packageName;
            info.label = app.loadLabel(pm).toString();
            info.icon = app.loadIcon(pm);
            apps.add(info);
        }
        // Ignores case, so "maps" sorts before "Notes".
        apps.sort((a, b) -> a.label.compareToIgnoreCase(b.label));
        return apps;
    }
}
