package com.ralsaria.mapslibrary

import app.map.data.Candidate

/**
 * Prints the candidate.lineType.name with both route and etappe ids.
 */
internal class RouteTouchLog(private val candidate: Candidate) : () -> String {
    override fun invoke(): String = "Touched: ${candidate.lineType.name} - RouteID: ${candidate.routeId} - EtappeID: ${candidate.etappeId}"
}
