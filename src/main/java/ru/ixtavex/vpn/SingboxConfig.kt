/*
 * Builds sing-box JSON configurations with org.json. build assembles a full config for one server:
 * DNS servers and rules, a tun inbound, the proxy and direct outbounds, and routing rules from
 * routeRules, with buildOutbound turning a VlessServer into one outbound. buildRuntime starts from
 * build's result and rewrites it in place: it adds loopback health inbounds, replaces the single
 * proxy with a selector over every distinct server, rotates resolvers per retry and prepends
 * bootstrap rules. The tags proxy, direct, local-dns, proxy-dns and proxy-dns-fallback link these
 * parts and must stay consistent.
 */
package ru.ixtavex.vpn

import org.json.JSONArray
import org.json.JSONObject

object SingboxConfig {
    const val TUN_ADDRESS = "172.19.0.1/30"

    private fun isIp(value: String)=
        value.matches(Regex("^\\d{1,3}(\\.\\d{1,3}){3}$"))||value.contains(":")

    /**
     * Only hysteria2 gets its own shape, and any other protocol value becomes a VLESS outbound.
     * The tag defaults to proxy, which build's final route and DNS detours point at, while
     * buildRuntime passes a tag for each server.
     */
    fun buildOutbound(server: VlessServer,tag:String="proxy"):JSONObject{
        if(server.protocol=="hysteria2"){
            val outbound=JSONObject()
                .put("type","hysteria2").put("tag",tag)
                .put("server",server.address).put("server_port",server.port)
                .put("password",server.password)
                .put("tls",JSONObject().put("enabled",true)
                    .put("server_name",server.sni?:server.address)
                    .put("insecure",server.insecure))
            // An obfs block is added only for a non-empty obfs type, and it carries obfsPassword
            // with it.
            if(server.obfs.isNotEmpty()){
                outbound.put("obfs",JSONObject().put("type",server.obfs)
                    .put("password",server.obfsPassword))
            }
            return outbound
        }
        val outbound=JSONObject()
            .put("type","vless").put("tag",tag).put("server",server.address)
            .put("server_port",server.port).put("uuid",server.uuid)
            .put("packet_encoding","xudp")
        // flow is left out when null or empty rather than written as an empty string.
        if(!server.flow.isNullOrEmpty()) outbound.put("flow",server.flow)

        // TLS is enabled only for security tls or reality, and any other value leaves no tls
        // block. SNI falls back to the server address and the uTLS fingerprint falls back to
        // chrome.
        if(server.security=="tls"||server.security=="reality"){
            val tls=JSONObject().put("enabled",true).put("server_name",server.sni?:server.address)
                .put("insecure",false).put("utls",JSONObject().put("enabled",true).put("fingerprint",server.fp?:"chrome"))
            // Reality adds its public key and short id, written as empty strings when absent.
            if(server.security=="reality"){
                tls.put("reality",JSONObject().put("enabled",true).put("public_key",server.pbk?:"")
                    .put("short_id",server.sid?:""))
            }
            outbound.put("tls",tls)
        }
        // Only ws and grpc add a transport object. For grpc, leading slashes are stripped from
        // path, so /svc becomes the service name svc.
        when(server.network){
            "ws"->{val t=JSONObject().put("type","ws").put("path",server.path?:"/")
                // The semicolon ends the if, so the transport is attached whether or not a Host
                // header was set.
                if(!server.host.isNullOrEmpty())t.put("headers",JSONObject().put("Host",server.host));outbound.put("transport",t)}
            "grpc"->outbound.put("transport",JSONObject().put("type","grpc").put("service_name",(server.path?:"").trimStart('/')))
        }
        return outbound
    }
    /**
     * Rules are matched in order. Port 53 DNS is hijacked first and private addresses go direct.
     * IPv6 is rejected when it is off. Traffic is then sniffed so the DNS-protocol hijack and the
     * bypass rules can match, and anything unmatched falls to the route's final outbound.
     */
    private fun routeRules(bypassDomains:List<String>,bypassPackages:List<String>,ipv6Enabled:Boolean):JSONArray{
        val rules=JSONArray().put(JSONObject().put("port",53).put("action","hijack-dns"))
            .put(JSONObject().put("ip_is_private",true).put("outbound","direct"))
        // With IPv6 off, IPv6 traffic is rejected here, pairing with the AAAA rule in build.
        if(!ipv6Enabled)rules.put(JSONObject().put("ip_version",6).put("action","reject").put("no_drop",true))
        rules.put(JSONObject().put("action","sniff")).put(JSONObject().put("protocol","dns").put("action","hijack-dns"))
        if(bypassDomains.isNotEmpty())rules.put(JSONObject().put("domain_suffix",JSONArray(bypassDomains)).put("outbound","direct"))
        if(bypassPackages.isNotEmpty())rules.put(JSONObject().put("package_name",JSONArray(bypassPackages)).put("outbound","direct"))
        return rules
    }
    /**
     * The default arguments give a full tunnel with IPv6 off.
     */
    fun build(server:VlessServer,bypassDomains:List<String> = emptyList(),bypassPackages:List<String> = emptyList(),ipv6Enabled:Boolean = false):JSONObject{
        // IPv6 stays on only for a full tunnel without any bypass lists
        val ipv6Rules=ipv6Enabled&&bypassDomains.isEmpty()&&bypassPackages.isEmpty()
        val dnsRules=JSONArray()
        // Without IPv6, AAAA queries get an empty NOERROR answer, so no IPv6 address is returned.
        if(!ipv6Rules)dnsRules.put(JSONObject().put("query_type",JSONArray(listOf("AAAA"))).put("action","predefined").put("rcode","NOERROR"))
        // A host-name server address goes to the local resolver, because proxy-dns reaches its
        // resolver through the proxy outbound itself.
        if(!isIp(server.address))dnsRules.put(JSONObject().put("domain",JSONArray(listOf(server.address))).put("server","local-dns"))
        // Bypass domains are resolved locally, matching their direct route.
        if(bypassDomains.isNotEmpty())dnsRules.put(JSONObject().put("domain_suffix",JSONArray(bypassDomains)).put("server","local-dns"))
        // The primary resolver gets a 2s timeout, and a NOERROR or NXDOMAIN answer is returned as
        // is. Any other outcome is routed to the fallback resolver with a 4s timeout.
        dnsRules.put(JSONObject().put("action","evaluate").put("server","proxy-dns").put("tag","primary").put("timeout","2s"))
            .put(JSONObject().put("match_response","primary").put("response_rcode","NOERROR").put("action","respond"))
            .put(JSONObject().put("match_response","primary").put("response_rcode","NXDOMAIN").put("action","respond"))
            .put(JSONObject().put("action","route").put("server","proxy-dns-fallback").put("timeout","4s"))

        // Both DoH resolvers detour through proxy. The tun inbound always carries an IPv4 and an
        // IPv6 address, even with IPv6 off. Unmatched traffic ends at proxy and unmatched queries
        // end at proxy-dns.
        return JSONObject()
            .put("log",JSONObject().put("level","warn").put("timestamp",true))
            .put("dns",JSONObject()
                .put("servers",JSONArray()
                    .put(JSONObject().put("type","https").put("tag","proxy-dns").put("server","1.1.1.1").put("detour","proxy").put("tls",JSONObject().put("enabled",true).put("alpn",JSONArray(listOf("http/1.1")))))
                    .put(JSONObject().put("type","https").put("tag","proxy-dns-fallback").put("server","8.8.8.8").put("detour","proxy").put("tls",JSONObject().put("enabled",true).put("alpn",JSONArray(listOf("http/1.1")))))
                    .put(JSONObject().put("type","local").put("tag","local-dns")))
                .put("rules",dnsRules)
                .put("final","proxy-dns")
                .put("reverse_mapping",true))
            .put("inbounds",JSONArray().put(JSONObject().put("type","tun").put("tag","tun-in")
                .put("address",JSONArray(listOf(TUN_ADDRESS,"fdfe:dcba:9876::1/126"))).put("auto_route",true).put("strict_route",true).put("stack","system")))
            .put("outbounds",JSONArray().put(buildOutbound(server,"proxy"))
                .put(JSONObject().put("type","direct").put("tag","direct")))
            .put("route",JSONObject()
                .put("auto_detect_interface",true).put("final","proxy")
                .put("default_domain_resolver",JSONObject().put("server","local-dns"))
                .put("rules",routeRules(bypassDomains,bypassPackages,ipv6Rules)))
    }
    /**
     * The tag is built from ServerSelection.id, so servers with the same id share one tag.
     */
    fun serverTag(server:VlessServer)="server-${ServerSelection.id(server)}"

    fun buildRuntime(request:RuntimeRequest,access:ProbeAccess,tun:Boolean,dnsAttempt:Int=0,ipv6Enabled:Boolean=false):JSONObject{
        val base=build(request.selected,if(request.bypass)SplitTunnel.DEFAULT_BYPASS_DOMAINS else emptyList(),if(request.bypass)SplitTunnel.DEFAULT_BYPASS_PACKAGES else emptyList(),ipv6Enabled)
        // Without tun, build's tun inbound is dropped and only the loopback health inbounds
        // remain. With tun, index 0 is the tun inbound and it gets an MTU of 1400.
        val inbounds=if(tun) base.getJSONArray("inbounds") else JSONArray()
        if(tun)inbounds.getJSONObject(0).put("mtu",1400)
        // This mixed proxy on loopback is for health probes and requires user probe with
        // access.secret.
        inbounds.put(JSONObject().put("type","mixed").put("tag","health-proxy").put("listen","127.0.0.1").put("listen_port",access.proxyPort)
            .put("users",JSONArray().put(JSONObject().put("username","probe").put("password",access.secret))))
        // This UDP listener's queries are hijacked by the health-dns route rule added below.
        inbounds.put(JSONObject().put("type","direct").put("tag","health-dns").put("listen","127.0.0.1").put("listen_port",access.dnsPort).put("network","udp"))
        base.put("inbounds",inbounds)

        // Entries with the same id collapse, so two copies of one server yield one outbound.
        val uniqueServers=request.servers.distinctBy{ServerSelection.id(it)}
        // The selector takes the tag proxy, so every rule and DNS detour that build pointed at the
        // single proxy now goes through it. It defaults to the selected server and interrupts open
        // connections on a switch.
        val outbounds=JSONArray()
            .put(JSONObject().put("type","selector").put("tag","proxy").put("outbounds",JSONArray(uniqueServers.map{serverTag(it)})).put("default",serverTag(request.selected)).put("interrupt_exist_connections",true))
        uniqueServers.forEach{outbounds.put(buildOutbound(it,serverTag(it)))}
        outbounds.put(JSONObject().put("type","direct").put("tag","direct"))
        base.put("outbounds",outbounds)
        val dns=base.getJSONObject("dns")
        // Rotate the DoH resolvers on each retry
        val resolvers=listOf("1.1.1.1","8.8.8.8","9.9.9.9")
        // With dnsAttempt 4, the primary gets index 1 and the fallback gets index 2, so the two
        // never share a resolver.
        dns.getJSONArray("servers").getJSONObject(0).put("server",resolvers[dnsAttempt%resolvers.size])
        dns.getJSONArray("servers").getJSONObject(1).put("server",resolvers[(dnsAttempt+1)%resolvers.size])
        // Server host names must be resolved locally, ahead of the other DNS rules
        val bootstrap=uniqueServers.map{it.address}.filterNot(::isIp).distinct()
        if(bootstrap.isNotEmpty()){
            val old=dns.getJSONArray("rules")
            // The bootstrap rule goes first, and the old rules follow in their order.
            val rules=JSONArray().put(JSONObject().put("domain",JSONArray(bootstrap)).put("server","local-dns"))
            for(i in 0 until old.length())rules.put(old.get(i))
            dns.put("rules",rules)
        }

        val oldRules=base.getJSONObject("route").getJSONArray("rules")
        // The health rules come before build's rules, so probe traffic is not caught by the
        // private or bypass rules and always goes through the selector.
        val rules=JSONArray()
            .put(JSONObject().put("inbound",JSONArray(listOf("health-dns"))).put("action","hijack-dns"))
            .put(JSONObject().put("inbound",JSONArray(listOf("health-proxy"))).put("outbound","proxy"))
        for(i in 0 until oldRules.length())rules.put(oldRules.get(i))
        base.getJSONObject("route").put("rules",rules)
        // The Clash API listens on loopback at access.apiPort with the same secret as the health
        // proxy, and only the loopback origin is allowed.
        base.put("experimental",JSONObject().put("clash_api",JSONObject().put("external_controller","127.0.0.1:${access.apiPort}").put("secret",access.secret).put("access_control_allow_origin",JSONArray(listOf("http://127.0.0.1")))))
        return base
    }
}
