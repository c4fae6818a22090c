/*
 * Reads mediator definitions and per-ad-unit load plans from JSON config, and checks their shape
 * strictly. The private helpers throw InvalidMediatorConfigException through invalidMediatorConfig
 * on any violation. parseMediators reads the top-level list, and its result must be passed to
 * parseLoadPlan so that every group attempt and the post-bid entry can be checked against defined
 * mediator names. Each public entry point catches failures, logs them and returns null, so a bad
 * section is dropped rather than raised. A section that is absent or JSON null is not an error.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.toBundle
import org.json.JSONArray
import org.json.JSONObject

private const val COMPONENT = "MediatorConfigParser"
private const val FIELD_MEDIATORS = "mediators"
private const val FIELD_LOAD_PLAN = "loadPlan"
private const val FIELD_GROUPS = "groups"
private const val FIELD_POST_BID = "postBid"
private const val FIELD_HARD_INIT_TIMEOUT_MS = "hardInitTimeoutMs"
private const val FIELD_MEDIATOR_NAME = "mediatorName"
private const val FIELD_MEDIATOR_DISPLAY_NAME = "mediatorDisplayName"
private const val FIELD_INIT_DATA = "initData"
private const val FIELD_AD_UNIT_DATA = "adUnitData"
private const val FIELD_TIMEOUT_MS = "timeoutMs"
private const val APPLOVIN_MEDIATOR_NAME = "applovin"
/**
 * Must start with a lowercase letter, followed only by lowercase letters or digits: "applovin" and
 * "net2" pass, while "AppLovin", "2net" and "my_net" fail.
 */
private val MEDIATOR_NAME_PATTERN = Regex("^[a-z][a-z0-9]*$")

internal fun JSONObject.parseMediators(): List<Config.Mediator>? {
    // An absent or null section yields an empty list, which is not the same as null; parseLoadPlan
    // treats null as invalid mediators but accepts an empty list.
    if (!has(FIELD_MEDIATORS) || isNull(FIELD_MEDIATORS)) {
        return emptyList()
    }

    return try {
        val mediators = requireArray(FIELD_MEDIATORS)
        val seenNames = mutableSetOf<String>()

        buildList {
            for (index in 0 until mediators.length()) {
                val path = "$FIELD_MEDIATORS[$index]"
                val mediator = mediators.requireObject(index, FIELD_MEDIATORS)
                val mediatorName = mediator.requireMediatorName(path)

                // add returns false for a name already seen, so a repeated name rejects the whole
                // list, not only the later entry.
                if (!seenNames.add(mediatorName)) {
                    invalidMediatorConfig("duplicate mediator '$mediatorName'")
                }

                add(
                    Config.Mediator(
                        mediatorName = mediatorName,
                        initData = mediator.optionalObject(FIELD_INIT_DATA).toBundle(),
                        hardInitTimeoutMs = mediator.optionalPositiveLong(FIELD_HARD_INIT_TIMEOUT_MS, path),
                    )
                )
            }
        }.also { parsed ->
            if (parsed.isNotEmpty()) {
                CXLogger.d(COMPONENT, "Parsed mediators: ${parsed.joinToString { it.mediatorName }}")
            }
        }
    } catch (t: Exception) {
        // Any failure in any entry discards the entire list, and returning null marks it invalid
        // for parseLoadPlan.
        CXLogger.e(COMPONENT, "Ignoring mediator configuration: ${t.message ?: t.javaClass.simpleName}")
        null
    }
}

internal fun JSONObject.parseLoadPlan(
    adUnitId: String,
    parsedMediators: List<Config.Mediator>?,
): Config.LoadPlan? {
    // A missing or null load plan returns null without logging, unlike a rejected one.
    if (!has(FIELD_LOAD_PLAN) || isNull(FIELD_LOAD_PLAN)) {
        return null
    }

    return try {
        // Without a valid mediator list no reference can be checked, so the plan is rejected. An
        // empty list passes here, but any attempt then fails as an undefined mediator.
        if (parsedMediators == null) {
            invalidMediatorConfig("top-level mediator configuration is invalid")
        }

        val loadPlan = requireObject(FIELD_LOAD_PLAN)
        val groups = loadPlan.requireArray(FIELD_GROUPS, "$FIELD_LOAD_PLAN.$FIELD_GROUPS")
        // A plan needs at least one group, and each group needs at least one attempt.
        if (groups.length() == 0) {
            invalidMediatorConfig("$FIELD_LOAD_PLAN.$FIELD_GROUPS is empty")
        }

        val parsedGroups = buildList {
            for (groupIndex in 0 until groups.length()) {
                // Paths such as "loadPlan.groups[1].mediators[0]" locate the offending entry in
                // error messages.
                val groupPath = "$FIELD_LOAD_PLAN.$FIELD_GROUPS[$groupIndex]"
                val group = groups.requireObject(groupIndex, "$FIELD_LOAD_PLAN.$FIELD_GROUPS")
                val mediatorAttempts = group.requireArray(FIELD_MEDIATORS, "$groupPath.$FIELD_MEDIATORS")
                if (mediatorAttempts.length() == 0) {
                    invalidMediatorConfig("$groupPath.$FIELD_MEDIATORS is empty")
                }

                val parsedAttempts = buildList {
                    for (attemptIndex in 0 until mediatorAttempts.length()) {
                        val attemptPath = "$groupPath.$FIELD_MEDIATORS[$attemptIndex]"
                        val attempt = mediatorAttempts.requireObject(attemptIndex, "$groupPath.$FIELD_MEDIATORS")
                        val parsed = attempt.parseMediatorEntry(
                            path = attemptPath,
                            mediators = parsedMediators,
                        )

                        add(
                            Config.LoadGroupMediator(
                                mediatorName = parsed.mediatorName,
                                mediatorDisplayName = parsed.mediatorDisplayName,
                                mediatorExtras = parsed.mediatorExtras,
                                timeoutMs = parsed.timeoutMs,
                            )
                        )
                    }
                }

                add(Config.LoadGroup(mediators = parsedAttempts))
            }
        }

        // Post-bid is optional; when it is absent or null, the plan has no post-bid.
        val postBid = if (loadPlan.has(FIELD_POST_BID) && !loadPlan.isNull(FIELD_POST_BID)) {
            val postBidPath = "$FIELD_LOAD_PLAN.$FIELD_POST_BID"
            val parsed = loadPlan.requireObject(FIELD_POST_BID).parseMediatorEntry(
                path = postBidPath,
                mediators = parsedMediators,
            )
            // Post-bid may only point at the AppLovin mediator.
            if (parsed.mediatorName != APPLOVIN_MEDIATOR_NAME) {
                // This is checked after parseMediatorEntry, so the name must both be defined in
                // the mediator list and equal "applovin".
                invalidMediatorConfig("$postBidPath must reference '$APPLOVIN_MEDIATOR_NAME'")
            }

            Config.PostBid(
                mediatorName = parsed.mediatorName,
                mediatorDisplayName = parsed.mediatorDisplayName,
                mediatorExtras = parsed.mediatorExtras,
                timeoutMs = parsed.timeoutMs,
            )
        } else {
            null
        }

        Config.LoadPlan(
            groups = parsedGroups,
            postBid = postBid,
        ).also { parsed ->
            CXLogger.d(
                COMPONENT,
                "Parsed load plan for ad unit '$adUnitId': " +
                    "groups=${parsed.groups.size}, " +
                    "attempts=${parsed.groups.sumOf { it.mediators.size }}, " +
                    "postBid=${parsed.postBid?.mediatorName ?: "none"}",
            )
        }
    } catch (t: Exception) {
        // An error in any group, attempt or post-bid drops the whole plan for this ad unit.
        CXLogger.e(COMPONENT, "Ignoring loadPlan for ad unit '$adUnitId': ${t.message ?: t.javaClass.simpleName}")
        null
    }
}

/**
 * Shared by group attempts and post-bid. It checks the name format, then that the name is defined,
 * then the display name, extras and timeout; the first failure throws.
 */
private fun JSONObject.parseMediatorEntry(
    path: String,
    mediators: List<Config.Mediator>,
): ParsedMediatorEntry {
    val mediatorName = requireMediatorName(path)
    if (mediators.none { it.mediatorName == mediatorName }) {
        invalidMediatorConfig("$path references undefined mediator '$mediatorName'")
    }

    return ParsedMediatorEntry(
        mediatorName = mediatorName,
        mediatorDisplayName = requireMediatorDisplayName(path),
        mediatorExtras = optionalObject(FIELD_AD_UNIT_DATA).toBundle(),
        timeoutMs = optionalPositiveLong(FIELD_TIMEOUT_MS, path),
    )
}

/**
 * opt gives null for a missing field, so a missing field and a non-array value fail alike. The
 * path defaults to the field name for top-level fields.
 */
private fun JSONObject.requireArray(field: String, path: String = field): JSONArray =
    opt(field) as? JSONArray ?: invalidMediatorConfig("$path must be an array")

private fun JSONObject.requireObject(field: String): JSONObject =
    opt(field) as? JSONObject ?: invalidMediatorConfig("$field must be an object")

private fun JSONArray.requireObject(index: Int, path: String): JSONObject =
    opt(index) as? JSONObject ?: invalidMediatorConfig("$path[$index] must be an object")

private fun JSONObject.requireMediatorName(path: String): String {
    // The safe cast does not coerce, so a numeric or missing mediatorName is rejected.
    val mediatorName = opt(FIELD_MEDIATOR_NAME) as? String
        ?: invalidMediatorConfig("$path.$FIELD_MEDIATOR_NAME must be a string")

    if (!mediatorName.matches(MEDIATOR_NAME_PATTERN)) {
        invalidMediatorConfig("$path.$FIELD_MEDIATOR_NAME must be a lowercase package-safe identifier")
    }

    return mediatorName
}

private fun JSONObject.requireMediatorDisplayName(path: String): String =
    opt(FIELD_MEDIATOR_DISPLAY_NAME) as? String
        ?: invalidMediatorConfig("$path.$FIELD_MEDIATOR_DISPLAY_NAME must be a string")

/**
 * Absent or null gives an empty JSONObject, so callers always get a Bundle. A present non-object
 * value, such as a string, is an error.
 */
private fun JSONObject.optionalObject(field: String): JSONObject {
    if (!has(field) || isNull(field)) {
        return JSONObject()
    }

    return opt(field) as? JSONObject ?: invalidMediatorConfig("$field must be an object or null")
}

private fun JSONObject.optionalPositiveLong(field: String, path: String): Long? {
    if (!has(field) || isNull(field)) {
        return null
    }

    // Only Int and Long values are accepted; fractional numbers and numeric strings are rejected.
    val value = when (val raw = opt(field)) {
        is Int -> raw.toLong()
        is Long -> raw
        else -> invalidMediatorConfig("$path.$field must be an integer or null")
    }

    // Zero and negatives fail, so a timeout of 0 or -5 is rejected, while 3000 returns 3000L.
    if (value <= 0) {
        invalidMediatorConfig("$path.$field must be positive")
    }
    return value
}

/**
 * Returning Nothing lets callers use this after ?: and in if-branches without producing a value.
 */
private fun invalidMediatorConfig(message: String): Nothing =
    throw InvalidMediatorConfigException(message)
