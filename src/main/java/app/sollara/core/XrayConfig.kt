/*
 * Builds the JSON configuration for the Xray core from one server, an optional variant,
 * split-tunnel settings and remote tuning values, and returns it as an encoded string. build is
 * the entry point: it applies the variant, decides whether the backup server qualifies for
 * failover, then fills log, stats, policy, dns, inbounds, outbounds, an optional observatory and
 * routing, in that order. outbound and streamSettings produce each proxy outbound, and
 * fragmentOutbound adds a freedom outbound that proxy outbounds dial through when fragmentation is
 * on. When a reserve exists, failoverRules rewrites the split-tunnel rules to point at a balancer.
 * The only mutable shared state is errorLog, which build reads as the default of its own
 * parameter.
 */
package app.sollara.core

object XrayConfig {
    const val socksPort = 10808
    const val httpPort = 10809

    /** MTU туннеля по умолчанию. */
    const val defaultMTU = 8500

    /** Путь к файлу журнала ошибок ядра (log.error); пустой — журнал не пишется. */
    @Volatile var errorLog: String = ""

    /** Протоколы, поддержанные движком. */
    fun supports(type: String): Boolean = type in listOf("vless", "trojan", "shadowsocks")

    /** Тег запасного исходящего. */
    const val RESERVE_TAG = "reserve"

    /** Тег балансировщика основной+запасной. */
    const val BALANCER_TAG = "main-or-reserve"

    /**
     * Правила маршрутизации для авто-переключения. Адрес запасного сервера
     * идёт напрямую первым правилом; правила с outboundTag "proxy" на месте
     * переводятся на балансировщик; в самый конец добавляется общее правило
     * tcp,udp на балансировщик.
     */
    fun failoverRules(rules: List<JsonValue>, reserveAddress: String): List<JsonValue> = buildList {
        // An empty address adds no rule. An address SplitTunnel.looksLikeIp accepts becomes an
        // "ip" rule, and anything else becomes a "domain" rule; each is normalized first. Xray
        // takes the first matching rule, so traffic to the reserve address leaves via direct
        // rather than through the balancer.
        val reserve: JsonValue? = when {
            reserveAddress.isEmpty() -> null
            SplitTunnel.looksLikeIp(reserveAddress) -> JsonObject().apply {
                put("type", "field")
                putStrings("ip", listOf(SplitTunnel.normalizeIp(reserveAddress)))
                put("outboundTag", "direct")
            }.value
            else -> JsonObject().apply {
                put("type", "field")
                putStrings("domain", listOf(SplitTunnel.normalizeDomain(reserveAddress)))
                put("outboundTag", "direct")
            }.value
        }
        if (reserve != null) add(reserve)
        for (rule in rules) {
            // Non-object rules, and objects whose outboundTag is anything other than the exact
            // string "proxy", are copied unchanged.
            val obj = rule as? JsonValue.Obj
            if (obj != null && obj.pairs.any { it.first == "outboundTag" && it.second == JsonValue.Str("proxy") }) {
                // Only the key is swapped, and the position and the other pairs stay: {type,
                // domain, outboundTag:"proxy"} becomes {type, domain,
                // balancerTag:"main-or-reserve"}.
                add(JsonValue.Obj(obj.pairs.map { pair ->
                    if (pair.first == "outboundTag") "balancerTag" to JsonValue.Str(BALANCER_TAG) else pair
                }))
            } else {
                add(rule)
            }
        }
        // The catch-all goes last so that earlier direct and block rules still win; any tcp or udp
        // traffic left unmatched goes to the balancer.
        add(JsonObject().apply {
            put("type", "field")
            put("network", "tcp,udp")
            put("balancerTag", BALANCER_TAG)
        }.value)
    }

    private fun streamSettings(server: ServerConfig, variant: Variant?, remote: RemoteSettings): JsonObject =
        JsonObject().apply {
            // A variant's network overrides the server's. Otherwise an empty type or "tcp" becomes
            // "raw", and others pass through: "" gives "raw", "ws" gives "ws".
            put("network", variant?.network
                ?: if (server.transport.type.isEmpty() || server.transport.type == "tcp") "raw" else server.transport.type)

            val tls = server.tls
            val reality = tls.reality
            // Branch order matters: with TLS disabled the security is "none" even when a reality
            // block is present; reality is chosen before plain tls.
            when {
                !tls.enabled -> put("security", "none")
                reality != null -> {
                    put("security", "reality")
                    put("realitySettings", JsonObject().apply {
                        put("show", false)
                        put("fingerprint", tls.fingerprint)
                        put("serverName", tls.serverName)
                        put("publicKey", reality.publicKey)
                        put("shortId", reality.shortId)
                        if (server.spiderX.isNotEmpty()) put("spiderX", server.spiderX)
                    })
                }
                else -> put("security", "tls").let {
                    put("tlsSettings", JsonObject().apply {
                        // An empty serverName falls back to the server address, so the TLS
                        // handshake still carries a name.
                        put("serverName", tls.serverName.ifEmpty { server.address })
                        put("allowInsecure", tls.allowInsecure)
                        put("fingerprint", tls.fingerprint)
                        if (tls.alpn.isNotEmpty()) putStrings("alpn", tls.alpn)
                    })
                }
            }

            // This switches on the server's own transport type, not the variant's network. tcp,
            // empty and any other type get no transport settings block.
            when (server.transport.type) {
                "ws" -> put("wsSettings", JsonObject().apply {
                    put("path", server.transport.path.ifEmpty { "/" })
                    if (server.transport.host.isNotEmpty()) put("host", server.transport.host)
                })
                "grpc" -> put("grpcSettings", JsonObject().apply {
                    put("serviceName", server.transport.serviceName)
                })
                "xhttp" -> put("xhttpSettings", JsonObject().apply {
                    put("path", server.transport.path.ifEmpty { "/" })
                    if (server.transport.host.isNotEmpty()) put("host", server.transport.host)
                    put("mode", server.transport.mode.ifEmpty { "auto" })
                    if (remote.xPadding.isNotEmpty()) put("xPaddingBytes", remote.xPadding)
                    // The xmux object is written only when there is something in it, either a
                    // positive keepalive or at least one entry.
                    if (remote.h2KeepAliveSec > 0 || remote.xmux.isNotEmpty()) {
                        put("xmux", JsonObject().apply {
                            if (remote.h2KeepAliveSec > 0) put("hKeepAlivePeriod", remote.h2KeepAliveSec)
                            // Числовые значения xmux пишутся числами, остальные — строками.
                            for ((key, value) in remote.xmux.toSortedMap()) {
                                val number = value.toIntOrNull()
                                if (number != null) put(key, number) else put(key, value)
                            }
                        })
                    }
                })
            }

            // sockopt — только если есть что переопределить.
            if (remote.tcpKeepAliveIdleSec > 0 || remote.tcpKeepAliveIntervalSec > 0 || remote.fragmentOn) {
                put("sockopt", JsonObject().apply {
                    if (remote.tcpKeepAliveIdleSec > 0) put("tcpKeepAliveIdle", remote.tcpKeepAliveIdleSec)
                    if (remote.tcpKeepAliveIntervalSec > 0) put("tcpKeepAliveInterval", remote.tcpKeepAliveIntervalSec)
                    // The "fragment" tag exists only when build also saw fragmentOn and added
                    // fragmentOutbound, so both checks read the same flag.
                    if (remote.fragmentOn) put("dialerProxy", "fragment")
                })
            }
        }

    /**
     * The default tag "proxy" is what routing rules, the observatory subjectSelector and the
     * balancer selector refer to; the reserve gets RESERVE_TAG instead.
     */
    private fun outbound(server: ServerConfig, variant: Variant?, remote: RemoteSettings, tag: String = "proxy"): JsonObject =
        JsonObject().apply {
            put("tag", tag)
            put("protocol", server.type)
            when (server.type) {
                "vless" -> put("settings", JsonObject().apply {
                    put("vnext", listOf(JsonObject().apply {
                        put("address", server.address)
                        put("port", server.port)
                        put("users", listOf(JsonObject().apply {
                            put("id", server.uuid)
                            put("encryption", "none")
                            if (server.flow.isNotEmpty()) put("flow", server.flow)
                        }.value))
                    }.value))
                })
                "trojan" -> put("settings", JsonObject().apply {
                    put("servers", listOf(JsonObject().apply {
                        put("address", server.address)
                        put("port", server.port)
                        put("password", server.password)
                    }.value))
                })
                "shadowsocks" -> put("settings", JsonObject().apply {
                    put("servers", listOf(JsonObject().apply {
                        put("address", server.address)
                        put("port", server.port)
                        put("method", server.method)
                        put("password", server.password)
                        // uot enables UDP-over-TCP for this Shadowsocks server.
                        put("uot", true)
                    }.value))
                })
            }
            put("streamSettings", streamSettings(server, variant, remote))
        }

    /**
     * A freedom outbound that splits outgoing packets; the packets, length and interval values are
     * copied from remote without checks.
     */
    private fun fragmentOutbound(remote: RemoteSettings): JsonObject = JsonObject().apply {
        put("tag", "fragment")
        put("protocol", "freedom")
        put("settings", JsonObject().apply {
            put("domainStrategy", "AsIs")
            put("fragment", JsonObject().apply {
                put("packets", remote.fragmentPackets)
                put("length", remote.fragmentLength)
                put("interval", remote.fragmentInterval)
            })
        })
    }

    private fun sniffing(dest: List<String>): JsonObject = JsonObject().apply {
        put("enabled", true)
        putStrings("destOverride", dest)
        // With routeOnly false, a sniffed domain may replace the destination, not only guide
        // routing.
        put("routeOnly", false)
    }

    /** Полный конфиг Xray: log, stats, policy, dns, inbounds, outbounds, routing. */
    fun build(
        rawServer: ServerConfig,
        variant: Variant? = null,
        splitTunnel: SplitTunnelSettings = SplitTunnelSettings(),
        socksPort: Int = XrayConfig.socksPort,
        httpPort: Int = XrayConfig.httpPort,
        logLevel: String = "warning",
        verbose: Boolean = false,
        remote: RemoteSettings = RemoteSettings.builtin,
        withTun: Boolean = true,
        /** DNS через tcp://1.1.1.1 и tcp://1.0.0.1 вместо remote.dnsOther. */
        plainDns: Boolean = false,
        errorLog: String = XrayConfig.errorLog,
        /** Запасной конфиг для авто-переключения; берётся только с TUN, при
         *  поддерживаемом протоколе и адресе, отличном от основного. */
        backup: ServerConfig? = null,
    ): String {
        // The variant is applied first, so the outbounds, the split-tunnel rules and the reserve
        // comparison all use the resulting address.
        val proxyServer = Variants.apply(rawServer, variant)
        // All four conditions must hold. For example, a backup with the same address as the
        // applied server yields null, and then no balancer, observatory or reserve outbound is
        // written.
        val reserve = if (backup != null && withTun && supports(backup.type) &&
            backup.address != proxyServer.address
        ) backup else null
        val settings = JsonObject().apply {
            put("log", JsonObject().apply {
                // verbose forces "info" whatever logLevel says.
                put("loglevel", if (verbose) "info" else logLevel)
                put("access", "none")
                if (errorLog.isNotEmpty()) put("error", errorLog)
            })

            put("stats", JsonObject())
            put("policy", JsonObject().apply {
                put("levels", JsonObject().apply {
                    put("0", JsonObject().apply {
                        put("bufferSize", remote.bufferSizeKB)
                        put("connIdle", remote.connIdleSec)
                        put("handshake", 4)
                        put("uplinkOnly", 1)
                        put("downlinkOnly", 1)
                    })
                })
                put("system", JsonObject().apply {
                    put("statsOutboundUplink", true)
                    put("statsOutboundDownlink", true)
                })
            })

            put("dns", JsonObject().apply {
                put("servers", buildList<JsonValue> {
                    // Without TUN, no domain-specific servers are added, and only the general
                    // servers below are listed.
                    if (withTun) {
                        // Российские зоны и сервисы резолвятся отдельными серверами.
                        val domains = remote.ruZones + remote.ruServices + "geosite:category-ru"
                        // dnsDirect is optional and queried on port 53. skipFallback keeps these
                        // servers from answering queries outside their domain list.
                        if (remote.dnsDirect.isNotEmpty()) add(JsonObject().apply {
                            put("address", remote.dnsDirect); put("port", 53)
                            putStrings("domains", domains)
                            put("skipFallback", true); put("timeoutMs", remote.dnsTimeoutMs)
                        }.value)
                        add(JsonObject().apply {
                            put("address", remote.dnsRu); putStrings("domains", domains)
                            put("timeoutMs", remote.dnsTimeoutMs); put("skipFallback", true)
                        }.value)
                    }
                    // plainDns replaces the remote.dnsOther list entirely rather than adding to
                    // it.
                    if (plainDns) {
                        add(JsonValue.Str("tcp://1.1.1.1"))
                        add(JsonValue.Str("tcp://1.0.0.1"))
                    } else {
                        for (rs in remote.dnsOther) add(JsonValue.Str(rs))
                    }
                })
                // UseIPv4 resolves to IPv4 addresses only.
                put("queryStrategy", "UseIPv4")
                put("disableFallbackIfMatch", true)
            })

            put("inbounds", buildList {
                // Both inbounds listen on loopback only, so only local processes can reach them.
                add(JsonObject().apply {
                    put("tag", "socks-in")
                    put("listen", "127.0.0.1"); put("port", socksPort); put("protocol", "socks")
                    put("settings", JsonObject().apply { put("auth", "noauth"); put("udp", true) })
                    put("sniffing", sniffing(listOf("http", "tls", "quic")))
                }.value)
                add(JsonObject().apply {
                    put("tag", "http-in")
                    put("listen", "127.0.0.1"); put("port", httpPort); put("protocol", "http")
                    put("sniffing", sniffing(listOf("http", "tls")))
                }.value)
            })

            put("outbounds", buildList {
                // Xray sends traffic that matches no rule to the first outbound, so the main proxy
                // is added first. The fragment, direct and block outbounds follow.
                add(outbound(proxyServer, variant, remote).value)
                if (reserve != null) add(outbound(reserve, null, remote, RESERVE_TAG).value)
                if (remote.fragmentOn) add(fragmentOutbound(remote).value)
                add(JsonObject().apply {
                    put("tag", "direct"); put("protocol", "freedom")
                    put("settings", JsonObject().apply { put("domainStrategy", "UseIP") })
                }.value)
                add(JsonObject().apply {
                    put("tag", "block"); put("protocol", "blackhole")
                    put("settings", JsonObject())
                }.value)
            })

            // Observatory проверяет основной сервер; при его недоступности балансировщик уходит на запасной.
            if (reserve != null) put("observatory", JsonObject().apply {
                // Only the "proxy" outbound is probed. For example, failoverProbeSec 30 is written
                // as "30s".
                putStrings("subjectSelector", listOf("proxy"))
                put("probeUrl", remote.failoverUrl)
                put("probeInterval", "${remote.failoverProbeSec}s")
                put("enableConcurrency", true)
            })

            put("routing", JsonObject().apply {
                put("domainStrategy", "AsIs")
                // Without TUN, the routing section has no rules at all.
                val ruleSet: List<JsonValue> = if (withTun) SplitTunnel.buildRules(
                    proxyServer.address, splitTunnel, remote
                ) else emptyList()
                if (reserve == null) {
                    put("rules", ruleSet)
                } else {
                    // The balancer picks from outbounds selected by "proxy" and falls back to the
                    // reserve outbound when the observatory finds none of them usable.
                    put("balancers", listOf(JsonObject().apply {
                        put("tag", BALANCER_TAG)
                        putStrings("selector", listOf("proxy"))
                        put("fallbackTag", RESERVE_TAG)
                        put("strategy", JsonObject().apply { put("type", "random") })
                    }.value))
                    // The reserve address is passed so that failoverRules can put its direct rule
                    // first.
                    put("rules", failoverRules(ruleSet, reserve.address))
                }
            })
        }
        // The whole tree is encoded once here; build returns the string and keeps no copy of the
        // config.
        return settings.encode()
    }
}
