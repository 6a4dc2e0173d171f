/*
 * Defines the private preference key name for the stored configuration string.
 */
package fi.selbenix.common.appconfig;

public final class ConfigStoreKt {
    private static final String KEY_CONFIG = "richieappconfig";
}
