package com.yahoo.ads

/**
 * An error: who reported it, what went wrong and its code.
 */
class ErrorInfo(
    val who: String,
    val description: String,
    val errorCode: Int,
) {
    /**
     * Quotes who and description so blank or space-padded values still show in logs.
     */
    override fun toString() = "ErrorInfo{who='$who', description='$description', errorCode=$errorCode}"
}
