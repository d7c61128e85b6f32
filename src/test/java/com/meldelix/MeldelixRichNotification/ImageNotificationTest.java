package com.meldelix.MeldelixRichNotification;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.meldelix.authentication.captchaviewcontroller.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Locale;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ImageNotificationTest {

    private final Application context = RuntimeEnvironment.getApplication();
    private final Locale deviceLocale = Locale.getDefault();
    private StubServer server;

    @After
    public void tearDown() {
        // Locale.setDefault changes the whole JVM, so later tests would otherwise inherit the
        // locale set here.
        Locale.setDefault(deviceLocale);
        if (server != null) {
            server.stop();
        }
    }

    private Notification post(String richKey) throws Exception {
        new ImageNotification("news", context, new Intent(context, Activity.class), "Title", "Text", richKey, 7)
                .execute().get(10, SECONDS);
        // The notification is posted through the main looper, so it must be drained before
        // NotificationManager holds it.
        shadowOf(Looper.getMainLooper()).idle();
        // Id 7 matches the notification id given to the ImageNotification constructor.
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(7);
    }

    @Test
    public void postsTheDeviceLanguageImagesInTheWideLayout() throws Exception {
        server = new StubServer(Paths.get("stubs/www"));
        Locale.setDefault(Locale.GERMANY);

        Notification notification = post("promo");

        // With German, both "de" images exist, so exactly two requests are made, collapsed first,
        // then expanded.
        assertEquals(Arrays.asList("/promo/promo_collapsed_de.png", "/promo/promo_expanded_de.png"), server.requests);
        assertEquals(R.layout.notification, notification.contentView.getLayoutId());
        assertEquals(R.layout.notification_expanded_200, notification.bigContentView.getLayoutId());
    }

    @Test
    public void fallsBackToTheEnglishImagesAndTheOtherLayout() throws Exception {
        server = new StubServer(Paths.get("stubs/www"));
        Locale.setDefault(Locale.FRANCE);

        Notification notification = post("sale");

        // With French, the collapsed "fr" image is tried first; after it the "en" images are
        // fetched, and no expanded "fr" request is made.
        assertEquals(Arrays.asList("/sale/sale_collapsed_fr.png", "/sale/sale_collapsed_en.png",
                "/sale/sale_expanded_en.png"), server.requests);
        assertEquals(R.layout.notification, notification.contentView.getLayoutId());
        assertEquals(R.layout.notification_expanded_100, notification.bigContentView.getLayoutId());
    }

    @Test
    public void postsTitleAndTextWhenTheServerIsDown() throws Exception {
        // No StubServer is started here, so every image request fails.
        Notification notification = post("promo");

        assertEquals("Title", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Text", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Without images the notification keeps title and text but has no custom content view.
        assertNull(notification.contentView);
    }
}
