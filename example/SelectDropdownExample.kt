import android.view.LayoutInflater
import com.ixrevan.sns.R
import com.ixrevan.sns.core.data.source.applicant.remote.Item
import com.ixrevan.sns.core.data.source.applicant.remote.Option
import com.ixrevan.sns.core.data.source.applicant.remote.Questionnaire
import com.ixrevan.sns.core.data.source.applicant.remote.getValue
import com.ixrevan.sns.presentation.screen.questionnary.QuestionnaireListItem
import com.ixrevan.sns.presentation.screen.questionnary.views.SNSSelectDropdownViewHolder
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Shows a select-dropdown question the way a questionnaire screen does: bind, pick, check, save
 * and load again.
 */
@RunWith(RobolectricTestRunner::class)
class SelectDropdownExample {
    /**
     * The picker callback selects position 1, so one click sets the field to France without any
     * dialog.
     */
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val view = LayoutInflater.from(context).inflate(R.layout.sns_layout_select_dropdown, null)
        val item = Item(
            id = "country", title = "Country of **residence**", desc = "Where you live now",
            placeholder = "Choose a country", required = true,
            options = listOf(Option("DE", "Germany"), Option("FR", "France"), Option("IT", "Italy"))
        )
        val field = QuestionnaireListItem.SelectDropdown("personal", item, isRequired = true)
        // The picker callback refers to holder, which the same statement creates, so the variable
        // must be declared before it is assigned.
        lateinit var holder: SNSSelectDropdownViewHolder
        holder = SNSSelectDropdownViewHolder(field, view, { url -> println("link: $url") },
            { itemId -> println("updated item: $itemId") },
            { clicked -> println("picker opened for: ${clicked.item.id}"); holder.selectItem(1) })
        val dataField = view.findViewById<TextInputLayout>(R.id.sns_data_field)

        // The item is required and nothing is chosen yet, so the check fails and the field shows
        // the required-field message.
        println("check before a choice: ${holder.check()} (error: ${dataField.error})")
        dataField.editText!!.performClick()
        println("field shows: ${dataField.editText!!.text}")
        println("check after the choice: ${holder.check()}")
        // update returns the answers as a new Questionnaire; the empty one passed in is not
        // changed.
        val saved = holder.update(Questionnaire())
        println("questionnaire holds: ${saved.getValue("personal", "country")}")

        // The stored value is the option's value "IT", not its title.
        holder.load(Questionnaire(mapOf("personal" to mapOf("country" to "IT"))))
        println("after load the field shows: ${dataField.editText!!.text}")
    }
}
