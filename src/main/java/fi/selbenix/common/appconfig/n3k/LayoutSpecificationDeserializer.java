/*
 * Builds a LayoutSpecification from a JSON object by reading each top-level field through the
 * context and converting arrays and maps to Kotlin collections. Unlike the deserializers around
 * it, it mostly signals trouble by returning null instead of throwing. A null element, a
 * non-object, enable set to false, and any exception raised while reading fields all produce null.
 * Only a null context throws. Callers must treat null as a layout that is disabled, absent or
 * unparseable.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import fi.selbenix.common.Log;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

public final class LayoutSpecificationDeserializer implements JsonDeserializer<LayoutSpecification> {

    @Override
    public LayoutSpecification deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        // Null input is answered before the context check, so it returns null even when the
        // context is missing.
        if (jsonElement == null) {
            return null;
        }
        if (jsonDeserializationContext == null) {
            throw new JsonParseException("Context must not be null");
        }

        if (!(jsonElement instanceof JsonObject)) {
            // This path logs and returns null, while sibling deserializers throw on a non-object.
            Log.error("Expected a JSON object for LayoutSepcification, got " + jsonElement);
            return null;
        }

        // Every field read below is inside this try. If enable is absent, the context yields null
        // and unboxing it in the next test throws. ArraysKt.toList and MapsKt.toMap receive the
        // values directly, so a null from an absent array or map field also ends in the catch.
        try {
            Boolean enable = jsonDeserializationContext.deserialize(((JsonObject) jsonElement).get("enable"), boolean.class);
            if (!enable) {
                Log.info("LayoutSpecification.enable was false, returning null");
                return null;
            }
            // The JSON key articleLayouts supplies the itemLayouts argument.
            ItemLayout[] itemLayouts = jsonDeserializationContext.deserialize(((JsonObject) jsonElement).get("articleLayouts"), ItemLayout[].class);
            FragmentLayout[] fragmentLayouts = jsonDeserializationContext.deserialize(((JsonObject) jsonElement).get("fragmentLayouts"), FragmentLayout[].class);
            // ignoreArticles, conditionalDateFormats and layoutModifiers are passed on without
            // conversion, so they can reach the constructor as null when their keys are absent.
            ExpressionTreeNode ignoreArticles = jsonDeserializationContext.deserialize(((JsonObject) jsonElement).get("ignoreArticles"), ExpressionTreeNode.class);
            ItemLayout[] titleLayouts = jsonDeserializationContext.deserialize(((JsonObject) jsonElement).get("titleLayouts"), ItemLayout[].class);
            ItemLayout[] bannerLayouts = jsonDeserializationContext.deserialize(((JsonObject) jsonElement).get("bannerLayouts"), ItemLayout[].class);
            LayoutColor[] colors = jsonDeserializationContext.deserialize(((JsonObject) jsonElement).get("colors"), LayoutColor[].class);
            FontFamily[] fonts = jsonDeserializationContext.deserialize(((JsonObject) jsonElement).get("fonts"), FontFamily[].class);
            // A parameterised type tells Gson the value class, so each map value goes through the
            // registered TextStyle deserializer. A raw HashMap.class would leave the values
            // untyped.
            Type textStylesMapType = TypeToken.getParameterized(HashMap.class, new Type[]
                    {String.class, TextStyle.class}).getType();
            HashMap<String, TextStyle> textStyles = (HashMap<String, TextStyle>) jsonDeserializationContext.deserialize(
                    ((JsonObject) jsonElement).get("textStyles"),
                    textStylesMapType);
            // The nested type reads JSON shaped like {"someKey": [format, format]}, giving each
            // key a list of ConditionalDateFormat.
            Type conditionalDateFormatListType = TypeToken.getParameterized(ArrayList.class, ConditionalDateFormat.class).getType();
            Type conditionalDateFormatsMapType = TypeToken.getParameterized(HashMap.class, String.class,
                    conditionalDateFormatListType).getType();
            HashMap<String, List<ConditionalDateFormat>> conditionalDateFormats =
                    (HashMap<String, List<ConditionalDateFormat>>) jsonDeserializationContext.deserialize(
                            ((JsonObject) jsonElement).get("conditionalDateFormats"),
                            conditionalDateFormatsMapType
                    );

            ScreenLayout[] screenLayouts = jsonDeserializationContext.deserialize(((JsonObject) jsonElement).get("screenLayouts"), ScreenLayout[].class);
            ConditionalBindings[] bindings = jsonDeserializationContext.deserialize(((JsonObject) jsonElement).get("bindings"),
                    ConditionalBindings[].class);
            LayoutModifiers layoutModifiers = jsonDeserializationContext.deserialize(((JsonObject) jsonElement).get("layoutModifiers"),
                    LayoutModifiers.class);
            // Templates are a list of maps, as in [{"name": template}, {"other": template}], read
            // with a type built at runtime in the same way.
            Type templatesMapType = TypeToken.getParameterized(HashMap.class, String.class, Template.class).getType();
            Type templatesListType = TypeToken.getParameterized(ArrayList.class, templatesMapType).getType();
            List<Map<String, Template>> templates = (ArrayList<Map<String, Template>>)
                    jsonDeserializationContext.deserialize(
                            ((JsonObject) jsonElement).get("templates"),
                            templatesListType
                    );

            // Arguments are positional and must follow the constructor's order. enable is always
            // true here, because false returned earlier.
            return new LayoutSpecification(
                    enable,
                    ArraysKt.toList(itemLayouts),
                    ArraysKt.toList(fragmentLayouts),
                    ignoreArticles,
                    ArraysKt.toList(titleLayouts),
                    ArraysKt.toList(bannerLayouts),
                    ArraysKt.toList(colors),
                    ArraysKt.toList(fonts),
                    MapsKt.toMap(textStyles),
                    conditionalDateFormats,
                    ArraysKt.toList(screenLayouts),
                    ArraysKt.toList(bindings),
                    layoutModifiers,
                    CollectionsKt.toList(templates)
            );
        } catch (Exception e) {
            // A JsonParseException from any nested deserializer, for example an unrecognised
            // LayoutNode deep inside one layout, also lands here and discards the whole
            // specification.
            Log.warn("Caught an error parsing LayoutSpecification");
            Log.warn(e);
            return null;
        }
    }
}
