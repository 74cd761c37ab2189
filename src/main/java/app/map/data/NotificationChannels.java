/*
 * Static helper that wraps NotificationChannel construction.
 */
package app.map.data;

import android.app.NotificationChannel;

/**
 * Utility class for dealing with Notification channels.
 */
public abstract class NotificationChannels {

    /**
     * channelName becomes the channel id and channelDescription its visible name;
     * NotificationChannel needs API 26 or later.
     */
    public static NotificationChannel createChannel(String channelName, CharSequence channelDescription, int importance) {
        return new NotificationChannel(channelName, channelDescription, importance);
    }

}
