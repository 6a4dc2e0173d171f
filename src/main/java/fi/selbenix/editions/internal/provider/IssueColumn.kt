package fi.selbenix.editions.internal.provider

/**
 * The columns of an organization catalog's `issues` table, in the order the catalog queries
 * select them: [index] is the column's position in a result row.
 */
internal enum class IssueColumn(val dbName: String) {
    UUID("uuid"),
    NAME("name"),
    ISSUE_DESCRIPTION("issue_description"),
    IS_AVAILABLE_FREE("is_available_free"),
    MASTER_COVER_JSON("master_cover_json"),
    METADATA_VERSION("metadata_version"),
    PACKAGE_VERSION("package_version"),
    ORGANIZATION_TAG("org_tag"),
    PRODUCT_NAME("product_name"),
    PRODUCT_TAG("product_tag"),
    PUBLISHED_AT("published_at");

    /** Qualified by table, since `uuid` is in both tables of the issues_ext join. */
    val innerQueryName: String
        get() = "issues.$dbName"

    val index: Int
        get() = orderedCases.indexOf(this)

    companion object {
        val orderedCases: List<IssueColumn> = entries
    }
}

/**
 * The columns of the optional `issues_ext` table, selected after the [IssueColumn]s: [index]
 * counts from the first of them.
 */
internal enum class IssueExtColumn(val dbName: String) {
    FEATURED_UNTIL("featured_until");

    val innerQueryName: String
        get() = "issues_ext.$dbName"

    val index: Int
        get() = orderedCases.indexOf(this)

    companion object {
        val orderedCases: List<IssueExtColumn> = entries
    }
}

/**
 * The optional `issues_ext` table is joined only when every organization's catalog has it, since
 * the per-organization SELECTs of the UNION must have the same columns.
 */
internal fun checkIssuesExtTableExists(
    database: fi.selbenix.richiesqlite3.database.sqlite.SQLiteDatabase,
    organizations: List<String>,
): Boolean = organizations.isNotEmpty() && organizations.all { organization ->
    try {
        database.rawQuery(
            "SELECT name FROM '${organization.replace("'", "''")}'.sqlite_master WHERE type = 'table' AND name = ?",
            arrayOf("issues_ext"),
        ).use { it.moveToFirst() }
    } catch (e: Exception) {
        false
    }
}
