/*
 * A mutable record of one recorded call as the service stores it and the lists show it. The
 * constructor fills the stored columns, while the row id and the contact name are set afterwards.
 * The public isNew and selected flags belong to the list's own state and aren't part of the
 * constructor.
 */
package com.dallavan.callrecorder.model;

import android.text.TextUtils;

/**
 * One recorded call: a row of the calls table, plus the name found in the phone's contacts and
 * the list's own flags.
 */
public class CallRecord {
    /**
     * Stays 0 until setId gives it the row's id.
     */
    private int id;
    private String phoneNumber;
    private String peopleName;
    /**
     * 1 for incoming and 2 for outgoing, as CallRecorderService defines them.
     */
    private int type;
    /**
     * Start time in milliseconds since the epoch; the service passes System.currentTimeMillis()
     * taken when capture began.
     */
    private long callAt;
    private String note;
    private boolean favorite;
    private String filePath;
    /**
     * Length in milliseconds, worked out by the service from the sample count.
     */
    private long fileDuration;
    /**
     * The start day as "yyyyMMdd" text, used to group rows by day.
     */
    private String createDay;
    /**
     * Not set by the constructor, so it stays null until setContactName is called.
     */
    private String contactName;

    public boolean isNew;
    public boolean selected;

    public CallRecord() {
    }

    public CallRecord(String phoneNumber, String peopleName, int type, long callAt, String note,
                      boolean favorite, String filePath, long fileDuration, String createDay) {
        this.phoneNumber = phoneNumber;
        this.peopleName = peopleName;
        this.type = type;
        this.callAt = callAt;
        this.note = note;
        this.favorite = favorite;
        this.filePath = filePath;
        this.fileDuration = fileDuration;
        this.createDay = createDay;
    }

    /**
     * The list row's title: the name the user gave, else the contact's name.
     */
    public String getName() {
        // Null and "" both count as no given name. The contact's name may itself be null, and then
        // so is the title.
        return TextUtils.isEmpty(peopleName) ? contactName : peopleName;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getPeopleName() {
        return peopleName;
    }

    public void setPeopleName(String peopleName) {
        this.peopleName = peopleName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public long getCallAt() {
        return callAt;
    }

    public void setCallAt(long callAt) {
        this.callAt = callAt;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileDuration() {
        return fileDuration;
    }

    public void setFileDuration(long fileDuration) {
        this.fileDuration = fileDuration;
    }

    public String getCreateDay() {
        return createDay;
    }

    public void setCreateDay(String createDay) {
        this.createDay = createDay;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }
}
