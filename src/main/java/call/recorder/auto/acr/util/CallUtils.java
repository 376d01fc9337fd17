package call.recorder.auto.acr.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import call.recorder.auto.acr.R;
import call.recorder.auto.acr.model.Contact;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CallUtils {

    // Placeholder colours of people without a photo, one per colour code.
    private static final int[] PEOPLE_COLORS = {R.color.people_1, R.color.people_2, R.color.people_3,
            R.color.people_4, R.color.people_5, R.color.people_6};

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Names chosen for phone numbers, keyed by number.
     */
    public static SharedPreferences getNameStore(Context context) {
        return context.getSharedPreferences("contact_names", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getContactNamePreferences(Context context) {
        return getNameStore(context);
    }

    /**
     * Photo URIs of contacts, keyed by number.
     */
    public static SharedPreferences getContactPhotoPreferences(Context context) {
        return context.getSharedPreferences("contact_photos", Context.MODE_PRIVATE);
    }

    /**
     * The name without accents, so that a search typed without them finds it: "Nguyễn" gives
     * "Nguyen".
     */
    public static String getPeopleNameEn(String peopleName) {
        if (peopleName == null) {
            return null;
        }
        return Normalizer.normalize(peopleName, Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replace('đ', 'd').replace('Đ', 'D');
    }

    private static int getColorCode(String phoneNumber) {
        return phoneNumber == null ? 0 : Math.abs(phoneNumber.hashCode() % PEOPLE_COLORS.length);
    }

    /**
     * The placeholder colour of a number, the same one each time.
     */
    public static int getColor(Context context, String phoneNumber) {
        return resolveColor(context, getColorCode(phoneNumber));
    }

    public static int resolveColor(Context context, int colorCode) {
        return ContextCompat.getColor(context, PEOPLE_COLORS[colorCode % PEOPLE_COLORS.length]);
    }

    /**
     * Milliseconds as mm:ss, or h:mm:ss from one hour on.
     */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The seek bar's position, in percent of the record.
     */
    public static int getProgressPercentage(long currentDuration, long totalDuration) {
        return totalDuration <= 0 ? 0 : (int) (currentDuration * 100 / totalDuration);
    }

    /**
     * The time in milliseconds at a seek bar position given in percent.
     */
    public static int progressToTime(int progress, int totalDuration) {
        return (int) ((long) progress * totalDuration / 100);
    }

    /**
     * The centred square of a photo, for a round profile image.
     */
    public static Bitmap prepareProfileBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2,
                size, size);
    }

    /**
     * One contact per phone number of the contacts provider. A number without a name takes the
     * number as its name.
     */
    public static List<Contact> getContacts(Context context) {
        List<Contact> contacts = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(Phone.CONTENT_URI,
                new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI}, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                Contact contact = new Contact();
                contact.phoneNumber = cursor.getString(1);
                contact.peopleName = TextUtils.isEmpty(cursor.getString(0)) ? contact.phoneNumber : cursor.getString(0);
                contact.photoUri = cursor.getString(2);
                contact.colorCode = getColorCode(contact.phoneNumber);
                contacts.add(contact);
            }
            cursor.close();
        }
        return contacts;
    }
}
