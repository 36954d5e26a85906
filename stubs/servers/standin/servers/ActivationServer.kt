/*
 * Stand-in for the activation server (util/ActivateManager: device, ECG, glucose and mood activation reports):
 * records each report it receives and confirms the device it names.
 */
package standin.servers

class ActivationServer : StandInServer() {
    override fun answer(request: Map<String, Any?>): Answer {
        val mac = request["devicemac"] as? String
        if (mac.isNullOrEmpty()) return refuse(400, "devicemac required")
        return ok("${request["cmd"]}: $mac activated")
    }

    companion object {
        val COMMANDS = setOf("uploaddeviceactivation", "uploadecgactivation", "uploadgluactivation", "uploadmoodactivation")
    }
}
