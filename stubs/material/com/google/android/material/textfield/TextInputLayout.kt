// Stand-in for Material Components' TextInputLayout, which is served only as an Android archive
// that this Maven build cannot use. It holds only what the SDK calls: its EditText, the end icon
// with that icon's click listener, and the error text.
package com.google.android.material.textfield

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout

class TextInputLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    var endIconDrawable: Drawable? = null
    private var endIconOnClickListener: View.OnClickListener? = null
    var error: CharSequence? = null

    /**
     * The EditText placed inside this layout.
     */
    val editText: EditText?
        get() = (0 until childCount).map { getChildAt(it) }.firstOrNull { it is EditText } as EditText?

    fun setEndIconOnClickListener(listener: View.OnClickListener?) {
        endIconOnClickListener = listener
    }
}
