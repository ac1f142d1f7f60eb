/*
 * Holds the one startup handler; each register call replaces the previous one, and the handler
 * stays null until the first call.
 */
package registry

import startup.StartupHandler

// Keeps the startup handler for the Expo modules that read it during onApplicationCreate.
object StartupRegistry {
    var handler: StartupHandler? = null
        private set

    fun register(handler: StartupHandler) {
        this.handler = handler
    }
}
