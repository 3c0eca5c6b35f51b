// Stand-in for Material Components' TextInputLayout, which is served only as an Android archive
// that this Maven build cannot use. It holds only what the SDK calls: its EditText, shown with the
// end icon at its end (a click on the icon calls that icon's listener), and the error text, shown
// under the field while it is set.
package com.google.android.material.textfield

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class TextInputLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    private val inputRow = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
    private val endIconView = ImageView(context).apply { visibility = View.GONE }
    private val errorView = TextView(context).apply {
        setTextColor(Color.rgb(0xB0, 0x00, 0x20))
        visibility = View.GONE
    }

    init {
        orientation = VERTICAL
        inputRow.addView(endIconView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
        super.addView(inputRow, -1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        super.addView(errorView, -1, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /**
     * The EditText placed inside this layout.
     */
    var editText: EditText? = null
        private set

    var endIconDrawable: Drawable?
        get() = endIconView.drawable
        set(value) {
            endIconView.setImageDrawable(value)
            endIconView.visibility = if (value == null) View.GONE else View.VISIBLE
        }

    var error: CharSequence? = null
        set(value) {
            field = value
            errorView.text = value
            errorView.visibility = if (value == null) View.GONE else View.VISIBLE
        }

    fun setEndIconOnClickListener(listener: View.OnClickListener?) {
        endIconView.setOnClickListener(listener)
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        // A second EditText is added as an ordinary child in this stub, unlike Material's
        // TextInputLayout, which throws IllegalArgumentException.
        if (child is EditText && editText == null) {
            editText = child
            inputRow.addView(child, 0, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        } else {
            super.addView(child, index, params)
        }
    }
}
