/*
 * Stand-in for the device-authority (licence) server (util/DeviceAuthManager, cmd=check_device_auth_state):
 * records each query and always refuses: no device holds a licence here.
 */
package standin.servers

class DeviceAuthorityServer : StandInServer() {
    override fun answer(request: Map<String, Any?>): Answer =
        refuse(403, "device ${request["devicemac"]} holds no licence")
}
