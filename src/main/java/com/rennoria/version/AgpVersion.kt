package com.rennoria.version

/**
 * The version of the Android Gradle plugin the build runs with, read by reflection so that the
 * plugin is built against no AGP version of its own.
 */
object AgpVersion {

    /**
     * The first three numeric parts of the AGP version, so "8.1.0-alpha01" gives 8.1.0.
     */
    fun current(): KotlinVersion {
        // The field is static, hence get(null).
        val version = Class.forName("com.android.builder.model.Version")
            .getField("ANDROID_GRADLE_PLUGIN_VERSION").get(null) as String
        // The two zeros pad a short version: "8" gives 8.0.0 instead of an index out of range.
        // "8.1.0-alpha01" yields 8, 1, 0, 1, and only the first three are used.
        val parts = Regex("\\d+").findAll(version).map { it.value.toInt() }.toList() + listOf(0, 0)
        return KotlinVersion(parts[0], parts[1], parts[2])
    }

    /**
     * AGP 8 dropped the Transform API; from it on the instrumentation API is used.
     */
    fun minNewApiVersion(): KotlinVersion = KotlinVersion(8, 0, 0)
}
