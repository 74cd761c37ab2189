package com.ralsaria.mapslibrary

import android.location.Address
import android.location.Geocoder
import android.text.TextUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

class ReverseGeocodeCallback(private val query : Ref.ObjectRef<String>, private val continuation : Continuation<String>) : Geocoder.GeocodeListener
{
    override fun onGeocode(addresses : MutableList<Address>) {
        var s = ""
        if (addresses.isNotEmpty()) {
            // Takes the first result's locality and falls back to adminArea; an empty result list,
            // or an address with neither (a point at sea), leaves the name blank.
            s = addresses.first().locality ?: addresses.first().adminArea ?: ""
        }
        // A query that is already filled is kept, and a digit-only result never replaces it.
        if (query.element.isEmpty() && !TextUtils.isDigitsOnly(s))
            query.element = s
        // Resumes with the query value whether or not it changed.
        continuation.resume(query.element)
    }

}
