/*
 * Checks SNSSelectDropdownViewHolder against one inflated sns_layout_select_dropdown view that
 * every holder in a test shares. The holder binds its item into that view as soon as it is built.
 * It reports clicks, selections and links through three lambdas that append to lists. It writes
 * and reads the selected option's value in a Questionnaire under section personal and the item's
 * id.
 */
package com.ixrevan.sns.presentation.screen.questionnary.views

import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.ixrevan.sns.R
import com.ixrevan.sns.core.data.source.applicant.remote.Item
import com.ixrevan.sns.core.data.source.applicant.remote.Option
import com.ixrevan.sns.core.data.source.applicant.remote.Questionnaire
import com.ixrevan.sns.core.data.source.applicant.remote.getValue
import com.ixrevan.sns.presentation.screen.questionnary.QuestionnaireListItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SNSSelectDropdownViewHolderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val view = LayoutInflater.from(context).inflate(R.layout.sns_layout_select_dropdown, null)
    private val dataField = view.findViewById<TextInputLayout>(R.id.sns_data_field)
    private val clicked = mutableListOf<String>()
    private val updated = mutableListOf<String>()
    private val links = mutableListOf<String>()
    private val options = listOf(Option("DE", "Germany"), Option("FR", "France"), Option("IT", "Italy"))

    /**
     * isRequired defaults to item.required == true, so a null required counts as optional; the
     * click lambda records the id of the item it is handed.
     */
    private fun holder(item: Item, isRequired: Boolean = item.required == true) = SNSSelectDropdownViewHolder(
        QuestionnaireListItem.SelectDropdown("personal", item, isRequired), view,
        { links += it }, { updated += it }, { clicked += it.item.id })

    @Test
    fun bindsSelectsUpdatesAndLoads() {
        // The title uses Markdown bold, which shows as plain text followed by " *" for a required
        // item; the blank description hides the description view.
        val holder = holder(Item("country", "Country of **residence**", " ", "Choose one", true, options))
        val title = view.findViewById<TextView>(R.id.sns_title)
        val editText = dataField.editText!!

        assertEquals("Country of residence *", title.text.toString())
        assertEquals(View.GONE, view.findViewById<TextView>(R.id.sns_description).visibility)
        assertEquals("Choose one", editText.hint)
        assertNotNull(dataField.endIconDrawable)
        editText.performClick()
        editText.onFocusChangeListener.onFocusChange(editText, true)
        // A click and a focus gain each report the item, giving two entries.
        assertEquals(listOf("country", "country"), clicked)

        // Index 1 picks France: the field shows its label, the update lambda gets the id once, and
        // update stores the value FR.
        holder.selectItem(1)
        assertEquals("France", editText.text.toString())
        assertEquals(listOf("country"), updated)
        assertEquals("FR", holder.update(Questionnaire()).getValue("personal", "country"))

        // load maps the stored value IT back to its label Italy.
        holder.load(Questionnaire(mapOf("personal" to mapOf("country" to "IT"))))
        assertEquals("Italy", editText.text.toString())
        assertEquals("IT", holder.update(Questionnaire()).getValue("personal", "country"))
    }

    @Test
    fun checkFailsOnlyForAnEmptyRequiredItem() {
        val required = holder(Item("country", "Country", required = true, options = options))
        assertFalse(required.check()!!)
        assertEquals(context.getString(R.string.sns_error_field_required), dataField.error)
        assertEquals(context.getColor(R.color.sns_step_rejected), dataField.editText!!.backgroundTintList!!.defaultColor)
        required.selectItem(0)
        assertTrue(required.check()!!)
        assertNull(dataField.error)
        assertEquals(context.getColor(R.color.sns_step_init), dataField.editText!!.backgroundTintList!!.defaultColor)

        // The shared view still shows the selection from above, so it is emptied before an
        // optional holder rebinds it; an empty optional item then passes without an error.
        dataField.editText!!.setText("")
        assertTrue(holder(Item("city", "City", required = false, options = options)).check()!!)
        assertNull(dataField.error)
    }

    @Test
    fun selectItemOutOfRangeChangesNothing() {
        val holder = holder(Item("country", "Country", options = options))
        holder.selectItem(0)
        // With three options, 3 and -1 fall outside 0..2 and change neither the text, the selected
        // option nor the update list.
        holder.selectItem(3)
        holder.selectItem(-1)
        assertEquals("Germany", dataField.editText!!.text.toString())
        assertEquals("DE", holder.currentSelectedOption?.value)
        assertEquals(listOf("country"), updated)
    }

    @Test
    fun linkClickCallsOnLinkClickedWithItsUrl() {
        // A Markdown link in the title becomes a single ClickableSpan whose click passes its URL
        // to the link lambda.
        holder(Item("terms", "Accept the [terms](https://example.com/terms)", options = options))
        val title: TextView = view.findViewById(R.id.sns_title)
        val spans = (title.text as Spanned).getSpans(0, title.text.length, ClickableSpan::class.java)
        spans.single().onClick(title)
        assertEquals(listOf("https://example.com/terms"), links)
    }
}
