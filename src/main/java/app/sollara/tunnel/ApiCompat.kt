/*
 * Wraps Android constructors and calls that exist only on newer API levels, so the service reaches
 * them through one place. Only startForeground and ipPrefix are reached from behind an SDK_INT
 * check in the code shown (29 and 33).
 */
package app.sollara.tunnel

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.net.IpPrefix

import java.net.InetAddress

/** Вызовы API, которых нет в младших версиях Android. */
object ApiCompat {
    @JvmStatic
    fun notificationBuilder(context: Context, channelId: String): Notification.Builder {
        // This channel-id form of Notification.Builder exists only from API 26.
        return Notification.Builder(context, channelId)
    }

    /**
     * NotificationChannel, like the channel-id builder above, exists only from API 26. The service
     * registers the channel in onCreate, before any notification is posted on it.
     */
    @JvmStatic
    fun notificationChannel(id: String, name: CharSequence, importance: Int): NotificationChannel {
        return NotificationChannel(id, name, importance)
    }

    @JvmStatic
    fun ipPrefix(address: InetAddress, prefixLength: Int): IpPrefix {
        // This public IpPrefix constructor exists only from API 33.
        return IpPrefix(address, prefixLength)
    }

    @JvmStatic
    fun startForeground(service: SollaRaService, id: Int, notification: Notification, type: Int) {
        // The three-argument startForeground with a service type exists only from API 29.
        service.startForeground(id, notification, type)
    }
}
