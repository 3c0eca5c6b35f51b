package com.ixrevan.sns.presentation.screen.questionnary

import android.content.Context
import com.ixrevan.sns.R
import com.ixrevan.sns.core.data.source.applicant.remote.Item

/**
 * getError switches over this sealed class, so a new subtype must be added there before it
 * compiles.
 */
sealed class QuestionnaireListItem {
    data class SelectDropdown(val sectionId: String, val item: Item, val isRequired: Boolean) : QuestionnaireListItem()
}

/**
 * The required-field message when a required item has no value, else null.
 */
fun QuestionnaireListItem.getError(context: Context, text: String?): String? {
    val isRequired = when (this) {
        is QuestionnaireListItem.SelectDropdown -> isRequired
    }
    // Whitespace-only text counts as empty.
    return if (isRequired && text.isNullOrBlank()) context.getString(R.string.sns_error_field_required) else null
}
