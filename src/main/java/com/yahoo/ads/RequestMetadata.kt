package com.yahoo.ads

/**
 * What an ad request carries for the ad server, such as the placement data.
 */
class RequestMetadata private constructor(private val placementData: Map<String, Any>) {
    fun getPlacementData(): Map<String, Any> = placementData

    /**
     * Builds request metadata, starting from a copy of the given one, or from none.
     */
    class Builder(requestMetadata: RequestMetadata?) {
        private var placementData: Map<String, Any> = requestMetadata?.placementData ?: emptyMap()

        /**
         * Copies the map, so later changes to a caller's mutable map never reach built metadata.
         */
        fun setPlacementData(placementData: Map<String, Any>) = apply { this.placementData = placementData.toMap() }

        fun build() = RequestMetadata(placementData)
    }
}
