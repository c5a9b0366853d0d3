/*
 * Hosts the catalog navigation graph in a NavHostFragment and keeps the game lists and reviews
 * that its fragments share. onCreate sets the locale from the device language and applies the
 * theme before super.onCreate inflates anything. The options menu is tinted with the accent colour
 * and then hidden. applyBarTitle shows Up navigation, sets the title and hides the toolbar items
 * again. onOptionsItemSelected handles Up and refresh through the NavController.
 */
package cyou.alrira.alrira.activities

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.appbar.MaterialToolbar
import cyou.alrira.alrira.AlriRa
import cyou.alrira.alrira.R
import cyou.alrira.alrira.models.CatalogAPI
import cyou.alrira.alrira.utilities.GameEntry
import java.util.Locale
import app.theme.ThemeApplier

class CatalogActivity : AppCompatActivity() {
    lateinit var toolbar: MaterialToolbar
    private lateinit var navController: NavController
    /**
     * Starts null; nothing in this activity assigns it.
     */
    var catalogApi : CatalogAPI? = null
    var items: List<GameEntry> = emptyList()
    var firstList: List<GameEntry> = emptyList()
    var secondList: List<GameEntry> = emptyList()
    var thirdList: List<GameEntry> = emptyList()
    var fourthList: List<GameEntry> = emptyList()
    /**
     * Set once, at construction, to the empty list; assigning items later does not change
     * selectedItems.
     */
    var selectedItems: List<GameEntry> = items
    /** The reviews of the game CatalogGameFragment shows, for CatalogReviewsFragment. */
    var reviews: List<CatalogAPI.Review>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // Resources.getSystem() gives the device configuration rather than the app's. Only the
        // language is kept, so a device set to pt-BR gives Locale("pt") with no country.
        val currentLanguage: String = Resources.getSystem().getConfiguration().locale.getLanguage()
        val locale = Locale(currentLanguage)

        val config = Configuration(resources.configuration)
        Locale.setDefault(locale)
        config.setLocale(locale)
        // Rewrites the base context's resources so strings loaded later in this activity use that
        // locale.
        baseContext.resources.updateConfiguration(config, baseContext.resources.displayMetrics)
        // Applied before super.onCreate so the theme is in place before any view is inflated.
        ThemeApplier.applyTheme(this, AlriRa.settings.themeConfig, false)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_catalog)
        toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)

        // The cast throws if the layout has no NavHostFragment with this id.
        val navHostFragment = supportFragmentManager.findFragmentById(R.id.nav_host_catalog) as NavHostFragment
        navController = navHostFragment.navController
    }



    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_catalog, menu)

        // Any exception stops the tinting partway. Items already handled stay tinted and hidden;
        // the remaining ones stay visible.
        try {
            val typedValue = TypedValue()
            val theme = theme
            // With resolveRefs true, data holds the resolved colour value. If the attribute is
            // missing it stays 0, which is transparent.
            theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
            val accentColor = typedValue.data
            val menuSize = menu.size()

            for (i in 0 until menuSize) {
                val item = menu.getItem(i)
                val spanString = SpannableString(menu.getItem(i).title.toString())
                // The span covers the whole title, from 0 to its length.
                spanString.setSpan(ForegroundColorSpan(accentColor), 0, spanString.length, 0)
                item.setTitle(spanString)
                val drawable = item.icon
                drawable?.setTint(accentColor)
                if (item.hasSubMenu()) {
                    val subMenu = item.subMenu
                    if (subMenu != null) {
                        for (j in 0 until subMenu.size()) {
                            val subMenuItem = subMenu.getItem(j)
                            val subMenuspanString =
                                SpannableString(subMenuItem.title.toString())
                            subMenuspanString.setSpan(
                                ForegroundColorSpan(accentColor),
                                0,
                                subMenuspanString.length,
                                0
                            )
                            subMenuItem.setTitle(subMenuspanString)
                            val drawable1 = subMenuItem.icon
                            drawable1?.setTint(accentColor)
                        }
                    }
                }
                // Every top-level item ends up hidden, even after tinting. Submenu items are not
                // hidden one by one, but they can't be reached while their parent is hidden.
                item.setVisible(false)
            }
        } catch (_: Exception) {
        }
        // Returns the superclass result, so the menu is still displayed, only with its items
        // hidden.
        return super.onCreateOptionsMenu(menu)
    }

    fun getNavController() : NavController {
        return navController
    }

    /**
     * Called from the refresh action. It sets both the action bar title and the activity title.
     */
    fun applyBarTitle(barTitle: String){
        val actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
            actionBar.setDisplayShowHomeEnabled(true)
            actionBar.setTitle(barTitle)
        }
        title = barTitle
        // After setSupportActionBar(toolbar), toolbar.menu is the menu built in
        // onCreateOptionsMenu, so this hides those items again.
        val menuSize = toolbar.menu.size()
        for (i in 0 until menuSize) {
            toolbar.menu.getItem(i).isVisible = false
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean{
        when(item.itemId){
            android.R.id.home -> {
                getNavController().navigateUp()
                return true
            }
            // Only the settings destination navigates to the catalog list; anywhere else, refresh
            // just changes the title.
            R.id.menu_refresh -> {
                applyBarTitle(getString(R.string.refresh))
                val currentDestination = getNavController().currentDestination
                if (currentDestination?.id == R.id.catalog_settings_fragment_dest) {
                    getNavController().navigate(R.id.action_global_catalog_list, null)
                }
                return true
            }
        }
        // Returns true for every item, including ids not handled above, so the superclass never
        // sees them.
        return true
    }
}
