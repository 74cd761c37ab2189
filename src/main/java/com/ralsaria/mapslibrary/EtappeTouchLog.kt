package com.ralsaria.mapslibrary

import app.map.data.Candidate

/**
 * Prints the candidate type title with both route and etappe ids.
 */
internal class EtappeTouchLog(private val candidate: Candidate) : () -> String {
    override fun invoke(): String = "Touched: ${candidate.type.title} - RouteID: ${candidate.routeId} - EtappeID: ${candidate.etappeId}"
}
