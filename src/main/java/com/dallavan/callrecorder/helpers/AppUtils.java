/*
 * Static helpers the rest of the app shares. They give access to three preference stores: the
 * default settings, and contact names and photo URIs keyed by phone number. Contact lookups go
 * through the contacts provider and give null or an empty list when permission is missing, nothing
 * matches or the query fails. Other helpers format playback time and progress, open store and mail
 * screens with fallbacks, resolve the recording folder and normalise phone numbers by country.
 */
package com.dallavan.callrecorder.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dallavan.callrecorder.model.ContactEntry;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppUtils {
    /**
     * Request code sent with the GET_ACCOUNTS request below, so the permission result can be
     * matched to it.
     */
    public static final int REQUEST_ACCOUNT_PERMISSION = 2;

    /**
     * The app's settings, the played ids and the store location live here.
     */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Contact names keyed by phone number.
     */
    public static SharedPreferences getNamePrefs(Context context) {
        return context.getSharedPreferences("contact_names", Context.MODE_PRIVATE);
    }

    /**
     * Contact photo URIs keyed by phone number.
     */
    public static SharedPreferences getPhotoPreferences(Context context) {
        return context.getSharedPreferences("contact_photos", Context.MODE_PRIVATE);
    }

    /**
     * Folds accents to plain letters ("Đặng Hà" gives "Dang Ha"), so search finds a name typed
     * without them.
     */
    public static String transliterate(String name) {
        if (name == null) {
            return null;
        }
        // NFD splits an accented letter into its base letter plus combining marks, and \p{M}
        // removes the marks, so "é" becomes "e". "đ" and "Đ" don't decompose this way, so the next
        // line maps them by hand.
        String folded = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return folded.replace('đ', 'd').replace('Đ', 'D');
    }

    /**
     * Gives the display name of the first contact matching the number, or null when there is no
     * context, no number, no READ_CONTACTS permission, no match, or the query throws.
     */
    public static String getContactName(Context context, String number) {
        if (context == null || TextUtils.isEmpty(number)
                || ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        // The number is encoded because it becomes a path segment, where characters such as "+" or
        // "#" would otherwise be misread.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        // Try-with-resources closes the cursor, and it also accepts a null cursor, which the check
        // below handles.
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            Logger.error("getContactName: " + e);
        }
        return null;
    }

    /**
     * "mm:ss", or "h:mm:ss" from an hour on.
     */
    public static String formatDuration(long millis) {
        // Worked example: 3 725 000 ms is 3725 s, which gives hours 1, minutes 3725 / 60 % 60 = 2
        // and seconds 5, so "1:02:05". Below an hour the minutes aren't wrapped, so the longest
        // value is "59:59".
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The share of total that current is, in percent, for the seek bar.
     */
    public static int calculateProgress(long current, long total) {
        // A zero or negative total gives 0 rather than dividing by zero. Otherwise 30 000 of 120
        // 000 gives 25.
        if (total <= 0) {
            return 0;
        }
        return (int) (current * 100 / total);
    }

    public static boolean isAppInstalled(String packageName, PackageManager packageManager) {
        try {
            // getPackageInfo throws NameNotFoundException when the package isn't installed, and
            // that is the only way false comes back. Flags 0 ask for no extra details.
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void openStorePage(Context context, String packageName) {
        try {
            // The market: link opens the store app. When no activity handles it, the same page
            // opens as a web address.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * The "store_path" setting, else CallRecorder on the external storage; made if missing.
     */
    public static String getRecordFolder(Context context) {
        String path = getPreferences(context).getString("store_path", null);
        // An empty stored path counts as unset, the same as a missing one.
        if (TextUtils.isEmpty(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "CallRecorder";
        }
        File folder = new File(path);
        if (!folder.exists()) {
            //noinspection ResultOfMethodCallIgnored
            folder.mkdirs();
        }
        return path;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service or no active network both give false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The account permission that the Drive upload needs.
     */
    public static boolean checkPermissions(Activity activity) {
        // Only checks the permission. requestPermissions below asks for it, tagged with
        // REQUEST_ACCOUNT_PERMISSION.
        return ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_ACCOUNT_PERMISSION);
    }

    public static void sendEmail(Activity activity, String subject, String address) {
        // ACTION_SENDTO with a mailto: URI limits the chooser to mail apps. If no app can take it,
        // the failure is logged, not thrown.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        try {
            activity.startActivity(Intent.createChooser(intent, subject));
        } catch (ActivityNotFoundException e) {
            Logger.error("sendEmail: " + e);
        }
    }

    /**
     * The phone's contacts with name, number and photo, leaving out the numbers already in the
     * list stored under listType.
     */
    public static List<ContactEntry> loadContacts(Context context, String listType) {
        List<ContactEntry> contacts = new ArrayList<>();
        // The stored list is framed by ";", as in ";0901;0902;". The default ";" keeps the framed
        // lookup below working on an empty list. Each kept number is appended, so a number held by
        // several contacts appears once: with ";0901;", rows "090 1", "0902" and "0902" yield only
        // one "0902".
        String listed = getPreferences(context).getString(listType, ";");
        try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.NUMBER,
                        ContactsContract.CommonDataKinds.Phone.PHOTO_URI}, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String number = cursor.getString(1);
                if (TextUtils.isEmpty(number)) {
                    continue;
                }
                // Only spaces and dashes are stripped, so "090-1 23" becomes "090123", while
                // brackets stay.
                number = number.replaceAll("[\\s-]", "");
                if (listed.contains(";" + number + ";")) {
                    continue;
                }
                listed += number + ";";
                ContactEntry entry = new ContactEntry(number, cursor.getString(0));
                entry.photoUri = cursor.getString(2);
                contacts.add(entry);
            }
        } catch (Exception e) {
            // On a failure the contacts gathered so far are still returned.
            Logger.error("loadContacts: " + e);
        }
        return contacts;
    }

    public static String getCountryCode(Activity activity) {
        TelephonyManager manager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Uses the SIM's country first, then the default locale's country. The result is
        // upper-cased, such as "VN".
        String country = manager == null ? null : manager.getSimCountryIso();
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.US);
    }

    /**
     * The number in E.164 form ("+84 90-123" gives "+8490123"), or as given when it can't be read.
     */
    public static String formatNumber(String number, String countryCode) {
        // formatNumberToE164 returns null when the number can't be read for that country.
        // normalizeNumber then drops the separators, so "090-123" gives "090123".
        String formatted = PhoneNumberUtils.formatNumberToE164(number, countryCode);
        return formatted == null ? PhoneNumberUtils.normalizeNumber(number) : formatted;
    }
}
