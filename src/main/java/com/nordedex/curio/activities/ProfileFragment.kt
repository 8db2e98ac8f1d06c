/*
 * Shows the signed-in user's profile and sends taps on its menu rows to the hosting activity. The
 * user is read from the application object when the fragment is attached and again on each resume,
 * and fillCurrentUser copies it into the views bound in onCreateView. The host must implement
 * ProfileFragmentListener and also be a MainActivity and a BaseActivity, because the code casts it
 * to all three. The edit screen is started through the host activity, and whatever user the
 * application holds is shown again on the next resume.
 */
package com.nordedex.curio.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.android.volley.toolbox.ImageLoader
import com.nordedex.curio.CurioApplication
import com.nordedex.curio.R
import com.nordedex.curio.answers.CurioEventsFabric
import com.nordedex.curio.custom.RoundedImageView
import com.nordedex.curio.fragments.BaseFragmentToolBar
import com.nordedex.curio.model.User

import java.text.SimpleDateFormat
import java.util.Date

class ProfileFragment : BaseFragmentToolBar() {
    /**
     * Set in onAttach by casting the context, so a host that does not implement the interface
     * fails with a ClassCastException there.
     */
    private var mListener: ProfileFragmentListener? = null
    private var usernameText: TextView? = null
    private var emailText: TextView? = null
    private var userPointsText: TextView? = null
    private var userImage: RoundedImageView? = null
    private var cpfText: TextView? = null
    private var birthDateText: TextView? = null
    private var genderText: TextView? = null
    private var editText: TextView? = null
    private var startLinearLayout: LinearLayout? = null
    private var settingsLinearLayout: LinearLayout? = null
    private var specialOffersLinearLayout: LinearLayout? = null
    private var validationPhoneLayout: LinearLayout? = null
    private var premiumImage: ImageView? = null
    private var goPremiumButton: LinearLayout? = null
    private var goPremiumButtonText: TextView? = null

    /**
     * Null makes fillCurrentUser leave every view as inflated and report the event instead.
     */
    private var user: User? = null

    override fun getTitleForToolbar(): String =
            getString(R.string.PROFILE_MY_PROFILE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        // Reloading on each resume shows changes made while another screen, such as the edit
        // screen, was in front.
        user = CurioApplication.getInstance().currentUser
        // onResume runs after onCreateView, so the view fields are already bound here.
        fillCurrentUser()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mListener = context as ProfileFragmentListener
        user = CurioApplication.getInstance().currentUser
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_profile, container, false)
        userImage = rootView.findViewById(R.id.user_image) as RoundedImageView
        usernameText = rootView.findViewById(R.id.username_text) as TextView
        emailText = rootView.findViewById(R.id.email_text) as TextView
        userPointsText = rootView.findViewById(R.id.user_points_profile_text) as TextView
        cpfText = rootView.findViewById(R.id.cpf_text) as TextView
        birthDateText = rootView.findViewById(R.id.birth_date_text) as TextView
        genderText = rootView.findViewById(R.id.gender_text) as TextView
        editText = rootView.findViewById(R.id.edit_text) as TextView

        startLinearLayout = rootView.findViewById(R.id.startLinearLayout) as LinearLayout
        settingsLinearLayout = rootView.findViewById(R.id.settingsLinearLayout) as LinearLayout
        specialOffersLinearLayout = rootView.findViewById(R.id.specialOffersLinearLayout) as LinearLayout
        validationPhoneLayout = rootView.findViewById(R.id.validationPhoneLinearLayout) as LinearLayout

        premiumImage = rootView.findViewById(R.id.profile_premium_image) as ImageView
        goPremiumButton = rootView.findViewById(R.id.gopremium_profile_button) as LinearLayout
        goPremiumButtonText = rootView.findViewById(R.id.gopremium_profile_button_text) as TextView

        // The typeface comes from the host, so this cast fails if the fragment is hosted by any
        // activity other than MainActivity.
        usernameText!!.typeface = (activity as MainActivity).typeface
        goPremiumButtonText!!.typeface = (activity as MainActivity).typeface

        editText!!.setOnClickListener {
            val context = rootView.context
            val intent = Intent(context, EditProfileActivity::class.java)
            // The extra is null if no current user was loaded.
            intent.putExtra("USER_PARAM", user)
            // Started from the activity rather than the fragment, so the result goes to the
            // activity's onActivityResult with request code PROFILE_FRAGMENT_PARAM.
            activity!!.startActivityForResult(intent, MainActivity.PROFILE_FRAGMENT_PARAM)
        }

        // The first fill runs here. onResume fills the views again with a freshly read user.
        fillCurrentUser()

        prepareToolbarInFragment(rootView)

        defineOnClickListerenerItemsMenu()

        return rootView
    }

    private fun defineOnClickListerenerItemsMenu() {
        startLinearLayout!!.setOnClickListener {
            mListener!!.onClickMyPrizes()
        }

        specialOffersLinearLayout!!.setOnClickListener {
            mListener!!.onClickInSpecialOffers()
        }

        validationPhoneLayout!!.setOnClickListener {
            mListener!!.onClickInValidationPhoneBySms()
        }

        settingsLinearLayout!!.setOnClickListener {
            mListener!!.onClickInSettings()
        }
    }

    private fun goPremium() {
        val intent = Intent(activity, GoPremiumActivity::class.java)
        startActivity(intent)
    }

    private fun fillCurrentUser() {

        if (user != null) {
            // Premium users keep the badge and lose the upgrade button. Other users keep the
            // button, with its click handler, and lose the badge. Visibility is only ever set to
            // GONE here and never restored, so a change in premium status on the same view leaves
            // both views hidden.
            if (this.user!!.isPremium) {
                goPremiumButton!!.visibility = View.GONE
            } else {
                goPremiumButton!!.setOnClickListener { goPremium() }

                premiumImage!!.visibility = View.GONE
            }
            usernameText!!.text = user!!.name
            emailText!!.text = user!!.email
            // For example, 250 points are shown as "250 CURIÓS".
            userPointsText!!.text = user!!.points.toString() + " CURIÓS"
            cpfText!!.text = user!!.cpf
            val sdf = SimpleDateFormat("dd/MM/yyyy")
            // birthDate is given to Date as milliseconds since the epoch and formatted in the
            // device's default time zone, so the shown day can differ from the stored day in other
            // zones.
            birthDateText!!.text = sdf.format(Date(user!!.birthDate))
            // A null sex throws here, after the fields above have already been filled.
            genderText!!.text = (activity as BaseActivity).getGenderString(user!!.sex!!)
            if (user!!.imageURL != null) {
                // Only a non-null, non-empty URL is requested. Resource ids of 0 mean no
                // placeholder or error image is set.
                if (user!!.imageURL != "") {
                    val imageLoader = CurioApplication.getInstance().imageLoader
                    imageLoader.get(user!!.imageURL, ImageLoader.getImageListener(userImage, 0, 0))
                }
            }
        } else {
            // Nothing on screen changes in this branch, and only the event is reported, tagged
            // with this method's name.
            CurioEventsFabric.sendCurrentUserNullToFabric("ProfileFragment.fillCurrentUser")
        }
    }

    interface ProfileFragmentListener {
        fun onClickMyPrizes()
        fun onClickInAbout()
        fun onClickInSpecialOffers()
        fun onClickInValidationPhoneBySms()
        fun onClickInSettings()
    }

    companion object {

        fun newInstance(): ProfileFragment {
            val fragment = ProfileFragment()
            // The bundle is empty, so the fragment reads its user from the application and not
            // from its arguments.
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
