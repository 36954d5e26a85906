/*
 * Stand-in for the OTA query server (ota/OtaQueryManager, cmd=getwatchupdateotapacks): holds firmware packages and
 * answers, for the model and firmware version asked, the packages newer than that version (newest first).
 */
package standin.servers

import com.obdevex.ringsdk.bean.DeviceOtaHttpResp
import java.util.concurrent.CopyOnWriteArrayList

class OtaServer : StandInServer() {
    /** The packages the server holds; one with an empty modelname is for every model. */
    val packages = CopyOnWriteArrayList<DeviceOtaHttpResp.OtaPack>()

    override fun answer(request: Map<String, Any?>): Answer {
        val version = request["version"] as? String
        if (version.isNullOrEmpty()) return refuse(400, "version required")
        val model = request["modelname"] as? String ?: ""
        val newer = packages.filter { (it.modelname.isEmpty() || it.modelname == model) && compare(it.version, version) > 0 }
            .sortedWith { a, b -> compare(b.version, a.version) }
        return ok(mapOf("newotapacknum" to newer.size, "otapacks" to newer))
    }

    /** Compares versions part by part as numbers ("1.0.10" > "1.0.9"). */
    private fun compare(a: String, b: String): Int {
        val x = a.split('.', '-', '_').map { p -> p.filter(Char::isDigit).toIntOrNull() ?: 0 }
        val y = b.split('.', '-', '_').map { p -> p.filter(Char::isDigit).toIntOrNull() ?: 0 }
        return (0 until maxOf(x.size, y.size)).map { x.getOrElse(it) { 0 }.compareTo(y.getOrElse(it) { 0 }) }.firstOrNull { it != 0 } ?: 0
    }
}
