// Stand-in for the AppIntro library (com.github.appintro), written for this project: only the
// members the app calls. AppIntro 6 is not served by any registry this build can reach.
package com.github.appintro

import android.graphics.Color
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.fragment.app.Fragment

/** A plain slide: an image, a title and a description on a background color. */
class AppIntroFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val args = requireArguments()
        val context = requireContext()
        val padding = (24 * resources.displayMetrics.density).toInt()
        val title = TextView(context).apply {
            tag = TAG_TITLE
            text = args.getCharSequence(ARG_TITLE)
            gravity = Gravity.CENTER
            // Title and description colors are fixed white in this stub; the AppIntro library's
            // newInstance also takes a title color and a description color.
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 26f)
        }
        val image = ImageView(context).apply {
            tag = TAG_IMAGE
            val drawable = args.getInt(ARG_DRAWABLE)
            if (drawable != 0) setImageResource(drawable)
            adjustViewBounds = true
        }
        val description = TextView(context).apply {
            tag = TAG_DESCRIPTION
            text = args.getCharSequence(ARG_DESCRIPTION)
            gravity = Gravity.CENTER
            setTextColor(Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        }
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            setBackgroundColor(args.getInt(ARG_BG_COLOR))
            addView(title)
            addView(image, LinearLayout.LayoutParams(padding * 6, padding * 6).apply {
                setMargins(0, padding, 0, padding)
            })
            addView(description)
        }
    }

    companion object {
        internal const val TAG_TITLE = "appintro_title"
        internal const val TAG_IMAGE = "appintro_image"
        internal const val TAG_DESCRIPTION = "appintro_description"
        private const val ARG_TITLE = "title"
        private const val ARG_DESCRIPTION = "description"
        private const val ARG_DRAWABLE = "drawable"
        private const val ARG_BG_COLOR = "bg_color"

        @JvmStatic
        fun newInstance(
            title: CharSequence? = null,
            description: CharSequence? = null,
            @DrawableRes imageDrawable: Int = 0,
            @ColorInt backgroundColor: Int = 0,
        ): AppIntroFragment = AppIntroFragment().apply {
            arguments = Bundle().apply {
                putCharSequence(ARG_TITLE, title)
                putCharSequence(ARG_DESCRIPTION, description)
                putInt(ARG_DRAWABLE, imageDrawable)
                putInt(ARG_BG_COLOR, backgroundColor)
            }
        }
    }
}
