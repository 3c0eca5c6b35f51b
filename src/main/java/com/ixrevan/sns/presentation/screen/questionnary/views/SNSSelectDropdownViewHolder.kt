/*
 * Drives one dropdown-style questionnaire field whose text box is read-only and only opens an
 * external picker through onViewClicked. The picker reports back through selectItem, which stores
 * the chosen option in currentSelectedOption, shows it and calls onUpdateItem with the item id.
 * check validates the shown text, update writes the selected option's value into a Questionnaire,
 * and load restores the selection from one. That shared option is what links these calls.
 */
package com.ixrevan.sns.presentation.screen.questionnary.views

import android.view.View

import com.ixrevan.sns.core.SNSMobileSDK
import com.ixrevan.sns.core.common.asMarkdown
import com.ixrevan.sns.core.common.formatRequired
import com.ixrevan.sns.core.common.handleUrlClicks
import com.ixrevan.sns.core.data.listener.SNSIconHandler
import com.ixrevan.sns.core.data.source.applicant.remote.Option
import com.ixrevan.sns.core.data.source.applicant.remote.Questionnaire
import com.ixrevan.sns.core.data.source.applicant.remote.getValue
import com.ixrevan.sns.core.data.source.applicant.remote.updateQuestionnaire
import com.ixrevan.sns.core.widget.SNSStepState
import com.ixrevan.sns.core.widget.setSnsStepState
import com.ixrevan.sns.presentation.screen.questionnary.QuestionnaireListItem
import com.ixrevan.sns.presentation.screen.questionnary.getError

import timber.log.Timber

import kotlinx.android.extensions.LayoutContainer

internal class SNSSelectDropdownViewHolder(
    val field: QuestionnaireListItem.SelectDropdown,
    override val containerView: View,
    val onLinkClicked: ((url: String) -> Unit)?,
    val onUpdateItem: (itemId: String) -> Unit,
    private val onViewClicked: (QuestionnaireListItem.SelectDropdown) -> Unit
): LayoutContainer, Checkable, Updatable, SingleItemSelector {

    /**
     * Every view comes from this binding and may be null, so each access is a safe call and a
     * missing view just skips that step.
     */
    private val binding = SelectDropdownBinding(containerView)
    /**
     * Stays null until selectItem or load finds a matching option, in which case update writes a
     * null value for this item.
     */
    var currentSelectedOption: Option? = null
        private set

    init {
        with(binding) {
            snsTitle?.run {
                text = field.item.title?.asMarkdown(context)?.formatRequired(
                    context,
                    field.isRequired
                )
                handleUrlClicks(onLinkClicked)
            }

            snsDescription?.run {
                text = field.item.desc?.asMarkdown(context)
                handleUrlClicks(onLinkClicked)
                // A null or blank description hides the view, so it takes no space.
                visibility = if (field.item.desc.isNullOrBlank()) View.GONE else View.VISIBLE
            }

            snsDataField?.editText?.hint = field.item.placeholder

            // The trailing icon comes from the SDK's icon handler rather than from the layout.
            snsDataField?.endIconDrawable = SNSMobileSDK.iconHandler.onResolveIcon(containerView.context, SNSIconHandler.SNSCommonIcons.MORE.imageName)

            snsDataField?.setEndIconOnClickListener {
                onViewClicked(field)
            }

            snsDataField?.editText?.setOnClickListener {
                onViewClicked(field)
            }

            // Gaining focus also opens the picker, so focus that reaches the field without a tap
            // still lands in the picker.
            snsDataField?.editText?.setOnFocusChangeListener { _, hasFocus ->
                if(hasFocus) {
                    onViewClicked(field)
                }
            }

            // Removing the key listener blocks typing, so the text changes only through selectItem
            // or load.
            snsDataField?.editText?.keyListener = null
        }
    }

    override fun selectItem(position: Int) {
        field.item.options?.let{
            // An out-of-range position leaves the selection unchanged. With 3 options, -1 or 3
            // returns at once, and a null options list also returns.
            if(position < 0 || position > it.lastIndex) return
            currentSelectedOption = it[position]
        }?:return

        // The field shows the option's toString() here, while load shows its title.
        binding.snsDataField?.editText?.setText(currentSelectedOption?.toString())
        Timber.v("SNSSelectDropdownViewHolder: selected - ${currentSelectedOption}")
        onUpdateItem(field.item.id)
    }

    override fun check(): Boolean? {
        // The error comes from the text shown in the field, not from currentSelectedOption.
        binding.snsDataField?.error = field.getError(containerView.context, binding.snsDataField?.editText?.text?.toString())
        // A validation error only fails the check when the item is marked required.
        val isError = field.item.required == true && binding.snsDataField?.error?.isNotEmpty() == true
        // Failed required fields are marked REJECTED, and every other case resets to INIT.
        binding.snsDataField?.setSnsStepState(if(isError) SNSStepState.REJECTED else SNSStepState.INIT)
        return !isError
    }

    override fun update(questionnaire: Questionnaire): Questionnaire {
        Timber.v("SNSSelectDropdownViewHolder: update")
        // If the edit text is absent, the questionnaire is returned unchanged.
        return if(binding.snsDataField?.editText != null) {
            questionnaire.updateQuestionnaire(
                field.sectionId,
                field.item.id,
                currentSelectedOption?.value
            )
        } else {
            questionnaire
        }
    }

    /**
     * Load makes the option that holds the stored value the current selection and shows its
     * title, so update() after load writes that value back.
     */
    override fun load(questionnaire: Questionnaire) {
        binding.snsDataField?.editText?.run {
            val value = questionnaire.getValue(field.sectionId, field.item.id)
            field.item.options?.firstOrNull{ option ->
                option.value == value
            }?.let{ option ->
                currentSelectedOption = option
                setText(option.title)
            }
        }
    }

    override fun itemId(): String {
        return field.item.id
    }

    override fun sectionId(): String {
        return field.sectionId
    }
}
