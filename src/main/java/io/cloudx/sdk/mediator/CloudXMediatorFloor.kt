/*
 * Holds a bid floor in US dollars per impression, passed as CloudXMediatorLoadParams.floor.
 */
package io.cloudx.sdk.mediator

class CloudXMediatorFloor(val revenuePerImpressionUsd: Double)
