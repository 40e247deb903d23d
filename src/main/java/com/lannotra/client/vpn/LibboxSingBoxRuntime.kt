/*
 * Bridges the VPN service to the sing-box libbox library entirely through reflection. Libbox
 * classes are looked up by name, and the callback interfaces it expects are implemented as
 * java.lang.reflect proxies. start() sets libbox up with directories and a locale, builds a
 * CommandServer from a handler proxy and a platform proxy, starts it, and loads the config text.
 * While running, libbox calls back through PlatformInterfaceProxy to open the TUN through
 * VpnService.Builder, list interfaces, report the default uplink, find connection owners and
 * protect sockets. The server and the TUN descriptor are the only mutable state, shared by start,
 * stop, openTun and the serviceStop callback.
 */
package com.lannotra.client.vpn

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.Process
import android.system.OsConstants
import com.lannotra.client.BuildConfig
import java.io.File
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.InterfaceAddress
import java.net.NetworkInterface
import java.util.Collections
import java.util.Locale

/**
 * Turns an unloadable libbox into a readable error naming the ABIs; an empty ABI list prints as
 * "unknown". Example: ["arm64-v8a"] gives "...for device ABI(s): arm64-v8a".
 */
internal fun requireLibboxAvailable(available: Boolean, supportedAbis: List<String>) {
    if (!available) {
        val abiList = supportedAbis.joinToString().ifBlank { "unknown" }
        throw IllegalStateException("libbox runtime is unavailable for device ABI(s): $abiList")
    }
}

// Runtime backed by the sing-box libbox library. The libbox types are accessed reflectively,
// so the handler / platform-interface implementations are dynamic java.lang.reflect proxies.
class LibboxSingBoxRuntime(private val context: Context) : SingBoxRuntime {
    /**
     * Typed Any because its class is reached only reflectively; it is assigned only after
     * startOrReloadService returns, so a start that throws leaves it null.
     */
    private var commandServer: Any? = null
    /**
     * Assigned by openTun when libbox asks for a TUN, and closed and cleared by stop().
     */
    private var tunDescriptor: ParcelFileDescriptor? = null

    override val notificationText: String = "VPN runtime running"

    override fun start(service: AndroidVpnService, configFile: File) {
        // Checks for libbox before any other reflective lookup, so a missing library fails with
        // the ABI message instead of a bare ClassNotFoundException.
        requireLibboxAvailable(isLibboxAvailable(), Build.SUPPORTED_ABIS.toList())
        setupLibbox()
        val handlerInterface = Class.forName("io.nekohasekai.libbox.CommandServerHandler")
        val platformInterface = Class.forName("io.nekohasekai.libbox.PlatformInterface")
        // Both proxies send every interface method to their invoke(), which switches on the method
        // name alone.
        val handler = Proxy.newProxyInstance(
            handlerInterface.classLoader, arrayOf(handlerInterface), CommandServerHandlerProxy()
        )
        val platform = Proxy.newProxyInstance(
            platformInterface.classLoader, arrayOf(platformInterface), PlatformInterfaceProxy(service)
        )
        val server = Class.forName("io.nekohasekai.libbox.CommandServer")
            .getConstructor(handlerInterface, platformInterface)
            .newInstance(handler, platform)
        call(server, "start")
        val options = Class.forName("io.nekohasekai.libbox.OverrideOptions")
            .getDeclaredConstructor()
            .newInstance()
        // The config goes in as its full text, with a default-constructed OverrideOptions.
        call(server, "startOrReloadService", configFile.readText(), options)
        commandServer = server
    }

    /**
     * Failures of closeService and close are swallowed, and both fields end null, so a repeated
     * call does nothing.
     */
    override fun stop() {
        tunDescriptor?.close()
        tunDescriptor = null
        commandServer?.let { runCatchingCall(it, "closeService") }
        commandServer?.let { runCatchingCall(it, "close") }
        commandServer = null
    }

    /**
     * Creates the three directories before setup: the base under internal files, the working
     * directory on external files storage when available and internal files otherwise, and temp
     * under the cache.
     */
    private fun setupLibbox() {
        val libboxClass = Class.forName("io.nekohasekai.libbox.Libbox")
        val options = Class.forName("io.nekohasekai.libbox.SetupOptions")
            .getDeclaredConstructor()
            .newInstance()
        val runtimeRoot = File(context.filesDir, "sing-box-runtime").apply { mkdirs() }
        val workingRoot = File(context.getExternalFilesDir(null) ?: context.filesDir, "sing-box-working").apply { mkdirs() }
        val tempRoot = File(context.cacheDir, "sing-box").apply { mkdirs() }
        setValue(options, "basePath", runtimeRoot.absolutePath)
        setValue(options, "workingPath", workingRoot.absolutePath)
        setValue(options, "tempPath", tempRoot.absolutePath)
        setValue(options, "debug", BuildConfig.DEBUG)
        // Passed as a Long so it matches the reflective setter's parameter.
        setValue(options, "logMaxLines", 3_000L)
        configureLibboxLocale(libboxClass)
        callStatic(libboxClass, "setup", options)
        // Called only when this libbox build has a one-argument redirectStderr; otherwise stderr
        // is left as is.
        callStaticIfPresent(libboxClass, "redirectStderr", File(workingRoot, "stderr.log").absolutePath)
    }

    /**
     * Tries the candidates in order and stops at the first setLocale call that does not throw; if
     * all throw, no locale is set and nothing is reported. Example: a French-France locale tries
     * "fr", "fr_FR", "en", "en_US", while an English-US locale collapses to "en", "en_US" after
     * distinct().
     */
    private fun configureLibboxLocale(libboxClass: Class<*>) {
        val locale = Locale.getDefault()
        val candidates = listOf(
            locale.language,
            locale.toLanguageTag().replace("-", "_"),
            "en",
            "en_US"
        ).filter { it.isNotBlank() }.distinct()
        for (candidate in candidates) {
            if (runCatching { callStatic(libboxClass, "setLocale", candidate) }.isSuccess) {
                return
            }
        }
    }

    /**
     * Checks only that the CommandServer class can be loaded.
     */
    private fun isLibboxAvailable(): Boolean = runCatching {
        Class.forName("io.nekohasekai.libbox.CommandServer")
    }.isSuccess

    /**
     * Matches each Android network to a java.net interface by name. A network that lacks link
     * properties, capabilities, an interface name or a matching interface is dropped, and for
     * duplicate names the first entry wins. Without a ConnectivityManager, libbox gets an empty
     * iterator.
     */
    private fun networkInterfaceIterator(): Any {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
            ?: return emptyIterator("io.nekohasekai.libbox.NetworkInterfaceIterator")
        val javaInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        val interfaces = connectivity.allNetworks.mapNotNull { network ->
            val linkProperties = connectivity.getLinkProperties(network) ?: return@mapNotNull null
            val capabilities = connectivity.getNetworkCapabilities(network) ?: return@mapNotNull null
            val name = linkProperties.interfaceName ?: return@mapNotNull null
            val javaInterface = javaInterfaces.firstOrNull { it.name == name } ?: return@mapNotNull null
            val dnsServers = linkProperties.dnsServers.mapNotNull { it.hostAddress }
            buildLibboxNetworkInterface(javaInterface, dnsServers, capabilities)
        }.distinctBy { getValue(it, "name") }
        return objectIterator("io.nekohasekai.libbox.NetworkInterfaceIterator", interfaces)
    }

    private fun buildLibboxNetworkInterface(
        javaInterface: NetworkInterface,
        dnsServers: List<String>,
        capabilities: NetworkCapabilities,
    ): Any {
        val item = Class.forName("io.nekohasekai.libbox.NetworkInterface")
            .getDeclaredConstructor()
            .newInstance()
        setValue(item, "name", javaInterface.name)
        setValue(item, "index", javaInterface.index)
        // Reading the MTU can throw for an interface that has gone away; 0 is used then.
        setValue(item, "mtu", runCatching { javaInterface.mtu }.getOrDefault(0))
        setValue(item, "addresses", stringIterator(javaInterface.interfaceAddresses.map { it.toPrefix() }))
        setValue(item, "flags", javaInterface.flags())
        setValue(item, "type", interfaceType(capabilities))
        setValue(item, "dnsServer", stringIterator(dnsServers))
        // Metered unless the network has NOT_METERED.
        setValue(item, "metered", !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
        return item
    }

    /**
     * Called only when libbox starts its default-interface monitor, so the listener gets one
     * snapshot; nothing in this class reports later changes.
     */
    private fun notifyDefaultInterface(listener: Any?) {
        listener ?: return
        val connectivity = context.getSystemService(ConnectivityManager::class.java) ?: return
        // Prefer the system's default network; otherwise the first usable physical uplink.
        // Never return our own VPN interface.
        val network = defaultPhysicalNetwork(connectivity)
        if (network == null) {
            // With no usable network the listener gets an empty name, index -1, and both flags
            // false.
            call(listener, "updateDefaultInterface", "", -1, false, false)
            return
        }
        // If link properties, capabilities or a name are missing, the method returns without
        // notifying.
        val linkProperties = connectivity.getLinkProperties(network) ?: return
        val capabilities = connectivity.getNetworkCapabilities(network) ?: return
        val name = linkProperties.interfaceName ?: return
        // -1 when java.net has no interface with that name.
        val index = NetworkInterface.getByName(name)?.index ?: -1
        call(
            listener, "updateDefaultInterface", name, index,
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_CONGESTED)
        )
    }

    private fun defaultPhysicalNetwork(connectivity: ConnectivityManager): Network? {
        val active = connectivity.activeNetwork
        val activeCapabilities = active?.let { connectivity.getNetworkCapabilities(it) }
        if (active != null && activeCapabilities != null && isUsablePhysicalNetwork(activeCapabilities)) {
            return active
        }
        // The fallback takes the first match in the order allNetworks returns.
        return connectivity.allNetworks.firstOrNull { network ->
            connectivity.getNetworkCapabilities(network)?.let(::isUsablePhysicalNetwork) == true
        }
    }

    /**
     * A network counts as usable if it has INTERNET capability and is not a VPN transport, which
     * keeps this app's own TUN out.
     */
    private fun isUsablePhysicalNetwork(capabilities: NetworkCapabilities): Boolean =
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

    /**
     * Maps the transport to a Libbox static constant. The checks run in order, so a network with
     * both Wi-Fi and cellular transports reports Wi-Fi.
     */
    private fun interfaceType(capabilities: NetworkCapabilities): Int {
        val libboxClass = Class.forName("io.nekohasekai.libbox.Libbox")
        return libboxClass.getField(
            when {
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "InterfaceTypeWIFI"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "InterfaceTypeCellular"
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "InterfaceTypeEthernet"
                else -> "InterfaceTypeOther"
            }
        ).getInt(null)
    }

    private fun InterfaceAddress.toPrefix(): String {
        val host = if (address is Inet6Address) {
            Inet6Address.getByAddress(address.address).hostAddress
        } else {
            address.hostAddress
        }
        return "$host/${networkPrefixLength.toInt()}"
    }

    /**
     * ORs Linux IFF_ bits together, e.g. an up interface that supports multicast gives IFF_UP or
     * IFF_MULTICAST.
     */
    private fun NetworkInterface.flags(): Int {
        var result = 0
        if (isUp) result = result or OsConstants.IFF_UP
        if (isLoopback) result = result or OsConstants.IFF_LOOPBACK
        if (isPointToPoint) result = result or OsConstants.IFF_POINTOPOINT
        if (supportsMulticast()) result = result or OsConstants.IFF_MULTICAST
        return result
    }

    /**
     * The arguments are positional: protocol, source address, source port, destination address,
     * destination port; a missing or mistyped one throws. getConnectionOwnerUid needs Android 10.
     * When a UID is shared by several packages, the first one becomes userName, and all of them
     * are passed to setAndroidPackageNames.
     */
    private fun findConnectionOwner(args: Array<out Any?>?): Any {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw IllegalStateException("android: connection owner lookup requires Android 10+")
        }
        val protocol = (args?.getOrNull(0) as? Number)?.toInt()
            ?: throw IllegalStateException("missing ip protocol")
        val sourceAddress = args.getOrNull(1) as? String
            ?: throw IllegalStateException("missing source address")
        val sourcePort = (args.getOrNull(2) as? Number)?.toInt()
            ?: throw IllegalStateException("missing source port")
        val destinationAddress = args.getOrNull(3) as? String
            ?: throw IllegalStateException("missing destination address")
        val destinationPort = (args.getOrNull(4) as? Number)?.toInt()
            ?: throw IllegalStateException("missing destination port")
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
            ?: throw IllegalStateException("android: connectivity manager unavailable")
        val uid = connectivity.getConnectionOwnerUid(
            protocol,
            InetSocketAddress(sourceAddress, sourcePort),
            InetSocketAddress(destinationAddress, destinationPort)
        )
        if (uid == Process.INVALID_UID) throw IllegalStateException("android: connection owner not found")
        val packages = context.packageManager.getPackagesForUid(uid)?.toList().orEmpty()
        val owner = Class.forName("io.nekohasekai.libbox.ConnectionOwner")
            .getDeclaredConstructor()
            .newInstance()
        setValue(owner, "userId", uid)
        setValue(owner, "userName", packages.firstOrNull().orEmpty())
        setValue(owner, "processPath", "")
        call(owner, "setAndroidPackageNames", stringIterator(packages))
        return owner
    }

    /**
     * Opens the TUN that libbox asks for. It throws unless VPN consent has already been granted,
     * because prepare() returns an intent while consent is missing. The MTU defaults to 1280.
     * Routes are added only when autoRoute is on, which is the default. Android 13 and later uses
     * IpPrefix routes, exclusions and a default-route fallback; older versions use the RouteRange
     * lists only. The method returns the raw fd number and keeps the ParcelFileDescriptor so
     * stop() can close it.
     */
    private fun openTun(service: VpnService, options: Any): Int {
        if (VpnService.prepare(service) != null) {
            throw IllegalStateException("android: missing vpn permission")
        }
        val builder = service.Builder()
            .setSession("VPN Client")
            .setMtu(getInt(options, "MTU", 1280))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false)
        // These record whether each address family got an address, which decides the default-route
        // fallback below.
        var hasInet4Address = false
        var hasInet6Address = false
        getIterator(options, "inet4Address").forEach { entry ->
            hasInet4Address = true
            builder.addAddress(address(entry), prefix(entry))
        }
        getIterator(options, "inet6Address").forEach { entry ->
            hasInet6Address = true
            builder.addAddress(address(entry), prefix(entry))
        }
        if (getBoolean(options, "autoRoute", true)) {
            (getValue(options, "DNSServerAddress")
                ?: getValue(options, "dnsServerAddress"))?.let { dnsServerBox ->
                // The DNS server option is either an iterator or a box with a `value`:
                // probe for an iterator first and fall back to `.value`.
                val hasIterator = dnsServerBox.javaClass.methods.any {
                    it.name == "hasNext" && it.parameterCount == 0
                }
                if (hasIterator) {
                    while (call(dnsServerBox, "hasNext") as Boolean) {
                        builder.addDnsServer(call(dnsServerBox, "next") as String)
                    }
                } else {
                    getString(dnsServerBox, "value")?.let(builder::addDnsServer)
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val hasInet4Routes = addRoutesTiramisu(getIterator(options, "inet4RouteAddress"), builder)
                val hasInet6Routes = addRoutesTiramisu(getIterator(options, "inet6RouteAddress"), builder)
                getIterator(options, "inet4RouteExcludeAddress").forEach {
                    builder.excludeRoute(it.toIpPrefix())
                }
                getIterator(options, "inet6RouteExcludeAddress").forEach {
                    builder.excludeRoute(it.toIpPrefix())
                }
                // Route everything for an address family that has an address but no route addresses.
                if (!hasInet4Routes && hasInet4Address) builder.addRoute("0.0.0.0", 0)
                if (!hasInet6Routes && hasInet6Address) builder.addRoute("::", 0)
            } else {
                getIterator(options, "inet4RouteRange").forEach { builder.addRoute(address(it), prefix(it)) }
                getIterator(options, "inet6RouteRange").forEach { builder.addRoute(address(it), prefix(it)) }
            }
        }
        // A null result becomes an exception, so libbox's openTun call fails instead of getting an
        // invalid fd.
        val descriptor = builder.establish()
            ?: throw IllegalStateException("android: VPN builder did not establish")
        tunDescriptor = descriptor
        return descriptor.fd
    }

    /**
     * Returns whether the iterator produced at least one entry; that result drives the
     * default-route fallback in openTun.
     */
    private fun addRoutesTiramisu(entries: Iterator<Any>, builder: VpnService.Builder): Boolean {
        var hasRoutes = false
        entries.forEach {
            hasRoutes = true
            builder.addRoute(it.toIpPrefix())
        }
        return hasRoutes
    }

    /**
     * The address string is parsed by InetAddress.getByName and paired with the entry's prefix
     * length.
     */
    private fun Any.toIpPrefix(): IpPrefix = IpPrefix(InetAddress.getByName(address(this)), prefix(this))

    private fun address(target: Any): String = call(target, "address") as String

    private fun prefix(target: Any): Int = (call(target, "prefix") as Number).toInt()

    /**
     * Wraps a libbox iterator object in a single-pass Kotlin Iterator that calls hasNext/next
     * reflectively; a missing property yields an empty iterator.
     */
    private fun getIterator(target: Any, name: String): Iterator<Any> {
        val iterator = getValue(target, name) ?: return emptyList<Any>().iterator()
        return object : Iterator<Any> {
            override fun hasNext(): Boolean = call(iterator, "hasNext") as Boolean
            override fun next(): Any = call(iterator, "next")!!
        }
    }

    private fun getBoolean(target: Any, name: String, fallback: Boolean): Boolean =
        getValue(target, name) as? Boolean ?: fallback

    private fun getInt(target: Any, name: String, fallback: Int): Int =
        (getValue(target, name) as? Number)?.toInt() ?: fallback

    private fun getString(target: Any, name: String): String? = getValue(target, name) as? String

    /**
     * Tries getX(), then isX(), then a public field with the exact name; each failure falls
     * through to the next, and the result is null if all fail. Example: "autoRoute" tries
     * getAutoRoute, isAutoRoute, then the field autoRoute.
     */
    private fun getValue(target: Any, name: String): Any? {
        val suffix = name.replaceFirstChar { it.uppercaseChar() }
        return runCatching { target.javaClass.getMethod("get$suffix").invoke(target) }
            .recoverCatching { target.javaClass.getMethod("is$suffix").invoke(target) }
            .recoverCatching { target.javaClass.getField(name).get(target) }
            .getOrNull()
    }

    /**
     * Uses the first public one-argument setX setter, whose exceptions propagate. Only without
     * such a setter does it try a public field, and failures there are ignored.
     */
    private fun setValue(target: Any, name: String, value: Any?) {
        val suffix = name.replaceFirstChar { it.uppercaseChar() }
        target.javaClass.methods
            .firstOrNull { it.name == "set$suffix" && it.parameterTypes.size == 1 }
            ?.let { it.invoke(target, value); return }
        runCatching { target.javaClass.getField(name).set(target, value) }
    }

    /**
     * Picks the first public method whose name and parameter count match, so overloads with the
     * same count are not told apart; no match throws NoSuchElementException.
     */
    private fun call(target: Any, name: String, vararg args: Any?): Any? =
        target.javaClass.methods
            .first { it.name == name && it.parameterTypes.size == args.size }
            .invoke(target, *args)

    private fun runCatchingCall(target: Any, name: String) {
        runCatching { call(target, name) }
    }

    private fun callStatic(target: Class<*>, name: String, vararg args: Any?): Any? =
        target.methods.first { it.name == name && it.parameterTypes.size == args.size }.invoke(null, *args)

    /**
     * Returns null without calling anything when no such method exists.
     */
    private fun callStaticIfPresent(target: Class<*>, name: String, vararg args: Any?): Any? =
        target.methods.firstOrNull { it.name == name && it.parameterTypes.size == args.size }?.invoke(null, *args)

    /**
     * The Kotlin iterator is created once, so the proxy can be walked only once, while len keeps
     * reporting the full size whatever the position.
     */
    private fun stringIterator(values: List<String>): Any {
        val iteratorClass = Class.forName("io.nekohasekai.libbox.StringIterator")
        val iterator = values.iterator()
        return Proxy.newProxyInstance(iteratorClass.classLoader, arrayOf(iteratorClass)) { _, method, _ ->
            when (method.name) {
                "len" -> values.size
                "hasNext" -> iterator.hasNext()
                "next" -> iterator.next()
                else -> defaultValue(method.returnType)
            }
        }
    }

    /**
     * Same single-pass proxy as stringIterator, for any libbox iterator interface and element
     * type.
     */
    private fun objectIterator(interfaceName: String, values: List<Any>): Any {
        val iteratorClass = Class.forName(interfaceName)
        val iterator = values.iterator()
        return Proxy.newProxyInstance(iteratorClass.classLoader, arrayOf(iteratorClass)) { _, method, _ ->
            when (method.name) {
                "len" -> values.size
                "hasNext" -> iterator.hasNext()
                "next" -> iterator.next()
                else -> defaultValue(method.returnType)
            }
        }
    }

    /**
     * next returns null, which is only safe because hasNext is always false.
     */
    private fun emptyIterator(interfaceName: String): Any {
        val iteratorClass = Class.forName(interfaceName)
        return Proxy.newProxyInstance(iteratorClass.classLoader, arrayOf(iteratorClass)) { _, method, _ ->
            when (method.name) {
                "len" -> 0
                "hasNext" -> false
                "next" -> null
                else -> defaultValue(method.returnType)
            }
        }
    }

    /**
     * A proxy that returns null for a primitive return type throws NullPointerException, so
     * primitives get zero or false; void and reference types get null.
     */
    private fun defaultValue(type: Class<*>): Any? = when (type) {
        java.lang.Boolean.TYPE -> false
        java.lang.Integer.TYPE -> 0
        java.lang.Long.TYPE -> 0L
        java.lang.Float.TYPE -> 0f
        java.lang.Double.TYPE -> 0.0
        java.lang.Void.TYPE -> null
        else -> null
    }

    /**
     * serviceStop stops only this runtime, not the Android service; the other handled methods are
     * no-ops.
     */
    private inner class CommandServerHandlerProxy : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
            "serviceStop" -> { stop(); null }
            "serviceReload" -> null
            "setSystemProxyEnabled" -> null
            "writeDebugMessage" -> null
            "getSystemProxyStatus" -> null
            else -> defaultValue(method.returnType)
        }
    }

    /**
     * Dispatches libbox's calls by method name, so arguments are read by position. useProcFS is
     * true below Android 10, where findConnectionOwner cannot use getConnectionOwnerUid.
     * autoDetectInterfaceControl passes the socket fd to VpnService.protect so that socket's
     * traffic is not routed back into the TUN.
     */
    private inner class PlatformInterfaceProxy(private val service: AndroidVpnService) : InvocationHandler {
        override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
            "openTun" -> openTun(service, args?.firstOrNull() ?: throw IllegalStateException("missing TUN options"))
            "useProcFS" -> Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            "findConnectionOwner" -> findConnectionOwner(args)
            "startDefaultInterfaceMonitor" -> { notifyDefaultInterface(args?.firstOrNull()); null }
            "closeDefaultInterfaceMonitor" -> null
            "getInterfaces" -> networkInterfaceIterator()
            "underNetworkExtension" -> false
            "includeAllNetworks" -> false
            "readWIFIState" -> null
            "clearDNSCache" -> null
            "localDNSTransport" -> null
            "systemCertificates" -> emptyIterator("io.nekohasekai.libbox.StringIterator")
            "usePlatformAutoDetectInterfaceControl" -> true
            "autoDetectInterfaceControl" -> {
                // A missing or non-Int argument skips protection without error.
                val fd = args?.firstOrNull() as? Int
                if (fd != null && !service.protect(fd)) {
                    throw IllegalStateException("android: could not protect the outbound socket")
                }
                null
            }
            else -> defaultValue(method.returnType)
        }
    }
}
