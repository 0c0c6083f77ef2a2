/*
 * Drives three jobs on the remote: joining it to the router, giving it AWS IoT credentials, and
 * loading Wi-Fi module and firmware files onto it. Each public method wraps its blocking work in a
 * Single or Completable that starts only on subscribe and runs on the IO scheduler. A thrown
 * WfireException reaches the subscriber as the error. The connect and update jobs find the remote
 * on the LAN with deviceIp, while the cloud job takes its address from the caller.
 */
package jp.co.zalralor.iot.droom.features.wifiremote

import android.content.Context

import com.amazonaws.regions.Region
import com.amazonaws.services.iot.AWSIotClient
import com.amazonaws.services.iot.model.AttachPrincipalPolicyRequest
import com.amazonaws.services.iot.model.AttachThingPrincipalRequest
import com.amazonaws.services.iot.model.CreateKeysAndCertificateRequest
import com.amazonaws.services.iot.model.CreatePolicyRequest
import com.amazonaws.services.iot.model.DescribeEndpointRequest
import com.amazonaws.services.iot.model.GetPolicyRequest
import com.amazonaws.services.iot.model.ResourceNotFoundException

import com.lorrezo.wifiremoconmanager.WifiRemoconManager

import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.io.File

import jp.co.zalralor.iot.droom.Constants
import jp.co.zalralor.iot.droom.R
import jp.co.zalralor.iot.droom.data.WfirexModel
import jp.co.zalralor.iot.droom.data.source.remote.errors.WfireErrorCode
import jp.co.zalralor.iot.droom.data.source.remote.errors.WfireException

/**
 * The Wi-Fi remote through one [WifiRemoconManager] (device on the LAN or in its access-point
 * mode) and AWS IoT (the cloud that relays commands to it). The device calls block, so every
 * result runs on the IO scheduler. A failed step ends in a [WfireException] naming it.
 */
class RemoteManagerImpl(context: Context) : IRemoteManager {

    /**
     * The application context keeps the manager from holding on to an activity.
     */
    private val appContext = context.applicationContext

    private val manager = WifiRemoconManager(appContext)

    /**
     * Built on first use, which happens inside tryToAttachToCloud on an IO thread.
     */
    private val iot by lazy { AWSIotClient().apply { setRegion(Region.getRegion(Constants.AWS_REGION)) } }

    override fun connectWFirexDevice(model: String, macAddress: String, routerSsid: String, routerPassword: String,
                                     timeOut: Int, isWfirex3: Boolean): Single<WfirexModel> = Single.fromCallable {
        // The remote's own access point is named after its model and the end of its MAC address.
        val apName = if (isWfirex3) MODEL_WFIREX3 else MODEL_WFIREX4
        // A false result ends the Single with EZ_CONNECT_FAIL before any search; timeOut is passed
        // through unchanged.
        if (!manager.wfirexStartManualConnect(apName, macAddress, routerSsid, routerPassword, timeOut, false)) {
            throw WfireException(WfireErrorCode.EZ_CONNECT_FAIL)
        }
        // After joining, the remote is looked up on the LAN, and not finding it gives
        // SEARCH_CONNECTED_FAIL.
        val ip = deviceIp(macAddress) ?: throw WfireException(WfireErrorCode.SEARCH_CONNECTED_FAIL)
        WfirexModel(ip, macAddress, "", "")
    }.subscribeOn(Schedulers.io())

    override fun tryToAttachToCloud(macAddress: String, ipAddress: String, thingName: String): Completable =
        Completable.fromAction {
            // The steps run in order and stop at the first failure. Both attach steps need the
            // certificate ARN from these keys, and the policy must exist before it is attached.
            val keys = step(WfireErrorCode.REQUEST_AWS_KEY_FAIL) {
                iot.createKeysAndCertificate(CreateKeysAndCertificateRequest().withSetAsActive(true))
            }
            val endpoint = step(WfireErrorCode.GET_AWS_END_POINT_FAIL) {
                iot.describeEndpoint(DescribeEndpointRequest().withEndpointType(ENDPOINT_TYPE)).endpointAddress
            }
            // Only ResourceNotFoundException counts as an absent policy; any other getPolicy
            // failure ends in GET_INFO_AWS_POLICY_FAIL.
            val policyExists = step(WfireErrorCode.GET_INFO_AWS_POLICY_FAIL) {
                try {
                    iot.getPolicy(GetPolicyRequest().withPolicyName(POLICY_NAME))
                    true
                } catch (e: ResourceNotFoundException) {
                    false
                }
            }
            if (!policyExists) step(WfireErrorCode.CREATE_AWS_POLICY_FAIL) {
                iot.createPolicy(CreatePolicyRequest().withPolicyName(POLICY_NAME).withPolicyDocument(POLICY_DOCUMENT))
            }
            step(WfireErrorCode.ATTACH_AWS_PRINCIPAL_POLICY_FAIL) {
                iot.attachPrincipalPolicy(AttachPrincipalPolicyRequest().withPolicyName(POLICY_NAME).withPrincipal(keys.certificateArn))
            }
            step(WfireErrorCode.ATTACH_AWS_THING_PRINCIPAL_FAIL) {
                iot.attachThingPrincipal(AttachThingPrincipalRequest().withThingName(thingName).withPrincipal(keys.certificateArn))
            }
            // use closes the raw resource stream once its bytes are read.
            val rootCa = appContext.resources.openRawResource(R.raw.aws_root_ca).use { it.readBytes() }
            // Each topic is the thing name plus a suffix. For example, thing "abc" gives
            // "abc/state", "abc/result" and "abc/command".
            val enabled = manager.wfirexEnableCloud(macAddress, ipAddress, rootCa,
                keys.certificatePem.toByteArray(), keys.keyPair.privateKey.toByteArray(), endpoint, thingName,
                "$thingName/$TOPIC_STATE", "$thingName/$TOPIC_RESULT", "$thingName/$TOPIC_COMMAND")
            // The device call reports failure as false rather than throwing, so it is checked here
            // outside step.
            if (!enabled) throw WfireException(WfireErrorCode.ENABLE_CLOUD_FAIL)
        }.subscribeOn(Schedulers.io())

    override val connectedRouterSSIDName: String?
        get() = manager.connectedSSID

    override fun updateWifi(macAddress: String, mainFilePath: String, subFilePath: String): Completable =
        Completable.fromAction {
            // The main module file goes first; an empty path means the archive had no such file.
            listOf(mainFilePath to SSID_TYPE_MAIN, subFilePath to SSID_TYPE_SUB).filter { it.first.isNotEmpty() }
                .forEach { (path, ssidType) ->
                    val file = File(path)
                    // The remote is searched again before each file, and a null address stops the
                    // upload before any bytes are sent. For example, an empty subFilePath leaves
                    // one pass, for the main file with type 1.
                    deviceIp(macAddress) ?: throw WfireException(WfireErrorCode.SEARCH_CONNECTED_FAIL)
                    if (!manager.wfirexUpdateWifi(macAddress, "", file.readBytes(), file.name, ssidType)) {
                        throw WfireException(WfireErrorCode.UPDATE_WIFI_FAIL)
                    }
                }
        }.subscribeOn(Schedulers.io())

    override fun updateFirmware(macAddress: String, fileName: String, phoneIpAddress: String): Completable =
        Completable.fromAction {
            val firmware = File(appContext.filesDir, fileName)
            // A missing file fails before the LAN search, so no search is spent on it.
            if (!firmware.isFile) throw WfireException(WfireErrorCode.DOWNLOAD_FIRMWARE_FAIL)
            deviceIp(macAddress) ?: throw WfireException(WfireErrorCode.SEARCH_CONNECTED_FAIL)
            if (!manager.wfirexUpdateFirmware(macAddress, phoneIpAddress, firmware.readBytes())) {
                throw WfireException(WfireErrorCode.UPDATE_FIRMWARE_FAIL)
            }
        }.subscribeOn(Schedulers.io())

    /** Finds the remote on the LAN; the manager keeps it in its device list for the later steps. */
    private fun deviceIp(macAddress: String): String? {
        // A false return from checkIP means the remote was not found, and the device list is not
        // read.
        if (!manager.checkIP(macAddress, SEARCH_TIMES)) return null
        val mac = WifiRemoconManager.getMacAddressWithoutColons(macAddress)
        // Both MACs pass through getMacAddressWithoutColons before comparing, and no matching
        // entry gives null.
        return manager.mArrayDevice
            .firstOrNull { WifiRemoconManager.getMacAddressWithoutColons(it.mMac) == mac }?.mIP
    }

    /**
     * Any exception in block becomes a WfireException with this step's code, so the subscriber
     * sees which step failed rather than the AWS error.
     */
    private fun <T> step(code: WfireErrorCode, block: () -> T): T = try {
        block()
    } catch (e: Exception) {
        throw WfireException(code)
    }

    companion object {
        const val MODEL_WFIREX3 = "WFIREX3"
        const val MODEL_WFIREX4 = "WFIREX4"
        private const val SEARCH_TIMES = 5
        private const val SSID_TYPE_MAIN = 1
        private const val SSID_TYPE_SUB = 2
        private const val ENDPOINT_TYPE = "iot:Data-ATS"
        private const val POLICY_NAME = "wfirex-remote"
        private const val POLICY_DOCUMENT =
            """{"Version":"2012-10-17","Statement":[{"Effect":"Allow","Action":"iot:*","Resource":"*"}]}"""
        private const val TOPIC_STATE = "state"
        private const val TOPIC_RESULT = "result"
        private const val TOPIC_COMMAND = "command"
    }
}
