package io.cloudx.sdk.internal.privacy

/**
 * Key names under which GPP string and section IDs are read.
 */
internal const val IABGPP_GppString: String = "IABGPP_HDR_GppString"

internal const val IABGPP_GppSID: String = "IABGPP_GppSID"

// header for TCF EU only = v2 TC string without GPP wrapper
internal const val GPP_HEADER_TCF_EU_ONLY = "DBABMA"

/**
 * GPP section IDs: 2 for EU TCF, 7 for US national, 8 for California.
 */
internal const val GPP_SID_EU_TCF = 2
internal const val GPP_SID_US_NATIONAL = 7
internal const val GPP_SID_US_CA = 8
