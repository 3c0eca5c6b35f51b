package com.ixrevan.sns.core.widget

import android.content.res.ColorStateList
import com.google.android.material.textfield.TextInputLayout
import com.ixrevan.sns.R

enum class SNSStepState(val colorRes: Int) {
    INIT(R.color.sns_step_init),
    REJECTED(R.color.sns_step_rejected)
}

/**
 * Tints the field's edit text with the state's colour.
 */
fun TextInputLayout.setSnsStepState(state: SNSStepState) {
    // Only the edit text is tinted. A field without one is left unchanged.
    editText?.backgroundTintList = ColorStateList.valueOf(context.getColor(state.colorRes))
}
