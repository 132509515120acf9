/*
 * Provides one shared constant holding the text "N/A".
 */
package com.naver.gfpsdk.internal

object NotAvailableValues {
    const val NOT_AVAILABLE = "N/A"
}
