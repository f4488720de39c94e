package Ya

data class TemplateMeta(val templateName: String, val cardId: Int, val widgetId: Int)
