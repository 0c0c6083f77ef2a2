/*
 * Declares an empty internal abstract class with no members.
 */
package jp.co.zalralor.iot.droom.features.trackingservice

internal /* synthetic */ abstract class TrackingLocationServiceExternalSyntheticApiModelOutline0
