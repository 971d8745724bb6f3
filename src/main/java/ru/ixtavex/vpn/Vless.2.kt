package ru.ixtavex.vpn

/**
 * One entry per country: a list of lowercase keywords (ISO-style codes, English and Russian names,
 * cities and some airport codes), then the English name, Russian name, a two-letter code and a
 * flag emoji. The code field does not always equal the first keyword: "uk" and "gb" both map to
 * "gb". Spaced and unspaced forms such as "hong kong" and "hongkong" are listed separately.
 * Several keywords are also ordinary English words ("no", "it", "at", "de"). Any new entry should
 * keep its keywords lowercase, matching the existing ones.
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
