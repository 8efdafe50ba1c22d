/*
 * Supplies the service's refresh step with the remote channel payload, or null when none comes
 * back.
 */
package app.sollara.tunnel

import app.sollara.core.Diag
import app.sollara.core.RemoteChannels

internal suspend fun fetchChannels(): RemoteChannels.Payload? {
    // Fetches on every call and forwards each log line to Diag.
    return RemoteChannels.fetch { line -> Diag.shared.i(line) }
}
