package ru.ixtavex.vpn

/** Request failed for transport, parsing, business-rule, or generic server reasons. */
open class ApiException(message: String) : Exception(message)
