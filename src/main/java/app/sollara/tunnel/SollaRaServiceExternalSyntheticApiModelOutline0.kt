package app.sollara.tunnel

import android.app.Notification
import android.app.NotificationChannel
import android.content.Context
import android.net.IpPrefix

import java.net.InetAddress

object SollaRaServiceExternalSyntheticApiModelOutline0 {
    @JvmStatic
    fun m() {
    }

    @JvmStatic
    fun m(context: Context, str: String): Notification.Builder {
        // This channel-id form of Notification.Builder exists only from API 26.
        return Notification.Builder(context, str)
    }

    @JvmStatic
    fun m(str: String, charSequence: CharSequence, i: Int): NotificationChannel {
        return NotificationChannel(str, charSequence, i)
    }

    @JvmStatic
    fun m(inetAddress: InetAddress, i: Int): IpPrefix {
        // This public IpPrefix constructor exists only from API 33.
        return IpPrefix(inetAddress, i)
    }

    @JvmStatic
    fun m(sollaRaService: SollaRaService, i: Int, notification: Notification, i2: Int) {
        // The three-argument startForeground with a service type exists only from API 29.
        sollaRaService.startForeground(i, notification, i2)
    }

    @JvmStatic
    fun m1() {
    }

    @JvmStatic
    fun m2() {
    }
}
