package com.dallavan.callrecorder.model;

/**
 * A phone number with its contact's name and photo, as the number lists and the contact picker
 * show it.
 */
public class ContactEntry implements Comparable<ContactEntry> {
    public String name;
    public String phoneNumber;
    public String photoUri;
    public boolean selected;

    /**
     * A missing name becomes the number, which the adapter shows once.
     */
    public ContactEntry(String phoneNumber, String name) {
        this.phoneNumber = phoneNumber;
        this.name = name == null ? phoneNumber : name;
    }

    @Override
    public int compareTo(ContactEntry other) {
        // Orders by name, ignoring case. The constructor never leaves name null, but the public
        // field can be reassigned.
        return name.compareToIgnoreCase(other.name);
    }
}
