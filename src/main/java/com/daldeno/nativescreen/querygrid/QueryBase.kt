package com.daldeno.nativescreen.querygrid

/**
 * Request parameters for a query grid. List values are expanded into
 * indexed keys (`key[0]`, `key[1]`, ...) when building the query map.
 */
data class QueryBase(
  val params: Map<String, Any?>,
) {
  /**
   * Null values and blank entries are dropped; the paging keys are written last, so they override
   * any same-named param. Example: tags=[" a ", "", "b"] gives tags[0]=a and tags[2]=b, with the
   * index gap kept.
   */
  fun toQueryMap(order: String, page: Int, perPage: Int): Map<String, String> {
    val out = linkedMapOf<String, String>()

    params.forEach { (key, value) ->
      when (value) {
        null -> Unit
        is List<*> -> {
          value.forEachIndexed { index, v ->
            val text = v?.toString()?.trim().orEmpty()
            if (text.isNotEmpty()) out["${key}[$index]"] = text
          }
        }
        else -> {
          val text = value.toString().trim()
          if (text.isNotEmpty()) out[key] = text
        }
      }
    }

    out["order"] = order
    out["page"] = page.toString()
    out["per_page"] = perPage.toString()
    return out
  }
}
