package com.ixtafen.event.exception

/**
 * Thrown when a platform is enabled whose SDK is not in the build.
 */
class EwAnalyticsException(message: String) : RuntimeException(message)
