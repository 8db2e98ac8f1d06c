/*
 * Provides a base for fragments that build their own toolbar. A subclass supplies the title and
 * calls these helpers with its root view to install the toolbar, show a back button, the balance
 * area, the user's points and a special offers shortcut. onAttach caches the host only when it is
 * MainActivity, and the back button, points and shortcut helpers act through that cached host. A
 * loading dialog is kept in a field so that at most one is shown until hideLoadingDialog clears
 * it.
 */
package com.nordedex.curio.fragments

import android.app.Activity
import android.content.Context
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.nordedex.curio.CurioApplication
import com.nordedex.curio.R
import com.nordedex.curio.activities.BaseActivity
import com.nordedex.curio.activities.MainActivity
import com.nordedex.util.CustomLoadingDialog

abstract class BaseFragmentToolBar : Fragment() {

    private val LOGTAG = BaseFragmentToolBar::class.java.simpleName
    var mMainActivity: MainActivity? = null

    protected var loadingPopupCustom: CustomLoadingDialog? = null

    /**
     * In any other host, mMainActivity stays null: the back button then does nothing, while the
     * points and shortcut code, which use !!, need a MainActivity host.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (activity is MainActivity) {
            mMainActivity = activity as MainActivity?
        }
    }

    /**
     * While a dialog is held, further calls show nothing new, so repeated calls do not stack
     * dialogs. Because it is not cancelable, only hideLoadingDialog closes it. Failures are logged
     * rather than thrown.
     */
    fun showLoadingDialog() {
        try {
            if (loadingPopupCustom == null) {
                loadingPopupCustom =
                    CustomLoadingDialog(mMainActivity as Activity?, "carregando...")
                loadingPopupCustom!!.setCancelable(false)
                loadingPopupCustom!!.show()
            }
        } catch (ex: Exception) {
            Log.e(LOGTAG, "showLoadingDialog error: " + ex.message)
        }

    }

    /**
     * Clearing the field lets the next showLoadingDialog create a fresh dialog.
     */
    fun hideLoadingDialog() {
        try {
            if (loadingPopupCustom != null) {
                loadingPopupCustom!!.dismiss()
               loadingPopupCustom = null
            }
        } catch (ex: Exception) {
            Log.e(LOGTAG, "hideLoadingDialog error: " + ex.message)
        }

    }

    /**
     * Requires an AppCompatActivity host and a view containing R.id.toolbar with
     * R.id.toolbar_title. The activity title is blanked so only the custom text view shows the
     * title, and the custom font is applied only when the host is a BaseActivity.
     */
    protected fun prepareToolbarInFragment(view: View) {
        val appCompactActivity = activity as AppCompatActivity?
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        appCompactActivity!!.setSupportActionBar(toolbar)
        appCompactActivity.title = ""
        val title = toolbar.findViewById<TextView>(R.id.toolbar_title)
        title.text = getTitleForToolbar()
        if (getActivity() is BaseActivity) {
            val activity = getActivity() as BaseActivity
            title.typeface = activity.typeface
        }
    }

    /**
     * A press is handed to MainActivity's onBackPressed, so back navigation follows the host's own
     * rules.
     */
    protected fun enableBackButtonInToolbar(view: View) {
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        val backButton = toolbar.findViewById<ImageButton>(R.id.back_button)
        backButton.visibility = View.VISIBLE

        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (mMainActivity != null) {
                    mMainActivity!!.onBackPressed()
                }
            }
        })
    }

    protected abstract fun getTitleForToolbar(): String

    protected fun showBalancedWithContainsPoints(view: View) {
        val balanceContainer = view.findViewById<View>(R.id.balance_container) as LinearLayout
        balanceContainer.visibility = View.VISIBLE
    }

    /**
     * With no current user, the text is left as the layout set it.
     */
    protected fun showCurrentPointsFromCurrentUser(view: View) {
        val userPointsText = view.findViewById<TextView>(R.id.user_points_text)
        val currentUser = CurioApplication.getInstance().currentUser
        if (currentUser != null) {
            userPointsText.text = currentUser.points.toString()
            userPointsText.typeface = mMainActivity!!.typeface
        }
    }

    protected fun showShortcutSpecialOffers(view: View) {
        val shortcutOfSpecialOffers = view.findViewById<ImageView>(R.id.shortcutSpecialOffersImageView)
        shortcutOfSpecialOffers.visibility = View.VISIBLE
        shortcutOfSpecialOffers.setOnClickListener(ShortcutSpecialOffersListener())
    }

    /**
     * Declared inner so that each click reads the fragment's current mMainActivity.
     */
    private inner class ShortcutSpecialOffersListener : View.OnClickListener {

        override fun onClick(view: View) {
            mMainActivity!!.navigateForSpecialOffers()
        }
    }
}
