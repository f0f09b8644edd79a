/*
 * API stand-in (stubs/api): the app's update check and download. The version it offers is the
 * catalogue's "update" entry (a test may raise it); the package it serves is made of bytes it
 * generates, with their real size and SHA-256.
 */
package stubs.api

import java.security.MessageDigest
import org.json.JSONObject

internal fun ApiStub.updateRoutes() {
    val answer = { _: Call ->
        val apk = updatePackage()
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        Reply.json(JSONObject(update.toString()).put("apk_url", "/updates/app.apk").put("size", apk.size).put("sha256", sha))
    }
    route("GET", "/updateapp", answer)
    route("GET", "/api/updateapp", answer)
    route("GET", "/updates/app.apk") { Reply(200, updatePackage(), "application/vnd.android.package-archive") }
}

/** The offered version's package: its name and version repeated to some size. */
internal fun ApiStub.updatePackage(): ByteArray =
    "DaldeNo ${update.optString("version_name")} (${update.optInt("version_code")})\n".repeat(2_000).toByteArray()
