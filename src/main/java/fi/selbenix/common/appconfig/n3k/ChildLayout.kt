package fi.selbenix.common.appconfig.n3k

/**
 * How a container lays out its children: stacked vertically or flowing horizontally. The JSON is
 * a marker-key object ({"lv": {}} or {"fh": {}}) that ChildLayoutDeserializer reads.
 */
enum class ChildLayout {
    LINEAR_VERTICAL,
    FLOW_HORIZONTAL,
}
