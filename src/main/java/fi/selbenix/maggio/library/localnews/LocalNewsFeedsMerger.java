/*
 * Merges several raw JSON feeds with a JavaScript function that is loaded on demand. merge
 * extracts each feed's "articles" list and injects the lists as a JSON array into a script that
 * calls the supplied merge function. It returns the stringified {"articles": ...} result. It
 * returns null instead when the input is empty, the script is missing, evaluation fails, or the
 * result is undefined, null or blank.
 */
package fi.selbenix.maggio.library.localnews;

import com.fasterxml.jackson.databind.ObjectMapper;

import fi.selbenix.common.Log;
import fi.selbenix.common.analytics.http.AnalyticsJsonWrapperArray;
import fi.selbenix.common.javascript.JavaScriptEngine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class LocalNewsFeedsMerger {
    public static final int $stable = 0;
    @NotNull
    private final Function0<String> functionProvider;

    public LocalNewsFeedsMerger(@NotNull Function0<String> functionProvider) {
        this.functionProvider = functionProvider;
    }

    @Nullable
    public final String merge(@NotNull List<String> feedsList) {
        if (feedsList.isEmpty()) {
            return null;
        }
        // The provider is invoked on every merge call, so the script source is reloaded each time.
        String mergeFunction = this.functionProvider.invoke();
        if (mergeFunction == null) {
            return null;
        }
        // A fresh engine is created for each call and is closed in the finally block whatever the
        // outcome.
        JavaScriptEngine engine = new JavaScriptEngine();
        Collection articleLists = new ArrayList();
        for (String feed : feedsList) {
            List list;
            try {
                // Feeds that fail to parse are logged and skipped, and so are feeds whose
                // "articles" is not a list; for example, three feeds with one malformed give two
                // merged lists.
                Object parsed = new ObjectMapper().readValue(feed, HashMap.class);
                Map feedMap = parsed instanceof Map ? (Map) parsed : null;
                Object articles = feedMap != null ? feedMap.get("articles") : null;
                list = articles instanceof List ? (List) articles : null;
            } catch (Throwable t) {
                Log.warn(t);
                list = null;
            }
            if (list != null) {
                articleLists.add(list);
            }
        }
        String feedsString = new AnalyticsJsonWrapperArray(articleLists).toString();
        // The script must define a global function named merge that takes an array of article
        // arrays; its return value becomes the articles field of the result.
        String mergeStatements = "\n            " + mergeFunction + "\n\n            var feeds = " + feedsString + "\n\n            var mergedFeed = { \"articles\" : merge(feeds) }\n\n            JSON.stringify(mergedFeed)\n        \n        ";
        try {
            String mergedJson = (String) engine.evaluate(mergeStatements);
            if (!mergedJson.equals("undefined")) {
                if (!mergedJson.equals("null")) {
                    return StringsKt.isBlank(mergedJson) ? null : mergedJson;
                }
                return null;
            }
            return null;
        } catch (Exception ex) {
            Log.error(ex);
            return null;
        } finally {
            engine.close();
        }
    }
}
