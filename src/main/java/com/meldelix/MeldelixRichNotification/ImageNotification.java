/*
 * Downloads a pair of localized images for a rich notification on a background thread, then posts
 * the notification on the UI thread. The constructor stores the text, intent, channel, image key
 * and notification id. doInBackground builds image URLs from the "S3AssetURL" string resource, the
 * image key and a device-language suffix. If a download fails it tries English images on the
 * server, then bundled drawables, and leaves the results in two bitmap fields. onPostExecute
 * passes them to the static onNotifImageDownloaded, which uses custom image layouts only when both
 * bitmaps exist and plain title and text otherwise.
 */
package com.meldelix.MeldelixRichNotification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * The task takes no parameters and produces no result value; it must be started with execute() so
 * that doInBackground runs before onPostExecute and the bitmap fields are filled when they are
 * read.
 */
public class ImageNotification extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "ImageDownloader";

    private static final String COLLAPSED_MODIFIER = "_collapsed_";
    private static final String EXPANDED_MODIFIER = "_expanded_";
    private static final String FILE_EXTENSION = ".png";

    /**
     * Written only in doInBackground and read in onPostExecute; either stays null when no download
     * or drawable lookup produced an image.
     */
    private Bitmap collapsedImage;
    private Bitmap expandedImage;

    private Context context;
    private Intent notificationIntent;
    private String titleText;
    private String contentText;
    private String channel;
    private String richImageKey;
    private int notifId;

    /**
     * Suffix used for the server fall-back, independent of the device locale.
     */
    private static final String ENGLISH_MODIFIER = "en";

    /**
     * Only stores its arguments; no network or notification work happens until the task is
     * executed.
     */
    public ImageNotification(String chan, Context thisContext, Intent thisNotifIntent, String thisTitleText, String thisContentText, String thisRichKey, int notifyID)
    {
        channel = chan;
        context = thisContext;
        notificationIntent = thisNotifIntent;
        titleText = thisTitleText;
        contentText = thisContentText;
        richImageKey = thisRichKey;
        notifId = notifyID;
        Log.d(TAG, "downloadNotificationImage");

    }

    @Override
    protected Void doInBackground(Void... nothing)
    {

        Log.d(TAG, "doInBackground");

        // Empty defaults are replaced before use; if the base URL cannot be read, the method
        // returns with both images still null, so a text-only notification is posted.
        String baseURL = "";
        String collapsedURL = "";
        String expandedURL = "";

        try
        {
            // getIdentifier returns 0 when the app has no string named "S3AssetURL", and
            // getString(0) then throws, which lands in the catch below.
            int assetID = context.getResources().getIdentifier("S3AssetURL", "string", context.getPackageName());
            baseURL = context.getString(assetID);
        }
        catch (Exception ex)
        {
            Log.d(TAG, "Could not get S3 base asset path in resources");
            ex.printStackTrace();
            return null;
        }
        // handle dialect level match
        String lang = GetDeviceLanguageSuffix(Locale.getDefault().toString());


        // For a base value B, key "sale" and suffix "de", this gives B/sale/sale_collapsed_de.png;
        // the expanded URL differs only in "_expanded_".
        collapsedURL = baseURL + "/" + richImageKey + "/" + richImageKey + COLLAPSED_MODIFIER + lang + FILE_EXTENSION;
        expandedURL = baseURL + "/" + richImageKey + "/" + richImageKey + EXPANDED_MODIFIER + lang + FILE_EXTENSION;

        // Try to get image from the server
        HttpURLConnection conn = null;
        try
        {
            URL collapsedFile = new URL(collapsedURL);
            URL expandedFile = new URL(expandedURL);

            // The single conn variable is reused for both requests so the catch can disconnect
            // whichever one was open when an exception was thrown.
            conn = (HttpURLConnection) collapsedFile.openConnection();
            conn.setDoInput(true);
            conn.connect();
            // For an error status such as 404, HttpURLConnection throws an IOException here, which
            // is what sends control to the English fall-back.
            InputStream urlInputStream = conn.getInputStream();
            // decodeStream returns null instead of throwing when the bytes are not a decodable
            // image, so that case does not trigger any fall-back and ends in a text-only
            // notification.
            collapsedImage = BitmapFactory.decodeStream(urlInputStream);
            urlInputStream.close();
            conn.disconnect();

            conn = (HttpURLConnection) expandedFile.openConnection();
            conn.setDoInput(true);
            conn.connect();
            urlInputStream = conn.getInputStream();
            expandedImage = BitmapFactory.decodeStream(urlInputStream);
            urlInputStream.close();
            conn.disconnect();
        }
        catch (IOException ex)
        {
            // Releases the connection whose request failed.
            if (conn != null)
            {
                conn.disconnect();
            }
            // Reached when either localized request fails; both images are fetched again, so a
            // collapsed image that already decoded is replaced by the English one.
            Log.d(TAG, "Non Localized fall-back");
            ex.printStackTrace();

            // Fall back to the English images on the server
            try
            {
                collapsedURL = baseURL + "/" + richImageKey + "/" + richImageKey + COLLAPSED_MODIFIER + ENGLISH_MODIFIER + FILE_EXTENSION;
                expandedURL = baseURL + "/" + richImageKey + "/" + richImageKey + EXPANDED_MODIFIER + ENGLISH_MODIFIER + FILE_EXTENSION;

                URL collapsedFile = new URL(collapsedURL);
                URL expandedFile = new URL(expandedURL);

                conn = (HttpURLConnection) collapsedFile.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream urlInputStream = conn.getInputStream();
                collapsedImage = BitmapFactory.decodeStream(urlInputStream);
                urlInputStream.close();
                conn.disconnect();

                conn = (HttpURLConnection) expandedFile.openConnection();
                conn.setDoInput(true);
                conn.connect();
                urlInputStream = conn.getInputStream();
                expandedImage = BitmapFactory.decodeStream(urlInputStream);
                urlInputStream.close();
                conn.disconnect();

            }
            catch (IOException ex2)
            {
                if (conn != null)
                {
                    conn.disconnect();
                }
                Log.d(TAG, "Local file fall-back");
                ex2.printStackTrace();

                // Try to get resource file
                try
                {
                    Resources res = context.getResources();
                    // The bundled drawable names use the device suffix, not English, e.g.
                    // "sale_collapsed_de"; getIdentifier returns 0 when no such drawable exists.
                    int collapsedResID = res.getIdentifier(richImageKey + COLLAPSED_MODIFIER + lang, "drawable", context.getPackageName());
                    int expandedResID = res.getIdentifier(richImageKey + EXPANDED_MODIFIER + lang, "drawable", context.getPackageName());
                    collapsedImage = BitmapFactory.decodeResource(context.getResources(), collapsedResID);
                    expandedImage = BitmapFactory.decodeResource(context.getResources(), expandedResID);

                }
                catch (Exception ex3)
                {
                    ex3.printStackTrace();
                }
            }
        }
        // Results travel through the fields, not the return value.
        return null;
    }

    @Override
    protected void onPostExecute(Void v)
    {
        Log.d(TAG, "onPostExecute");
        // AsyncTask runs this on the UI thread once doInBackground has returned.
        onNotifImageDownloaded(channel, context, notificationIntent, titleText, contentText, notifId, collapsedImage, expandedImage);
    }

    /**
     * Posts the notification, using the custom image layouts when both images are available
     * and plain title and text otherwise.
     */
    static void onNotifImageDownloaded(String channel, Context cntx, Intent notificationIntent, String nTitle, String nMessage, int notifId, Bitmap pCollapsedImage, Bitmap pExpandedImage) {
        NotificationManager notificationManager = (NotificationManager) cntx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            NotificationCompat.Builder builder = constructImmediateNotification(channel, cntx, notificationIntent, notifId);

            // A custom layout is used only when both bitmaps are present; one missing image makes
            // the whole notification fall back to text.
            if (pCollapsedImage != null && pExpandedImage != null)
            {
                // Inflate the collapsed layout
                RemoteViews mainNotif = new RemoteViews(cntx.getPackageName(), cntx.getResources().getIdentifier("notification", "layout", cntx.getPackageName()));
                // The layout and view ids are looked up by name at run time, so the app must
                // provide a "notification" layout containing a "notification_image" view.
                mainNotif.setImageViewBitmap(cntx.getResources().getIdentifier("notification_image", "id", cntx.getPackageName()), pCollapsedImage);
                // The same "app_icon" drawable that constructImmediateNotification uses for the
                // large icon is shown inside the collapsed layout.
                int notifIcon = cntx.getResources().getIdentifier("app_icon", "drawable", cntx.getPackageName());
                mainNotif.setImageViewResource(cntx.getResources().getIdentifier("notification_icon", "id", cntx.getPackageName()), notifIcon);

                // Set the image here
                builder.setCustomContentView(mainNotif);

                // Inflate the expanded layout
                if (pExpandedImage != null)
                {
                    String expandedLayoutName = "";
                    String expandedImageView = "";
                    // This is integer division: 1024x512 gives 2 and picks the _200 layout, while
                    // 1024x600 gives 1 and 500x600 gives 0, and both of these pick the _100
                    // layout.
                    if(pExpandedImage.getWidth()/pExpandedImage.getHeight() == 2) {
                        expandedLayoutName = "notification_expanded_200";
                        expandedImageView = "notification_expanded_image_200";
                    }
                    else {
                        expandedLayoutName = "notification_expanded_100";
                        expandedImageView = "notification_expanded_image_100";
                    }
                    RemoteViews expandedNotif = new RemoteViews(cntx.getPackageName(), cntx.getResources().getIdentifier(expandedLayoutName, "layout", cntx.getPackageName()));
                    expandedNotif.setImageViewBitmap(cntx.getResources().getIdentifier(expandedImageView, "id", cntx.getPackageName()), pExpandedImage);
                    builder.setCustomBigContentView(expandedNotif);
                }
            }
            else
            {
                // Something is wrong with the images. Use the text.
                builder.setContentText(nMessage);
                builder.setContentTitle(nTitle);
            }

            try {
                // Posting with an id already shown replaces that notification; failures from build
                // or notify are logged rather than thrown.
                notificationManager.notify(notifId, builder.build());
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Exception caught adding notification: " + ex.getMessage());
            }
        }
    }

    /**
     * Builds the parts shared by the image and text variants: icons, tap intent, auto-cancel and
     * sound; the caller adds the content.
     */
    private static NotificationCompat.Builder constructImmediateNotification(String channel, Context cntx, Intent notificationIntent, int notifId) {
        Log.v(TAG, "Constructing new text notification.");
        NotificationCompat.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // required for API levels 26+.
            builder = new NotificationCompat.Builder(cntx, channel);
        }
        else
        {
            builder = new NotificationCompat.Builder(cntx);
        }

        // Set the small icon always.
        builder.setSmallIcon(cntx.getResources().getIdentifier("notification_icon", "drawable", cntx.getPackageName()));

        // Set the large icon if it is provided in the resources with name app_icon
        int appIconResource = cntx.getResources().getIdentifier("app_icon", "drawable", cntx.getPackageName());

        // getIdentifier returns 0 when the app has no "app_icon" drawable, so the large icon is
        // simply omitted in that case.
        if (appIconResource != 0) {
            Bitmap largeIcon = BitmapFactory.decodeResource(cntx.getResources(), appIconResource);
            if (largeIcon != null) {
                builder.setLargeIcon(largeIcon);
            }
        }

        // Set the data to be delivered when the notification is clicked.
        PendingIntent contentIntent = PendingIntent.getActivity(cntx, notifId, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // The PendingIntent above uses notifId as its request code, so notifications with
        // different ids keep separate intents, while FLAG_UPDATE_CURRENT updates the extras of an
        // existing intent with the same id.
        builder.setContentIntent(contentIntent);

        // Set the notification to automatically cancel when the user clicks it in the panel.
        builder.setAutoCancel(true);

        // Only the default sound is requested; vibration and lights keep the builder's defaults.
        builder.setDefaults(Notification.DEFAULT_SOUND);

        return builder;
    }

    /**
     * Maps a Locale.toString() value to one of the image suffixes "de", "es", "fr", "it" or "en".
     */
    private static String GetDeviceLanguageSuffix(String lang)
    {
        // An empty or null locale string falls back to English.
        if(lang == null || lang.isEmpty())
        {
            return "en";
        }
        else
        {
            Log.v(TAG, "Device Locale is: " + lang);
            // Only the exact strings listed match: "de_DE" and "de" give "de", while "de_AT" or
            // "fr_CA" fall to the default and give "en".
            switch(lang) {
                case "de_DE":
                case "de":
                    return "de";
                case "es_ES":
                case "es":
                    return "es";
                case "fr_FR":
                case "fr":
                    return "fr";
                case "it_IT":
                case "it":
                    return "it";
                default:
                     return "en";
            }
        }
    }
}
