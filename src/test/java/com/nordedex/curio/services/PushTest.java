/*
 * Tests of the Firebase messaging service: deliver builds CurioFirebaseMessagingService through
 * Robolectric and hands it a RemoteMessage directly. A message with a notification body posts one
 * notification on the "curio_default" channel, and its content intent opens MainActivity on the
 * ads tab. A data-only message or one with a null body posts nothing. Both deliveries in a test
 * read the same notification manager, so counts add up across calls.
 */
package com.nordedex.curio.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.BottomNavigationView;

import com.google.firebase.messaging.RemoteMessage;
import com.nordedex.curio.Fixtures;
import com.nordedex.curio.R;
import com.nordedex.curio.activities.MainActivity;
import com.nordedex.curio.fragments.AdsOnlineFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The messaging service turns a pushed message into a notification that opens the ads tab. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /** Plays the messaging host: creates the manifest's service and hands it the message. */
    private static ShadowNotificationManager deliver(RemoteMessage message) {
        // create() runs the service's onCreate before the message is handed over.
        Robolectric.buildService(CurioFirebaseMessagingService.class).create().get().onMessageReceived(message);
        Context app = RuntimeEnvironment.getApplication();
        // The application's notification manager, the same one on every call within a test.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void messageWithBodyPostsNotificationOpeningAdsTab() throws Exception {
        Fixtures.signedInUser(0, true);
        // Carries both a data entry and a notification with a title and a body.
        ShadowNotificationManager notifications = deliver(new RemoteMessage("curio-server",
                Collections.singletonMap("campaign", "7"), new RemoteMessage.Notification("Curió", "Novos anúncios!")));

        assertEquals(1, notifications.size());
        Notification notification = notifications.getAllNotifications().get(0);
        // The service creates the channel as well as posting on it, which the next check confirms.
        assertEquals("curio_default", notification.getChannelId());
        assertTrue(notifications.getNotificationChannels().stream()
                .anyMatch(c -> "curio_default".equals(c.getId())));
        assertEquals("Novos anúncios!", shadowOf(notification).getContentText());

        // getSavedIntent exposes the intent wrapped in the notification's PendingIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Starting MainActivity from that intent mimics a tap on the notification.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        Fixtures.waitFor(() -> main.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_frame) instanceof AdsOnlineFragment);
        BottomNavigationView tabs = main.findViewById(R.id.bottom_navigation);
        // The bottom navigation must show the ads tab as checked, not only host its fragment.
        assertTrue(tabs.getMenu().findItem(R.id.action_ads_online).isChecked());
    }

    @Test
    public void dataOnlyMessageOrOneWithoutBodyPostsNothing() {
        // No notification part at all: a data-only message.
        ShadowNotificationManager notifications = deliver(new RemoteMessage("curio-server",
                Collections.singletonMap("refresh", "points"), null));
        assertEquals(0, notifications.size());
        // A notification whose body is null; the count is still read from the same manager, so it
        // must stay at zero.
        deliver(new RemoteMessage("curio-server", Collections.emptyMap(), new RemoteMessage.Notification("Curió", null)));
        assertEquals(0, notifications.size());
    }
}
