package O7

class ConfigException(message: String) : Exception(message)
