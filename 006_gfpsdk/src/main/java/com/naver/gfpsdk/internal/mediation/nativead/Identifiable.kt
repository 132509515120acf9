/*
 * Requires an implementer to expose an integer id and a name.
 */
package com.naver.gfpsdk.internal.mediation.nativead

interface Identifiable {

    val id: Int

    val name: String
}
