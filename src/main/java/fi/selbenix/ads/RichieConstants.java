package fi.selbenix.ads;

/**
 * Version string written into the code, not read from build metadata.
 */
class RichieConstants {
    /** Richie SDK version ({@value}). */
    public static final String SDK_VERSION = "202208005";
}
