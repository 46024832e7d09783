/*
 * Offers a static factory that wraps the NotificationChannel constructor. The class is abstract
 * and declares no other members.
 */
package support;

import android.app.NotificationChannel;

public abstract class NotificationChannels 
{
    /**
     * Creates a notification channel instance.
     */
    public static NotificationChannel createChannel(String channelId, CharSequence name, int importance) 
    {
        return new NotificationChannel(channelId, name, importance);
    }
}
