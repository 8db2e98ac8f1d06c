/*
 * Hosts a bottom-navigation screen in which each TabBar value keeps its own stack of fragments,
 * all shown in one container. Switching tabs sets mTabBarSelected, then either pushes a new root
 * fragment or shows the top of that tab's stack again without pushing it twice. Back presses pop
 * within the current tab only. The profile and store tabs first refresh the user session behind a
 * loading dialog. onCreate builds the stacks before it reads the intent extras, so an extra can
 * open a tab and stack more screens on it.
 */
package com.nordedex.curio.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.widget.Toast

import com.android.volley.Response
import com.nordedex.curio.CurioApplication
import com.nordedex.curio.R
import com.nordedex.curio.custom.BottomNavigationViewHelper
import com.nordedex.curio.fragments.AboutFragment
import com.nordedex.curio.fragments.AdsOnlineFragment
import com.nordedex.curio.fragments.SettingsFragment
import com.nordedex.curio.fragments.SpecialOffersFragment
import com.nordedex.curio.fragments.ValidationPhoneFragment
import com.nordedex.curio.model.Product
import com.nordedex.curio.ui.TabBar
import com.nordedex.util.HandlerVolleyError

import org.json.JSONObject

import java.util.HashMap
import java.util.Stack

class MainActivity : BaseActivity(), ProfileFragment.ProfileFragmentListener, SettingsFragment.SettingsFragmentListener {
    /**
     * Time of the last back press that only showed the exit toast; zero until the first such
     * press.
     */
    private var mBackPressed: Long = 0

    /**
     * One stack per TabBar value; the !! lookups elsewhere rely on every enum value having an
     * entry.
     */
    lateinit var mStackMap : MutableMap<TabBar, Stack<Fragment>>
    /**
     * Tab whose stack push, pop and back handling act on; starts on PROFILE.
     */
    protected var mTabBarSelected = TabBar.PROFILE

    protected fun getFragmentContainerResId(): Int {
        return R.id.fragment_frame
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        firstTimeWarning()

        bottomNavigationView = findViewById(R.id.bottom_navigation)
        BottomNavigationViewHelper.removeShiftMode(bottomNavigationView!!)

        // Init fragments in stack
        initStackFragmentsInTabBar()

        configureListenerInBottomNavigation()

        // The extra picks the starting screen; for example FRAGMENT_PARAM 1 pushes the profile and
        // then my-products onto the profile stack, so back returns to the profile. A missing value
        // reads as -1 and matches no branch.
        if (intent.hasExtra(FRAGMENT_PARAM)) {
            val fragment = intent.getIntExtra(FRAGMENT_PARAM, -1)
            if (fragment == PROFILE_FRAGMENT_PARAM) {
                placeProfileFragment(true)
                if (intent.hasExtra(FRAGMENT_ACTION) && intent.getIntExtra(FRAGMENT_ACTION, -1) == PROFILE_FRAGMENT_PHONE_VALIDATE_ACTION) {
                    placeValidationPhoneFragment(true)
                }
            } else if (fragment == MY_SHOPPING_FRAGMENT_PARAM) {
                placeProfileFragment(true)
                placeMyProductsFragment(true)
            } else if (fragment == ADS_FRAGMENT_PARAM) {
                prepareForAdsOnline()
            } else if (fragment == STORE_FRAGMENT_PARAM) {
                prepareForStore()
            }
        }
    }

    private fun initStackFragmentsInTabBar() {
        // Must run before any navigation, since every stack access below assumes the map is
        // filled.
        mStackMap = HashMap()
        for (tabBar in TabBar.values()) {
            mStackMap[tabBar] = Stack()
        }
    }

    fun setCurrentTabBar(tabBar: TabBar) {
        mTabBarSelected = tabBar
    }

    fun getCurrentFragmentInTopStack(): Fragment {
        // Reads the last pushed entry without removing it; throws on an empty stack, so callers
        // check stackCurrentTabIsEmpty first.
        return mStackMap[mTabBarSelected]!![mStackMap[mTabBarSelected]!!.size - 1]
    }

    /**
     * With addInStack false the fragment is only displayed, which is how a tab switch shows its
     * existing top without a second copy in the stack.
     */
    fun pushFragment(fragment: Fragment, addInStack: Boolean) {
        if (addInStack) {
            mStackMap[mTabBarSelected]!!.push(fragment)
        }
        var fragmentTransaction = supportFragmentManager.beginTransaction()
        fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
        fragmentTransaction.replace(getFragmentContainerResId(), fragment, fragment.javaClass.simpleName)
        // Allowing state loss lets this run from network callbacks after the state has been saved.
        fragmentTransaction.commitAllowingStateLoss()
    }

    fun stackCurrentTabIsEmpty(): Boolean {
        return mStackMap[mTabBarSelected]!!.size == 0
    }

    override fun onClickInSpecialOffers() {
        placeSpecialOffersFragment(true)
    }

    fun popFragment() {
        popFragment(null)
    }

    fun popFragment(args: Bundle?) {
        val stack = mStackMap[mTabBarSelected]!!
        // The root of a tab is never popped; with one or zero entries nothing happens, and
        // onBackPressed handles that case.
        if (stack.size > 1) {
            // Takes the entry below the top before popping; for example a stack of Profile and
            // Settings shows Profile afterwards. Any args replace that fragment's arguments before
            // it is shown again.
            val currentFragment = stack.elementAt(stack.size - 2)
            stack.pop()
            currentFragment?.let {
                if(args != null)
                    currentFragment.arguments = args
                val fragmentTransaction = supportFragmentManager.beginTransaction()
                fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                fragmentTransaction.replace(getFragmentContainerResId(), currentFragment,
                        currentFragment.javaClass.simpleName)
                fragmentTransaction.commitAllowingStateLoss()
            }
        }
    }

    override fun onClickInValidationPhoneBySms() {
        placeValidationPhoneFragment(true)
    }

    private fun configureListenerInBottomNavigation() {

        bottomNavigationView!!.setOnNavigationItemSelectedListener { item ->
            when (item.itemId) {
                R.id.action_ads_online -> prepareForAdsOnline()
                R.id.action_profile -> prepareForProfile()
                R.id.action_store -> prepareForStore()
            }
            // Returning false leaves the item unselected by the view itself, so each prepare
            // method sets isChecked on its own tab.
            false
        }
    }

    private fun prepareForAdsOnline() {
        setCurrentTabBar(TabBar.ADS_ONLINE)

        // Select appropiate tab in bottom tabbar.
        bottomNavigationView!!.menu.getItem(TabBar.ADS_ONLINE.value).isChecked = true

        // If first time in Tabbar, load fragment, if not load current on screen.
        if (stackCurrentTabIsEmpty()) {
            placeAdsOnlineFragment(true)
        } else {
            pushFragment(getCurrentFragmentInTopStack(), false)
        }
    }

    fun prepareForStore() {
        showLoadingDialog()
        // The tab switch runs only inside this callback, after the session update, with the dialog
        // hidden first.
        updateUserAndLoginSession (Runnable {
            hideLoadingDialog()

            setCurrentTabBar(TabBar.STORE)

            // Select appropiate tab in bottom tabbar.
            bottomNavigationView!!.menu.getItem(TabBar.STORE.value).isChecked = true

            // If first time in Tabbar, load fragment, if not load current on screen.
            placePrizesFragment(stackCurrentTabIsEmpty())
        })
    }

    private fun prepareForProfile() {
        showLoadingDialog()
        updateUserAndLoginSession (Runnable {
            hideLoadingDialog()

            setCurrentTabBar(TabBar.PROFILE)

            // If first time in Tabbar, load fragment, if not load current on screen.
            if (stackCurrentTabIsEmpty()) {
                placeProfileFragment(true)
            } else {
                val currentFragment = getCurrentFragmentInTopStack()
                pushFragment(currentFragment, false)
            }

            // Select appropiate tab in bottom tabbar.
            bottomNavigationView!!.menu.getItem(TabBar.PROFILE.value).isChecked = true
        })
    }

    override fun onBackPressed() {
        // At the root of a tab, two presses within TIME_INTERVAL close the activity; a press at
        // 10000 ms shows the toast, and a second at 11500 ms exits because 10000 + 2000 > 11500,
        // while one at 12500 only shows the toast again and resets the time.
        if (mStackMap[mTabBarSelected]!!.size <= 1) {
            if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
                super.onBackPressed()
                return
            } else {
                mBackPressed = System.currentTimeMillis()
                Toast.makeText(this, R.string.MSG_BACKPRESS_CURIO, Toast.LENGTH_SHORT).show()
            }
        } else {
            popFragment()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    fun placeProfileFragment(addInStack: Boolean) {
        // Checks the profile tab even when mTabBarSelected is another tab; the push still goes to
        // the current tab's stack.
        bottomNavigationView!!.menu.getItem(TabBar.PROFILE.value).isChecked = true
        pushFragment(ProfileFragment.newInstance(), addInStack)
    }

    fun placeAdsOnlineFragment(addInStack: Boolean) {
        val adsOnlineFragment = AdsOnlineFragment.newInstance()
        pushFragment(adsOnlineFragment, addInStack)
    }

    fun placeSpecialOffersFragment(addInStack: Boolean) {
        pushFragment(SpecialOffersFragment.newInstance(), addInStack)
    }

    fun placeValidationPhoneFragment(addInStack: Boolean) {
        pushFragment(ValidationPhoneFragment.newInstance(), addInStack)
    }

    fun placeMyProductsFragment(addInStack: Boolean) {
        bottomNavigationView!!.menu.getItem(TabBar.PROFILE.value).isChecked = true
        val fragment = MyProductsFragment.newInstance()
        pushFragment(fragment, addInStack)
    }

    override fun onClickMyPrizes() {
        placeMyProductsFragment(true)
    }

    override fun onClickInAbout() {
        pushFragment(AboutFragment.newInstance(), true)
    }

    override fun onClickInSettings() {
        pushFragment(SettingsFragment.newInstance(), true)
    }

    fun navigateForSpecialOffers() {
        // Switches to the profile tab first so both pushes land on its stack, with special offers
        // above the profile.
        setCurrentTabBar(TabBar.PROFILE)
        bottomNavigationView!!.menu.getItem(TabBar.PROFILE.value).isChecked = true
        placeProfileFragment(true)
        placeSpecialOffersFragment(true)
    }

    fun placePrizesFragment(addInStack: Boolean) {
        val app = CurioApplication.getInstance()
        val products = app.products

        // Products are cached on the application object; when absent they are fetched, cached and
        // shown by getPrizes.
        if (products == null) {
            getPrizes()
        } else {
            pushFragment(StoreFragment.newInstance(products), addInStack)
        }
    }

    fun getPrizes() {
        showLoadingDialog()

        curioApi!!.getProducts(null,
                Response.Listener<JSONObject> { response ->
                    try {
                        // On an error response the dialog is hidden and nothing is pushed.
                        if (isErrorResponse(applicationContext, response)) {
                            hideLoadingDialog()
                            return@Listener
                        }

                        val products = deserializeArray(response, Product::class.java)

                        // Load prizes in app.
                        val app = CurioApplication.getInstance()
                        app.products = products

                        // Always adds to the stack here, whatever addInStack the caller of
                        // placePrizesFragment passed.
                        pushFragment(StoreFragment.newInstance(products), true)
                        bottomNavigationView!!.menu.getItem(TabBar.STORE.value).isChecked = true
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    hideLoadingDialog()
                }, Response.ErrorListener { error ->
                    hideLoadingDialog()
                    HandlerVolleyError(this).handler(error)
                })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // WORKAROUND FOR BUG 19917
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE")
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a result that is not cancelled and carries data replaces the activity intent, so
        // later reads of it see the requested fragment; nothing in this method navigates.
        if (resultCode != Activity.RESULT_CANCELED) {
            if(data != null) {
                if (requestCode == ME_FRAGMENT_PARAM) {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra(FRAGMENT_PARAM, ME_FRAGMENT_PARAM)
                    setIntent(intent)
                } else if (requestCode == PROFILE_FRAGMENT_PARAM) {
                    val intent = Intent(this, MainActivity::class.java)
                    intent.putExtra(FRAGMENT_PARAM, PROFILE_FRAGMENT_PARAM)
                    setIntent(intent)
                }
            }
        }
    }

    /**
     * The FRAGMENT_PARAM values choose the starting screen in onCreate; ME_FRAGMENT_PARAM matches
     * no branch there. PROFILE_FRAGMENT_PARAM and the phone-validate action are both 0 but are
     * read from different extras.
     */
    companion object {
        private val TIME_INTERVAL = 2000 // # milliseconds, desired time passed between two back presses.
        // FRAGMENTS PARAMS
        val PROFILE_FRAGMENT_PARAM = 0
        val PROFILE_FRAGMENT_PHONE_VALIDATE_ACTION = 0
        val FRAGMENT_PARAM = "FRAGMENT_PARAM"
        val FRAGMENT_ACTION = "FRAGMENT_ACTION"
        val MY_SHOPPING_FRAGMENT_PARAM = 1
        val ME_FRAGMENT_PARAM = 2
        val STORE_FRAGMENT_PARAM = 3
        val ADS_FRAGMENT_PARAM = 4
    }
}
