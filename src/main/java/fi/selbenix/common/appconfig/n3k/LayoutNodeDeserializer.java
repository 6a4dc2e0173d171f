/*
 * Turns a JSON object into one LayoutNode variant. The variant is chosen by which recognised key
 * is present, and that key's value is deserialized through the context as the matching node class.
 * Keys are tested in a fixed order, so an object with several recognised keys takes the first
 * match: {"text": ..., "image": ...} becomes Text. The inner value goes back through the context,
 * so any LayoutNode nested inside those node classes returns here recursively while this type
 * adapter is registered.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public final class LayoutNodeDeserializer implements JsonDeserializer<LayoutNode> {
    @Override
    public LayoutNode deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
        // Gson always supplies a context during fromJson. This check only catches direct calls
        // that pass null.
        if (jsonDeserializationContext == null) {
            throw new JsonParseException("Context required");
        }
        // A null element also fails this test, so missing input throws here with "got null" in the
        // message.
        if (!(jsonElement instanceof JsonObject)) {
            throw new JsonParseException("Expected a JSON object for LayoutNode, got " + jsonElement);
        }
        JsonObject jsonObject = (JsonObject) jsonElement;
        // get returns null only when the key is absent. A key present with JSON null still selects
        // this variant, and the wrapped node is whatever the context yields for JsonNull.
        JsonElement jsonElementStyling = jsonObject.get("styling");
        if (jsonElementStyling != null) {
            return new LayoutNode.StylingContent((StylingContentNode) jsonDeserializationContext.<StylingContentNode>deserialize(jsonElementStyling, StylingContentNode.class));
        }
        JsonElement jsonElementContainer = jsonObject.get("container");
        if (jsonElementContainer != null) {
            return new LayoutNode.ContainerContent((ContainerContentNode) jsonDeserializationContext.<ContainerContentNode>deserialize(jsonElementContainer, ContainerContentNode.class));
        }
        JsonElement jsonElementText = jsonObject.get("text");
        if (jsonElementText != null) {
            return new LayoutNode.Text((TextNode) jsonDeserializationContext.<TextNode>deserialize(jsonElementText, TextNode.class));
        }
        JsonElement jsonElementForeach = jsonObject.get("foreach");
        if (jsonElementForeach != null) {
            return new LayoutNode.ForEach((ForEachNode) jsonDeserializationContext.<ForEachNode>deserialize(jsonElementForeach, ForEachNode.class));
        }
        JsonElement jsonElementFragment = jsonObject.get("fragment");
        if (jsonElementFragment != null) {
            return new LayoutNode.Fragment((FragmentNode) jsonDeserializationContext.<FragmentNode>deserialize(jsonElementFragment, FragmentNode.class));
        }
        JsonElement jsonElementImage = jsonObject.get("image");
        if (jsonElementImage != null) {
            return new LayoutNode.Image((ImageNode) jsonDeserializationContext.<ImageNode>deserialize(jsonElementImage, ImageNode.class));
        }
        JsonElement jsonElementRectangle = jsonObject.get("rectangle");
        if (jsonElementRectangle != null) {
            return new LayoutNode.Rectangle((RectangleNode) jsonDeserializationContext.<RectangleNode>deserialize(jsonElementRectangle, RectangleNode.class));
        }
        // The spacer's value is never read. Any value, including {} or null, returns the shared
        // singleton.
        JsonElement jsonElementSpacer = jsonObject.get("spacer");
        if (jsonElementSpacer != null) {
            return LayoutNode.Spacer.INSTANCE;
        }
        JsonElement jsonElementVideo = jsonObject.get("video");
        if (jsonElementVideo != null) {
            return new LayoutNode.Video((VideoNode) jsonDeserializationContext.<VideoNode>deserialize(jsonElementVideo, VideoNode.class));
        }
        JsonElement jsonElementHstack = jsonObject.get("hstack");
        if (jsonElementHstack != null) {
            return new LayoutNode.HStack((HStackNode) jsonDeserializationContext.<HStackNode>deserialize(jsonElementHstack, HStackNode.class));
        }
        // An empty object or one holding only unknown keys ends here, and the whole parse fails
        // unless a caller catches it.
        throw new JsonParseException("Unrecognized LayoutNode type " + jsonElement);
    }
}
