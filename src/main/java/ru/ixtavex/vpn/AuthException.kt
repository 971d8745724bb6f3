package ru.ixtavex.vpn

/** Server definitively rejected the current session (HTTP 401 or authenticated=false). */
class AuthException(message: String) : ApiException(message)
