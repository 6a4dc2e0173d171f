/*
 * Gson deserializer that builds a tree of RemoteReporting.Rule objects from a JSON array of rule
 * objects. Each object supplies an action, a matcher, and an optional nested "filter_rules" array
 * that is parsed the same way. Input that is not an array, elements that are not objects, and a
 * missing or unknown action all throw, so the whole list fails rather than skipping one rule.
 */
package fi.selbenix.common.appconfig;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;

final class RuleDeserializer implements JsonDeserializer<List<? extends RemoteReporting.Rule>> {
    public RuleDeserializer() {
    }

    private final RemoteReporting.Action action(JsonObject jsonObject) {
        // A missing "action" key makes get return null, so this line throws NullPointerException.
        String asString = jsonObject.get("action").getAsString();
        Locale locale = Locale.ROOT;
        // Locale.ROOT keeps the match independent of the device locale, so that, for example,
        // Turkish lower-casing of "DISABLE" cannot break it.
        String lowerCase = asString.toLowerCase(locale);
        if (lowerCase.equals("enable")) {
            return RemoteReporting.Action.Enable.INSTANCE;
        }
        if (lowerCase.equals("disable")) {
            return RemoteReporting.Action.Disable.INSTANCE;
        }
        // The message shows the raw JSON element, for example Unknown action: "pause".
        throw new IllegalStateException("Unknown action: " + jsonObject.get("action"));
    }

    private final List<RemoteReporting.Rule> filterRules(JsonElement jsonElement) {
        // Throws IllegalStateException when the element is not a JSON array.
        Iterable<JsonElement> asJsonArray = jsonElement.getAsJsonArray();
        // JsonArray is not a Collection, so this size hint is always the default of 10.
        ArrayList objects = new ArrayList(CollectionsKt.collectionSizeOrDefault(asJsonArray, 10));
        for (JsonElement element : asJsonArray) {
            objects.add(element.getAsJsonObject());
        }
        ArrayList rules = new ArrayList(CollectionsKt.collectionSizeOrDefault(objects, 10));
        Iterator it = objects.iterator();
        while (it.hasNext()) {
            JsonObject json = (JsonObject) it.next();
            RemoteReporting.Rule.Companion companion = RemoteReporting.Rule.Companion;
            // A missing or non-array "filter_rules" gives an empty child list; otherwise this
            // recurses with no depth limit.
            rules.add(new RemoteReporting.Rule(action(json), matcher(json), (!json.has("filter_rules") || !json.get("filter_rules").isJsonArray()) ? EmptyList.INSTANCE : filterRules(json.get("filter_rules").getAsJsonArray())));
        }
        return rules;
    }

    private final RemoteReporting.Matcher matcher(JsonObject jsonObject) {
        // "all": true wins over every other key, while "all": false falls through, so
        // {"all":false,"message_has_prefix":"x"} gives MessagePrefix("x").
        if (jsonObject.has("all") && jsonObject.get("all").getAsBoolean()) {
            return RemoteReporting.Matcher.All.INSTANCE;
        }
        if (jsonObject.has("context_key")) {
            String contextKey = jsonObject.get("context_key").getAsString();
            // A context key with a value matches on both; a context key alone matches on the key
            // only.
            if (jsonObject.has("context_value")) {
                String asString = jsonObject.get("context_value").getAsString();
                return new RemoteReporting.Matcher.ContextKeyValue(contextKey, asString);
            }
            return new RemoteReporting.Matcher.ContextKey(contextKey);
        } else if (jsonObject.has("message_has_prefix")) {
            String prefix = jsonObject.get("message_has_prefix").getAsString();
            return new RemoteReporting.Matcher.MessagePrefix(prefix);
        } else {
            // An object with none of the recognised keys gets the None matcher.
            return RemoteReporting.Matcher.None.INSTANCE;
        }
    }

    @Override
    public List<RemoteReporting.Rule> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        return filterRules(json);
    }
}
