package ru.ixtavex.vpn

/** The device limit of the user's tariff has been reached. */
class DeviceLimitException(message: String) : ApiException(message)
