/*
 * Stand-in (stubs/api) for the purchase endpoint of the app's API server: the plans of catalogue.json
 * and the pay address for the signed-in user. Billing is not rebuilt: nothing is ever paid here, so
 * every user has no days of subscription left.
 */
package stubs.api

import org.json.JSONArray
import org.json.JSONObject

internal fun ApiStub.purchaseRoutes() {
    route("GET", "/api/subscribers") { call ->
        val userId = requireUser(call).getLong("id")
        val plans = catalogue.getJSONArray("plans").objects().map { plan ->
            JSONObject().put("ID", plan.getLong("id")).put("name", plan.getString("title")).put("duration", plan.getInt("days"))
                .put("price", plan.getLong("price")).put("DiscountPrice", plan.getLong("discountPrice"))
        }
        Reply.json(JSONObject().put("subscriptions", JSONArray(plans)).put("payurl", "$apiBase/pay?userID=$userId").put("days", 0))
    }
}
