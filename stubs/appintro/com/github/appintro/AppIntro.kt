// Stand-in for the AppIntro library (com.github.appintro), written for this project: only the
// members the app calls. AppIntro 6 is not served by any registry this build can reach.
package com.github.appintro

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

/**
 * An activity that pages through the slides given to [addSlide], with Skip, Next and Done
 * buttons. A slide that is a [SlidePolicy] keeps the user on it (by button or by swipe) until its
 * policy is respected. Subclasses call the setters after super.onCreate.
 */
abstract class AppIntro : AppCompatActivity() {
    private val slides = mutableListOf<Fragment>()
    private lateinit var pager: ViewPager2
    private lateinit var skipButton: Button
    private lateinit var nextButton: Button
    private lateinit var doneButton: Button
    private var systemBackButtonLocked = false
    private var skipButtonEnabled = true
    private var shownPosition = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pager = ViewPager2(this).apply {
            id = View.generateViewId()
            adapter = object : FragmentStateAdapter(this@AppIntro) {
                override fun getItemCount() = slides.size
                override fun createFragment(position: Int) = slides[position]
            }
            registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    // Going forward past a slide whose policy is not respected goes back to it.
                    val blocking = (shownPosition until position).firstOrNull { !isRespected(it) }
                    if (blocking != null) {
                        (slideAt(blocking) as SlidePolicy).onUserIllegallyRequestedNextPage()
                        pager.setCurrentItem(blocking, false)
                        return
                    }
                    shownPosition = position
                    updateButtons()
                }
            })
        }
        skipButton = barButton("Skip") { onSkipPressed(slideAt(pager.currentItem)) }
        nextButton = barButton("Next") { pager.currentItem = pager.currentItem + 1 }
        doneButton = barButton("Done") {
            val current = pager.currentItem
            if (isRespected(current)) {
                onDonePressed(slideAt(current))
            } else {
                (slideAt(current) as SlidePolicy).onUserIllegallyRequestedNextPage()
            }
        }
        val bar = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(skipButton)
            addView(View(this@AppIntro), LinearLayout.LayoutParams(0, 0, 1f))
            addView(nextButton)
            addView(doneButton)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(pager, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(bar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        })
        updateButtons()
    }

    fun addSlide(fragment: Fragment) {
        slides.add(fragment)
        pager.adapter?.notifyItemInserted(slides.size - 1)
        updateButtons()
    }

    fun setTransformer(transformer: AppIntroPageTransformerType) {
        when (transformer) {
            is AppIntroPageTransformerType.Parallax -> pager.setPageTransformer { page, position ->
                shift(page, AppIntroFragment.TAG_TITLE, position, transformer.titleParallaxFactor)
                shift(page, AppIntroFragment.TAG_IMAGE, position, transformer.imageParallaxFactor)
                shift(page, AppIntroFragment.TAG_DESCRIPTION, position, transformer.descriptionParallaxFactor)
            }
        }
    }

    /** While locked, the system Back button does nothing; otherwise it goes to the previous slide. */
    fun setSystemBackButtonLocked(locked: Boolean) {
        systemBackButtonLocked = locked
    }

    fun setSkipButtonEnabled(enabled: Boolean) {
        skipButtonEnabled = enabled
        updateButtons()
    }

    fun setStatusBarColor(@ColorInt color: Int) {
        window.statusBarColor = color
    }

    fun setNavBarColor(@ColorInt color: Int) {
        window.navigationBarColor = color
    }

    fun setDoneText(text: CharSequence?) {
        doneButton.text = text
    }

    /** Done was pressed on the last slide, whose policy (if any) is respected. */
    protected open fun onDonePressed(currentFragment: Fragment?) {}

    protected open fun onSkipPressed(currentFragment: Fragment?) {}

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        when {
            systemBackButtonLocked -> {}
            pager.currentItem > 0 -> pager.currentItem = pager.currentItem - 1
            else -> super.onBackPressed()
        }
    }

    /** The fragment shown at [position]: ViewPager2 tags the fragments it adds "f" + item id. */
    private fun slideAt(position: Int): Fragment? =
        supportFragmentManager.findFragmentByTag("f$position") ?: slides.getOrNull(position)

    private fun isRespected(position: Int): Boolean =
        (slideAt(position) as? SlidePolicy)?.isPolicyRespected ?: true

    private fun updateButtons() {
        val last = pager.currentItem >= slides.size - 1
        skipButton.visibility = if (skipButtonEnabled && !last) View.VISIBLE else View.GONE
        nextButton.visibility = if (last) View.GONE else View.VISIBLE
        doneButton.visibility = if (last) View.VISIBLE else View.GONE
    }

    private fun barButton(text: String, onClick: () -> Unit) =
        Button(this, null, android.R.attr.borderlessButtonStyle).apply {
            this.text = text
            setOnClickListener { onClick() }
        }

    private fun shift(page: View, tag: String, position: Float, factor: Double) {
        page.findViewWithTag<View>(tag)?.translationX = (position * page.width * factor / 2).toFloat()
    }
}
