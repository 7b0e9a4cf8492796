/*
 * Stand-in for the app's server, which can't be had here: a small working replacement that serves,
 * on a loopback port, exactly the calls Api.kt makes. Every reply is computed from the request and
 * the server's state. Tests start it in-process; main() starts it alone.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** [codes]: one-time pairing codes. [spam]: the server's spam numbers, each with a reason. */
class SpamServer(codes: Collection<String>, private val spam: Map<String, String> = emptyMap(), port: Int = 0) {
    private val codes = codes.toMutableSet()
    private val tokens = mutableSetOf<String>()
    val allowed = linkedSetOf<String>()
    val blocked = linkedSetOf<String>()
    private var version = 1
    /** Events received through POST /api/events. */
    val events = mutableListOf<JSONObject>()
    /** "METHOD path" of every request, in order. */
    val calls = mutableListOf<String>()
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://${http.address.hostString}:${http.address.port}"

    // Scam wordings; a text is scam when it has a link and one of these.
    private val textRules = listOf(
        "prize" to Regex("(?i)\\b(won|winner|prize|reward|gift card)\\b"),
        "parcel_fee" to Regex("(?i)\\b(parcel|package|delivery)\\b.*\\b(fee|pay|customs)\\b"),
        "account_check" to Regex("(?i)\\b(account|bank|card)\\b.*\\b(verify|confirm|locked|suspended)\\b"),
    )
    private val link = Regex("(?i)https?://|www\\.")

    init {
        http.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange) {
        val route = "${ex.requestMethod} ${ex.requestURI.path}"
        calls += route
        val (status, reply) = try {
            val text = ex.requestBody.readBytes().decodeToString()
            answer(route, ex, if (text.isBlank()) JSONObject() else JSONObject(text))
        } catch (e: Exception) {
            400 to error("Bad request: ${e.message}")
        }
        val bytes = reply?.toString()?.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes?.size?.toLong() ?: -1)
        bytes?.let { ex.responseBody.write(it) }
        ex.close()
    }

    private fun error(message: String) = JSONObject().put("error", message)

    private fun answer(route: String, ex: HttpExchange, body: JSONObject): Pair<Int, JSONObject?> {
        if (route == "POST /api/device/pair") {
            if (!codes.remove(body.getString("code"))) return 403 to error("Unknown or already used code")
            return 200 to JSONObject().put("token", UUID.randomUUID().toString().also { tokens += it })
        }
        if (ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ") !in tokens) {
            return 401 to error("Device not paired")
        }
        return when (route) {
            "GET /api/sync/blocklist" ->
                if (ex.requestHeaders.getFirst("If-None-Match") == "v$version") 304 to null
                else 200 to JSONObject().put("version", "v$version")
                    .put("allowed", JSONArray(allowed)).put("blocked", JSONArray(blocked))
            "POST /api/check/call" -> {
                val reason = listVerdict(body.getString("number"))
                200 to JSONObject().put("block", reason != null).put("reason", reason ?: "")
            }
            "POST /api/check/text" -> {
                val text = body.getString("text")
                val category = listVerdict(body.getString("from"))
                    ?: if (link.containsMatchIn(text)) textRules.firstOrNull { it.second.containsMatchIn(text) }?.first
                    else null
                200 to JSONObject().put("block", category != null).put("category", category ?: "")
            }
            "POST /api/events" -> {
                val received = body.getJSONArray("events")
                for (i in 0 until received.length()) {
                    events += received.getJSONObject(i)
                    println("event: ${received.getJSONObject(i)}")
                }
                200 to JSONObject().put("received", received.length())
            }
            "POST /api/report" -> {
                val number = body.getString("number")
                when (body.getString("action")) {
                    "not_spam" -> { blocked -= number; allowed += number }
                    "spam" -> { allowed -= number; blocked += number }
                    else -> return 400 to error("Unknown action")
                }
                version++
                200 to JSONObject()
            }
            else -> 404 to error("No such call")
        }
    }

    /** Why a number is blocked by the lists, or null: the allowed list always wins. */
    private fun listVerdict(number: String): String? = when (number) {
        in allowed -> null
        in blocked -> "blocked"
        else -> spam[number]
    }
}

/** Arguments: [port=N] [code=XXXXXXXX] [+NUMBER=reason ...]. Prints its address and pairing code. */
fun main(args: Array<String>) {
    val opts = args.map { it.substringBefore('=') to it.substringAfter('=') }
    val code = opts.firstOrNull { it.first == "code" }?.second
        ?: List(8) { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("")
    val port = opts.firstOrNull { it.first == "port" }?.second?.toInt() ?: 8080
    val server = SpamServer(listOf(code.uppercase()), opts.filter { it.first.startsWith("+") }.toMap(), port)
    println("Server replacement on ${server.url}, pairing code $code")
}
