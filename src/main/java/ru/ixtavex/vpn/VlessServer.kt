package ru.ixtavex.vpn

/**
 * One server entry, also carrying its source link in rawUrl; protocol defaults to vless, and the
 * password, obfs and insecure fields keep empty or false defaults unless another protocol sets
 * them.
 */
data class VlessServer(
    val name: String,
    val country: String,
    val countryRu: String,
    val iso2: String,
    val flag: String,
    val address: String,
    val port: Int,
    val uuid: String,
    val flow: String?,
    val encryption: String,
    val security: String,
    val network: String,
    val sni: String?,
    val fp: String?,         // fingerprint
    val pbk: String?,        // reality public key
    val sid: String?,        // reality short id
    val path: String?,
    val host: String?,
    val rawUrl: String,
    // Поля для других протоколов (пусто для обычных VLESS).
    val protocol: String = "vless",
    val password: String = "",
    val obfs: String = "",
    val obfsPassword: String = "",
    val insecure: Boolean = false,
)
