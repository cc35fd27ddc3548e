package app.ads

import nd.Logger

/**
 * Event log. The analytics service is stood in for by the app log.
 */
class Analytics {
    companion object {
        fun logEvent(event: String, param: String? = null) {
            Logger.log(if (param == null) "event $event" else "event $event $param")
        }
    }
}
