package com.galvitor.chat;

/**
 * CalcChat Build Configuration
 * 
 * This class contains build-time configuration values.
 */
public final class BuildConfig {

    /** Application package name */
    public static final String APPLICATION_ID = "com.galvitor.chat";

    /** Build type */
    public static final String BUILD_TYPE = "debug";

    /** Debug mode enabled */
    public static final boolean DEBUG = Boolean.parseBoolean("true");

    /** Software version name (displayed to users) */
    public static final String VERSION_NAME = "1.0.0";

    /** Software version code */
    public static final int VERSION_CODE = 1;

    // =========================================================================
    // CONFIGURATION ENDPOINTS
    // =========================================================================

    /**
     * Default relay URL.
     */
    public static final String DEFAULT_RELAY_URL = "wss://messaging-hub.example";

    // =========================================================================
    // FEATURE FLAGS
    // =========================================================================

    /**
     * Enable logging.
     */
    public static final boolean ENABLE_LOGGING = false;
}
