package io.cloudx.sdk.mediator

/**
 * Values passed to each load call.
 */
interface CloudXMediatorLoadParams {
    /**
     * The minimum price that the bid will have to meet.
     */
    val floor: CloudXMediatorFloor?
}
