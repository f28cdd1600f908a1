/*
 * Compile-time values; both are const, so they are inlined where used.
 */
package us.obdetix.common

object Settings {
    const val USER_AGENT_VERSION: Int = 3
    const val TEST_USER_AGENT_ENABLED: Boolean = false
}
