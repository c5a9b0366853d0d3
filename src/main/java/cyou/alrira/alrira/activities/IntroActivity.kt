/*
 * Shows the first-run introduction as AppIntro slides. There are four standard slides, then the
 * terms of service and privacy policy fragments, then a final slide. The system back button is
 * locked and Skip is disabled, so Done on the last slide is the only way out. Done saves
 * Intro(true), starts MainActivity and finishes this activity.
 */
package cyou.alrira.alrira.activities

import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.github.appintro.AppIntro
import com.github.appintro.AppIntroFragment
import com.github.appintro.AppIntroPageTransformerType
import cyou.alrira.alrira.R
import cyou.alrira.alrira.fragments.PrivacyPolicySlideFragment
import cyou.alrira.alrira.fragments.TOSFragment
import cyou.alrira.alrira.models.Intro
import cyou.alrira.alrira.models.save
import java.util.Locale

class IntroActivity : AppIntro() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The locale is set after super.onCreate, so it affects every resource lookup below,
        // including all the slide texts.
        val currentLanguage: String = Resources.getSystem().getConfiguration().locale.getLanguage()
        val locale = Locale(currentLanguage)
        val config = Configuration(resources.configuration)
        Locale.setDefault(locale)
        config.setLocale(locale)
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        // One colour is used for the status bar, the navigation bar and the background of every
        // standard slide.
        val primaryColor = resources.getColor(R.color.secondary)
        // The three parallax factors apply to title, image and description in that order. The
        // negative image factor moves the image against the swipe.
        setTransformer(
                    AppIntroPageTransformerType.Parallax(1.0, -1.0, 2.0)
            )
        // With back locked and Skip off, the user must go through every slide, including the terms
        // and privacy slides.
        setSystemBackButtonLocked(true)
        setSkipButtonEnabled(false)
        setStatusBarColor(primaryColor)
        setNavBarColor(primaryColor)

        addSlide(AppIntroFragment.newInstance(
            title = resources.getString(R.string.intro_welcome_to_alrira),
            description = resources.getString(R.string.intro_welcome_to_alrira_description),
            imageDrawable = R.drawable.ic_launcher_round,
            backgroundColor = primaryColor
        ))

        addSlide(AppIntroFragment.newInstance(
            title = resources.getString(R.string.intro_game_downloads),
            description = resources.getString(R.string.intro_game_downloads_description),
            imageDrawable = R.drawable.ic_baseline_archive_24,
            backgroundColor = primaryColor
        ))

        addSlide(AppIntroFragment.newInstance(
            title = resources.getString(R.string.intro_runtimes),
            description = resources.getString(R.string.intro_runtimes_description),
            imageDrawable = R.drawable.ic_baseline_memory_24,
            backgroundColor = primaryColor
        ))

        addSlide(AppIntroFragment.newInstance(
            title = resources.getString(R.string.intro_mods),
            description = resources.getString(R.string.intro_mods_description),
            imageDrawable = R.drawable.ic_baseline_attractions_24,
            backgroundColor = primaryColor
        ))

        addSlide(TOSFragment())

        addSlide(PrivacyPolicySlideFragment())

        addSlide(AppIntroFragment.newInstance(
            title = resources.getString(R.string.intro_get_ready),
            description = resources.getString(R.string.intro_get_ready_description),
            imageDrawable = R.drawable.ic_baseline_sports_esports_24,
            backgroundColor = primaryColor
        ))

        // Replaces the label of the Done button on the last slide.
        setDoneText(resources.getString(R.string.okay_button))
    }

    override fun onDonePressed(currentFragment: Fragment?) {
        // The flag is saved before MainActivity starts, so it is already stored when the next
        // screen runs.
        Intro(true).save()
        startActivity(Intent(this, MainActivity::class.java))
        // finish removes the intro from the back stack, so back from MainActivity does not return
        // here.
        finish()
        super.onDonePressed(currentFragment)
    }

}
