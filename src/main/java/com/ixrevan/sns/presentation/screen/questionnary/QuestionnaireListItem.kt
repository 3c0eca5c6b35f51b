package com.ixrevan.sns.presentation.screen.questionnary

import android.content.Context
import com.ixrevan.sns.R
import com.ixrevan.sns.core.data.source.applicant.remote.Item

sealed class QuestionnaireListItem {
    data class SelectDropdown(val sectionId: String, val item: Item, val isRequired: Boolean) : QuestionnaireListItem()
}

/**
 * The required-field message when no value is given, else null.
 */
fun QuestionnaireListItem.getError(context: Context, text: String?): String? =
    if (text.isNullOrBlank()) context.getString(R.string.sns_error_field_required) else null
