/*
 * Signs a user in with Firebase email/password auth and hands off to the main screen. onCreate
 * binds the views, prefills the email with the last login, and wires three actions: a
 * password-reset dialog, the enter button that runs doLogin, and a sign-up button that starts
 * SignUpActivity for a result. doLogin shows a loading dialog, checks both fields, and on success
 * logs an analytics event and refreshes the session before opening MainActivity. onActivityResult
 * does the same hand-off when sign-up returns result code 123.
 */
package com.nordedex.curio.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.LayoutInflater
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.nordedex.curio.CurioApplication
import com.nordedex.curio.R

class LoginActivity : BaseActivity() {
    private var emailEditText: EditText? = null
    private var passEditText: EditText? = null
    private var forgotPassText: TextView? = null
    private var enterButton: Button? = null
    private var signUpButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // Both handles are set here, before any listener below runs, because each action reads
        // them.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
        mAuth = FirebaseAuth.getInstance()
        emailEditText = findViewById(R.id.email_edit) as EditText
        passEditText = findViewById(R.id.password_edit) as EditText
        forgotPassText = findViewById(R.id.forgot_password_text) as TextView
        enterButton = findViewById(R.id.enter_button) as Button
        signUpButton = findViewById(R.id.sign_up_button) as Button

        // Prefills from the stored last login; the !! makes a null application instance throw
        // here.
        emailEditText!!.setText(CurioApplication.getInstance()!!.getLastLogin())

        // Runs after the prefill, so anything it writes to the email field would replace the
        // stored value.
        inputFakesValuesForDeveloper()

        forgotPassText!!.setOnClickListener { view ->
            val context = view.context
            val builder = AlertDialog.Builder(context)
            // The inflated view holds the e-mail field that the confirm handler reads.
            val emailView = LayoutInflater.from(view.context).inflate(R.layout.email_item, null, false)
            builder
                    .setTitle("Esqueci a senha")
                    .setMessage("Digite seu e-mail para receber sua senha")
                    .setView(emailView)
                    .setNegativeButton("CANCELAR", null)
                    .setPositiveButton("CONFIRMAR") { di, i ->
                        val emailTarget = (emailView.findViewById(R.id.email_edit_item) as EditText).text
                                .toString()
                        Log.d(LOGTAG, "Address to send e-mail: $emailTarget")

                        // Only a non-blank address sends the reset request; the toast is shown
                        // right after the call is issued and does not wait for its outcome.
                        if (!emailTarget.isBlank() && !emailTarget.isEmpty()) {
                            mAuth.sendPasswordResetEmail(emailTarget)
                            Toast.makeText(this@LoginActivity, "Email de Redefinição de senha enviado", Toast.LENGTH_SHORT).show()
                        } else {
                            Toast.makeText(this@LoginActivity, "Digite o eail para recuperação da senha.", Toast.LENGTH_SHORT).show()
                        }
                    }.show()
        }

        enterButton!!.setOnClickListener { view -> doLogin() }

        signUpButton!!.setOnClickListener { v -> startActivityForResult(Intent(v.context, SignUpActivity::class.java), SIGN_UP) }
    }

    private fun doLogin() {
        // The dialog goes up before the field check, so each of the three exits below has to hide
        // it.
        showLoadingDialog()
        // Both fields must contain non-whitespace text; otherwise no network call is made.
        if (!emailEditText!!.text.toString().isBlank() && !emailEditText!!.text.toString().isEmpty() && !passEditText!!.text.toString().isBlank() && !passEditText!!.text.toString().isEmpty()) {
            mAuth.signInWithEmailAndPassword(emailEditText!!.text.toString(), passEditText!!.text.toString()).addOnSuccessListener { authResult ->
                val bundle = Bundle()
                bundle.putString("method", "default")
                mFirebaseAnalytics.logEvent("login", bundle)
                // The dialog stays up until the session update runs this callback, which then sets
                // result 123, opens the main screen and closes this one.
                updateUserAndLoginSession(Runnable {
                    hideLoadingDialog()
                    setResult(123, intent)
                    startMainActivity(this@LoginActivity)
                    finish()
                })
            }.addOnFailureListener { exception ->
                hideLoadingDialog()
                Log.w("LOGIN", "signInWithEmail:failure", exception)
                Toast.makeText(this@LoginActivity, "Login Falhou.", Toast.LENGTH_SHORT).show()
            }
        } else {
            hideLoadingDialog()
            Toast.makeText(this, "Credenciais incorretas.", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Acts only on the SIGN_UP request when sign-up reported 123, matching the result a
        // successful login sets.
        if (requestCode == SIGN_UP && resultCode == 123) {
            // This uses the activity's own intent; the local declared on the next line shadows
            // that name from then on.
            setResult(123, intent)
            val intent = Intent(applicationContext, MainActivity::class.java)
            // These flags clear the existing task so MainActivity becomes its root and Back won't
            // return to this screen.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            finish()
        }
    }

    private fun inputFakesValuesForDeveloper() {
        // Hook for pre-filling the login fields during development; empty here.
    }

    companion object {
        internal val LOGTAG = LoginActivity::class.java.simpleName
        /**
         * Request code passed with the sign-up launch and checked again in onActivityResult.
         */
        private val SIGN_UP = 1
    }
}
