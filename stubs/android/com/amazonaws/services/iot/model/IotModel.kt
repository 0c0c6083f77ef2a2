/*
 * Stand-in for the request and result types of the AWS IoT SDK (com.amazonaws:aws-android-sdk-iot),
 * which no registry serves: only the members that the app calls. AWS IoT is the cloud that
 * commands the Wi-Fi remotes; AWSIotClient in the package above is its stand-in.
 */
package com.amazonaws.services.iot.model

import com.amazonaws.AmazonServiceException

class CreateKeysAndCertificateRequest {
    var setAsActive: Boolean = false
    fun withSetAsActive(active: Boolean) = apply { setAsActive = active }
}

class KeyPair(val publicKey: String, val privateKey: String)

class CreateKeysAndCertificateResult(
    val certificateArn: String,
    val certificateId: String,
    val certificatePem: String,
    val keyPair: KeyPair
)

class DescribeEndpointRequest {
    var endpointType: String? = null
    fun withEndpointType(type: String) = apply { endpointType = type }
}

class DescribeEndpointResult(val endpointAddress: String)

class GetPolicyRequest {
    var policyName: String? = null
    fun withPolicyName(name: String) = apply { policyName = name }
}

class GetPolicyResult(val policyName: String, val policyDocument: String)

class CreatePolicyRequest {
    var policyName: String? = null
    var policyDocument: String? = null
    fun withPolicyName(name: String) = apply { policyName = name }
    fun withPolicyDocument(document: String) = apply { policyDocument = document }
}

class AttachPrincipalPolicyRequest {
    var policyName: String? = null
    var principal: String? = null
    fun withPolicyName(name: String) = apply { policyName = name }
    fun withPrincipal(arn: String) = apply { principal = arn }
}

class AttachThingPrincipalRequest {
    var thingName: String? = null
    var principal: String? = null
    fun withThingName(name: String) = apply { thingName = name }
    fun withPrincipal(arn: String) = apply { principal = arn }
}

class ResourceNotFoundException(message: String) : AmazonServiceException(message)
