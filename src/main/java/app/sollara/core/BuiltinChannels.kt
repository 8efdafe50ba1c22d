/*
 * Fills fixed server link templates with a caller-supplied key. links maps each template through
 * String.replace, so every occurrence of the placeholder is swapped, and the result keeps the
 * template order with one link per template. The key is inserted as is, without any encoding, into
 * the part before '@'. The template list and retiredAddresses are read-only after initialisation,
 * so calls need no particular order and share no changing state. links never reads
 * retiredAddresses.
 */
package app.sollara.core

/**
 * Встроенные серверы как шаблоны ссылок: вместо ключа в них стоит [keyPlaceholder],
 * а [links] подставляет на его место переданный ключ.
 */
object BuiltinChannels {

    /** Служебная строка в шаблоне, на её место подставляется ключ. */
    const val keyPlaceholder = "__KEY__"

    /**
     * Ten templates form two groups of five that share host, sni, pbk and sid pairwise. The first
     * group uses xhttp transport on port 443 with packet-up mode and a path. The second group uses
     * raw transport with the xtls-rprx-vision flow on port 2096, and its names after '#' end in
     * "-R". The text after '#' is the link's display name.
     */
    private val templates = listOf(
        "vless://$keyPlaceholder@203.0.113.1:443?encryption=none&type=xhttp&path=%2Fimages&fp=chrome&sni=fi4.alpha.example&mode=packet-up&security=reality&pbk=52WLjy2W_0aULWVDZ-oBt9Rfcxb3DvpMJct8M4CXQ00&sid=SHORT_ID_1#Vega-FI-4",
        "vless://$keyPlaceholder@203.0.113.2:443?encryption=none&type=xhttp&path=%2Fimages&fp=chrome&sni=dk1.alpha.example&mode=packet-up&security=reality&pbk=ZiJLnMPLUT_dmoFjyYGJcfVUHucL9Lm2Rpw_gxF18D0&sid=SHORT_ID_2#Vega-DK-1",
        "vless://$keyPlaceholder@203.0.113.3:443?encryption=none&type=xhttp&path=%2Fstatic&fp=chrome&sni=fi3.alpha.example&mode=packet-up&security=reality&pbk=78ZQQq9BYf0KZT7zPpcBNa3oYnR5aE6uf9m8-JX3inM&sid=SHORT_ID_3#Vega-FI-3",
        "vless://$keyPlaceholder@203.0.113.4:443?encryption=none&type=xhttp&path=%2Fmoon&fp=chrome&sni=cdn.alpha.example&mode=packet-up&security=reality&pbk=cjVDLawdw-eIVVOdqvtoArl1LZ2GAlCsJYzpkDFBsVw&sid=SHORT_ID_4#Vega-CDN-1",
        "vless://$keyPlaceholder@203.0.113.5:443?encryption=none&type=xhttp&path=%2Fmoon&fp=chrome&sni=us.beta.example&mode=packet-up&security=reality&pbk=kJmkiA8uMy6wBcG8off4j6xqS1sg2YtEOChBpJJ8WGk&sid=SHORT_ID_5#Vega-US-1",
        "vless://$keyPlaceholder@203.0.113.1:2096?encryption=none&type=raw&flow=xtls-rprx-vision&fp=chrome&sni=fi4.alpha.example&security=reality&pbk=52WLjy2W_0aULWVDZ-oBt9Rfcxb3DvpMJct8M4CXQ00&sid=SHORT_ID_1#Vega-FI-4-R",
        "vless://$keyPlaceholder@203.0.113.2:2096?encryption=none&type=raw&flow=xtls-rprx-vision&fp=chrome&sni=dk1.alpha.example&security=reality&pbk=ZiJLnMPLUT_dmoFjyYGJcfVUHucL9Lm2Rpw_gxF18D0&sid=SHORT_ID_2#Vega-DK-1-R",
        "vless://$keyPlaceholder@203.0.113.3:2096?encryption=none&type=raw&flow=xtls-rprx-vision&fp=chrome&sni=fi3.alpha.example&security=reality&pbk=78ZQQq9BYf0KZT7zPpcBNa3oYnR5aE6uf9m8-JX3inM&sid=SHORT_ID_3#Vega-FI-3-R",
        "vless://$keyPlaceholder@203.0.113.4:2096?encryption=none&type=raw&flow=xtls-rprx-vision&fp=chrome&sni=cdn.alpha.example&security=reality&pbk=cjVDLawdw-eIVVOdqvtoArl1LZ2GAlCsJYzpkDFBsVw&sid=SHORT_ID_4#Vega-CDN-1-R",
        "vless://$keyPlaceholder@203.0.113.5:2096?encryption=none&type=raw&flow=xtls-rprx-vision&fp=chrome&sni=us.beta.example&security=reality&pbk=kJmkiA8uMy6wBcG8off4j6xqS1sg2YtEOChBpJJ8WGk&sid=SHORT_ID_5#Vega-US-1-R",
    )

    // Адреса серверов, выведенных из работы.
    val retiredAddresses = setOf(
        "203.0.113.11", "203.0.113.12", "203.0.113.13", "203.0.113.14",
        "203.0.113.15", "203.0.113.16",
        "203.0.113.17",
    )

    /** Ссылки канала с подставленным ключом. */
    fun links(key: String): List<String> = templates.map { it.replace(keyPlaceholder, key) }
}
