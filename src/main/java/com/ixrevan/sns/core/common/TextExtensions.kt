package com.ixrevan.sns.core.common

import android.content.Context
import android.text.Html
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView
import org.commonmark.parser.Parser
import org.commonmark.renderer.html.HtmlRenderer

/**
 * Markdown to styled text: commonmark renders HTML, which Html.fromHtml turns into spans.
 */
fun String.asMarkdown(context: Context): CharSequence {
    val html = HtmlRenderer.builder().build().render(Parser.builder().build().parse(this))
    // trimEnd drops the trailing line breaks that the rendered paragraph leaves.
    return Html.fromHtml(html, Html.FROM_HTML_MODE_COMPACT).trimEnd()
}

/**
 * A required title gets a trailing " *".
 */
fun CharSequence.formatRequired(context: Context, isRequired: Boolean): CharSequence =
    if (isRequired) SpannableStringBuilder(this).append(" *") else this

/**
 * Each link in the text calls onLinkClicked with its URL; without a callback the link opens as
 * usual.
 */
fun TextView.handleUrlClicks(onLinkClicked: ((url: String) -> Unit)?) {
    // A copy is needed because spans must be swapped on mutable text.
    val spannable = SpannableString(text)
    for (span in spannable.getSpans(0, spannable.length, URLSpan::class.java)) {
        val start = spannable.getSpanStart(span)
        val end = spannable.getSpanEnd(span)
        val flags = spannable.getSpanFlags(span)
        spannable.removeSpan(span)
        // The replacement keeps the original span's start, end and flags.
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                // With a null callback the expression yields null, so the link's own onClick runs.
                onLinkClicked?.invoke(span.url) ?: span.onClick(widget)
            }
        }, start, end, flags)
    }
    text = spannable
    // Without LinkMovementMethod, the spans would never receive clicks.
    movementMethod = LinkMovementMethod.getInstance()
}
