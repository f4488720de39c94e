package storage

/**
 * The columns a query reads, the rows it selects, their order and how many at most (all when the
 * limit is not positive).
 */
class QueryParams(
    val columnNames: Array<String>?,
    val whereClause: WhereClause?,
    val sortBy: String? = null,
    val limit: Int = -1
)

/**
 * A selection with `?` placeholders and the values that fill them.
 */
class WhereClause(val columns: String, val args: Array<String>)
