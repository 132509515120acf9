package com.naver.gfpsdk.internal

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt
import androidx.core.content.ContextCompat
import com.naver.gfpsdk.R

/**
 * Applies syntax highlighting to raw JSON strings using [SpannableString].
 *
 * Highlighted elements:
 * - Object keys → keyColor
 * - String values → stringColor
 * - Numbers → numberColor
 * - Booleans & null → boolNullColor
 * - Brackets, braces, colons and commas → structureColor
 */
internal object DebugJsonHighlighter {

    class ColorScheme(
        @get:ColorInt val keyColor: Int,
        @get:ColorInt val stringColor: Int,
        @get:ColorInt val numberColor: Int,
        @get:ColorInt val boolNullColor: Int,
        @get:ColorInt val structureColor: Int,
    )

    /**
     * Highlights a JSON string.
     *
     * @param context Used to resolve color resources
     * @param json Raw JSON string to highlight
     * @return A [SpannableString] with color spans applied
     */
    fun highlightJson(context: Context, json: String): SpannableString {
        val spannable = SpannableString(json)
        /**
         * Any exception returns a fresh SpannableString, so no partial spans from a failed pass
         * are kept.
         */
        try {
            applyHighlight(context, spannable, json)
        } catch (e: Exception) {
            // Fallback to plain text on any parsing error
            return SpannableString(json)
        }
        return spannable
    }

    private fun getColors(context: Context): ColorScheme = ColorScheme(
        ContextCompat.getColor(context, R.color.gfp__ad__debugger_color_text_gray),
        ContextCompat.getColor(context, R.color.gfp__ad__debugger_color_pass),
        ContextCompat.getColor(context, R.color.gfp__ad__debugger_color_cached),
        ContextCompat.getColor(context, R.color.gfp__ad__debugger_color_provider_status_not_initialized),
        ContextCompat.getColor(context, R.color.gfp__ad__debugger_color_text_black),
    )

    private fun applyHighlight(context: Context, spannable: SpannableString, json: String) {
        val colors = getColors(context)
        val len = json.length
        var i = 0
        var expectingKey = false

        while (i < len) {
            val ch = json[i]
            when {
                ch == '{' || ch == '[' || ch == '}' || ch == ']' || ch == ':' || ch == ',' -> {
                    setColor(spannable, colors.structureColor, i, i + 1)
                    // Only '{' and an object-level ',' make the next string a key. After ':' or
                    // inside an array, strings get the value color.
                    expectingKey = expectsKey(ch, json, i)
                    i++
                }
                ch == '"' -> {
                    val stringEnd = colorString(spannable, json, i, len, expectingKey, colors)
                    // An unterminated string is colored to the end of the text and scanning stops
                    // there.
                    if (stringEnd < 0) break
                    i = stringEnd
                }
                else -> if (ch == 't' || ch == 'f' || ch == 'n') {
                    i = colorLiteral(spannable, json, i, colors)
                } else if (ch == '-' || ch.isDigit()) {
                    val numEnd = scanNumberEnd(json, i)
                    setColor(spannable, colors.numberColor, i, numEnd)
                    i = numEnd
                } else {
                    i++
                }
            }
        }
    }

    private fun expectsKey(ch: Char, json: String, position: Int): Boolean {
        return when (ch) {
            '{' -> true
            ',' -> isInsideObject(json, position)
            '[', ']', ':' -> false
            else -> false
        }
    }

    /**
     * Colors a quoted string. Returns the index after the closing quote,
     * or -1 if the string is unterminated.
     */
    private fun colorString(
        spannable: SpannableString,
        json: String,
        start: Int,
        len: Int,
        expectingKey: Boolean,
        colors: ColorScheme,
    ): Int {
        val closingQuote = findClosingQuote(json, start)
        val color = if (expectingKey) colors.keyColor else colors.stringColor
        if (closingQuote < 0) {
            setColor(spannable, color, start, len)
            return -1
        }
        setColor(spannable, color, start, closingQuote + 1)
        return closingQuote + 1
    }

    /**
     * Colors a literal (null/true/false). Returns the index after the literal if one was found,
     * otherwise advances by one.
     */
    private fun colorLiteral(
        spannable: SpannableString,
        json: String,
        start: Int,
        colors: ColorScheme,
    ): Int {
        val word = readWord(json, start)
        // Any other word advances by one character only, and its remaining letters are read again
        // as fresh positions.
        return if (word == "null" || word == "true" || word == "false") {
            setColor(spannable, colors.boolNullColor, start, start + word.length)
            start + word.length
        } else {
            start + 1
        }
    }

    /**
     * Finds the index of the closing `"` for a JSON string starting at [startQuote].
     * Handles escaped characters (`\\`).
     *
     * @return Index of the closing quote, or -1 if unterminated
     */
    private fun findClosingQuote(json: String, startQuote: Int): Int {
        var i = startQuote + 1
        val len = json.length
        while (i < len) {
            val c = json[i]
            if (c == '\\') {
                // Skips the backslash and the character after it, so \" does not end the string. A
                // trailing backslash pushes i past len, which ends the loop with -1.
                i += 2  // skip escaped character
            } else if (c == '"') {
                return i
            } else {
                i++
            }
        }
        return -1
    }

    /**
     * Reads a contiguous sequence of letters starting at [start] (e.g., `true`, `false`, `null`).
     */
    private fun readWord(json: String, start: Int): String {
        val len = json.length
        var end = start
        while (end < len && json[end].isLetter()) {
            end++
        }
        return json.substring(start, end)
    }

    /**
     * Scans past a numeric literal starting at [start] and returns the index of the first
     * character that is not part of the number (e.g., after digits, `.`, `-`, `+`, `e`, `E`).
     */
    private fun scanNumberEnd(json: String, start: Int): Int {
        var end = start
        val len = json.length
        while (end < len) {
            val c = json[end]
            // Signs and exponent letters are accepted anywhere in the run, so "-1.5e+3" is colored
            // as one 7-character number.
            if (c.isDigit() || c == '.' || c == '-' || c == '+' || c == 'e' || c == 'E') {
                end++
            } else {
                break
            }
        }
        return end
    }

    /**
     * Walks backwards from [position] to determine whether we are inside an object or
     * an array, using a depth counter for nested brackets and braces.
     *
     * @param json The full JSON string
     * @param position Index to start walking backwards from
     * @return `true` if the position is inside an object (i.e., comma separates key-value pairs)
     */
    private fun isInsideObject(json: String, position: Int): Boolean {
        var depth = 0
        var i = position
        // Starting at the comma, depth counts closers already walked past, and the first unmatched
        // opener decides. In {"a":[1,2],"b":3}, the comma before "b" meets ']' (depth 1), then '['
        // (back to 0), then '{' at depth 0, so the result is true.
        var inString = false
        while (i > -1) {
            if (json[i] == '"' && !isEscaped(json, i)) inString = !inString
            if (inString || json[i] == '"') {
                i--
                continue
            }
            when (json[i]) {
                '[' -> {
                    if (depth == 0) {
                        return false
                    }
                    depth--
                }
                ']' -> depth++
                '{' -> {
                    if (depth == 0) {
                        return true
                    }
                    depth--
                }
                '}' -> depth++
            }
            i--
        }
        return false
    }

    private fun isEscaped(json: String, index: Int): Boolean {
        var count = 0
        var j = index - 1
        while (j >= 0 && json[j] == '\\') {
            count++
            j--
        }
        return count % 2 == 1
    }

    private fun setColor(spannable: SpannableString, @ColorInt color: Int, start: Int, end: Int) {
        spannable.setSpan(
            ForegroundColorSpan(color),
            start,
            end,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }
}
