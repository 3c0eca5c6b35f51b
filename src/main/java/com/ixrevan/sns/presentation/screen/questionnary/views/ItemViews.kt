package com.ixrevan.sns.presentation.screen.questionnary.views

import android.view.View
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.ixrevan.sns.R
import com.ixrevan.sns.core.data.source.applicant.remote.Questionnaire

/**
 * The result is nullable, so callers must handle null as well as true and false.
 */
interface Checkable {
    /**
     * Validates the shown value and shows any error; true when it passes.
     */
    fun check(): Boolean?
}

interface Updatable {
    fun update(questionnaire: Questionnaire): Questionnaire
    fun load(questionnaire: Questionnaire)
    fun itemId(): String
    fun sectionId(): String
}

interface SingleItemSelector {
    fun selectItem(position: Int)
}

/**
 * The views of sns_layout_select_dropdown.
 */
class SelectDropdownBinding(root: View) {
    /**
     * Each view is null when the layout lacks its id.
     */
    val snsTitle: TextView? = root.findViewById(R.id.sns_title)
    val snsDescription: TextView? = root.findViewById(R.id.sns_description)
    val snsDataField: TextInputLayout? = root.findViewById(R.id.sns_data_field)
}
