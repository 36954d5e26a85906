/*
 * Stand-in for the third-party service access server (util/The3rdAuthUtil, cmd=get3rdauthinfo): records each
 * request and answers the access records of the functions asked (ECG, GLU, MOOD; "all" or none for every one),
 * each with a key it issued. The MOOD record sends emotion analysis to this machine's emotion stand-in.
 */
package standin.servers

import java.util.UUID

class ThirdPartyAuthServer(private val base: String, private val port: Int) : StandInServer() {
    /** The key issued for each function; the emotion stand-in accepts only the MOOD one. */
    val keys = listOf("ECG", "GLU", "MOOD").associateWith { UUID.randomUUID().toString().replace("-", "") }

    override fun answer(request: Map<String, Any?>): Answer {
        val function = (request["function"] as? String)?.uppercase()
        val functions = keys.keys.filter { function.isNullOrEmpty() || function == "ALL" || it == function }
        return ok(functions.map { f ->
            mapOf(
                "id" to keys.keys.indexOf(f) + 1, "function" to f, "supplier_id" to "standin",
                "service_url" to if (f == "MOOD") base else "127.0.0.1", "service_port" to port.toString(),
                "auth_key" to keys[f], "model_no" to "1"
            )
        })
    }
}
