package com.garvidex.garvidex.utility;

import android.content.Context;
import android.provider.ContactsContract;

import androidx.loader.content.CursorLoader;

/**
 * Loads the phone's contact groups, sorted by title. Column 4 of the cursor is the group's
 * title, and _id its row id. Needs the READ_CONTACTS permission.
 */
public class GroupsLoader extends CursorLoader {

    private static final String[] PROJECTION = {
            ContactsContract.Groups._ID,
            ContactsContract.Groups.ACCOUNT_NAME,
            ContactsContract.Groups.ACCOUNT_TYPE,
            ContactsContract.Groups.GROUP_VISIBLE,
            ContactsContract.Groups.TITLE
    };

    public GroupsLoader(Context context) {
        super(context,
                ContactsContract.Groups.CONTENT_URI,
                PROJECTION,
                ContactsContract.Groups.DELETED + " = ?",
                new String[]{"0"},
                ContactsContract.Groups.TITLE);
    }
}
