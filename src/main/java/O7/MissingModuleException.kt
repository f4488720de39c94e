package O7

class MissingModuleException(message: String) : Exception(message)
