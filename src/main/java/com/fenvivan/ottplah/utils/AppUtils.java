/*
 * Static helpers shared by the app's screens and services: time formatting and epoch-second
 * arithmetic, HTTP and FTP connection setup, URL templating for catch-up playback, preference
 * lookups, toasts, device-type checks and foreground-service control. Most methods stand alone,
 * but some state is shared. The four date formats and the single toast field are class-wide, and
 * the three parental-control methods read and write the same "Pwd" preference. isTablet and
 * applyDialogPadding both build on isTvDevice. The two redirect loops carry the URL and the last
 * Set-Cookie value from one hop into the next request.
 */
package com.fenvivan.ottplah.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import androidx.loader.app.LoaderManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.fenvivan.ottplah.ForegroundService;
import com.fenvivan.ottplah.GroupTitles;
import com.fenvivan.ottplah.R;
import com.fenvivan.ottplah.settings.OptionsActivity;
import com.yariksoffice.lingver.Lingver;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.net.ftp.FTPClient;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings("BooleanMethodIsAlwaysInverted")
public class AppUtils {
    /**
     * The locale is fetched once when the class loads, so these formats keep that locale even if
     * the call later returns a different one. formatTime uses time24Format and time12Format;
     * getCurrentTimeString uses time24Format and time12NoAmPmFormat.
     */
    private static final SimpleDateFormat time24Format = new SimpleDateFormat("HH:mm", Lingver.getInstance().getLocale());
    private static final SimpleDateFormat time12Format = new SimpleDateFormat("hh:mm a", Lingver.getInstance().getLocale());
    private static final SimpleDateFormat time12NoAmPmFormat = new SimpleDateFormat("hh:mm", Lingver.getInstance().getLocale());
    private static final SimpleDateFormat dayDateFormat = new SimpleDateFormat("EEE d MMM", Lingver.getInstance().getLocale());
    /**
     * Holds the last toast shown by showToast or showCustomToast so the next call can cancel it,
     * which keeps at most one of this class's toasts on screen.
     */
    private static Toast toast;

    public static long getTomorrowMidnightSeconds() {
        // Adds one calendar day to today's local midnight, so a day with a daylight-saving change
        // still ends at the next local midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(getTodayMidnightSeconds() * 1000);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTimeInMillis() / 1000;
    }

    /**
     * Sends HEAD requests and follows up to ten redirects by hand. It returns the Last-Modified
     * time in epoch seconds, or 0 when that header is missing or lies within five minutes of the
     * server's Date header.
     */
    public static long getRemoteLastModified(Context context, String urlString) throws IOException {
        URL url;
        HttpURLConnection urlConnection;
        String cookies = null;
        int maxRedirects = 10;
        int redirectsCount = 0;

        long remoteTime;
        long requestTime;
        long remoteTimeSeconds;

        // The pre-increment allows exactly ten requests; if all ten are redirects, the loop ends
        // and the IOException is thrown.
        while (++redirectsCount <= maxRedirects) {
            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(15000);
            // Redirects are followed manually so that the Cookie and User-Agent headers can be set
            // on every hop.
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("HEAD");

            if (cookies != null && !cookies.isEmpty()) {
                urlConnection.setRequestProperty ("Cookie", cookies);
            }
            urlConnection.setRequestProperty("User-Agent", AppPreferences.getInstance(context).getUserAgent(2));

            // Both header times are in milliseconds, and both getters return 0 when the header is
            // absent.
            remoteTime = urlConnection.getLastModified();
            requestTime = urlConnection.getDate();
            int status = urlConnection.getResponseCode();

            // Any status other than the four redirect codes goes to default, which always returns.
            // The redirect cases fall out of the switch to the code below it.
            switch (status) {
                default:
                    urlConnection.disconnect();
                    if (remoteTime == 0) {
                        return 0;
                    }

                    remoteTimeSeconds = remoteTime / 1000;
                    // For example, a Date of 1000000000 ms and a Last-Modified of 999400000 ms
                    // differ by 600000 ms, which is more than 300000, so 999400 seconds is
                    // returned; a gap of 200000 ms would give 0.
                    long differenceMilis = requestTime - remoteTime;
                    if (differenceMilis > 300000) {
                        // More than 5 minutes
                        return remoteTimeSeconds;
                    } else {
                        // 5 minutes or less time difference; ignore it
                        return 0;
                    }

                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307:
            }
            urlConnection.disconnect();
            String location = urlConnection.getHeaderField("Location");
            if (location.startsWith("intent://")) {
                Intent intent = null;
                try {
                    intent = Intent.parseUri(location, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException exception) {
                    exception.printStackTrace();
                }
                if (intent != null) {
                    location = intent.getStringExtra("browser_fallback_url");
                }
            }
            // Only the latest Set-Cookie value is forwarded, and it replaces any cookie from an
            // earlier hop.
            cookies = urlConnection.getHeaderField("Set-Cookie");
            URL base = new URL(urlString);
            URL next = new URL(base, location);
            urlString = next.toExternalForm();
        }
        throw new IOException("Stuck in redirect loop");
    }

    /**
     * Shifts the current epoch seconds by the EPG time-shift setting in whole hours; for example,
     * a shift of -2 gives now minus 7200.
     */
    public static long getNowWithOffset() {
        int epgTimeShift = AppSettings.getEpgTimeShift();
        if (epgTimeShift == 0) {
            return getCurrentEpochSeconds();
        } else {
            return getCurrentEpochSeconds() + epgTimeShift * 60 * 60;
        }
    }

    /**
     * Uses the default calendar, so midnight is in the device's time zone.
     */
    private static long getTodayMidnightSeconds() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis() / 1000;
    }

    @SuppressWarnings("unused")
    public static int getActionBarSize(Context c){
        TypedArray styledAttributes = c.obtainStyledAttributes(new int[] {R.attr.actionBarSize});
        // Returns -1 when the theme does not resolve the attribute.
        int actionBarSize = styledAttributes.getDimensionPixelSize(0, -1);
        styledAttributes.recycle();
        return actionBarSize;
    }

    public static boolean isPlaylistUrlHidden(Context context) {
        // A null context and an unset preference both mean the URL is shown.
        if (context == null) return false;
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getBoolean("HidePlaylistUrlOnMainScreen", false);
    }

    public static void applyLocale(Context context) {
        // The app-language setting indexes LANGUAGE_CODES. A null code leaves the locale
        // untouched, "system" takes the one-argument call, and any other code is passed on.
        String languageCode = OptionsActivity.LANGUAGE_CODES.get(AppSettings.getAppLanguage());
        if (languageCode != null) {
            if (languageCode.equals("system")) {
                Lingver.getInstance().setFollowSystemLocale(context);
            } else {
                Lingver.getInstance().setLocale(context, languageCode);
            }
        }
    }

    /**
     * When a network is connected or connecting, it hands loaderId and the callbacks on and
     * returns true. Otherwise it hides the progress view, shows emptyMessageId in emptyView and
     * returns false.
     */
    public static boolean loadIfNetworkAvailable(Activity activity, Fragment fragment, int loaderId, LoaderManager.LoaderCallbacks callbacks, int progressBarId, TextView emptyView, int emptyMessageId) {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = (connMgr != null) ? connMgr.getActiveNetworkInfo() : null;
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            // When fragment is null, the activity is cast, so callers without a fragment must pass
            // an activity of that type.
            LoaderManager lm = fragment == null ? LoaderManager.getInstance((AppCompatActivity) activity) : LoaderManager.getInstance(fragment);
            lm.initLoader(loaderId, null, callbacks);
            return true;
        } else {
            View loadingIndicator;
            // If the fragment's getView() returns null, the progress view is left as it is, but the
            // empty message is still set.
            if (fragment == null) {
                loadingIndicator = activity.findViewById(progressBarId);
                loadingIndicator.setVisibility(View.GONE);
            } else if (fragment.getView() != null) {
                loadingIndicator = fragment.getView().findViewById(progressBarId);
                loadingIndicator.setVisibility(View.GONE);
            }
            emptyView.setText(emptyMessageId);
        }
        return false;
    }

    public static boolean isAlwaysFinishActivities(Context context) {
        @SuppressWarnings("deprecation")
        int value = Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
        return (value != 0);
    }

    public static boolean isAutoRotateEnabled(Context context) {
        if (context == null) return false;
        // Only the value 1 counts as enabled, and a missing setting reads as 0.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 1;
    }

    public static boolean isComplexScriptLanguage() {
        // Compares only the language part of the locale from that call against five codes, so
        // regional variants such as zh_TW also match.
        String languageCode = Lingver.getInstance().getLocale().getLanguage();
        return languageCode.equals("bn") || // bengali
                languageCode.equals("hi") || // hindi
                languageCode.equals("ja") || // japanese
                languageCode.equals("ko") || // korean
                languageCode.equals("zh"); // chinese
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only checks that an active network exists, not that it is connected, which is looser
        // than the check in loadIfNetworkAvailable.
        return (connMgr != null) && (connMgr.getActiveNetworkInfo() != null);
    }

    public static boolean isParentalControlActive(Context context) {
        // Parental control counts as off whenever playlist refactoring is disabled, regardless of
        // the stored password.
        if (!AppSettings.isPlaylistRefactoringEnabled()) return false;
        String pwd = context.getSharedPreferences("ParentalControlPwd", Context.MODE_PRIVATE).getString("Pwd", "");
        return !pwd.equals("");
    }

    public static boolean checkParentalPassword(Context context, String pwd) {
        if (context == null) return false;
        SharedPreferences pref = context.getSharedPreferences("ParentalControlPwd", Context.MODE_PRIVATE);
        String password = pref.getString("Pwd", "");
        // A plain string comparison against the stored value. When no password is saved, the
        // stored value is "", so only an empty input matches.
        return pwd.equals(password);
    }

    public static boolean isRtlLayout(Context context) {
        return context.getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean isToday(long epochSeconds) {
        // Converts seconds to milliseconds for DateUtils, which compares against today in the
        // device's time zone.
        return DateUtils.isToday(epochSeconds * 1000);
    }

    @NonNull
    public static String decapitalize(String string) {
        // Null becomes "" and blank strings are returned unchanged, so the substring below always
        // has a first character; for example, "Hello" gives "hello".
        if (string == null) string = "";
        if (string.trim().isEmpty()) return string;

        String firstChar = string.substring(0, 1).toLowerCase();
        String restString = string.substring(1);
        return firstChar + restString;
    }

    /**
     * Builds and returns a new client from an ftp URL. The two-argument connect call is used only
     * when the URL names a port. Credentials come from the URL's user info, or fall back to
     * anonymous/nobody.
     */
    public static FTPClient createFtpClient(String urlString) throws IOException {
        FTPClient ftpClient = new FTPClient();
        URL url = new URL(urlString);
        ftpClient.setAutodetectUTF8(true);
        ftpClient.setControlEncoding("UTF-8");
        if (url.getPort() == -1) {
            ftpClient.connect(url.getHost());
        } else {
            ftpClient.connect(url.getHost(), url.getPort());
        }
        ftpClient.enterLocalPassiveMode();
        if (url.getUserInfo() != null) {
            // The user info is split at its first colon; for example, "user:pa:ss" gives user
            // "user" and password "pa:ss", and "user" alone gives an empty password.
            String[] credentials = url.getUserInfo().split(":", 2);
            ftpClient.login(credentials[0], credentials.length > 1 ? credentials[1] : "");
        } else {
            ftpClient.login("anonymous", "nobody");
        }
        return ftpClient;
    }

    /**
     * The GET counterpart of the redirect loop in getRemoteLastModified, with userAgentNumber
     * choosing the User-Agent. It returns the still-open connection for the first non-redirect
     * status, so the caller reads the body and must disconnect it.
     */
    public static HttpURLConnection openConnectionFollowRedirects(Context context, String urlString, int userAgentNumber) throws IOException {
        URL url;
        HttpURLConnection urlConnection;
        String cookies = null;
        int maxRedirects = 10;
        int redirectsCount = 0;

        while (++redirectsCount <= maxRedirects) {
            url = new URL(urlString);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setReadTimeout(30000);
            urlConnection.setConnectTimeout(15000);
            urlConnection.setInstanceFollowRedirects(false);
            urlConnection.setRequestMethod("GET");

            if (cookies != null && !cookies.isEmpty()) {
                urlConnection.setRequestProperty ("Cookie", cookies);
            }
            urlConnection.setRequestProperty("User-Agent", AppPreferences.getInstance(context).getUserAgent(userAgentNumber));

            int status = urlConnection.getResponseCode();

            switch (status) {
                default:
                    // Error statuses such as 404 are also returned here, so the caller must check
                    // getResponseCode.
                    return urlConnection;


                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307:
                    urlConnection.disconnect();
                    String location = urlConnection.getHeaderField("Location");
                    if (location.startsWith("intent://")) {
                        Intent intent = null;
                        try {
                            intent = Intent.parseUri(location, Intent.URI_INTENT_SCHEME);
                        } catch (URISyntaxException exception) {
                            exception.printStackTrace();
                        }
                        if (intent != null) {
                            location = intent.getStringExtra("browser_fallback_url");
                        }
                    }
                    cookies = urlConnection.getHeaderField("Set-Cookie");
                    URL base = new URL(urlString);
                    URL next = new URL(base, location);
                    urlString = next.toExternalForm();
            }
        }
        throw new IOException("Stuck in redirect loop");
    }

    public static boolean isLandscape(Context context){
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isPortrait(Context context){
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    public static boolean shouldRebootVideoPlayer(Context context) {
        // A null context and an unset preference both default to rebooting the player.
        if (context == null) return true;
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("RebootVideoPlayer", true);
    }

    public static void requestStoragePermission(Activity activity, final int requestCode) {
        try {
            ActivityCompat.requestPermissions(
                    activity,
                    new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
                    requestCode);
        } catch (Exception e) {
            // Rethrows after printing, so the caller still sees the failure.
            e.printStackTrace();
            throw e;
        }
    }

    public static void saveParentalPassword(Context context, String password) {
        if (context == null) return;
        // Saving "" makes isParentalControlActive report false, so it has the same effect as
        // clearing the password.
        if (password == null) return;
        SharedPreferences pref = context.getSharedPreferences("ParentalControlPwd", Context.MODE_PRIVATE);
        pref.edit().putString("Pwd", password).apply();
    }

    public static boolean shouldShowClock(Context context) {
        // Defaults to showing the clock.
        if (context == null) return true;
        return context.getSharedPreferences("Settings", Context.MODE_PRIVATE).getBoolean("ShowClock", true);
    }

    @NonNull
    public static String getCurrentTimeString(Context context) {
        // Unlike formatTime, the 12-hour branch here omits the AM/PM marker.
        SimpleDateFormat timeFormatToUse = DateFormat.is24HourFormat(context) ? time24Format : time12NoAmPmFormat;
        return timeFormatToUse.format(Calendar.getInstance().getTime());
    }

    public static void showCustomToast(Activity activity, String message) {
        if (activity == null) return;
        if (message == null) return;

        final LayoutInflater inflater = activity.getLayoutInflater();
        @SuppressLint("InflateParams") final View layoutToast = inflater.inflate(R.layout.content_custom_toast_view, null);

        TextView text = layoutToast.findViewById(R.id.toast_text);
        text.setText(message);

        // Cancelling the previous toast before replacing the shared field keeps toasts from
        // queuing up.
        if (toast != null) toast.cancel();
        toast = new Toast(activity.getApplicationContext());
        toast.setView(layoutToast);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    @NonNull
    public static String formatDayDate(long epochSeconds) {
        // Converts seconds to milliseconds, formats the date, then uppercases the first character
        // of the localized day name.
        return capitalize(dayDateFormat.format(new Date(epochSeconds * 1000L)));
    }

    public static void showToast(Context context, String message, int duration) {
        if (context == null) return;
        if (message == null) return;
        if (toast != null) toast.cancel();

        toast = Toast.makeText(context, message, duration);

        // getView may return null, so the vertical centering is applied only when a default view
        // with a message TextView is present.
        if (toast.getView() != null) {
            TextView textView = toast.getView().findViewById(android.R.id.message);
            if (textView != null) {
                textView.setGravity(Gravity.CENTER_VERTICAL);
            }
        }
        toast.show();
    }

    /**
     * Tablets and TV devices get 64 dp on every side whatever paddingStyle is. On other devices,
     * style 1 gives 32 dp start/end and 64 dp top/bottom, style 2 gives the reverse, and any other
     * value leaves the padding unchanged.
     */
    public static void applyDialogPadding(Dialog dialog, int paddingStyle){
        if (dialog != null && dialog.getWindow() != null) {
            if (AppUtils.isTablet(dialog.getContext()) || AppUtils.isTvDevice(dialog.getContext())) {
                dialog.getWindow().getDecorView().setPaddingRelative(
                        DensityUtils.dpToPx(dialog.getContext(), 64),
                        DensityUtils.dpToPx(dialog.getContext(), 64),
                        DensityUtils.dpToPx(dialog.getContext(), 64),
                        DensityUtils.dpToPx(dialog.getContext(), 64)
                );
            } else {
                if (paddingStyle == 1) {
                    dialog.getWindow().getDecorView().setPaddingRelative(
                            DensityUtils.dpToPx(dialog.getContext(), 32),
                            DensityUtils.dpToPx(dialog.getContext(), 64),
                            DensityUtils.dpToPx(dialog.getContext(), 32),
                            DensityUtils.dpToPx(dialog.getContext(), 64)
                    );
                }
                if (paddingStyle == 2) {
                    dialog.getWindow().getDecorView().setPaddingRelative(
                            DensityUtils.dpToPx(dialog.getContext(), 64),
                            DensityUtils.dpToPx(dialog.getContext(), 32),
                            DensityUtils.dpToPx(dialog.getContext(), 64),
                            DensityUtils.dpToPx(dialog.getContext(), 32)
                    );
                }
            }
        }
    }

    public static void showToastOnMainThread(Context context, String message, int duration) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper lets background threads call this; the toast appears once the
        // main thread runs the task.
        handler.post(() -> AppUtils.showToast(context, message, duration));
    }

    public static long getCurrentEpochSeconds() {
        return System.currentTimeMillis() / 1000;
    }

    @NonNull
    public static String formatTime(Context context, long epochSeconds) {
        // In 12-hour mode the AM/PM marker is included, e.g. 13:05 shows as "01:05 PM" in an
        // English locale.
        return DateFormat.is24HourFormat(context) ? time24Format.format(new Date(epochSeconds * 1000L)) : time12Format.format(new Date(epochSeconds * 1000L));
    }

    public static void startForegroundService(Context context, String action) {
        // The service is started only when the lifecycle state is neither -1 nor 0. Failures from
        // startService are printed and dropped.
        int lifecycleState = LifecycleObserverHelper.getState();
        if (lifecycleState != -1 && lifecycleState != 0) {
            try {
                Intent intent = new Intent(context, ForegroundService.class);
                intent.setAction(action);
                context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static String capitalize(String string) {
        // Same handling as decapitalize but uppercasing instead; for example, "mon" gives "Mon".
        if (string == null) string = "";
        if (string.trim().isEmpty()) return string;

        String firstChar = string.substring(0, 1).toUpperCase();
        String restString = string.substring(1);
        return firstChar + restString;
    }

    public static void stopForegroundService(Context context, String action) {
        // When launch on system startup is enabled, the service is left running.
        if (AppSettings.isLaunchOnSystemStartup()) return;
        try {
            Intent intent = new Intent(context, ForegroundService.class);
            intent.setAction(action);
            context.stopService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isAmazonFireTv(Context context) {
        return  context.getPackageManager().hasSystemFeature("amazon.hardware.fire_tv");
    }

    public static String trimToEmpty(String string) {
        if (string == null) return "";
        return string.trim();
    }

    public static boolean isAndroidTv(Context context) {
        return  context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        if (context == null) return false;
        // Only SUCCESS counts as available, and a null context gives false.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isTvDevice(Context context){
        // Any one of four signals marks a TV: the isTV resource flag, the leanback feature, the
        // Fire TV feature, or the television UI mode.
        if(context.getResources().getBoolean(R.bool.isTV) || isAndroidTv(context) || AppUtils.isAmazonFireTv(context)) {
            return true;
        }
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    public static boolean isTablet(Context context) {
        if (context == null) return false;
        // TVs are excluded first, so a TV whose isTablet resource is true still returns false.
        if (isTvDevice(context)) return false; //Not for tv
        return (context.getResources().getBoolean(R.bool.isTablet)); //From resource file
    }

    public static void requestOverlayPermission(Activity activity, final int requestCode) {
        try {
            // Below Android Q nothing is started, so the result callback never fires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (Exception e) {
            e.printStackTrace();
            AppUtils.showToast(activity, activity.getString(R.string.error_something_went_wrong), Toast.LENGTH_SHORT);
        }
    }

    public static boolean hasStoragePermission(Context context) {
        // This method returns true if the permission is granted
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    //Delete old EPG files
    public static void deleteOldEpgFiles(final Context context, long millisToCheck) {
        // Scans only the top level of the directory from getFilesDirFile. A file is deleted when
        // its name contains "_epgdata" and it was last modified more than millisToCheck ago; for
        // example, 86400000 removes such files older than a day. Delete results are ignored.
        File dir = getFilesDirFile("", context);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file: files) {
                if (file.lastModified() + millisToCheck < System.currentTimeMillis()) {
                    if (file.getName().contains("_epgdata")) {
                        //noinspection ResultOfMethodCallIgnored
                        file.delete();
                    }
                }
            }
        }
    }

    @SuppressWarnings("unused")
    public static Spannable createColoredSpannable(String fullText, int start, int end, int color) {
        Spannable spannable = new SpannableString(fullText);

        // If the indices are out of range, the error is printed and the text is returned without
        // color.
        try {
            spannable.setSpan(
                    new ForegroundColorSpan(color),
                    start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        return spannable;
    }

    public static long parseEpochSeconds(SimpleDateFormat dateFormat, String dateString) {
        // Null is treated as an empty string, which fails to parse and yields 0.
        if (dateString == null) dateString = "";

        dateString = dateString.trim();

        // Append a UTC offset when the string has none
        if (dateString.length() == 14) {
            // Strings of any length other than 14 or 12 are passed to the parser unchanged.
            dateString = dateString + " +0000";
        } else
        if (dateString.length() == 12) {
            // A 12-character string gets "00" for the seconds first, so both lengths end up in the
            // same 14-characters-plus-offset shape.
            dateString = dateString + "00 +0000";
        }

        // Stays 0 when parsing throws or returns null.
        long time = 0;
        try {
            Date date = dateFormat.parse(dateString);
            if (date != null) {
                time = date.getTime() / 1000; //Convert to Epoch time (seconds)
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return time;
    }

    /**
     * Appends data to urlVal, then fills the placeholders. ${now} and ${timestamp} get the current
     * seconds, ${offset} gets now minus start, and ${duration} gets end minus start. For example,
     * start 1000, end 4600 and now 5000 give an offset of 4000 and a duration of 3600.
     */
    public static Uri buildTemplateUrl(String data, String urlVal, long start, long end) {
        urlVal = urlVal.concat(data);
        urlVal = urlVal.replace("${now}", String.valueOf(getCurrentEpochSeconds()));
        urlVal = urlVal.replace("${start}", String.valueOf(start));
        urlVal = urlVal.replace("${end}", String.valueOf(end));
        urlVal = urlVal.replace("${timestamp}", String.valueOf(getCurrentEpochSeconds()));
        urlVal = urlVal.replace("${offset}", String.valueOf(getCurrentEpochSeconds() - start));
        urlVal = urlVal.replace("${duration}", String.valueOf(end - start));

        return Uri.parse(urlVal.trim());
    }

    /**
     * Applies the same placeholders as buildTemplateUrl to url alone, with nothing appended.
     */
    public static Uri buildArchiveUrl(String url, long start, long end) {
        String data = url;

        data = data.replace("${start}", String.valueOf(start));
        data = data.replace("${now}", String.valueOf(getCurrentEpochSeconds()));
        data = data.replace("${end}", String.valueOf(end));
        data = data.replace("${timestamp}", String.valueOf(getCurrentEpochSeconds()));
        data = data.replace("${offset}", String.valueOf(getCurrentEpochSeconds() - start));
        data = data.replace("${duration}", String.valueOf(end - start));

        return Uri.parse(data.trim());
    }

    /**
     * Builds a catch-up URL from the two parts of url that the helper calls return, choosing the
     * HLS or MPEG-TS form from urlExt; any other form yields an empty Uri.
     */
    public static Uri buildTimeshiftUrl(String url, long start, long end) {
        String urlVal = FilenameUtils.getFullPath(url);
        String urlExt = FilenameUtils.getName(url);

        String suffix;

        if (urlExt.contains(".m3u8?")) {
            //hls
            suffix = urlExt.substring(urlExt.indexOf(".m3u8?"));

            // A programme that has ended gets its length in seconds, at least 1, and one still
            // running gets "now". For example, start 1000, end 4600 and suffix ".m3u8?t=x" append
            // "video-1000-3600.m3u8?t=x".
            if (end <= getCurrentEpochSeconds()) {
                long duration = end - start;
                if (duration < 1) duration = 1;
                urlVal += "video-" + start + "-" + duration + suffix;
            } else {
                urlVal += "video-" + start + "-now" + suffix;
            }

        } else if (urlExt.contains("mpegts?")) {
            //mpegts
            suffix = urlExt.replace("mpegts?", ".ts?");
            // For example, urlExt "mpegts?t=x" with start 1000 appends
            // "timeshift_abs-1000.ts?t=x".
            urlVal += "timeshift_abs-" + start + suffix;

        } else {
            urlVal = "";
        }

        return Uri.parse(urlVal.trim());
    }

    public static Uri appendUtcParams(String url, long start) {
        // The parameters open the query with "?", or follow a query the link already has with
        // "&"; lutc is the current epoch seconds.
        url += (url.contains("?") ? "&" : "?") + "utc=" + start + "&lutc=" + getCurrentEpochSeconds();
        return Uri.parse(url.trim());
    }

    public static Uri parseUri(String urlVal){
        return Uri.parse(urlVal.trim());
    }

    public static <T> Set<T> differenceOf(Set<T> setA, Set<T> setB) {
        // Copies setA so that neither input is modified; the result holds the elements of setA
        // that are absent from setB.
        Set<T> setC = new HashSet<>(setA);
        setC.removeAll(setB);
        return setC;
    }

    public static boolean isFullScreenAtStart(Context context) {
        // Gated by the same refactoring flag as parental control, so it reads false while that
        // flag is off.
        if (!AppSettings.isPlaylistRefactoringEnabled()) return false;
        SharedPreferences pref = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        return pref.getBoolean("FullScreenAtStart", false);
    }

    public static File getFilesDirFile(String fileName, Context context) {
        String state = Environment.getExternalStorageState();
        // Uses app-specific external storage when it is mounted and internal storage otherwise, so
        // the same name can point to different directories over time.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return new File(context.getExternalFilesDir(null), fileName);
        } else {
            return new File(context.getFilesDir(), fileName);
        }
    }

    public static int percentage(long part, long total) {
        // Rounds to the nearest whole percent; for example, 1 of 3 gives 33 and 2 of 3 gives 67. 0
        // of 0 gives NaN, which Math.round turns into 0.
        return Math.round((((float) part / total) * 100));
    }

    public static String resolveGroupName(Context context, String group) {
        // The two reserved ids are replaced by localized titles, and other names pass through
        // unchanged.
        if (group.equals("televizo-all")) {
            group = GroupTitles.getAllChannelsTitle(context);
        } else if (group.equals("televizo-fav")) {
            group = GroupTitles.getFavoritesTitle(context);
        }
        return group;
    }
}
