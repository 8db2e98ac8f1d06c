/*
 * Walks a signed-in user through confirming a phone number by SMS and saving it, with a CPF, to
 * their Firestore profile. onCreateView wires the phone and CPF fields to formatters, prefills the
 * phone from the cached User and keeps the validate button disabled. sendCodeBySms checks the CPF
 * and phone, asks Firebase phone auth to send a code and, once it is sent, stores the verification
 * id, enables validation and starts a 45-second resend cooldown. validate builds a credential from
 * the typed code and stored id and signs in with it. It then checks the users collection so the
 * phone account is not tied to another profile, and calls updateUserProfile, which merges the new
 * fields and refreshes the cached User.
 */
package com.nordedex.curio.fragments

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.os.CountDownTimer
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseException
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthProvider
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.nordedex.curio.CurioApplication
import com.nordedex.curio.R
import com.nordedex.curio.model.User
import com.nordedex.util.TextFormattingUtils
import com.nordedex.util.Util
import com.uncopt.android.widget.text.justify.JustifiedTextView

import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlin.text.Regex

/**
 * Screen state lives in nullable view fields filled in onCreateView; the click handlers and
 * Firebase callbacks dereference them with !!, so they assume the view has already been created.
 */
class ValidationPhoneFragment : BaseFragmentToolBar() {
    private var mReceivedCodeEditText: EditText? = null
    /**
     * Set only by onCodeSent; validate reads it with !!, which is why the validate button stays
     * disabled until a code has been sent.
     */
    private var mVerificationId: String? = null
    private var mReceivedCodeContainerLinearLayout: LinearLayout? = null
    private var mValidationPhoneReceivedCodeTextView: JustifiedTextView? = null
    private var mPhoneNumberEditText: EditText? = null
    private var validateBtn: Button? = null
    private var sendSmsBtn: Button? = null
    /**
     * Countdown label, shown while the resend cooldown runs and hidden again when it ends.
     */
    private var sendCoolDown: TextView? = null
    /**
     * CPF field; sendCodeBySms validates its text with dots and dashes removed, while
     * updateUserProfile saves the text exactly as typed.
     */
    private var cpfEdit: EditText? = null


    override fun getTitleForToolbar(): String {
        return getString(R.string.VALIDATION_PHONE_TITLE_TOOLBAR)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.fragment_validation_phone, container, false)
        mPhoneNumberEditText = view.findViewById<View>(R.id.phoneNumberEditText) as EditText
        mReceivedCodeEditText = view.findViewById<View>(R.id.receivedCodeEditText) as EditText
        sendSmsBtn = view.findViewById<View>(R.id.sendCodeToPhoneButton) as Button
        sendCoolDown = view.findViewById<View>(R.id.smsCoolDown) as TextView
        validateBtn = view.findViewById<View>(R.id.validationPhoneButton) as Button
        mValidationPhoneReceivedCodeTextView = view.findViewById<View>(R.id.validationPhoneReceivedCodeTextView) as JustifiedTextView
        mReceivedCodeContainerLinearLayout = view.findViewById<View>(R.id.receivedCodeContainerLinearLayout) as LinearLayout
        // The field text may carry the formatter's mask, so sendCodeBySms and updateUserProfile
        // both strip it with Util.removeMaskFromPhone before using it as a number.
        TextFormattingUtils.setCelularFormatter(mPhoneNumberEditText!!)
        val currentUser: User? = CurioApplication.getInstance().currentUser
        // The phone is prefilled only when a cached User exists; otherwise the field starts empty.
        if (currentUser != null) {
            mPhoneNumberEditText!!.setText(currentUser.phone)
        }
        sendSmsBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                sendCodeBySms()
            }
        })

        validateBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                validate()
            }
        })
        // Stays disabled until onCodeSent provides mVerificationId, so validate cannot be reached
        // without one.
        validateBtn!!.isEnabled = false

        cpfEdit = view.findViewById<View>(R.id.cpf_edit) as EditText
        TextFormattingUtils.setCpfFormatter(cpfEdit!!)

        prepareToolbarInFragment(view)
        enableBackButtonInToolbar(view)

        return view
    }

    private fun sendCodeBySms() {
        val phone: String = mPhoneNumberEditText!!.getText().toString()
        // An empty phone field does nothing, with no message and no loading dialog.
        if (TextUtils.isEmpty(phone)) {
            return
        }
        // Masked input becomes bare digits, for example a formatted mobile entry becomes something
        // like 11987654321, which the pattern below and the +55 prefix expect.
        val phoneClear = Util.removeMaskFromPhone(phone).toString()

        // Reads the same CPF field as cpfEdit, through the fragment's root view.
        val cpf = view!!.findViewById<EditText>(R.id.cpf_edit)

        // Dots and dashes are stripped before Util.isCPFValid sees the value; on failure the field
        // gets focus and no SMS is requested.
        if (!Util.isCPFValid(cpf.text.toString().replace(".", "").replace("-", ""))) {
            Toast.makeText(mMainActivity, "Digite um cpf válido", Toast.LENGTH_LONG).show()
            hideLoadingDialog()
            view!!.findViewById<EditText>(R.id.cpf_edit).requestFocus()
            return
        }

        // Accepts two area digits followed either by a 9, a digit 6 to 9 and seven more digits (11
        // digits, e.g. 11987654321) or by a digit 2 to 5 and seven more digits (10 digits, e.g.
        // 1132345678). matches requires the whole string to fit, so any other length fails.
        val patternPhone = Regex("^(\\d{2}[9][6-9][\\d]{3}[\\d]{4})|(\\d{2}[2-5]\\d{3}[\\d]{4})$")
        if (!patternPhone.matches(phoneClear)) {
            Toast.makeText(
                    mMainActivity,
                    "O número digitado não é valido! Por Favor digite um celular ou fixo válido",
                    Toast.LENGTH_SHORT).show()
            return
        }

        //cooldown
        val timer: CountDownTimer = object : CountDownTimer(45000, 1000) {
            // Fires about once a second for 45 seconds; millisUntilFinished / 1000 truncates, so
            // 30500 ms left shows as 30. The button is greyed here while onCodeSent has already
            // disabled it.
            override fun onTick(millisUntilFinished: Long) {
                sendCoolDown!!.visibility = View.VISIBLE
                sendCoolDown!!.text = "Aguarde " + millisUntilFinished / 1000 + " segundos para enviar novamente..."
                sendSmsBtn!!.setBackgroundColor(Color.GRAY)
            }

            // The only place the send button is re-enabled and its colour restored, so a new code
            // can be requested 45 seconds after the last one was sent.
            override fun onFinish() {
                sendSmsBtn!!.isEnabled = true
                sendSmsBtn!!.setBackgroundColor(Color.parseColor("#0296A6"))
                sendCoolDown!!.visibility = View.GONE
            }
        }

        // The loading dialog opened here is closed by onVerificationFailed or onCodeSent. The
        // timer above starts only once a code has actually been sent.
        showLoadingDialog()
        Log.w(ValidationPhoneFragment::class.java.simpleName, "+55$phoneClear")
        // Firebase reports the outcome of verifyPhoneNumber through these callbacks; only
        // onCodeSent moves the screen forward.
        var mCallbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            override fun onVerificationCompleted(credential: PhoneAuthCredential) {}
            // Leaves the send button enabled and the cooldown unstarted, so the user can retry at
            // once.
            override fun onVerificationFailed(e: FirebaseException) {
                Log.w(ValidationPhoneFragment::class.java.simpleName,
                        "onVerificationFailed",
                        e)
                Toast.makeText(mMainActivity, "Não foi possível enviar o código.", Toast.LENGTH_SHORT).show()
                hideLoadingDialog()
            }

            // The verificationId is kept for validate to build the credential. The send button is
            // disabled and the timer started, so a resend has to wait for onFinish.
            override fun onCodeSent(verificationId: String?, token: PhoneAuthProvider.ForceResendingToken?) {
                // Save verification ID so we can use it later
                mVerificationId = verificationId

                Toast.makeText(mMainActivity, "Código Enviado!", Toast.LENGTH_SHORT).show()
                Log.d(ValidationPhoneFragment::class.java.simpleName, "onCodeSent:" + verificationId!!)
                validateBtn!!.isEnabled = true
                sendSmsBtn!!.isEnabled = false

                timer.start()

                hideLoadingDialog()
            }
        }
        // Requests the SMS for the bare digits with +55 prepended. 60 seconds is the timeout
        // handed to Firebase, and binding the callbacks to the activity requires the fragment to
        // be attached (activity!!).
        PhoneAuthProvider.getInstance().verifyPhoneNumber(
                "+55" + phoneClear,         // Phone number to verify
                60L,                        // Timeout duration
                TimeUnit.SECONDS,           // Unit of timeout
                activity!!,                 // Activity (for callback binding)
                mCallbacks)                 // OnVerificationStateChangedCallbacks
    }




    /**
     * Does nothing for an empty code. Otherwise the loading dialog stays open until one of the
     * listeners below, or updateUserProfile's callback, closes it.
     */
    private fun validate() {
        val verificationCode: String = mReceivedCodeEditText!!.getText().toString()
        if (TextUtils.isEmpty(verificationCode)) {
            return
        }
        showLoadingDialog() //Exibe o Progress

        val mAuth = FirebaseAuth.getInstance()
        // Captured before signInWithCredential, because signing in with the phone credential makes
        // that phone account the current user. This earlier uid is what an existing document's
        // authId must match.
        val currentAuthId: String = mAuth!!.currentUser!!.uid //Id Do usuário atual.

        //O OnSuccess é como se fosse um then do javascript
        FirebaseAuth.getInstance()
                .signInWithCredential(PhoneAuthProvider.getCredential(mVerificationId!!,
                        verificationCode))
                .addOnSuccessListener(object : OnSuccessListener<AuthResult> {
                    // authId here is the uid of the account signed in with the phone credential;
                    // it is stored and searched as phoneAuthId.
                    override fun onSuccess(authResult: AuthResult) {
                        //Se codigo ok, verifica se o celular desse telefone ja existe em algum registro
                        val authId: String = FirebaseAuth.getInstance().currentUser!!.uid
                        // Looks for any profile already holding this phone account's uid.
                        FirebaseFirestore.getInstance().collection("users")
                                .whereEqualTo("phoneAuthId", authId)
                                .get()
                                .addOnCompleteListener(object : OnCompleteListener<QuerySnapshot> {
                                    // Only the first matching document is examined, and its authId
                                    // field must be present as a String.
                                    override fun onComplete(task: Task<QuerySnapshot>) {
                                        if (task.isSuccessful) {
                                            //Se a busca aconteceu

                                            if (task.result!!.documents.size > 0) {
                                                //Se ja existe tem que confirmar que é o proprio usuario que ta tentando alterar o registro
                                                val snapshot: DocumentSnapshot =
                                                        task.result!!.documents[0]

                                                //Procura o authId salvo nesse documento
                                                val existingAuthId: String =
                                                        snapshot.data!!["authId"] as String

                                                //Se o authId do documento for igual ao id do usuario atual, deixa atualizar
                                                if (existingAuthId == currentAuthId) {
                                                    // Same owner, so the phone and CPF are saved again
                                                    // to this profile.
                                                    updateUserProfile(authId,
                                                            object : Runnable {
                                                                override fun run() {
                                                                    hideLoadingDialog()
                                                                }
                                                            })
                                                } else {
                                                    //Caso seja diferente tem que dar um aviso de telefone ja existente
                                                    Toast.makeText(mMainActivity,
                                                            "Este Telefone já foi cadastrado por outro usuário",
                                                            Toast.LENGTH_SHORT).show()
                                                    hideLoadingDialog()
                                                }
                                            } else {
                                                // No profile uses this phone account yet, so it is
                                                // linked to the current cached profile.
                                                updateUserProfile(authId,
                                                        object : Runnable {
                                                            override fun run() {
                                                                hideLoadingDialog()
                                                            }
                                                        })
                                            }
                                        } else {
                                            // The query itself failed; nothing is written and the
                                            // user may press validate again.
                                            Toast.makeText(mMainActivity,
                                                    "Não foi possível validar o celular. Tente novamente.",
                                                    Toast.LENGTH_SHORT).show()
                                            hideLoadingDialog()
                                        }
                                    }
                                })
                    }
                })
                .addOnFailureListener(object : OnFailureListener {
                    // An invalid code gets its own message; other failures only close the dialog,
                    // so the user can edit the code and retry.
                    override fun onFailure(e: Exception) {
                        if (e is FirebaseAuthInvalidCredentialsException) {
                            Toast.makeText(mMainActivity, "Código inválido", Toast.LENGTH_SHORT)
                                    .show()
                        }
                        hideLoadingDialog()
                    }
                })
    }

    /**
     * Merges phone (digits only), CPF as typed, phoneAuthId and verified=true into the users
     * document keyed by the cached User's id, so a cached User with an id is required. On success
     * the cached User gets the new phone and the verified flag. The callback runs whatever the
     * outcome, and this is how validate closes its loading dialog.
     */
    fun updateUserProfile(phoneAuthId: String?, callback: Runnable?) {
        val db: FirebaseFirestore = FirebaseFirestore.getInstance()
        val updateUser = HashMap<String?, Any?>()
        //Recupera o usuario atual (model antigo do usuario)
        val user: User? = CurioApplication.getInstance().currentUser
        var newPhone: String = mPhoneNumberEditText!!.getText().toString()
        newPhone = Util.removeMaskFromPhone(newPhone).toString()
        updateUser["phone"] = newPhone
        updateUser["cpf"] = cpfEdit!!.text.toString()

        updateUser["phoneAuthId"] = phoneAuthId
        updateUser["verified"] = true


        // SetOptions.merge writes only these keys and keeps the document's other fields, creating
        // the document if it does not exist.
        val task: Task<Void> = db.collection("users").document(user!!.id!!).set(updateUser,
                SetOptions.merge())
        if (task != null) {
            task.addOnCompleteListener(object : OnCompleteListener<Void?> {
                override fun onComplete(task: Task<Void?>) {
                    if (task.isSuccessful) {
                        showMessageSuccess() //Popup dizendo que deu certo!
                        // The cached copy changes only after the write succeeds, so it never shows
                        // a verification that Firestore rejected.
                        user.verified = true
                        user.phone = newPhone
                        CurioApplication.getInstance().currentUser = user
                        Log.d(TAG, "User profile updated.")
                    }
                    // Runs outside the success check, so the caller's cleanup also happens when
                    // the write fails.
                    callback?.run()
                }
            })
        }
    }

    /**
     * Non-cancelable confirmation; only the OK button closes it.
     */
    private fun showMessageSuccess() {
        AlertDialog.Builder(context)
                .setTitle(R.string.ADD_CODE_MODAL_TITLE)
                .setMessage(R.string.VALIDATION_PHONE_VALIDATION_SUCCESS)
                .setPositiveButton(android.R.string.ok, null)
                .setCancelable(false)
                .create()
                .show()
    }

    companion object {
        /**
         * Log tag used when updateUserProfile succeeds.
         */
        private val TAG = ValidationPhoneFragment::class.java.simpleName

        /**
         * Takes no arguments; the screen reads its starting data from CurioApplication's current
         * user.
         */
        fun newInstance(): ValidationPhoneFragment {
            return ValidationPhoneFragment()
        }
    }
}
