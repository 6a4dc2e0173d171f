/*
 * Assembles the full list of analytics loggers for the library. createLoggers first builds an HTTP
 * logger, then appends loggers named by class in two string-array resources, then loggers for
 * names listed in the configuration's external map, and the list keeps that order. Every logger
 * has onCreate called before it is added. A failure for one logger is logged and skipped, so one
 * bad entry does not stop the others from being built. createActivityLoggersCreator only hands the
 * configuration and consent supplier to ActivityLoggersCreator.
 */
package fi.selbenix.maggio.library.event;

import android.content.Context;

import fi.selbenix.braze.BrazeEventLogger;
import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.AppInstallIdentifier;
import fi.selbenix.common.analytics.ExternalValueProvider;
import fi.selbenix.common.analytics.ExternalValueProviderImpl;
import fi.selbenix.common.analytics.LibraryEventLogger;
import fi.selbenix.common.analytics.http.HttpAnalyticsConfiguration;
import fi.selbenix.common.analytics.http.HttpEventLogger;
import fi.selbenix.common.interfaces.IUrlDownloadQueue;
import fi.selbenix.common.playservices.AppSetInfo;
import fi.selbenix.common.privacypolicy.PrivacyPolicyConsentInterface;
import fi.selbenix.common.sharedstate.SharedStateStorage;
import fi.selbenix.common.utils.AndroidVersionUtils;
import fi.selbenix.firebaseanalytics.FirebaseAnalyticsEventLogger;
import fi.selbenix.maggio.library.Dependencies;
import fi.selbenix.maggio.library.standalone.R;
import fi.selbenix.marfeel.MarfeelEventLogger;
import fi.selbenix.parsely.ParselyEventLogger;
import fi.selbenix.userreportanalytics.UserReportAnalyticsEventLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Triple;
import kotlin.jvm.functions.Function0;

public final class LibraryEventLoggersCreator {

    /**
     * This method and addDefaultLoggers differ only in which string-array resource they read. An
     * empty array adds nothing.
     */
    private static final void addAdditionalLoggers(Context context, List<LibraryEventLogger> loggers) {
        addLoggers(context, loggers, R.array.m_config_additional_event_loggers);
    }

    private static final void addDefaultLoggers(Context context, List<LibraryEventLogger> loggers) {
        addLoggers(context, loggers, R.array.m_config_default_event_loggers);
    }

    /**
     * Builds third-party loggers keyed by name in configuration.getExternal(). Only the keys are
     * read here, because each factory receives the whole configuration. Names other than the five
     * handled ones are ignored. Each handled name is built only when its Dependencies flag is
     * true.
     */
    private static final void addExternalLoggers(Context context, List<LibraryEventLogger> loggers, HttpAnalyticsConfiguration configuration, Function0<? extends PrivacyPolicyConsentInterface> privacyPolicyConsent) {
        Map<String, Map<String, Object>> external;
        // A null configuration or a missing external map means no external loggers are added.
        if (configuration == null || (external = configuration.getExternal()) == null) {
            return;
        }
        for (String loggerName : external.keySet()) {
            // The switch on hashCode is only a first filter. Each case repeats equals, so a
            // different name whose hash collides falls through without creating anything.
            switch (loggerName.hashCode()) {
                case -1829241665:
                    try {
                        if (loggerName.equals("userreport")) {
                            if (Dependencies.INSTANCE.getHasUserReportAnalytics()) {
                                // The consent supplier is invoked here, at creation time, so the
                                // logger gets the consent value current at that moment. The
                                // Parsely and Marfeel factories take no consent.
                                UserReportAnalyticsEventLogger userReportAnalyticsEventLogger = UserReportAnalyticsEventLogger.Companion.create(context, configuration, privacyPolicyConsent.invoke());
                                // A null result is skipped quietly, without the error log that the
                                // Parsely, Braze and Marfeel branches write.
                                if (userReportAnalyticsEventLogger != null) {
                                    userReportAnalyticsEventLogger.onCreate(context);
                                    loggers.add(userReportAnalyticsEventLogger);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Catching Exception in each branch keeps one failing logger from ending
                        // the loop over the remaining names.
                        Log.error("Unable to create UserReportAnalyticsEventLogger: " + e.getLocalizedMessage());
                    }
                    break;
                case -792967296:
                    try {
                        if (loggerName.equals("parsely") && Dependencies.INSTANCE.getHasParsely()) {
                            ParselyEventLogger create = ParselyEventLogger.Companion.create(context, configuration);
                            if (create != null) {
                                create.onCreate(context);
                                loggers.add(create);
                            } else {
                                Log.error("ParselyEventLogger.create couldn't create an instance");
                            }
                        }
                    } catch (Exception e) {
                        Log.error("Unable to create ParselyEventLogger: " + e.getLocalizedMessage());
                    }
                    break;
                case -563351033:
                    try {
                        if (loggerName.equals("firebase") && Dependencies.INSTANCE.getHasFirebaseAnalytics()) {
                            FirebaseAnalyticsEventLogger firebaseAnalyticsEventLogger = FirebaseAnalyticsEventLogger.Companion.create(context, configuration, privacyPolicyConsent.invoke());
                            // Unlike the neighbouring branches, the result is used directly. Any
                            // exception from create or onCreate lands in the catch below and is
                            // only logged.
                            firebaseAnalyticsEventLogger.onCreate(context);
                            loggers.add(firebaseAnalyticsEventLogger);
                        }
                    } catch (Exception e) {
                        Log.error("Unable to create FirebaseAnalyticsEventLogger: " + e.getLocalizedMessage());
                    }
                    break;
                case 93998332:
                    try {
                        if (loggerName.equals("braze") && Dependencies.INSTANCE.getHasBraze()) {
                            BrazeEventLogger brazeEventLogger = BrazeEventLogger.Companion.create(context, configuration, privacyPolicyConsent.invoke());
                            if (brazeEventLogger != null) {
                                brazeEventLogger.onCreate(context);
                                loggers.add(brazeEventLogger);
                            } else {
                                Log.error("BrazeEventLogger.create couldn't create an instance");
                            }
                        }
                    } catch (Exception e) {
                        Log.error("Unable to create BrazeEventLogger: " + e.getLocalizedMessage());
                    }
                    break;
                case 839101444:
                    try {
                        if (loggerName.equals("marfeel") && Dependencies.INSTANCE.getHasMarfeel()) {
                            MarfeelEventLogger create2 = MarfeelEventLogger.Companion.create(context, configuration);
                            if (create2 != null) {
                                create2.onCreate(context);
                                loggers.add(create2);
                            } else {
                                Log.error("MarfeelEventLogger.create couldn't create an instance");
                            }
                        }
                    } catch (Exception e) {
                        Log.error("Unable to create MarfeelEventLogger: " + e.getLocalizedMessage());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loads each class name from the given string-array resource and builds it through
     * LibraryEventLoggerCreator. A missing class, missing constructor, wrong type or failing
     * onCreate is caught and logged, and the loop moves on to the next name.
     */
    private static final void addLoggers(Context context, List<LibraryEventLogger> loggers, int loggerList) {
        for (String className : context.getResources().getStringArray(loggerList)) {
            try {
                Class<?> cls = Class.forName(className);
                LibraryEventLogger initializeEventLogger = LibraryEventLoggerCreator.initializeEventLogger(context, cls);
                if (initializeEventLogger != null) {
                    loggers.add(initializeEventLogger);
                }
            } catch (Exception e) {
                Log.error(e);
            }
        }
    }

    /**
     * Only bundles the arguments; no logger is built here.
     */
    public static final ActivityLoggersCreator createActivityLoggersCreator(HttpAnalyticsConfiguration configuration, Function0<? extends PrivacyPolicyConsentInterface> privacyPolicyConsent) {
        return new ActivityLoggersCreator(configuration, privacyPolicyConsent);
    }

    private static final HttpEventLogger createHttpEventLogger(Context context, AppSetInfo appSetInfo, HttpAnalyticsConfiguration configuration, IUrlDownloadQueue downloader, String apiKey, Function0<? extends PrivacyPolicyConsentInterface> privacyPolicyConsent, AppInstallIdentifier appInstallIdentifier, SharedStateStorage sharedStateStorage) {
        // The push token is read from legacy preferences, falling back to the literal "unknown"
        // when none is stored.
        String string = AndroidVersionUtils.legacyPreferences(context).getString("push_instance_token", "unknown");
        // Consent is passed as a lambda, so the supplier runs only when the value provider asks
        // for it, not once at construction. The app-set identifier is null when appSetInfo is
        // null.
        HttpEventLogger httpEventLogger = new HttpEventLogger(configuration, downloader, apiKey, sharedStateStorage, ExternalValueProviderImpl.INSTANCE.with(new ExternalValueProvider.Values(appSetInfo != null ? appSetInfo.getIdentifier() : null, () -> toPrivacyPolicyConsent(privacyPolicyConsent), string, appInstallIdentifier)));
        httpEventLogger.onCreate(context);
        return httpEventLogger;
    }

    private static final PrivacyPolicyConsentInterface toPrivacyPolicyConsent(Function0<? extends PrivacyPolicyConsentInterface> privacyPolicyConsent) {
        return privacyPolicyConsent.invoke();
    }

    public static final Triple<List<LibraryEventLogger>, HttpEventLogger, HttpEventLogger> createLoggers(Context context, AppSetInfo appSetInfo, HttpAnalyticsConfiguration configuration, IUrlDownloadQueue downloader, String apiKey, Function0<? extends PrivacyPolicyConsentInterface> privacyPolicyConsent, AppInstallIdentifier appInstallIdentifier, SharedStateStorage sharedStateStorage) {
        // The list order is fixed: the HTTP logger first, then the default, additional and
        // external loggers.
        ArrayList<LibraryEventLogger> loggers = new ArrayList<>();
        HttpEventLogger createHttpEventLogger = createHttpEventLogger(context, appSetInfo, configuration, downloader, apiKey, privacyPolicyConsent, appInstallIdentifier, sharedStateStorage);
        loggers.add(createHttpEventLogger);
        addDefaultLoggers(context, loggers);
        addAdditionalLoggers(context, loggers);
        addExternalLoggers(context, loggers, configuration, privacyPolicyConsent);
        // The same HTTP logger instance fills both the second and third slot of the triple,
        // alongside the list that already contains it.
        return new Triple<>(loggers, createHttpEventLogger, createHttpEventLogger);
    }
}
