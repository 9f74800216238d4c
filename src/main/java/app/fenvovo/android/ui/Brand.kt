package app.fenvovo.android.ui

import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan

/**
 * Brand styling applied at render time: the first letter of each "aity" is drawn in the
 * accent colour and underlined.
 */
object Brand {

    /** Returns the start index of every "aity" occurrence, case-insensitively. */
    fun indexes(text: CharSequence): List<Int> {
        val out = ArrayList<Int>()
        var i = text.indexOf("aity", ignoreCase = true)
        while (i >= 0) {
            out.add(i)
            // Searching resumes past the whole match, so matches never overlap. For example,
            // "aityaity" gives [0, 4].
            i = text.indexOf("aity", startIndex = i + 4, ignoreCase = true)
        }
        return out
    }

    /** Colours and underlines the first letter of each "aity" occurrence. */
    fun style(text: CharSequence, color: Int): CharSequence {
        val ranges = indexes(text)
        // With no matches the original text is returned as-is, with no span copy.
        if (ranges.isEmpty()) return text
        val b = SpannableStringBuilder(text)
        for (i in ranges) {
            // Each span covers one character, [i, i + 1). Exclusive flags keep text inserted at
            // either edge unstyled.
            b.setSpan(ForegroundColorSpan(color), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            b.setSpan(UnderlineSpan(), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return b
    }
}
