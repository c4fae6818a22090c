/*
 * Load parameters handed to a mediator, carrying only an optional floor.
 */
package io.cloudx.sdk.internal.mediator

import io.cloudx.sdk.mediator.CloudXMediatorFloor
import io.cloudx.sdk.mediator.CloudXMediatorLoadParams

internal data class LoadParams(
    override val floor: CloudXMediatorFloor?
) : CloudXMediatorLoadParams
