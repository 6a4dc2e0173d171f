package fi.selbenix.common.appconfig.n3k

/**
 * How a horizontal flow aligns its rows. The JSON is a marker-key object ({"c": {}}) that
 * FlowAlignmentDeserializer reads.
 */
enum class FlowAlignment {
    CENTER,
}
