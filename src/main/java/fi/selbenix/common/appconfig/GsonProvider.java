/*
 * Singleton that hands out one shared Gson instance, built on the first call to getDefaultGson.
 * That instance has custom type adapters registered for Date, Guid and URL.
 */
package fi.selbenix.common.appconfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fi.selbenix.common.Guid;

import java.net.URL;
import java.util.Date;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class GsonProvider {
    public static final GsonProvider INSTANCE = new GsonProvider();
    /**
     * Kotlin's lazy defaults to synchronized initialisation, so concurrent first calls still build
     * exactly one Gson.
     */
    private static final Lazy defaultGson$delegate = LazyKt.lazy(GsonProvider::buildDefaultGson);

    private GsonProvider() {
    }

    private static final Gson buildDefaultGson() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(Date.class, new ThrowingDateParser());
        gsonBuilder.registerTypeAdapter(Guid.class, new GuidParser());
        gsonBuilder.registerTypeAdapter(URL.class, new UrlParser());
        Gson create = gsonBuilder.create();
        return create;
    }

    public final Gson getDefaultGson() {
        return (Gson) defaultGson$delegate.getValue();
    }
}
