package model

/**
 * An item that a MetaList collects.
 */
interface Meta
