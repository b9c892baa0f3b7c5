package com.garvidex.garvidex.adapter;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;

import com.garvidex.garvidex.activity.ActivityWhiteListCalendario;
import com.garvidex.garvidex.free.R;

import java.util.HashSet;
import java.util.Set;

/**
 * Rows of the app's calendar events (tbCalendario) when the list is shown for
 * ActivityWhiteListCalendario, otherwise of the profiles (tbEventi): the name and when it runs.
 * In a read-only list (allButtonGone) a tap on a calendar event shows or hides its details, the
 * account and the place; in a pick list the row tap belongs to the screen.
 */
public class EventListAdapter extends CursorAdapter {

    private final boolean readOnly;
    private final boolean calendarEvents;
    private final ListView listView;
    // Row ids whose details are shown; kept by id so a reload keeps them
    private final Set<Long> expandedIds = new HashSet<>();

    public EventListAdapter(Context context, Cursor c, int flags, boolean allButtonGone, String activityName, ListView listView) {
        super(context, c, flags);
        this.readOnly = allButtonGone;
        this.calendarEvents = ActivityWhiteListCalendario.class.getName().equals(activityName);
        this.listView = listView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.row_event_list, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String name = cursor.getString(cursor.getColumnIndexOrThrow("nomeEvento"));
        // A null or blank name shows the untitled string instead.
        if (name == null || name.trim().isEmpty()) {
            name = context.getString(R.string.string_senza_titolo);
        }
        ((TextView) view.findViewById(R.id.row_event_name)).setText(name);

        TextView timeText = view.findViewById(R.id.row_event_time);
        TextView detailsText = view.findViewById(R.id.row_event_details);
        String details = "";
        if (calendarEvents) {
            timeText.setText(formatOccurrence(context, cursor));
            details = formatDetails(context, cursor);
        } else {
            // Profiles keep their times of day as "HH:mm".
            timeText.setText(cursor.getString(cursor.getColumnIndexOrThrow("oraInizio")) + " - "
                    + cursor.getString(cursor.getColumnIndexOrThrow("oraFine")));
        }
        detailsText.setText(details);
        boolean expanded = expandedIds.contains(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        detailsText.setVisibility(readOnly && expanded && !details.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the details of the tapped row.
     */
    public void handleItemClick(View row) {
        int position = listView.getPositionForView(row);
        if (position == AdapterView.INVALID_POSITION) {
            return;
        }
        long id = getItemId(position);
        if (!expandedIds.remove(id)) {
            expandedIds.add(id);
        }
        notifyDataSetChanged();
    }

    /**
     * The next occurrence (dataInizioEffettiva to dataFineEffettiva), dates only for an all-day
     * event, whose end is the midnight after its last day.
     */
    private static String formatOccurrence(Context context, Cursor cursor) {
        long start = cursor.getLong(cursor.getColumnIndexOrThrow("dataInizioEffettiva"));
        long end = cursor.getLong(cursor.getColumnIndexOrThrow("dataFineEffettiva"));
        if (start <= 0) {
            return context.getString(R.string.event_list_no_occurrence);
        }
        int flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY;
        if (cursor.getInt(cursor.getColumnIndexOrThrow("tuttoIlGiorno")) == 0) {
            flags |= DateUtils.FORMAT_SHOW_TIME;
        }
        return DateUtils.formatDateRange(context, start, Math.max(start, end), flags);
    }

    /**
     * The account of the event's calendar and its place, one a line; empty when it has neither.
     */
    private static String formatDetails(Context context, Cursor cursor) {
        StringBuilder details = new StringBuilder();
        String account = cursor.getString(cursor.getColumnIndexOrThrow("account_name"));
        if (account != null && !account.isEmpty()) {
            details.append(context.getString(R.string.event_list_account, account));
        }
        String place = cursor.getString(cursor.getColumnIndexOrThrow("nomeLuogo"));
        if (place != null && !place.isEmpty()) {
            if (details.length() > 0) {
                details.append('\n');
            }
            details.append(context.getString(R.string.event_list_place, place));
        }
        return details.toString();
    }
}
