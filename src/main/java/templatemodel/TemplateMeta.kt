/*
 * Names a template together with a card id and widget id.
 */
package templatemodel

data class TemplateMeta(val templateName: String, val cardId: Int, val widgetId: Int)
