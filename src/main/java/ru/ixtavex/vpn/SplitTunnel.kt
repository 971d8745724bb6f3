/*
 * Holds fixed domain suffixes and Android package names that buildRuntime passes to
 * SingboxConfig.build when a request asks for bypass, so matching traffic and DNS skip the proxy.
 */
package ru.ixtavex.vpn

object SplitTunnel {
    val YANDEX_DOMAINS = listOf(
        "ya.ru","yandex.ru","yandex.by","yandex.com","yandex.kz",
        "yandex.uz","yandex.com.tr",
        "yandex.net","yastatic.net","yandexcloud.net"
    )
    val YANDEX_IPV6 = listOf("2a02:6b8::/29")

    /**
     * Each entry is used as a suffix, so subdomains also match.
     */
    val DEFAULT_BYPASS_DOMAINS = YANDEX_DOMAINS + listOf(
        "avito.ru","avito.st","avito.se",
        "wildberries.ru","wb.ru","wbbasket.ru","wbstatic.net","wildberries.by",
        "ozon.ru","ozon.by","ozone.ru","ozonusercontent.com","o3.ru",
        "vk.com","vk.ru","vkontakte.ru","userapi.com","vk-cdn.net",
        "vkuseraudio.net","vkuservideo.net","mycdn.me","mail.ru","max.ru",
        "oneme.ru","beget.ru","beget.com","dns-shop.ru","dns.ru"
    )

    val DEFAULT_BYPASS_PACKAGES = listOf(
        "ru.oneme.app","com.avito.android","ru.ozon.app.android",
        "com.wildberries.ru"
    )
}
