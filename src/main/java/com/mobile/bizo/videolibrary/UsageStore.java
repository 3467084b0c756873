/*
 * Persists usage counters, unlock flags, autoload choices, subscription prices and end times, and
 * retention-notification bookkeeping in one private SharedPreferences file, through static getter
 * and setter pairs that each open that file by name. Counters and accumulated time are read and
 * then rewritten as a sum, while lists of unlock times and notification ids are stored as
 * delimited strings and parsed back on each read. Pro status is one integer compared against two
 * marker values, so a permanent unlock survives later calls to the subscription setter. Reminder
 * dates are saved as yyyy-MM-dd text and compared only by year, month and day. The discount-offer
 * check is the one place that reads state from the application object instead of preferences.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.mobile.bizo.promotion.PromotionData;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Class that stores application usage-related info in preferences.
 * 
 * It deals with such things as:
 * <ul>
 * <li>Full/pro version</li>
 * <li>Version bought with subscription</li>
 * <li>Expiration date of pro version bought with subscription</li>
 * <li>Purchased content</li>
 * </ul>
 */
public class UsageStore {
    
    /**
     * Every accessor below reads and writes this one preferences file; renaming it would make all
     * stored state appear empty, because each getter would return its default.
     */
    private static final String prefsName = "UsagePreferences";
    
    private static final String processedMoviesCountKey = "processedMoviesCount";
    private static final String appLaunchCountKey = "appLaunchCount";
    private static final String menuReturnCountKey = "menuReturnCount";
    private static final String promoDialogShownKey = "promoDialogShown";
    private static final String lastProVersionReminderDateKey = "lastProVersionReminderDate";
    private static final String hdAdUnlockedKey = "hdAdUnlocked";
    private static final String watermarkAdUnlockedKey = "watermarkAdUnlocked";
    private static final String playerFeedbackClickedKey = "playerFeedbackClicked";
    private static final String examplesUnlockedKey = "examplesUnlocked";
    /**
     * The full key for an example is this prefix followed by the example id, so each id gets its
     * own boolean entry.
     */
    private static final String exampleUnlockedKeyPrefix = "exampleUnlocked_";
    private static final String removeWatermarkAdUnlockedKey = "removeWatermarkAdUnlocked";
    /**
     * Holds comma-separated millisecond times, oldest first, as written by
     * saveRemoveWatermarkUnlockTimes.
     */
    private static final String removeWatermarkUnlockTimesKey = "lastRemoveWatermarkUnlockTimes";
    private static final String autoloadProBuyHandlingNeededKey = "autoloadProBuyHandlingNeeded";
    private static final String autoloadExampleVideoIdKey = "autoloadExampleVideoId";
    private static final String autoloadVideoUriKey = "autoloadVideoUri";
    private static final String autoloadPageKey = "autoloadPage";
    private static final String fullVersionKey = "fullVersion";
    private static final String fullVersionFromSubscriptionKey = "fullVersionFromSubscription";
    private static final String fullVersionFromNewUserPromoSubscriptionKey = "fullVersionFromNewUserPromoSubscription";
    private static final String fullVersionFromPromoSubscriptionKey = "fullVersionFromPromoSubscription";
    private static final String newUserPromoSubscriptionEndTimeKey = "NewUserPromoSubscriptionEndTime";
    private static final String newUserPromoSubscriptionPriceKey = "NewUserPromoSubscriptionPrice";
    private static final String newUserPromoSubscriptionPriceMicrosKey = "NewUserPromoSubscriptionPriceMicros";
    private static final String promoSubscriptionEndTimeKey = "promoSubscriptionEndTime";
    private static final String promoSubscriptionPriceKey = "promoSubscriptionPrice";
    private static final String promoSubscriptionPriceMicrosKey = "promoSubscriptionPriceMicros";
    private static final String subscriptionPriceKey = "subscriptionPrice";
    private static final String subscriptionPriceMicrosKey = "subscriptionPriceMicros";
    private static final String subscriptionFreeTrialUsedKey = "subscriptionFreeTrialUsed";
    private static final String ffmpegDownloadedKey = "ffmpegDownloaded";
    private static final String retentionLastUpdateKey = "retentionNotificationsLastUpdate";
    private static final String retentionLastShowKey = "retentionNotificationsLastShow";
    private static final String retentionIdsShowedKey = "retentionNotificationsIdsShowed";
    private static final String retentionTimeElapsedKey = "retentionNotificationsTimeElapsed";
    
    /**
     * Joins the shown retention notification ids into one string, so an id that itself contains
     * this character would be split into two ids on read.
     */
    private static final String idSeparator = ";";
    
    /**
     * Only this value and fullVersionSubscriptionValue make isFullVersion true; the default 0 and
     * any other stored int count as no full version.
     */
    private static final int fullVersionPermanentValue = 475931349;
    /**
     * setFullVersionUnlessPermanent writes this value; unlike the permanent value, it may be
     * overwritten with 0 by later calls.
     */
    private static final int fullVersionSubscriptionValue = 612379411; // subscription
    
    /**
     * areExamplesUnlocked returns true only when the stored int equals this value.
     */
    private static final int examplesUnlockedValue = 1084218419;
    /**
     * Also used as the default when the key is absent, so initExamplesUnlocked cannot tell a
     * stored locked value from a never-initialized one.
     */
    private static final int examplesLockedValue = 32189748;
    
    private static final String dateFormatPattern = "yyyy-MM-dd";
    
    /**
     * Orders calendars by day alone and ignores the time of day, so two instants on the same local
     * date compare as equal.
     */
    private static class CalendarDateComparator implements Comparator<Calendar> {
        @Override
        public int compare(Calendar date1, Calendar date2) {
            int result;
            // Each later field is consulted only while the earlier ones match; for the same year
            // and month, day 5 against day 9 yields -4, so a negative result means date1 is the
            // earlier day.
            result = date1.get(Calendar.YEAR) != date2.get(Calendar.YEAR) ? date1.get(Calendar.YEAR) - date2.get(Calendar.YEAR) : 0;
            result = result == 0 ? date1.get(Calendar.MONTH) - date2.get(Calendar.MONTH) : result;
            result = result == 0 ? date1.get(Calendar.DAY_OF_MONTH) - date2.get(Calendar.DAY_OF_MONTH) : result;
            return result;
        }
    }

    /**
     * The reminder-date logic reads "now" through this method, so it runs in the default time zone
     * and locale of the device.
     */
    protected static Calendar getCurrentCalendar() {
        return Calendar.getInstance();
    }
    
    protected static Calendar parseDate(String dateString) throws IllegalArgumentException {
        // Starts from a current calendar only to keep its zone settings; setTime then replaces the
        // instant with local midnight of the parsed day.
        Calendar date = getCurrentCalendar();
        try { 
            DateFormat df = new SimpleDateFormat(dateFormatPattern, Locale.US);
            date.setTime(df.parse(dateString));
        } catch (Exception e) {
            Log.i("UsageManager", "dateFromString exception: " + e.getMessage());
            // Any parse failure, including a null or malformed stored string, ends here, so
            // callers must handle a null result.
            return null;
        }
        return date;
    }
    
    protected static String formatDate(Calendar date) {
        // A new formatter is built on each call instead of being shared, and Locale.US keeps the
        // digits and pattern independent of the device language.
        DateFormat df = new SimpleDateFormat(dateFormatPattern, Locale.US);
        return df.format(date.getTime());
    }
    
    /**
     * Delegates to CalendarDateComparator, so the result is negative, zero or positive by calendar
     * day.
     */
    private static int compareDates(Calendar date1, Calendar date2) {
        CalendarDateComparator comp = new CalendarDateComparator();
        return comp.compare(date1, date2);
    }
    
    /**
     * MODE_PRIVATE keeps the file readable only by this app; Android hands back the same cached
     * instance for the same name within a process.
     */
    protected static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    // ---Processed movies count---
    
    public static void incrementProcessedMoviesCount(Context context) {
        // Reads the current count through the getter, which defaults to 0, and writes it back plus
        // one, so the first call stores 1; commit blocks until the value is written.
        getPreferences(context).edit().putInt(processedMoviesCountKey, getProcessedMoviesCount(context)+1).commit();
    }
    
    public static int getProcessedMoviesCount(Context context) {
        return getPreferences(context).getInt(processedMoviesCountKey, 0);        
    }
    
    // ---App launch count---
    
    public static void incrementAppLaunchCount(Context context) {
        // Same read-then-write pattern as the processed-movies counter: a missing key counts as 0
        // and each call adds exactly one.
        getPreferences(context).edit().putInt(appLaunchCountKey, getAppLaunchCount(context)+1).commit();
    }
    
    public static int getAppLaunchCount(Context context) {
        return getPreferences(context).getInt(appLaunchCountKey, 0);        
    }
    
    // ---Menu return count----
    
    public static void incrementMenuReturnCount(Context context) {
        // Adds one to the stored count, which starts from 0 when nothing is stored yet.
        getPreferences(context).edit().putInt(menuReturnCountKey, getMenuReturnCount(context)+1).commit();
    }
    
    public static int getMenuReturnCount(Context context) {
        return getPreferences(context).getInt(menuReturnCountKey, 0);        
    }
    
    // ---Promo dialog shown---
    
    public static void setPromoDialogShown(Context context) {
        // The flag can only be set to true here; no method in this class clears it.
        getPreferences(context).edit().putBoolean(promoDialogShownKey, true).commit();
    }
    
    public static boolean isPromoDialogShown(Context context) {
        return getPreferences(context).getBoolean(promoDialogShownKey, false);
    }
    
    // ---Watermark ad unlocked---
    
    public static void setWatermarkAdUnlocked(Context context, boolean unlocked) {
        getPreferences(context).edit().putBoolean(watermarkAdUnlockedKey, unlocked).commit();
    }
    
    public static boolean isWatermarkAdUnlocked(Context context) {
        return getPreferences(context).getBoolean(watermarkAdUnlockedKey, false);
    }
    
    // ---HD ad unlocked---
    
    public static void setHdAdUnlocked(Context context, boolean unlocked) {
        getPreferences(context).edit().putBoolean(hdAdUnlockedKey, unlocked).commit();
    }
    
    public static boolean isHdAdUnlocked(Context context) {
        return getPreferences(context).getBoolean(hdAdUnlockedKey, false);
    }
    
    // ---Player Feedback clicked---
    
    public static void setPlayerFeedbackClicked(Context context, boolean clicked) {
        // Unlike the neighbouring setters, this uses apply, which updates memory at once and
        // writes to disk in the background without a return value.
        getPreferences(context).edit().putBoolean(playerFeedbackClickedKey, clicked).apply();
    }
    
    public static boolean isPlayerFeedbackClicked(Context context) {
        return getPreferences(context).getBoolean(playerFeedbackClickedKey, false);
    }
    
    // ---Remove Watermark add unlocked---
    
    public static void setRemoveWatermarkAdUnlocked(Context context, boolean unlocked) {
        getPreferences(context).edit().putBoolean(removeWatermarkAdUnlockedKey, unlocked).commit();
    }
    
    public static boolean isRemoveWatermarkAdUnlocked(Context context) {
        return getPreferences(context).getBoolean(removeWatermarkAdUnlockedKey, false);
    }

    public static LinkedHashSet<Long> getRemoveWatermarkUnlockTimes(Context context) {
        LinkedHashSet<Long> result = new LinkedHashSet<>();
        // An absent key is read as an empty string, which leads to an empty set being returned.
        String values = getPreferences(context).getString(removeWatermarkUnlockTimesKey, "");
        if(!TextUtils.isEmpty(values)) {
            // Splits on commas, the separator written by saveRemoveWatermarkUnlockTimes; entries
            // that fail Long.parseLong are skipped, so "10,x,20" yields {10, 20}.
            String[] splitted = values.split(",");
            for(String v : splitted) {
                try {
                    long timeValue = Long.parseLong(v);
                    // Adding to a LinkedHashSet drops repeated times and keeps the order in which
                    // they were stored, which addRemoveWatermarkUnlockTime relies on to find the
                    // oldest entry.
                    result.add(timeValue);
                } catch(Throwable t) {
                    // ignore
                }
            }
        }
        return result;
    }

    protected static void saveRemoveWatermarkUnlockTimes(Context context, LinkedHashSet<Long> times) {
        // A null or empty set produces an empty string, which the getter reads back as an empty
        // set.
        StringBuilder sb = new StringBuilder();
        if(times != null && !times.isEmpty()) {
            for(Long time : times) {
                sb.append(time);
                sb.append(",");
            }
            // Removes the comma appended after the last time, so {10, 20} is stored as "10,20".
            sb.deleteCharAt(sb.length() - 1);
        }
        getPreferences(context).edit().putString(removeWatermarkUnlockTimesKey, sb.toString()).commit();
    }

    // returns true if non existing time added
    public static boolean addRemoveWatermarkUnlockTime(Context context, long time, int maxSize) {
        // Loads the stored times, adds the new one and trims to maxSize before writing everything
        // back in one commit.
        LinkedHashSet<Long> times = getRemoveWatermarkUnlockTimes(context);
        // Checked before adding because add on an existing time leaves the set unchanged and keeps
        // that time in its old position rather than moving it to the end.
        boolean added = !times.contains(time);
        times.add(time);
        // Evicts from the front, which holds the oldest inserted times; with stored 1,2,3, maxSize
        // 3 and time 4, the result is 2,3,4 and the method returns true. A maxSize of 0 or less
        // empties the set.
        while(times.size() > maxSize) {
            times.remove(times.iterator().next());
        }
        saveRemoveWatermarkUnlockTimes(context, times);
        return added;
    }

    //---Pro Version reminder Date---
    
    /**
     * Sets current date as date of last pro version reminder.
     */
    public static void updateProVersionReminderDate(Context context) {
        // Stores only the day as yyyy-MM-dd text, so calls on the same day write the same value.
        getPreferences(context).edit().putString(lastProVersionReminderDateKey, formatDate(getCurrentCalendar())).commit();
    }
    
    /**
     * Checks if the date of last pro version reminder is today or later.
     */
    public static boolean isProVersionReminderDue(Context context) {
        // The absent key defaults to an empty string, and a value that does not parse makes
        // parseDate return null.
        Calendar lastDate = parseDate(getPreferences(context).getString(lastProVersionReminderDateKey, ""));
        // With no parseable stored date, the reminder is never reported as due.
        if (lastDate == null) return false;
        // True when the stored day is today or a later day; a stored day before today gives a
        // negative comparison and false.
        if (compareDates(lastDate, getCurrentCalendar()) >= 0) return true;
        return false;
    }
    
    //---Free Trial used---
    
    /**
     * Sets if free trial was ever used by user.
     */
    public static void setSubscriptionFreeTrialUsed(Context context, boolean used) {
        // Stored with apply, so the value is visible to readers in this process immediately even
        // before it reaches disk.
        getPreferences(context).edit().putBoolean(subscriptionFreeTrialUsedKey, used).apply();
    }

    /**
     * Checks if free trial was ever used by user.
     */
    public static boolean isSubscriptionFreeTrialUsed(Context context) {
        return getPreferences(context).getBoolean(subscriptionFreeTrialUsedKey, false);
    }
    
    //---Autoload---
    
    /**
     * Returns id of autoloaded example video.
     * @return example video id or null if there is no autoloaded example video
     */
    public static String getAutoloadExampleVideoId(Context context) {
        // Returns null when the key is absent, including after setAutoloadExampleVideoId was given
        // null.
        return getPreferences(context).getString(autoloadExampleVideoIdKey, null);
    }

    /**
     * Sets id of autoloaded example video.
     * @param id example video id or null if there is no autoloaded example video
     */
    public static void setAutoloadExampleVideoId(Context context, String id) {
        // Passing null to putString removes the key, so a later read returns the null default.
        getPreferences(context).edit().putString(autoloadExampleVideoIdKey, id).commit();
    }
    
    /**
     * Returns uri of selected video.
     * @return video uri or null if there is no video selected
     */
    public static Uri getAutoloadVideoUri(Context context) {
        // The Uri is kept as its string form and rebuilt with Uri.parse on each read.
        String videoUriString = getPreferences(context).getString(autoloadVideoUriKey, null);
        return videoUriString != null ? Uri.parse(videoUriString) : null;
    }

    /**
     * Sets uri of selected video.
     * @param uri video uri or null if there is no video selected
     */
    public static void setAutoloadVideoUri(Context context, Uri uri) {
        // Converting a null Uri to a null string makes putString remove the key, which is how
        // clearAutoload erases the selection.
        String uriString = uri != null?uri.toString():null;
        getPreferences(context).edit().putString(autoloadVideoUriKey, uriString).commit();
    }
    
    /**
     * Returns autoloaded page.
     * @return page or null
     */
    public static String getAutoloadPage(Context context) {
        // Returns null when no page was stored or after clearAutoload.
        return getPreferences(context).getString(autoloadPageKey, null);
    }

    /**
     * Sets autoloaded page.
     * @param page page or null
     */
    public static void setAutoloadPage(Context context, String page) {
        // A null page removes the key rather than storing an empty value.
        getPreferences(context).edit().putString(autoloadPageKey, page).commit();
    }
    
    /**
     * Checks if autoload handling after buying pro is needed.
     */
    public static boolean isAutoloadProBuyHandlingNeeded(Context context) {
        // Defaults to false when the flag was never set.
        return getPreferences(context).getBoolean(autoloadProBuyHandlingNeededKey, false);
    }

    /**
     * Sets if autoload handling after buying pro is needed.
     */
    public static void setAutoloadProBuyHandlingNeeded(Context context, boolean needed) {
        // Written with commit, so the flag is on disk before this returns.
        getPreferences(context).edit().putBoolean(autoloadProBuyHandlingNeededKey, needed).commit();
    }
    
    public static void clearAutoload(Context context) {
        // Each of the four setters commits on its own, so the four values are written one after
        // another and not as a single edit.
        setAutoloadProBuyHandlingNeeded(context, false);
        setAutoloadExampleVideoId(context, null);
        setAutoloadVideoUri(context, null);
        setAutoloadPage(context, null);
    }
    
    // ---FFmpeg downloaded---
    
    public static void setFfmpegDownloaded(Context context, boolean downloaded) {
        // Only records the flag; the default false is returned until this is called with true.
        getPreferences(context).edit().putBoolean(ffmpegDownloadedKey, downloaded).commit();
    }
    
    public static boolean isFfmpegDownloaded(Context context) {
        return getPreferences(context).getBoolean(ffmpegDownloadedKey, false);
    }
    
    // ---Retention notifications---
    
    /**
     * Returns time of last retention notifications update.
     */
    public static long getRetentionNotificationsLastUpdate(Context context) {
        // Returns 0 when no update time was ever stored, which callers see as never updated.
        return getPreferences(context).getLong(retentionLastUpdateKey, 0);
    }

    public static void setRetentionNotificationsLastUpdate(Context context, long date) {
        // Overwrites the previous time outright; no comparison with the stored value is made.
        getPreferences(context).edit().putLong(retentionLastUpdateKey, date).commit();
    }
    
    /**
     * Returns time of last retention notification show.
     */
    public static long getRetentionNotificationsLastShow(Context context) {
        // Defaults to 0 when no notification was ever recorded as shown.
        return getPreferences(context).getLong(retentionLastShowKey, 0);
    }

    public static void setRetentionNotificationsLastShow(Context context, long date) {
        // Overwrites the last show time with the given value on each call.
        getPreferences(context).edit().putLong(retentionLastShowKey, date).commit();
    }
    
    /**
     * Returns identifiers of retention notifications that were shown.
     */
    public static List<String> getRetentionNotificationsIdsShowed(Context context) {
        String text = getPreferences(context).getString(retentionIdsShowedKey, "");
        
        // Splitting the stored text on the separator yields the ids in stored order; when nothing
        // is stored, the result holds one empty-string element rather than being empty.
        String parts[] = text.split(idSeparator);
        // Wrapped in a new ArrayList because Arrays.asList returns a fixed-size list, so callers
        // can add to or remove from the result.
        List<String> result = new ArrayList<>(Arrays.asList(parts));
        
        return result;
    }
    
    public static void addRetentionNotificationsIdShowed(Context context, String id) {
        // Loading into a LinkedHashSet removes repeated ids while keeping the stored order.
        Set<String> result = new LinkedHashSet<>(getRetentionNotificationsIdsShowed(context));
        // Removing before adding moves an existing id to the end; stored "a;b;c" with id "a"
        // becomes "b;c;a".
        result.remove(id);
        result.add(id);
        
        StringBuilder sb = new StringBuilder();
        Iterator<String> iterator = result.iterator();
        while (iterator.hasNext()) {
            String s = iterator.next();
            sb.append(s);
            sb.append(idSeparator);
        }
        // Drops the trailing separator; the length check guards the case where no characters were
        // appended.
        if (sb.length() > 0) sb.deleteCharAt(sb.length()-1);
        
        getPreferences(context).edit().putString(retentionIdsShowedKey, sb.toString()).commit();
    }
    
    /**
     * Returns time for which application was running (accumulated between usages).
     */
    public static long getRetentionNotificationsTimeElapsed(Context context) {
        // Defaults to 0, so accumulation starts from zero on a fresh install.
        return getPreferences(context).getLong(retentionTimeElapsedKey, 0);
    }
    
    public static void addRetentionNotificationsTimeElapsed(Context context, long value) {
        // Reads the running total and stores the sum in one commit; a stored 5000 plus a value of
        // 2000 gives 7000, and a negative value lowers the total.
        getPreferences(context).edit().putLong(retentionTimeElapsedKey, getRetentionNotificationsTimeElapsed(context) + value).commit();
    }
    
    // --- Full version---
    
    /**
     * Checks if full version (pro or with watermark removed) is unlocked, but if it is a subscription then it could have run out. 
     */
    public static boolean isFullVersion(Context context) {
        int value = getPreferences(context).getInt(fullVersionKey, 0);
        // Either marker value counts, so a subscription marker whose subscription has ended still
        // returns true until a setter overwrites it.
        return value == fullVersionPermanentValue || value == fullVersionSubscriptionValue;
    }
    
    /**
     * @param unlessPermanent should watermark be removed and full version unlocked? 
     */
    public static void setFullVersionUnlessPermanent(Context context, boolean unlessPermanent) {
        // if there is already permanent full version do not overwrite it
        if (getPreferences(context).getInt(fullVersionKey, 0) == fullVersionPermanentValue) return;
        
        // True writes the subscription marker; false writes 0, which clears a subscription unlock
        // but is never reached when a permanent unlock is stored.
        getPreferences(context).edit().putInt(fullVersionKey, unlessPermanent ? fullVersionSubscriptionValue : 0).commit();
    }
    
    /**
     * @param permanent should watermark be removed and full version unlocked forever? 
     */
    public static void setPermanentFullVersion(Context context, boolean permanent) {
        // No early return here, so passing false writes 0 and clears a permanent or subscription
        // unlock alike.
        getPreferences(context).edit().putInt(fullVersionKey, permanent ? fullVersionPermanentValue : 0).commit();
    }
    
    // --- Full version from subscription---
    
    public static boolean isFullVersionFromSubscription(Context context) {
        // Defaults to false; this flag is stored separately from the integer marker read by
        // isFullVersion.
        return getPreferences(context).getBoolean(fullVersionFromSubscriptionKey, false);
    }
    
    public static void setFullVersionFromSubscription(Context context, boolean fullVersionFromSubscription) {
        // Stored with apply; it does not touch the full-version marker, so callers set both when
        // needed.
        getPreferences(context).edit().putBoolean(fullVersionFromSubscriptionKey, fullVersionFromSubscription).apply();
    }
    
    // --- Full version from NewUser promo subscription---
    
    public static boolean isFullVersionFromNewUserPromoSubscription(Context context) {
        // A separate boolean from the other subscription-source flags; all of them can be true at
        // once.
        return getPreferences(context).getBoolean(fullVersionFromNewUserPromoSubscriptionKey, false);
    }
    
    public static void setFullVersionFromNewUserPromoSubscription(Context context, boolean fullVersionFromNewUserPromoSubscription) {
        // Written with apply, like the other subscription-source flags.
        getPreferences(context).edit().putBoolean(fullVersionFromNewUserPromoSubscriptionKey, fullVersionFromNewUserPromoSubscription).apply();
    }
    
    // --- Full version from promo subscription---
    
    public static boolean isFullVersionFromPromoSubscription(Context context) {
        // Defaults to false when the key was never written.
        return getPreferences(context).getBoolean(fullVersionFromPromoSubscriptionKey, false);
    }
    
    public static void setFullVersionFromPromoSubscription(Context context, boolean fullVersionFromPromoSubscription) {
        // Written with apply, so the value is readable in memory at once.
        getPreferences(context).edit().putBoolean(fullVersionFromPromoSubscriptionKey, fullVersionFromPromoSubscription).apply();
    }
    
    // --Promo subscription---
    
    public static long getPromoSubscriptionEndTime(Context context) {
        // Returns an absolute time in epoch milliseconds; 0 when no promo duration was ever set.
        return getPreferences(context).getLong(promoSubscriptionEndTimeKey, 0);
    }
    
    public static void setPromoSubscriptionDuration(Context context, long duration) {
        // Turns a relative duration into an absolute end time from the current clock; with a
        // duration of 86,400,000 the promo ends one day from this call.
        long endTime = System.currentTimeMillis() + duration;
        getPreferences(context).edit().putLong(promoSubscriptionEndTimeKey, endTime).apply();
    }
    
    public static boolean isPromoSubscriptionActive(Context context) {
        // The end time itself still counts as active; the default 0 is always in the past, so an
        // unset promo is inactive.
        return System.currentTimeMillis() <= getPromoSubscriptionEndTime(context);
    }
    
    public static String getPromoSubscriptionPrice(Context context) {
        // Returns null when no price text was stored.
        return getPreferences(context).getString(promoSubscriptionPriceKey, null);
    }
    
    public static void setPromoSubscriptionPrice(Context context, String price) {
        // A null price removes the key, so the getter returns null again.
        getPreferences(context).edit().putString(promoSubscriptionPriceKey, price).apply();
    }
    
    /**
     * @return price in micro units (1 / 1,000,000 th of a unit)
     */
    public static long getPromoSubscriptionPriceMicros(Context context) {
        // Defaults to 0 when no micros price was stored.
        return getPreferences(context).getLong(promoSubscriptionPriceMicrosKey, 0);
    }
    
    /**
     * @param priceMicros price in micro units (1 / 1,000,000 th of a unit)
     */
    public static void setPromoSubscriptionPriceMicros(Context context, long priceMicros) {
        // Stored as a long; 1,990,000 micros stands for 1.99 units.
        getPreferences(context).edit().putLong(promoSubscriptionPriceMicrosKey, priceMicros).apply();
    }
    
    // --Discount offer---
    
    /**
     * Checks if the app's in-app promotion (a discounted sku) runs now.
     */
    public static boolean isDiscountOfferActive(Context context) {
        // Requires the application object to be VideoLibraryApp; any other application class makes
        // this cast throw ClassCastException.
        VideoLibraryApp app = (VideoLibraryApp) context.getApplicationContext();
        PromotionData promotion = app.getPromotionData();
        // Short-circuits: a null promotion or an inactive one returns false before the date helper
        // is consulted, and the offer ends strictly before its end date.
        return promotion != null && promotion.isActive()
                && app.getPromotionContentHelper().getCurrentDate(context).before(promotion.getEndDate());
    }
    
    // --NewUserPromo subscription---
    
    public static long getNewUserPromoSubscriptionEndTime(Context context) {
        // Epoch milliseconds; 0 when never set, which isNewUserPromoSubscriptionActive treats as
        // expired.
        return getPreferences(context).getLong(newUserPromoSubscriptionEndTimeKey, 0);
    }
    
    public static void setNewUserPromoSubscriptionDuration(Context context, long duration) {
        // The end time is measured from now, so calling again restarts the period instead of
        // extending the old one.
        long endTime = System.currentTimeMillis() + duration;
        getPreferences(context).edit().putLong(newUserPromoSubscriptionEndTimeKey, endTime).apply();
    }
    
    public static boolean isNewUserPromoSubscriptionActive(Context context) {
        // Inclusive of the end time, like isPromoSubscriptionActive.
        return System.currentTimeMillis() <= getNewUserPromoSubscriptionEndTime(context);
    }
    
    public static String getNewUserPromoSubscriptionPrice(Context context) {
        // Returns null when no price text was stored.
        return getPreferences(context).getString(newUserPromoSubscriptionPriceKey, null);
    }
    
    public static void setNewUserPromoSubscriptionPrice(Context context, String price) {
        // A null price removes the key, so the getter returns null again.
        getPreferences(context).edit().putString(newUserPromoSubscriptionPriceKey, price).apply();
    }
    
    /**
     * @return price in micro units (1 / 1,000,000 th of a unit)
     */
    public static long getNewUserPromoSubscriptionPriceMicros(Context context) {
        // Defaults to 0 when never set.
        return getPreferences(context).getLong(newUserPromoSubscriptionPriceMicrosKey, 0);
    }
    
    /**
     * @param priceMicros price in micro units (1 / 1,000,000 th of a unit)
     */
    public static void setNewUserPromoSubscriptionPriceMicros(Context context, long priceMicros) {
        // Stored with apply, matching the other price setters.
        getPreferences(context).edit().putLong(newUserPromoSubscriptionPriceMicrosKey, priceMicros).apply();
    }
    
    // subscription price
    
    public static String getSubscriptionPrice(Context context) {
        // Returns null until a price string is stored.
        return getPreferences(context).getString(subscriptionPriceKey, null);
    }
    
    public static void setSubscriptionPrice(Context context, String price) {
        // A null price removes the key rather than storing an empty value.
        getPreferences(context).edit().putString(subscriptionPriceKey, price).apply();
    }
    
    /**
     * @return price in micro units (1 / 1,000,000 th of a unit)
     */
    public static long getSubscriptionPriceMicros(Context context) {
        // Defaults to 0 when never set.
        return getPreferences(context).getLong(subscriptionPriceMicrosKey, 0);
    }
    
    /**
     * @param priceMicros price in micro units (1 / 1,000,000 th of a unit)
     */
    public static void setSubscriptionPriceMicros(Context context, long priceMicros) {
        // Stored with apply; callers read it back through getSubscriptionPriceMicros.
        getPreferences(context).edit().putLong(subscriptionPriceMicrosKey, priceMicros).apply();
    }
    
    // -----Examples
    
    /**
     * Unlocks or locks examples depending on user usage. 
     * If the examples state was already initialized then do nothing.
     */
    public static void initExamplesUnlocked(Context context) {
        // Continues only while the stored value equals the locked marker, which is also the
        // default for an absent key, so the first call decides the state.
        if (getPreferences(context).getInt(examplesUnlockedKey, examplesLockedValue) != examplesLockedValue) return;
        // users who already processed some movies get examples unlocked,
        // others get a value that is neither unlocked nor the uninitialized default
        int value = getProcessedMoviesCount(context) > 0 ? examplesUnlockedValue : 1;
        // Storing 1 when no movies were processed leaves examples locked but differs from the
        // locked marker, so later calls return early and keep that state.
        getPreferences(context).edit().putInt(examplesUnlockedKey, value).commit();
    }
    
    /**
     * Checks if examples are unlocked.
     */
    public static boolean areExamplesUnlocked(Context context) {
        // Only the exact unlocked marker counts; the locked marker, 1, or any other stored int
        // returns false.
        return getPreferences(context).getInt(examplesUnlockedKey, examplesLockedValue) == examplesUnlockedValue;
    }

    // --- Example purchases
    
    public static synchronized boolean isExampleUnlocked(Context context, String id) {
        // Class-level synchronization serializes this read with setExampleUnlocked; an id never
        // set returns false.
        return getPreferences(context).getBoolean(exampleUnlockedKeyPrefix+id, false);
    }

    public static synchronized void setExampleUnlocked(Context context, String id, boolean unlocked) {
        // Committed while holding the class lock, so the write is on disk before another
        // synchronized call can run.
        getPreferences(context).edit().putBoolean(exampleUnlockedKeyPrefix+id, unlocked).commit();
    }
}
