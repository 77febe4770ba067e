package de.bralevel.dashface.helper;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;
import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.joda.time.DateTime;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Cipher;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.R;
import de.bralevel.dashface.features.ServiceCapabilities;
import de.bralevel.dashface.models.CoreModel;
import de.bralevel.dashface.models.DataTemplateFieldModel;

/**
 * Static helpers used across the app: hashing and encryption of passwords, device and language
 * keys, dates, files and intents, images and sizes.
 */
public class Util {

    /**
     * Request code of the image editor started for signature and image fields.
     */
    public static final int DOCUMENT_IMAGE_ACTIVITY = 100;

    /**
     * Request code of the file chooser and of the external editor of binaries; both results go
     * to RootViewActivity's binary selection handler.
     */
    public static final int CHOOSE_FILE_ACTIVITY = 101;

    /**
     * Language and country of the current locale, e.g. "de-DE". Refreshed by getLanguageCountryKey(),
     * which every service request calls through getServiceLanguageKey().
     */
    public static String languageCountryKey = getLanguageCountryKey();

    private static ObjectMapper objectMapper;

    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

    // region Passwords and hashes

    /**
     * SHA-1 of the UTF-8 bytes of the password as lowercase hex; this is the pwHash the service
     * compares.
     */
    public static String SHA1(char[] password) {
        try {
            return hex(MessageDigest.getInstance("SHA-1").digest(toBytes(password)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts the password with the service's public key (Base64 of an X.509 RSA key) using
     * PKCS#1 padding. The result is Base64.
     */
    public static String RSAEncryptString(char[] password, String publicKey) {
        try {
            String key = publicKey.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(key))));
            return Base64.encodeBytes(cipher.doFinal(toBytes(password)));
        } catch (Exception e) {
            throw new IllegalStateException("Password could not be encrypted", e);
        }
    }

    public static String ByteArrayToHexString(byte[] bytes) {
        return hex(bytes).toUpperCase(Locale.ROOT);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * UTF-8 bytes of the chars without an intermediate String.
     */
    private static byte[] toBytes(char[] chars) {
        ByteBuffer buffer = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        return Arrays.copyOfRange(buffer.array(), buffer.position(), buffer.limit());
    }

    public static class MD5Checksum {

        /**
         * @param fileName an absolute path or a name in the app's files directory
         */
        public static String getMD5Checksum(String fileName) throws Exception {
            return getMD5Checksum(localFile(DashfaceApplication.getInstance(), fileName));
        }

        /**
         * MD5 of the file content as lowercase hex.
         */
        public static String getMD5Checksum(File file) throws Exception {
            MessageDigest md = MessageDigest.getInstance("MD5");
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    md.update(buffer, 0, read);
                }
            }
            return hex(md.digest());
        }
    }

    // endregion

    // region Device, language and service

    /**
     * The Android id, which is unique per device and user. Where the device has none, a random id
     * is created once and kept in the preferences.
     */
    public static String getUniqueUserDeviceId() {
        Context context = DashfaceApplication.getInstance();
        String id = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = PreferenceManager.getDefaultSharedPreferences(context).getString("uniqueDeviceId", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                PreferenceManager.getDefaultSharedPreferences(context).edit().putString("uniqueDeviceId", id).apply();
            }
        }
        return id;
    }

    /**
     * The language key sent with every request: "de", or "de-DE" for services from 6.0.0 on.
     */
    public static String getServiceLanguageKey() {
        String key = getLanguageCountryKey();
        if (CoreModel.getInstance() != null && ServiceCapabilities.supportsFeature(ServiceCapabilities.FEATURE.LanguageWithCountryKey)) {
            return key;
        }
        return Locale.getDefault().getLanguage();
    }

    public static String getLanguageCountryKey() {
        Locale locale = Locale.getDefault();
        languageCountryKey = locale.getCountry().isEmpty() ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
        return languageCountryKey;
    }

    /**
     * The locale of the system when the app started, before a user language was applied.
     */
    public static Locale getSystemLanguage() {
        return DashfaceApplication.initialLocale;
    }

    /**
     * True if version a is strictly higher than b, comparing dot-separated numbers ("3.10.0" is
     * higher than "3.4.9"). Missing segments count as 0; a non-numeric segment gives false.
     */
    public static boolean isServiceAHigherThanB(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String[] subA = a.split("\\.");
        String[] subB = b.split("\\.");
        try {
            for (int i = 0; i < Math.max(subA.length, subB.length); i++) {
                int x = i < subA.length ? Integer.parseInt(subA[i].trim()) : 0;
                int y = i < subB.length ? Integer.parseInt(subB[i].trim()) : 0;
                if (x != y) {
                    return x > y;
                }
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return false;
    }

    public static boolean IsGooglePlayServicesAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isIntentAvailable(Context context, String action) {
        return !context.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
    }

    /**
     * One mapper for all service responses.
     */
    public static synchronized ObjectMapper getObjectMapper() {
        if (objectMapper == null) {
            objectMapper = new ObjectMapper();
        }
        return objectMapper;
    }

    // endregion

    // region Dates

    /**
     * Parses the string with the format in the default locale; null if it does not match.
     */
    public static Calendar dateFromString(String dateString, String format) {
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat(format, Locale.getDefault()).parse(dateString));
            return calendar;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @param nowIfInvalid return the current time instead of null, e.g. to open a picker on an
     *                     empty field
     */
    public static Calendar dateFromString(String dateString, String format, boolean nowIfInvalid) {
        Calendar calendar = dateFromString(dateString, format);
        return calendar == null && nowIfInvalid ? Calendar.getInstance() : calendar;
    }

    /** A null calendar (an unparsable value) gives "". */
    public static String stringFromDate(Calendar calendar, String format) {
        if (calendar == null) {
            return "";
        }
        SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
        formatter.setTimeZone(calendar.getTimeZone());
        return formatter.format(calendar.getTime());
    }

    public static String stringFromDateTime(DateTime dateTime, String format) {
        return dateTime.toString(format);
    }

    /**
     * Formats epoch milliseconds in the given time zone.
     */
    public static String dateStringFromEpoch(Long epochMillis, String format, TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance(timeZone);
        calendar.setTimeInMillis(epochMillis);
        return stringFromDate(calendar, format);
    }

    /**
     * Converts between two formats; a value that does not match fromFormat is returned unchanged.
     */
    public static String transformDateString(String value, String fromFormat, String toFormat) {
        Calendar calendar = dateFromString(value, fromFormat);
        return calendar == null ? value : stringFromDate(calendar, toFormat);
    }

    /**
     * Converts a field value as the app keeps it: 19 characters are "MM/dd/yyyy HH:mm:ss", a DATE
     * is "MM/dd/yyyy" or the local date format, others the local date and time format.
     *
     * @throws ParseException if the value matches none of them
     */
    public static String transformDateString(String value, DataTemplateFieldModel field, String toFormat) throws ParseException {
        Context context = DashfaceApplication.getInstance();
        String fromFormat;
        if (value.length() == 19) {
            fromFormat = "MM/dd/yyyy HH:mm:ss";
        } else if (field.getFieldType() == DataTemplateFieldModel.FieldType.DATE) {
            fromFormat = value.contains("/") ? "MM/dd/yyyy" : context.getString(R.string.date_format);
        } else {
            fromFormat = context.getString(R.string.last_update_date_format);
        }
        Calendar calendar = dateFromString(value, fromFormat);
        if (calendar == null) {
            throw new ParseException(value, 0);
        }
        return stringFromDate(calendar, toFormat);
    }

    /**
     * A copy of the date at 00:00:00.000.
     */
    public static Calendar getTimeInvariantDateFromDate(Calendar date) {
        Calendar calendar = (Calendar) date.clone();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * @param month 0 (January) to 11
     */
    public static String nameForMonth(int month) {
        return DateFormatSymbols.getInstance().getMonths()[month];
    }

    // endregion

    // region Files and intents

    /**
     * An absolute path as it is, otherwise a name in the app's files directory.
     */
    private static File localFile(Context context, String fileName) {
        File file = new File(fileName);
        return file.isAbsolute() ? file : new File(context.getFilesDir(), fileName);
    }

    /**
     * Writes the object (Java serialization) to a file in the app's files directory.
     */
    public static void serialize(String fileName, Object object) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(localFile(DashfaceApplication.getInstance(), fileName)))) {
            out.writeObject(object);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads an object written by serialize. Null if the file is missing or unreadable, or if
     * className is given and the object is not of that class.
     */
    public static Object deserialize(Context context, String fileName, String className) {
        File file = localFile(context, fileName);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            Object object = in.readObject();
            return className == null || Class.forName(className).isInstance(object) ? object : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void deleteFile(Context context, String fileName) {
        File file = localFile(context, fileName);
        if (file.exists() && !file.delete()) {
            Log.w("dashface", "Could not delete " + file);
        }
    }

    /**
     * Writes Base64 data, as the service sends binaries, to a file in the app's files directory.
     * Null if the file could not be written.
     */
    public static Uri saveFile(String fileName, String base64Data) {
        File file = localFile(DashfaceApplication.getInstance(), fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(Base64.decode(base64Data));
        } catch (IOException e) {
            e.printStackTrace();
            if (file.exists() && !file.delete()) {
                Log.w("dashface", "Could not delete " + file);
            }
            return null;
        }
        return Uri.fromFile(file);
    }

    public static DownloadManager getDownloadManagerInstance() {
        return (DownloadManager) DashfaceApplication.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Enqueues a download into the app's external Downloads folder.
     *
     * @param showNotification whether the system shows the download; background loads run hidden
     * @return the DownloadManager id
     */
    public static long downloadFile(Context context, String url, String title, String fileName, boolean showNotification) {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(title);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fileName);
        request.setNotificationVisibility(showNotification ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED : DownloadManager.Request.VISIBILITY_HIDDEN);
        return getDownloadManagerInstance().enqueue(request);
    }

    /**
     * Content Uri of the file through the app's FileProvider.
     */
    private static Uri contentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getString(R.string.contentAuthorityFileProvider), file);
    }

    private static String mimeType(File file) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()).toLowerCase(Locale.ROOT));
        return type != null ? type : "*/*";
    }

    /**
     * Lets the user pick an app that shows the file.
     */
    public static void openFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri(context, file), mimeType(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(context, intent);
    }

    /**
     * Opens the file in an editing app. The result comes back as CHOOSE_FILE_ACTIVITY, which lets
     * the binary row check the file for changes.
     */
    public static void openFileEditable(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_EDIT);
        intent.setDataAndType(contentUri(context, file), mimeType(file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        try {
            ((Activity) context).startActivityForResult(intent, CHOOSE_FILE_ACTIVITY);
        } catch (ActivityNotFoundException e) {
            Log.w("dashface", "No app to edit " + file.getName());
        }
    }

    /**
     * Lets the user send the file with another app.
     */
    public static void shareFile(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType(file));
        intent.putExtra(Intent.EXTRA_STREAM, contentUri(context, file));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(context, intent);
    }

    private static void startChooser(Context context, Intent intent) {
        Intent chooser = Intent.createChooser(intent, null);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(chooser);
    }

    // endregion

    // region Images and sizes

    /**
     * Loads an image through ImageLoader (cache file "icon_<reference>.png", then the URL); the
     * settings icon if nothing was found.
     */
    public static Drawable getImage(String url, String reference) {
        return getImage(url, reference, true);
    }

    public static Drawable getImage(String url, String reference, boolean returnDefault) {
        return new ImageLoader().getImageSync(url, reference, returnDefault);
    }

    /**
     * The image of the URL scaled to the given size, or null.
     */
    public static Bitmap getBitmapFromUrl(String url, String reference, int width, int height) {
        Drawable drawable = getImage(url, reference, false);
        if (!(drawable instanceof BitmapDrawable) || ((BitmapDrawable) drawable).getBitmap() == null) {
            return null;
        }
        return Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), width, height, true);
    }

    /**
     * The largest power of 2 that keeps both sides at least at the requested size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        while ((options.outHeight / (inSampleSize * 2)) >= reqHeight && (options.outWidth / (inSampleSize * 2)) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * "RRGGBB" or "AARRGGBB", with or without "#"; 0 (transparent) for null or invalid text.
     */
    public static int colorFromHexColor(String hex) {
        if (hex == null) {
            return 0;
        }
        String s = hex.trim().replace("#", "");
        try {
            return (int) Long.parseLong(s.length() == 6 ? "FF" + s : s, 16);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static float convertDpToPixel(int dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }

    public static int dpToPx(int dp, Context context) {
        return Math.round(convertDpToPixel(dp, context));
    }

    public static int dipToPx(Context context, int dip) {
        return dpToPx(dip, context);
    }

    // endregion

    // region Strings and maps

    /**
     * Replaces every occurrence in place; a null value (a view without a script for an event, a
     * field without a value) replaces it with nothing.
     */
    public static void replaceAll(StringBuilder builder, String from, String to) {
        if (to == null) {
            to = "";
        }
        int index = builder.indexOf(from);
        while (index != -1) {
            builder.replace(index, index + from.length(), to);
            index = builder.indexOf(from, index + to.length());
        }
    }

    public static String encodeXMLEntities(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /**
     * Random letters, usable as an SQL table name.
     */
    public static String generateString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * An integer or decimal number such as "-12" or "3,5".
     */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("-?\\d+([.,]\\d+)?");
    }

    /**
     * The first key whose value is the given one, or null.
     */
    public static Object getKeyFromValue(Map<?, ?> map, Object value) {
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (value == entry.getValue() || (value != null && value.equals(entry.getValue()))) {
                return entry.getKey();
            }
        }
        return null;
    }

    // endregion
}
