/*
 * Collects Meta entries in insertion order and returns the live mutable list.
 */
package core.storage

import model.Meta

class MetaList {

    private val metaList: MutableList<Meta> = mutableListOf()

    fun getMetas() = metaList

    fun addMeta(meta: Meta) {
        metaList.add(meta)
    }
}
