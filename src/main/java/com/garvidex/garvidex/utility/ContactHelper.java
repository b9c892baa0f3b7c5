package com.garvidex.garvidex.utility;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.ArrayList;

/**
 * Lookups in the phone's contacts and contact groups. They need the READ_CONTACTS permission.
 */
public class ContactHelper {

    /**
     * A member of a contact group.
     */
    public static class ContactGroupEntry {
        public String name;
    }

    /**
     * A contact's display name and photo (the photo URI is null when it has none).
     */
    public static class ContactInfo {
        public String name;
        public String photoUri;
    }

    private final Context context;

    public ContactHelper(Context context) {
        this.context = context;
    }

    /**
     * The id of the contact with this phone number, or -1 when no contact has it.
     */
    public long getContactId(String phoneNumber) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup._ID}, null, null, null);
        long contactId = -1;
        if (cursor != null) {
            if (cursor.moveToFirst())
                contactId = cursor.getLong(0);
            cursor.close();
        }
        return contactId;
    }

    /**
     * The contact's own ringtone, or null when the contact has none or does not exist.
     */
    public Uri getRingtoneUri(String contactId) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE},
                ContactsContract.Contacts._ID + " = ?", new String[]{contactId}, null);
        Uri ringtone = null;
        if (cursor != null) {
            if (cursor.moveToFirst() && cursor.getString(0) != null)
                ringtone = Uri.parse(cursor.getString(0));
            cursor.close();
        }
        return ringtone;
    }

    /**
     * The members of a contact group, by name; null when the contacts cannot be read.
     */
    public ArrayList<ContactGroupEntry> getGroupContacts(Long groupId) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.DISPLAY_NAME},
                ContactsContract.Data.MIMETYPE + " = ? AND "
                        + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?",
                new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, String.valueOf(groupId)},
                ContactsContract.Data.DISPLAY_NAME);
        if (cursor == null)
            return null;
        ArrayList<ContactGroupEntry> members = new ArrayList<>();
        while (cursor.moveToNext()) {
            ContactGroupEntry member = new ContactGroupEntry();
            member.name = cursor.getString(0);
            members.add(member);
        }
        cursor.close();
        return members;
    }

    /**
     * The title of a contact group, or null when there is no such group.
     */
    public String getGroupName(String groupId) {
        Cursor cursor = context.getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups.TITLE},
                ContactsContract.Groups._ID + " = ?", new String[]{groupId}, null);
        String title = null;
        if (cursor != null) {
            if (cursor.moveToFirst())
                title = cursor.getString(0);
            cursor.close();
        }
        return title;
    }

    /**
     * The contact with this id: one entry, or none when there is no such contact.
     */
    public ArrayList<ContactInfo> getContactInfo(String contactId) {
        ArrayList<ContactInfo> contacts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI},
                ContactsContract.Contacts._ID + " = ?", new String[]{contactId}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ContactInfo contact = new ContactInfo();
                contact.name = cursor.getString(0);
                contact.photoUri = cursor.getString(1);
                contacts.add(contact);
            }
            cursor.close();
        }
        return contacts;
    }
}
