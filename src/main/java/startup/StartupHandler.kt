package startup

// Registered in StartupRegistry by MainApplication before the Expo modules start.
class StartupHandler
