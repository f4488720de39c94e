package storage

/**
 * The columns a query reads and the rows it selects.
 */
class QueryParams(val projection: Array<String>?, val whereClause: WhereClause?)

/**
 * A selection with `?` placeholders and the values that fill them.
 */
class WhereClause(val selection: String, val selectionArgs: Array<String>)
