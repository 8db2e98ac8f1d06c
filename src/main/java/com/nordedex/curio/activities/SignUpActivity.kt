/*
 * Registration screen that collects name, email, gender, birth date and a confirmed password,
 * creates the account through curioApi, then signs the user in with Firebase. onCreate binds the
 * views and links a read-only gender field to a hidden spinner: tapping or focusing the field
 * opens the spinner, and a choice copies its text back. When the launching intent carries a
 * USER_PARAM parcel, fillUser prefills the form from it. saveAccount checks the passwords and
 * builds the user, then chains the sign-up request, Firebase sign-in, a SIGN_UP analytics event
 * and updateUserAndLoginSession before opening the main screen.
 */
package com.nordedex.curio.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.AuthResult
import com.nordedex.curio.CurioApplication
import com.nordedex.curio.R
import com.nordedex.curio.model.User
import com.nordedex.util.DateInputMask

import org.json.JSONObject
import org.parceler.Parcels

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

class SignUpActivity : BaseActivity() {

    private var signUpButton: Button? = null
    private var backButton: ImageButton? = null
    private var nameEdit: EditText? = null
    private var emailEdit: EditText? = null
    private var birthDateEdit: EditText? = null
    private var genderSpinner: Spinner? = null
    /**
     * Text field that shows the gender chosen in genderSpinner, which stays hidden until this
     * field is tapped or focused.
     */
    private var genderET: EditText? = null
    private var privacyPolicyText: TextView?= null
    private var passEdit: EditText? = null
    private var confirmPassEdit: EditText? = null

    /**
     * Null until it is unwrapped from the intent or created in saveAccount, so a prefilled user is
     * updated in place rather than replaced.
     */
    private var user: User? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_up)

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        backButton = findViewById<View>(R.id.back_button) as ImageButton
        nameEdit = findViewById<View>(R.id.name_edit) as EditText
        emailEdit = findViewById<View>(R.id.email_edit) as EditText
        genderSpinner = findViewById<View>(R.id.gender_spinner) as Spinner
        genderET = findViewById(R.id.gender_et)
        birthDateEdit = findViewById<View>(R.id.birth_date_edit) as EditText
        passEdit = findViewById<View>(R.id.password_edit) as EditText
        confirmPassEdit = findViewById<View>(R.id.confirm_password_edit) as EditText
        signUpButton = findViewById<View>(R.id.sign_up_button) as Button
        privacyPolicyText = findViewById<View>(R.id.privacy_policy_text) as TextView

        // With no key listener the field takes no typed input, so its text comes only from the
        // spinner listener below.
        genderET!!.keyListener = null
        genderET!!.setOnClickListener{
            // show spinner
            genderSpinner!!.visibility = View.VISIBLE
            genderSpinner!!.performClick()
        }

        // Gaining focus opens the spinner just as a tap does, and losing focus hides it again.
        genderET!!.onFocusChangeListener = View.OnFocusChangeListener { view, focus ->
            if(focus){
                // show spinner
                genderSpinner!!.visibility = View.VISIBLE
                genderSpinner!!.performClick()
            }else{
                genderSpinner!!.visibility = View.GONE
            }
        }

        genderSpinner!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener{
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                genderET!!.setText(genderSpinner!!.selectedItem.toString())
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
                genderET!!.setText("")
            }

        }

        backButton!!.setOnClickListener {
            finish()
        }

        DateInputMask(birthDateEdit)

        signUpButton!!.setOnClickListener {
            saveAccount()
        }

        privacyPolicyText!!.setOnClickListener{
            this.startActivity(Intent(it.context, PrivacyPolicyActivity::class.java))
        }

        // Only a launch that carries USER_PARAM prefills the form; otherwise every field starts
        // empty.
        if (intent.hasExtra("USER_PARAM")) {
            this.user = Parcels.unwrap<User>(intent.getParcelableExtra("USER_PARAM"))
            fillUser()
        }
    }

    private fun fillUser() {
        if (this.user != null) {
            nameEdit!!.setText(user!!.name)
            emailEdit!!.setText(user!!.email)
            // The !! throws if the incoming user has no sex value.
            genderSpinner!!.setSelection(getGenderIndex(user!!.sex!!))
            // Turns the stored epoch milliseconds back into the same dd/MM/yyyy text that
            // saveAccount parses.
            birthDateEdit!!.setText(SimpleDateFormat("dd/MM/yyyy").format(Date(user!!.birthDate)))
            // Both password fields get the same stored value, so the match check in saveAccount
            // passes without retyping.
            passEdit!!.setText(CurioApplication.getInstance().lastPassword)
            confirmPassEdit!!.setText(CurioApplication.getInstance().lastPassword)
        }
    }

    private fun saveAccount() {
        try {

            // The dialog opens before validation, so each early exit below must hide it again.
            showLoadingDialog()
            if (passEdit!!.text.toString() != confirmPassEdit!!.text.toString()) {
                Toast.makeText(this, "A senha do campo de confirmação está diferente da senha utilizada", Toast.LENGTH_LONG).show()
                hideLoadingDialog()
                passEdit!!.requestFocus()

                return
            }
            if (this.user == null)
                user = User()

            user!!.name = nameEdit!!.text.toString()
            user!!.email = emailEdit!!.text.toString()
            user!!.pushToken = ""
            // Keeps only the first letter of the selected item, upper-cased: an item "female" is
            // stored as "F".
            user!!.sex = genderSpinner!!.selectedItem.toString()[0].toString().toUpperCase()
            // Parses with the default lenient SimpleDateFormat, so "31/02/1990" rolls over to 3
            // March 1990. Text such as "abc" throws ParseException, which the catch at the end
            // handles.
            user!!.birthDate = SimpleDateFormat("dd/MM/yyyy").parse(birthDateEdit!!.text.toString()).getTime()

            // The raw birth date text and the password go to signUp alongside the user object; all
            // further steps run in this response listener.
            this.curioApi!!.signUp(user, birthDateEdit!!.text.toString(), passEdit!!.text.toString(), null, object : Response.Listener<JSONObject> {
                override fun onResponse(response: JSONObject) {
                    try {
                        // If the response is judged an error, the flow stops here and no sign-in
                        // is tried.
                        if (isErrorResponse(applicationContext, response)) {
                            hideLoadingDialog()
                            return
                        }
                        Toast.makeText(this@SignUpActivity, "Conta criada com sucesso. Realizando Login...", Toast.LENGTH_LONG).show()
                        Log.d(SignUpActivity.LOGTAG, "")

                        // Signs in to Firebase with the email and password just sent to signUp.
                        mAuth.signInWithEmailAndPassword(user!!.email!!, passEdit!!.text.toString()).addOnSuccessListener(object : OnSuccessListener<AuthResult> {
                            override fun onSuccess(authResult: AuthResult) {

                                val bundle = Bundle()
                                bundle.putString(FirebaseAnalytics.Param.METHOD, "default")
                                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle)

                                // The runnable passed to updateUserAndLoginSession finishes the
                                // flow: it hides the dialog, sets result code 123, starts the main
                                // screen and closes this one.
                                updateUserAndLoginSession(object : Runnable {
                                    override fun run() {
                                        hideLoadingDialog()
                                        setResult(123, intent)
                                        startMainActivity(this@SignUpActivity)
                                        finish()
                                    }
                                })
                            }
                        }).addOnFailureListener(object : OnFailureListener {
                            // Reached only after signUp returned a non-error response, so the form
                            // stays open with its values.
                            override fun onFailure(ex: Exception) {
                                hideLoadingDialog()
                                Log.w(SignUpActivity.LOGTAG, "signInWithEmail:failure", ex)
                                Toast.makeText(this@SignUpActivity, "Login Falhou.", Toast.LENGTH_SHORT).show()
                            }
                        })
                    } catch (ex: Exception) {
                        Log.e(SignUpActivity.LOGTAG, ex.message)
                    }

                }
            }, null)
        } catch (ex: ParseException) {
            hideLoadingDialog()
            Toast.makeText(this, "Digite uma data de nascimento válida.", Toast.LENGTH_LONG).show()
            Log.e(SignUpActivity.LOGTAG, ex.message)
        }

    }

    companion object {
        internal val LOGTAG = SignUpActivity::class.java.simpleName
    }

}
