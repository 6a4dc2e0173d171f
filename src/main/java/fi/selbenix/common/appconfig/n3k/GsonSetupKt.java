/*
 * Registers this package's custom Gson deserializers, plus a few from neighbouring packages, on a
 * GsonBuilder that the caller supplies. The deserializers in this package hand nested values back
 * to the deserialization context. A nested LayoutNode, ExpressionTreeNode or TextStyle therefore
 * reaches its own deserializer only when it is registered here. Call this before the builder's
 * create(), because a Gson instance only uses the adapters registered before it was built.
 */
package fi.selbenix.common.appconfig.n3k;

import com.google.gson.GsonBuilder;

import fi.selbenix.common.analytics.http.BoundParameter;
import fi.selbenix.common.analytics.http.BoundParameterParser;
import fi.selbenix.common.appconfig.ColorGroup;
import fi.selbenix.common.appconfig.ColorGroupDeserializer;

public final class GsonSetupKt {
    /**
     * Each adapter is tied to the exact class passed in. A subclass or an interface that is not
     * listed here falls back to Gson's default reflective handling.
     */
    public static final void registerTypeAdapters(GsonBuilder gsonBuilder) {
        gsonBuilder.registerTypeAdapter(ColorVariantsOrReference.class, new ColorVariantsOrReferenceDeserializer());
        gsonBuilder.registerTypeAdapter(ElementPadding.class, new ElementPaddingDeserializer());
        gsonBuilder.registerTypeAdapter(ExpressionTreeAtom.class, new ExpressionTreeAtomDeserializer());
        gsonBuilder.registerTypeAdapter(ExpressionTreeNode.class, new ExpressionTreeNodeDeserializer());
        gsonBuilder.registerTypeAdapter(ExpressionOperator.class, new ExpressionOperatorDeserializer());
        gsonBuilder.registerTypeAdapter(ExpressionTreeReferenceSpecifier.class, new ExpressionTreeReferenceSpecifierDeserializer());
        gsonBuilder.registerTypeAdapter(LayoutNode.class, new LayoutNodeDeserializer());
        gsonBuilder.registerTypeAdapter(LayoutSpecification.class, new LayoutSpecificationDeserializer());
        gsonBuilder.registerTypeAdapter(ParsedPadding.class, new ParsedPaddingDeserializer());
        gsonBuilder.registerTypeAdapter(TemplateBody.class, new TemplateBodyDeserializer());
        gsonBuilder.registerTypeAdapter(TextStyle.class, new TextStyleDeserializer());

        // BoundParameter and ColorGroup live outside this package, but the same builder handles
        // them because they are registered here too.
        gsonBuilder.registerTypeAdapter(BoundParameter.class, new BoundParameterParser());
        gsonBuilder.registerTypeAdapter(ChildLayout.class, new ChildLayoutDeserializer());
        gsonBuilder.registerTypeAdapter(FlowAlignment.class, new FlowAlignmentDeserializer());
        gsonBuilder.registerTypeAdapter(ColorGroup.class, new ColorGroupDeserializer());

        // DataNode and StackAlignment values met anywhere in the parsed tree go through these two
        // deserializers once this method has run.
        gsonBuilder.registerTypeAdapter(DataNode.class, new DataNodeDeserializer());
        gsonBuilder.registerTypeAdapter(StackAlignment.class, new StackAlignmentDeserializer());
    }
}
