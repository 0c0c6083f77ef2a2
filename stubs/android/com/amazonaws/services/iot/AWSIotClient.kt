/*
 * Stand-in for AWS IoT and its SDK client (com.amazonaws:aws-android-sdk-iot), which no registry
 * serves. AWS IoT is the cloud that commands the Wi-Fi remotes, so this is a plain stand-in: an
 * in-process registry of certificates, policies and thing attachments that keeps what the app
 * asks it to create, with the members that the app calls. Its endpoint comes from the setting
 * droom.aws.iot.endpoint.
 */
package com.amazonaws.services.iot

import com.amazonaws.AmazonServiceException
import com.amazonaws.regions.Region
import com.amazonaws.services.iot.model.AttachPrincipalPolicyRequest
import com.amazonaws.services.iot.model.AttachThingPrincipalRequest
import com.amazonaws.services.iot.model.CreateKeysAndCertificateRequest
import com.amazonaws.services.iot.model.CreateKeysAndCertificateResult
import com.amazonaws.services.iot.model.CreatePolicyRequest
import com.amazonaws.services.iot.model.DescribeEndpointRequest
import com.amazonaws.services.iot.model.DescribeEndpointResult
import com.amazonaws.services.iot.model.GetPolicyRequest
import com.amazonaws.services.iot.model.GetPolicyResult
import com.amazonaws.services.iot.model.KeyPair
import com.amazonaws.services.iot.model.ResourceNotFoundException

import java.security.KeyPairGenerator
import java.util.Base64
import java.util.UUID

class AWSIotClient {

    var region: Region? = null
        private set

    fun setRegion(region: Region) {
        this.region = region
    }

    fun createKeysAndCertificate(request: CreateKeysAndCertificateRequest): CreateKeysAndCertificateResult {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        val id = UUID.randomUUID().toString().replace("-", "")
        val arn = "arn:aws:iot:${region?.name}:000000000000:cert/$id"
        Cloud.certificates[arn] = request.setAsActive
        // The block marked CERTIFICATE holds only the public key's encoding, whereas AWS IoT
        // returns an X.509 certificate.
        return CreateKeysAndCertificateResult(arn, id, pem("CERTIFICATE", keys.public.encoded),
            KeyPair(pem("PUBLIC KEY", keys.public.encoded), pem("PRIVATE KEY", keys.private.encoded)))
    }

    /**
     * Reads the droom.aws.iot.endpoint setting and ignores the requested type, whereas AWS IoT
     * looks up the account's endpoint for that type.
     */
    fun describeEndpoint(request: DescribeEndpointRequest): DescribeEndpointResult =
        DescribeEndpointResult(System.getProperty("droom.aws.iot.endpoint", "iot.example"))

    fun getPolicy(request: GetPolicyRequest): GetPolicyResult {
        val name = request.policyName ?: throw AmazonServiceException("policyName is required")
        val document = Cloud.policies[name] ?: throw ResourceNotFoundException("Policy $name not found")
        return GetPolicyResult(name, document)
    }

    /**
     * Returns nothing and overwrites a policy that has the same name, whereas the SDK returns a
     * CreatePolicyResult and AWS IoT rejects an existing name.
     */
    fun createPolicy(request: CreatePolicyRequest) {
        val name = request.policyName ?: throw AmazonServiceException("policyName is required")
        Cloud.policies[name] = request.policyDocument ?: throw AmazonServiceException("policyDocument is required")
    }

    fun attachPrincipalPolicy(request: AttachPrincipalPolicyRequest) {
        val name = request.policyName
        if (name !in Cloud.policies) throw ResourceNotFoundException("Policy $name not found")
        if (request.principal !in Cloud.certificates) throw ResourceNotFoundException("Principal ${request.principal} not found")
        Cloud.principalPolicies.getOrPut(request.principal!!) { mutableSetOf() }.add(name!!)
    }

    fun attachThingPrincipal(request: AttachThingPrincipalRequest) {
        val thing = request.thingName?.takeIf { it.isNotBlank() } ?: throw AmazonServiceException("thingName is required")
        if (request.principal !in Cloud.certificates) throw ResourceNotFoundException("Principal ${request.principal} not found")
        Cloud.thingPrincipals.getOrPut(thing) { mutableSetOf() }.add(request.principal!!)
    }

    private fun pem(type: String, der: ByteArray) =
        "-----BEGIN $type-----\n" + Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(der) + "\n-----END $type-----\n"

    /** What the cloud holds: certificates (active or not), policies, and the attachments. */
    object Cloud {
        val certificates = mutableMapOf<String, Boolean>()
        val policies = mutableMapOf<String, String>()
        val principalPolicies = mutableMapOf<String, MutableSet<String>>()
        val thingPrincipals = mutableMapOf<String, MutableSet<String>>()
    }
}
