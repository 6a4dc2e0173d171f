/*
 * Builds a Gson instance with the app's type adapters registered, parses a JSON layout
 * specification from a test resource, and checks the resulting object graph field by field.
 * Expected values are built as expression trees by two helpers: one for dotted references and one
 * for number-with-unit atoms. The checks therefore rely on the structural equality of the parsed
 * types. They walk from screen layouts, colours, fonts and text styles through templates down to
 * the article layout's nested stack, image and text nodes.
 */
package fi.selbenix.common.appconfig.n3k

import com.google.gson.GsonBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A small layout spec parsed with the n3k deserializers, as the app parses News3000 config assets. */
@RunWith(RobolectricTestRunner::class)
class LayoutSpecificationParseTest {
    // As the app builds it (ConfigSelectorKt).
    private val gson = GsonBuilder().apply { registerTypeAdapters(this) }.create()

    /**
     * Builds a reference atom from a name and a chain of non-optional Name specifiers, one per
     * path step; for ref("view", "width") the chain is Name("width", null), and for ref("article")
     * the specifier is null.
     */
    private fun ref(name: String, vararg path: String): ExpressionTreeNode {
        // foldRight starts from the last step, so each step wraps the one after it: steps "b", "c"
        // give Name("b", Name("c", null)).
        val specifier = path.foldRight(null as ExpressionTreeReferenceSpecifier?) { step, next ->
            ExpressionTreeReferenceSpecifier.Name(step, next, optional = false)
        }
        return ExpressionTreeNode.Atom(ExpressionTreeAtom.Reference(ExpressionTreeReference(name, specifier)))
    }

    /**
     * A number with a size unit, such as 16 pt or 20 sp, wrapped as an expression atom.
     */
    private fun sizeAtom(n: Double, unit: SizeUnit) = ExpressionTreeNode.Atom(ExpressionTreeAtom.NumberAndUnit(n, unit))

    @Test
    fun parsesScreenLayoutTemplateAndArticleLayout() {
        // The resource is looked up relative to this class's package, and the !! fails the test if
        // it is absent.
        val json = javaClass.getResourceAsStream("layout-spec.json")!!.reader().use { it.readText() }
        // LayoutSpecificationDeserializer logs a parse failure and returns null
        val spec: LayoutSpecification? = gson.fromJson(json, LayoutSpecification::class.java)
        assertNotNull(spec)
        // Smart-casts spec to non-null for the rest of the test, after the assertion above.
        spec!!

        // single() fails the test unless the spec holds exactly one screen layout.
        val screen = spec.screenLayouts.single()
        assertEquals(
            ExpressionTreeNode.Operation(ExpressionOperator.GTE, ref("view", "width"), ExpressionTreeNode.Atom(ExpressionTreeAtom.Number(600.0))),
            screen.conditional,
        )
        assertEquals(sizeAtom(16.0, SizeUnit.PT), screen.columnSpacing)
        assertEquals(
            ElementPadding.Directional(ParsedPadding.Value(8.0, SizeUnit.PT), ParsedPadding.Value(16.0, SizeUnit.PT)),
            screen.padding,
        )

        val background = spec.colors.first()
        assertEquals(listOf("colors", "background"), background.name)
        // Colours are compared as packed ARGB ints, and toInt() turns the Long literal into the
        // signed 32-bit form.
        assertEquals(0xFFFFFFFF.toInt(), background.variants.light.asColorInt)
        assertEquals(0xFF112233.toInt(), background.variants.dark.asColorInt)
        assertEquals(FontSource("serif-bold.ttf", FontStyle.NORMAL, 700), spec.fonts.single().sources.single())

        // getValue throws if the style is missing, and asValue!! fails if the style is held in
        // another form.
        val headline = spec.textStyles.getValue("headline").asValue!!.value
        assertEquals(TextAlignment.LEFT, headline.alignment)
        assertEquals(ColorVariantsOrReference.Ref(listOf("colors", "text")), headline.color)
        assertEquals(sizeAtom(20.0, SizeUnit.SP), headline.size)

        val template = spec.templates.single().getValue("smallHeadline")
        assertEquals(listOf("size"), template.parameters)
        val textStyleTemplate = template.body.asTextStyle!!.textStyleTemplate
        assertEquals(ref("textStyles", "headline"), textStyleTemplate.base)
        assertEquals(ref("size"), textStyleTemplate.size)

        val root = spec.articleLayouts.single().content
        assertEquals(ChildLayout.LINEAR_VERTICAL, root.childLayout)
        assertEquals(ElementPadding.Single(ParsedPadding.Value(8.0, SizeUnit.PT)), root.padding)
        assertEquals(ref("article"), root.tapTarget)

        // The root's content must hold exactly one node, and it must be a horizontal stack, or the
        // cast fails the test.
        val hstack = (root.content.content.single() as LayoutNode.HStack).node
        assertEquals(StackAlignment.TOP, hstack.stackAlignment)
        // Destructuring takes the first two children only, so any further ones would go unchecked.
        val (image, text) = hstack.content.content
        val imageNode = (image as LayoutNode.Image).node
        assertEquals(ImageNode.Mode.FILL, imageNode.mode)
        assertEquals(sizeAtom(96.0, SizeUnit.PT), imageNode.width)
        // The image source's reference specifier is optional, unlike the ones ref builds, so it is
        // checked on its own rather than by equality.
        assertEquals(true, imageNode.source.asAtom!!.atom.asReference!!.reference.specifier!!.isOptional)

        val textNode = (text as LayoutNode.Text).node
        assertEquals(ref("article", "title"), textNode.source)
        // The expected text style calls smallHeadline with one argument, 17 sp, and no further
        // specifier after the call.
        val call = ExpressionTreeReferenceSpecifier.Call(arrayListOf<ExpressionTreeNode>(sizeAtom(17.0, SizeUnit.SP)), null)
        assertEquals(
            TextStyle.Expression(ExpressionTreeNode.Atom(ExpressionTreeAtom.Reference(ExpressionTreeReference("smallHeadline", call)))),
            textNode.textStyle,
        )
    }
}
