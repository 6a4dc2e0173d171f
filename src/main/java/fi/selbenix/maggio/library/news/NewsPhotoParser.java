/*
 * Gson deserializer that builds a NewsPhoto from a JSON object. remote_url is required. caption,
 * local_name and publisher_remote_url are optional and read with parseString, so a missing or
 * non-string value becomes null. required_by_html defaults to true, scale_to_device_dimensions
 * defaults to false, and analytics_data is kept as raw JSON text.
 */
package fi.selbenix.maggio.library.news;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import fi.selbenix.maggio.library.news.model.NewsPhoto;

import java.lang.reflect.Type;

import org.jetbrains.annotations.NotNull;

public final class NewsPhotoParser implements JsonDeserializer<NewsPhoto> {
    public static final int $stable = 0;

    @Override
    @NotNull
    public NewsPhoto deserialize(@NotNull JsonElement jsonElement, @NotNull Type type, @NotNull JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        try {
            JsonObject asJsonObject = jsonElement.getAsJsonObject();
            String remoteUrl = NewsPhotoParserKt.parseString("remote_url", asJsonObject);
            String caption = NewsPhotoParserKt.parseString("caption", asJsonObject);
            String localName = NewsPhotoParserKt.parseString("local_name", asJsonObject);
            String publisherRemoteUrl = NewsPhotoParserKt.parseString("publisher_remote_url", asJsonObject);
            Boolean bool = null;
            JsonElement requiredByHtmlElement = asJsonObject.get("required_by_html");
            // A missing key means the photo counts as required.
            boolean requiredByHtml = requiredByHtmlElement != null ? requiredByHtmlElement.getAsBoolean() : true;
            JsonElement analyticsDataElement = asJsonObject.get("analytics_data");
            // toString writes the element out as JSON, so an object stays as text such as {"a":1}
            // and a string value keeps its quotes.
            String analyticsData = analyticsDataElement != null ? analyticsDataElement.toString() : null;
            JsonElement scaleElement = asJsonObject.get("scale_to_device_dimensions");
            if (scaleElement != null) {
                bool = Boolean.valueOf(scaleElement.getAsBoolean());
            }
            // A missing scale_to_device_dimensions key leaves this false.
            boolean scaleToDeviceDimensions = false;
            if (bool != null) {
                scaleToDeviceDimensions = bool.booleanValue();
            }
            // remote_url must be a JSON string. For example, a numeric value makes parseString
            // return null, and the photo is rejected.
            if (remoteUrl != null) {
                return new NewsPhoto(remoteUrl, caption, localName, publisherRemoteUrl, requiredByHtml, analyticsData, scaleToDeviceDimensions);
            }
            throw new Exception("Invalid NewsArticle dict");
        } catch (Throwable throwable) {
            // Every failure, including the one for a missing remote_url, reaches the caller
            // unchanged rather than wrapped in a JsonParseException.
            throw rethrow(throwable);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
