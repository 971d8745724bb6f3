/*
 * Turns VLESS and Hysteria2 share links into VlessServer records and builds display labels for
 * them. parseMany passes each link and its list position to parseVlessUrl, which dispatches on the
 * scheme, reads the address, port, credentials and query options, and calls detectCountry with the
 * name and host. detectCountry checks COUNTRY_RULES, first against a leading ISO code and then
 * against needles. serverLabel later uses the stored country fields to strip the country from the
 * name and translate city codes.
 */
package ru.ixtavex.vpn

import android.net.Uri
import java.net.URLDecoder

object Vless {

    /**
     * Keys are upper-case codes, and serverLabel looks up each word in upper case. A word with no
     * key stays as it is.
     */
    private val cityNames = mapOf(
        "HKG" to "Гонконг",
        "LGA" to "LGA",
        "AMS" to "Амстердам",
        "WAW" to "Варшава",
        "MSK" to "Москва",
        "SPB" to "Санкт-Петербург",
        "TLN" to "Таллин",
        "FRA" to "Франкфурт",
        "MIN" to "Минск",
        "IST" to "Стамбул",
        "FRE" to "FRE",
    )

    /**
     * URLDecoder also turns '+' into a space. On a malformed escape such as "%zz" it throws, and
     * the raw text is kept instead.
     */
    private fun urlDecode(value: String): String =
        try { URLDecoder.decode(value, "UTF-8") } catch (_: Exception) { value }

    /**
     * Example: "DE_Frankfurt-01" becomes "DE Frankfurt 01". Whitespace runs collapse to one space
     * and the ends are trimmed, so callers splitting on " " get no empty tokens unless the whole
     * result is empty.
     */
    fun normalizeText(value: String): String =
        urlDecode(value).replace('_', ' ').replace('-', ' ').replace('.', ' ')
            .replace(Regex("\\s+"), " ").trim()

    // Returns [country (en), country (ru), iso2, flag].
    fun detectCountry(name: String, address: String): Array<String> {
        // One of two fixed leading words is removed, ignoring case, so the next token can be the
        // country code.
        val nName = normalizeText(name)
            .replace(Regex("^(makrodel|zlovpn)\\s+", RegexOption.IGNORE_CASE), "")
        // For an empty name, split gives [""], so the prefix is "" and matches no iso2.
        val prefix = nName.lowercase().split(" ").firstOrNull()
        // This compares only against iso2. For example, "de Berlin" resolves to Germany without
        // scanning needles, while "uk" is no iso2 and is left to the needle pass.
        COUNTRY_RULES.firstOrNull { it.iso2 == prefix }?.let {
            return arrayOf(it.en, it.ru, it.iso2, it.flag)
        }
        // The host is included so a domain like "fra.example.net" can still match, since
        // normalizeText turns its dots into spaces.
        val combined = normalizeText("$name $address").lowercase()
        val tokens = combined.split(" ").toSet()
        // Rules are tried in list order and the first hit returns, so an earlier rule wins when
        // the text holds needles of several countries.
        for (rule in COUNTRY_RULES) {
            for (n in rule.needles) {
                val nl = n.lowercase()
                // A needle of up to three characters must equal a whole token, so "de" does not
                // match inside "node". Longer needles match as substrings, so "hong kong" matches
                // across the space.
                if (nl.length <= 3) {
                    if (nl in tokens) return arrayOf(rule.en, rule.ru, rule.iso2, rule.flag)
                } else if (nl in combined) return arrayOf(rule.en, rule.ru, rule.iso2, rule.flag)
            }
        }
        // With no rule hit, the normalized name serves as both country names, with no ISO code and
        // a globe flag.
        val fallback = normalizeText(name)
        if (fallback.isNotEmpty()) return arrayOf(fallback, fallback, "", "🌐")
        return arrayOf("Server", "Сервер", "", "🌐")
    }

    fun parseVlessUrl(url: String, index: Int = 0): VlessServer {
        val uri = Uri.parse(url)
        val scheme = uri.scheme?.lowercase()
        // Hysteria2 links are routed before the vless check, which would otherwise reject them.
        if (scheme in listOf("hysteria2", "hy2")) return parseHysteria2(url, index)
        require(uri.scheme == "vless") { "Неверный формат сервера" }

        val uuid = uri.userInfo ?: ""
        val server = uri.host ?: ""
        // Uri.port is -1 when the link has no port, which gives 443.
        val port = if (uri.port > 0) uri.port else 443
        require(uuid.isNotEmpty() && server.isNotEmpty()) { "В настройках сервера нет нужных данных" }

        val rawName = uri.fragment ?: server
        val displayName = normalizeText(rawName)
        val meta = detectCountry(displayName, server)
        val country = meta[0]; val countryRu = meta[1]; val iso2 = meta[2]; val flag = meta[3]
        // index is zero-based, so the first link becomes "Server 1". This applies only when the
        // normalized name is empty.
        val name = displayName.ifEmpty { "Server ${index + 1}" }

        // Returns the first non-empty value among the alias keys in the given order, so "type"
        // wins over "network". An empty parameter counts as missing.
        fun q(vararg keys: String): String? {
            for (k in keys) {
                val v = uri.getQueryParameter(k)
                if (!v.isNullOrEmpty()) return v
            }
            return null
        }

        return VlessServer(
            name = name, country = country, countryRu = countryRu, iso2 = iso2, flag = flag,
            address = server, port = port, uuid = uuid,
            flow = q("flow"),
            encryption = q("encryption") ?: "none",
            security = q("security") ?: "none",
            network = q("type", "network") ?: "tcp",
            sni = q("sni", "serverName"),
            fp = q("fp"),
            pbk = q("pbk", "publicKey"),
            sid = q("sid", "shortId"),
            path = q("path", "serviceName", "servicename"),
            host = q("host"),
            rawUrl = url,
        )
    }

    /**
     * Example: name "DE FRA" with iso2 "de" loses the "DE" prefix, then "FRA" maps through
     * cityNames, giving "Германия · Франкфурт".
     */
    fun serverLabel(server: VlessServer): String {
        var serverName = normalizeText(server.name)
            .replace(Regex("^(makrodel|zlovpn)\\s+", RegexOption.IGNORE_CASE), "")
        // Candidates are tried longest first, so a full country name is stripped in preference to
        // its two-letter code.
        for (country in listOf(server.iso2, server.country, server.countryRu)
            .filter { it.isNotEmpty() }.sortedByDescending { it.length }) {
            // The name must equal the country or continue with a space after it, so "de" never
            // cuts into "Denmark".
            if (serverName.equals(country, true) || serverName.startsWith("$country ", true)) {
                serverName = serverName.substring(country.length)
                break
            }
        }
        serverName = serverName.trim().split(" ").filter { it.isNotEmpty() }
            .joinToString(" ") { cityNames[it.uppercase()]
                ?: if (it.equals("test", true)) "тест" else it }
        val parts = mutableListOf(server.countryRu)
        // When detectCountry fell back to the name, that name equals the country and is stripped
        // to empty, so the label is just countryRu.
        if (serverName.isNotEmpty() && !serverName.equals(server.countryRu, true)) {
            parts += serverName
        }
        // The protocol tag is added unless the remaining name already mentions it.
        if (server.protocol == "hysteria2" && !serverName.contains("hysteria2", true)) {
            parts += "Hysteria2"
        }
        return parts.joinToString(" · ")
    }

    private fun parseHysteria2(url: String, index: Int): VlessServer {
        val uri = Uri.parse(url)
        val server = uri.host
            ?: throw IllegalArgumentException("Не указан адрес Hysteria2")
        // The port is read from the encoded authority rather than Uri.port so that a non-numeric
        // port is rejected instead of defaulted. Taking the text after the last '@' drops the
        // password, which may itself contain ':'.
        val authority = uri.encodedAuthority.orEmpty().substringAfterLast('@')
        val portText = when {
            // For a bracketed IPv6 host only the text after ']' counts: "[::1]:8443" gives "8443",
            // and "[::1]" gives "".
            authority.startsWith("[") ->
                authority.substringAfter(']', "").removePrefix(":")
            ":" in authority -> authority.substringAfterLast(':')
            else -> ""
        }
        // Empty port text means the default 443. Otherwise the text must parse to a number from 1
        // to 65535, so ":0" or ":abc" fails.
        require(portText.isEmpty() || portText.toIntOrNull() in 1..65535) {
            "Некорректный порт Hysteria2"
        }
        val port = portText.toIntOrNull() ?: 443
        val obfs = queryParamOrEmpty(uri, "obfs")
        // Only no obfs or one of the two listed types is accepted, and any obfs type needs a
        // non-empty password.
        require(obfs in listOf("", "salamander", "gecko")) {
            "Неизвестная маскировка Hysteria2"
        }
        require(obfs.isEmpty() || queryParamOrEmpty(uri, "obfs-password").isNotEmpty()) {
            "Не указан пароль маскировки Hysteria2"
        }
        // Links that carry a certificate pin or ECH are rejected rather than parsed without those
        // settings.
        require(queryParamOrEmpty(uri, "pinSHA256").isEmpty()) {
            "Требуется поддержка отпечатка сертификата Hysteria2"
        }
        require(queryParamOrEmpty(uri, "ech").isEmpty()) {
            "Требуется поддержка ECH Hysteria2"
        }
        val rawName = uri.fragment ?: server
        val displayName = normalizeText(rawName)
        val meta = detectCountry(displayName, server)
        val name = displayName.ifEmpty { "Server ${index + 1}" }
        // The password comes from the user info and uuid stays empty. TLS and QUIC are fixed, and
        // insecure is true only for exactly "1" or "true".
        return VlessServer(
            name = name,
            country = meta[0],
            countryRu = meta[1],
            iso2 = meta[2],
            flag = meta[3],
            address = server,
            port = port,
            uuid = "",
            flow = null,
            encryption = "none",
            security = "tls",
            network = "quic",
            sni = queryParamOrEmpty(uri, "sni").ifEmpty { null },
            fp = null,
            pbk = null,
            sid = null,
            path = null,
            host = null,
            rawUrl = url,
            protocol = "hysteria2",
            password = uri.userInfo.orEmpty(),
            obfs = obfs,
            obfsPassword = queryParamOrEmpty(uri, "obfs-password"),
            insecure = queryParamOrEmpty(uri, "insecure") in listOf("1", "true"),
        )
    }

    /**
     * An absent parameter yields "", which is what the require checks above compare against.
     */
    private fun queryParamOrEmpty(uri: Uri, name: String): String =
        uri.getQueryParameter(name).orEmpty()

    /**
     * Any link that throws is silently dropped. i is the position in the input, so default names
     * keep input numbering even when earlier links fail.
     */
    fun parseMany(links: List<String>): List<VlessServer> = links.mapIndexedNotNull { i, l ->
        try { parseVlessUrl(l, i) } catch (_: Exception) { null }
    }
}

/**
 * Order matters because detectCountry returns the first rule with a hit. Needles of three
 * characters or less need a whole-token match, and longer ones match as substrings.
 */
private val COUNTRY_RULES = listOf(
    Rule(listOf("ng", "nigeria", "нигерия"), "Nigeria", "Нигерия", "ng", "🇳🇬"),
    Rule(listOf("kz", "kazakhstan", "almaty", "astana", "казахстан", "алматы", "астана"), "Kazakhstan", "Казахстан", "kz", "🇰🇿"),
    Rule(listOf("de", "germany", "frankfurt", "berlin", "fra", "германия", "немец"), "Germany", "Германия", "de", "🇩🇪"),
    Rule(listOf("ee", "estonia", "tallinn", "эстония"), "Estonia", "Эстония", "ee", "🇪🇪"),
    Rule(listOf("tr", "turkey", "istanbul", "турция"), "Turkey", "Турция", "tr", "🇹🇷"),
    Rule(listOf("ru", "russia", "moscow", "spb", "россия", "москва"), "Russia", "Россия", "ru", "🇷🇺"),
    Rule(listOf("by", "belarus", "minsk", "беларусь", "минск"), "Belarus", "Беларусь", "by", "🇧🇾"),
    Rule(listOf("hk", "hkg", "hongkong", "hong kong", "гонконг"), "Hong Kong", "Гонконг", "hk", "🇭🇰"),
    Rule(listOf("cn", "china", "shanghai", "китай"), "China", "Китай", "cn", "🇨🇳"),
    Rule(listOf("am", "armenia", "yerevan", "армения", "ереван"), "Armenia", "Армения", "am", "🇦🇲"),
    Rule(listOf("ge", "georgia", "tbilisi", "грузия", "тбилиси"), "Georgia", "Грузия", "ge", "🇬🇪"),
    Rule(listOf("nl", "netherlands", "amsterdam", "нидерланды", "голландия"), "Netherlands", "Нидерланды", "nl", "🇳🇱"),
    Rule(listOf("lv", "latvia", "riga", "rix", "латвия", "рига"), "Latvia", "Латвия", "lv", "🇱🇻"),
    Rule(listOf("lt", "lithuania", "vilnius", "литва"), "Lithuania", "Литва", "lt", "🇱🇹"),
    Rule(listOf("pl", "poland", "warsaw", "польша"), "Poland", "Польша", "pl", "🇵🇱"),
    Rule(listOf("fi", "finland", "helsinki", "финляндия"), "Finland", "Финляндия", "fi", "🇫🇮"),
    Rule(listOf("se", "sweden", "stockholm", "швеция"), "Sweden", "Швеция", "se", "🇸🇪"),
    Rule(listOf("no", "norway", "oslo", "норвегия"), "Norway", "Норвегия", "no", "🇳🇴"),
    Rule(listOf("dk", "denmark", "copenhagen", "дания"), "Denmark", "Дания", "dk", "🇩🇰"),
    Rule(listOf("us", "usa", "america", "new york", "los angeles", "сша", "америка"), "United States", "США", "us", "🇺🇸"),
    Rule(listOf("uk", "gb", "great britain", "united kingdom", "london", "англия", "британия"), "United Kingdom", "Великобритания", "gb", "🇬🇧"),
    Rule(listOf("fr", "france", "paris", "франция"), "France", "Франция", "fr", "🇫🇷"),
    Rule(listOf("it", "italy", "rome", "италия"), "Italy", "Италия", "it", "🇮🇹"),
    Rule(listOf("es", "spain", "madrid", "испания"), "Spain", "Испания", "es", "🇪🇸"),
    Rule(listOf("cz", "czech", "prague", "чехия"), "Czech Republic", "Чехия", "cz", "🇨🇿"),
    Rule(listOf("ch", "switzerland", "zurich", "швейцария"), "Switzerland", "Швейцария", "ch", "🇨🇭"),
    Rule(listOf("at", "austria", "vienna", "австрия"), "Austria", "Австрия", "at", "🇦🇹"),
    Rule(listOf("sg", "singapore", "сингапур"), "Singapore", "Сингапур", "sg", "🇸🇬"),
    Rule(listOf("jp", "japan", "tokyo", "япония"), "Japan", "Япония", "jp", "🇯🇵"),
    Rule(listOf("kr", "korea", "seoul", "корея"), "South Korea", "Южная Корея", "kr", "🇰🇷"),
    Rule(listOf("ae", "uae", "dubai", "emirates", "дубай", "эмираты"), "UAE", "ОАЭ", "ae", "🇦🇪")
)
