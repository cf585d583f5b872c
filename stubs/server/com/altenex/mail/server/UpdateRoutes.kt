/*
 * Stands in for the app's update site (BuildConfig.UPDATE_MANIFEST_URL): the manifest announcing
 * the android release in State.update, and the package it names, both served over https.
 */
package com.altenex.mail.server

import org.json.JSONArray

internal fun ApiStandIn.updateRoutes(r: Router) {
    r.get("/app-update.json") { c ->
        val release = c.state.update
        val packageUrl = "$httpsOrigin/packages/dggmail-${release.latestVersion}.apk"
        json("android" to json(
            "latestVersion" to release.latestVersion, "latestBuild" to release.latestBuild,
            "minimumSupportedBuild" to release.minimumSupportedBuild, "forceUpdate" to release.forceUpdate,
            "title" to release.shownTitle, "releaseNotes" to JSONArray(release.releaseNotes),
            "downloadURL" to packageUrl, "packageURL" to packageUrl, "sha256" to release.digest,
        ))
    }
    r.get("/packages/{file}") { c ->
        val release = c.state.update
        if (c.param("file") != "dggmail-${release.latestVersion}.apk") fail(404, "NOT_FOUND", "安装包不存在")
        Bytes(release.packageBytes, "application/vnd.android.package-archive")
    }
}
