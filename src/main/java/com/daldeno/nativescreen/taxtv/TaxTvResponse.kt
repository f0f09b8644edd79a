/*
 * Holds the five taxonomy sections; any section absent from the JSON is null.
 */
package com.daldeno.nativescreen.taxtv

data class TaxTvResponse(
    val category: TaxTvSection?,
    val genre: TaxTvSection?,
    val genreSeries: TaxTvSection?,
    val country: TaxTvSection?,
    val language: TaxTvSection?
)
