/*
 * Shared base for the app's activities: it sets up Firebase, the API client and the title font,
 * and offers helpers for reading server JSON, showing a loading dialog, refreshing the signed-in
 * user and moving between screens. `onCreate` must run before anything that uses `mAuth`,
 * `typeface` or `curioApi`, since those are only assigned there. When an ad view is recorded,
 * `registerAdView` reads the location, posts the view through `curioApi`, and checks the reply
 * with `isErrorResponse`. On success it refreshes the user into `CurioApplication`'s `currentUser`
 * and ends in `checkNavigationIntention`. That either opens the ad's link in a browser or returns
 * to `MainActivity` on the store tab, finishing the current screen in both cases.
 */
package com.nordedex.curio.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.BottomNavigationView
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.FirebaseApp
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.gson.Gson
import com.nordedex.curio.CurioApplication
import com.nordedex.curio.R
import com.nordedex.curio.model.AdContent
import com.nordedex.curio.model.AdType
import com.nordedex.curio.model.PrizeWinningNumber
import com.nordedex.curio.model.Product
import com.nordedex.curio.model.User
import com.nordedex.util.CurioApi
import com.nordedex.util.CustomLoadingDialog

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.TimeZone

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Open so that screens can extend it and call these helpers on themselves; several helpers also
 * take another `Activity` to start from or finish.
 */
open class BaseActivity : AppCompatActivity() {
    private val LOGTAG: String = BaseActivity::class.java.simpleName

    /**
     * Created in `onCreate`; `registerAdView` dereferences it with `!!`, and its `try` block
     * catches the error if it is still null.
     */
    var curioApi: CurioApi? = null

    lateinit var mFirebaseAnalytics: FirebaseAnalytics

    /**
     * Last coordinates read by `updateLocation`. They start at 0.0 and are only overwritten when a
     * GPS fix is read, so an ad view can report 0.0 or a stale fix.
     */
    var latitude = 0.0
    var longitude = 0.0
    lateinit var mAuth: FirebaseAuth
    /**
     * Loaded from assets in `onCreate` and applied by `prepareToolbar` to the toolbar title.
     */
    lateinit var typeface: Typeface

    // Variables
    protected var loadingPopupCustom: CustomLoadingDialog? = null
    protected var bottomNavigationView: BottomNavigationView? = null

    /**
     * True only when an active network exists and reports itself connected; with no active network
     * it is false.
     */
    private val isNetworkAvailable: Boolean
        get() {
            val connectivityManager = this.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = connectivityManager.activeNetworkInfo
            return activeNetwork != null && activeNetwork.isConnected
        }

    /**
     * `FirebaseApp` is initialized first so that the Analytics and Auth instances fetched next
     * belong to an initialized default app.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Obtain the FirebaseAnalytics instance.
        FirebaseApp.initializeApp(this)
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        mAuth = FirebaseAuth.getInstance()
        curioApi = CurioApi(this)
        typeface = Typeface.createFromAsset(assets, "fonts/Billabong.ttf")
    }

    /**
     * Opens `MainActivity` on the store fragment. `CLEAR_TOP` makes an existing `MainActivity` in
     * the task come forward with the activities above it closed. The given activity is finished,
     * not necessarily this one.
     */
    fun startMainActivity(activity: Activity) {
        val intent = Intent(applicationContext, MainActivity::class.java)
        intent.putExtra(MainActivity.FRAGMENT_PARAM, MainActivity.STORE_FRAGMENT_PARAM)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        activity.startActivity(intent)

        hideLoadingDialog()
        activity.finish()
    }

    /**
     * `rate` and `isBonus` are passed through to the server. Exceptions thrown while sending are
     * only printed, so a failed call leaves the user on the current screen. No error listener is
     * given, so network failures produce no callback here.
     */
    fun registerAdView(activity: Activity, adContent: AdContent, rate: Int, isBonus: Boolean) {
        try {
            // Atualiza a localização atual do dispositivo.
            updateLocation()

            // Registra a visualização do anúncio no servidor.
            curioApi!!.registerAdView(isBonus, adContent, latitude, longitude, rate, null,
                    Response.Listener<JSONObject> { response ->
                        try {
                            // A server-side error has already been shown as a toast, so the user
                            // refresh and navigation are skipped.
                            if (isErrorResponse(applicationContext, response)) {
                                return@Listener
                            }

                            // Atualiza o usuário no dispositivo.
                            updateUserAndLoginSession(null)

                            // Checa a intenção do usuário: continuar navegando ou ficar apenas na área interna do app.
                            checkNavigationIntention(activity, adContent)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    protected fun openBrowserAndFinish(url: String) {
        val intent = Intent(Intent.ACTION_VIEW,
                Uri.parse(url))
        startActivity(intent)
        finish()
    }

    /**
     * Only an ad whose type equals `AdType.LINK.value` asks whether to keep browsing. Any other
     * type, or a null ad, goes straight to `MainActivity`. The dialog cannot be cancelled, so one
     * of the two buttons must be chosen.
     */
    protected fun checkNavigationIntention(activity: Activity, adContent: AdContent?) {
        try {
            if (adContent != null && adContent.type == AdType.LINK.value) {
                AlertDialog.Builder(this)
                        .setMessage("Deseja continuar navegando nesse site?")
                        .setPositiveButton("SIM", DialogInterface.OnClickListener { dialog, which ->
                            try {

                                hideLoadingDialog()
                                dialog.dismiss()

                                var url = adContent.url
                                if (!url.startsWith("http://") && !url.startsWith("https://"))
                                    url = "http://" + url

                                openBrowserAndFinish(url)
                            } catch (ex: Exception) {
                                // Any failure while dismissing or launching, such as no app able
                                // to open the URL, ends here instead of in the outer catch.
                                Toast.makeText(applicationContext, "Não foi possível continuar a navegação.", Toast.LENGTH_LONG).show()
                            }
                        }).setNegativeButton("NÃO", DialogInterface.OnClickListener { dialog, which -> startMainActivity(this@BaseActivity) }).setCancelable(false).show()
            } else {
                startMainActivity(this)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Reads only the GPS provider's last known fix, without requesting a new one. If permission is
     * missing, nothing changes. If no fix exists, the property access throws into the catch, so
     * the previous coordinates stay.
     */
    protected fun updateLocation() {
        try {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                var locationManager = this.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                if (locationManager != null) {
                    val location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    latitude = location.latitude
                    longitude = location.longitude
                }
            }
        } catch (ex: Exception) {
            Log.i(LOGTAG, "Unable to access location")
        }

    }

    /**
     * Opens the welcome feedback screen once per install. The preference defaults to true, so the
     * first call proceeds and then stores false. `apply` writes in the background, so the return
     * does not wait for the disk.
     */
    fun firstTimeWarning() {
        // Recuperando a referência das preferencias.
        val prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext)

        if (!prefs.getBoolean("firstTime", true)) {
            return
        }

        val intent = Intent(this, FeedbackActivity::class.java)
        intent.putExtra("FEEDBACK_PARAM", FeedbackActivity.WELCOME_FEEDBACK)
        startActivity(intent)

        // Alterando o valor padrão de "firstTime" para falso.
        val editor = prefs.edit()
        editor.putBoolean("firstTime", false)
        editor.apply()
    }

    /**
     * Maps the one-letter sex code to a display label. Any other code, including an empty one,
     * yields an empty string.
     */
    fun getGenderString(sex: String): String {
        when (sex) {
            "O" -> return "Outros"
            "M" -> return "Masculino"
            "F" -> return "Feminino"
            "N" -> return "Não declarado"
            else -> return ""
        }
    }

    /**
     * Positions are M=0, F=1, O=2, N=3. An unknown code falls back to 3, the same as "N".
     */
    fun getGenderIndex(sex: String): Int {
        when (sex) {
            "O" -> return 2
            "M" -> return 0
            "F" -> return 1
            "N" -> return 3
            else -> return 3
        }
    }

    /**
     * Returns the reply's `isError` flag, showing `ErrorMsg` as a toast when it is true. A reply
     * without `isError`, or with `isError` true but no `ErrorMsg`, throws into the catch and
     * counts as an error; in the second case no toast is shown.
     */
    fun isErrorResponse(context: Context, response: JSONObject): Boolean {
        try {
            val isError = response.getBoolean("isError")

            // Show message of error.
            if (isError) {
                val errorMessage = response.getString("ErrorMsg")
                Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show()
            }

            return response.getBoolean("isError")
        } catch (ex: Exception) {
            Log.e(LOGTAG, ex.message)
            return true
        }

    }

    /**
     * Calling this while a dialog is already up does nothing, so repeated calls never stack
     * dialogs.
     */
    fun showLoadingDialog() {
        try {
            if (loadingPopupCustom == null) {
                loadingPopupCustom = CustomLoadingDialog(this, "carregando...")
                loadingPopupCustom!!.setCancelable(false)
                loadingPopupCustom!!.show()
            }
        } catch (ex: Exception) {
            Log.e(LOGTAG, "showLoadingDialog error: " + ex.message)
        }

    }

    /**
     * Clearing the field after dismissing lets the next `showLoadingDialog` build a new dialog.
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
     * Refreshes `CurioApplication`'s `currentUser` from the Firestore `users` collection. With no
     * cached id, it looks the user up by `authId`, which needs a signed-in `FirebaseAuth` user.
     * Otherwise it reads the document keyed by the cached id. The lookup is asynchronous, so the
     * callback runs after this method returns.
     */
    fun updateUserAndLoginSession(callback: Runnable?) {
        // Access a Cloud Firestore instance from your Activity
        val db = FirebaseFirestore.getInstance()

        // Attempt to find user cached in memory.
        if (CurioApplication.getInstance().currentUser == null || CurioApplication.getInstance().currentUser!!.id == null) {
            // Cache the user in memory.
            val auth = mAuth.currentUser
            val userRef = db.collection("users")
            // Only the first matching document is used. When the query matches nothing, the cache
            // stays empty and the callback is not run.
            userRef.whereEqualTo("authId", auth!!.uid).get().addOnSuccessListener(OnSuccessListener { snapshot ->
                if (snapshot.documents.size > 0) {
                    val doc = snapshot.documents.first()
                    val id = doc.id
                    val docData = doc.data

                    val user = User()
                    user.id = id
                    // These four fields are cast to non-null `String`, so each must be present in
                    // the document for the listener to finish.
                    user.email = docData!!["email"] as String
                    user.name = docData!!["name"] as String
                    user.cpf = docData!!["cpf"] as String
                    user.sex = docData!!["sex"] as String
                    // Firestore `Timestamp` seconds become epoch milliseconds; for example, 1,500
                    // seconds becomes 1,500,000.
                    user.birthDate = (docData!!["birthDate"] as Timestamp).seconds * 1000
                    // Going through `toString` accepts a stored number or numeric string; for
                    // example, a stored 120 becomes "120" and then 120.
                    user.points = Integer.parseInt(docData!!["points"].toString())
                    user.pushToken = docData!!["pushToken"] as String?
                    user.imageURL = docData!!["imageURL"] as String?
                    user.phone = docData!!["phone"] as String?
                    user.verified = docData!!["verified"] as Boolean
                    user.isPremium = docData!!["isPremium"] as Boolean

                    CurioApplication.getInstance().currentUser = user

                    if (callback != null) {
                        callback!!.run()
                    }
                }
            }).addOnFailureListener(OnFailureListener {
                if (callback != null) {
                    callback!!.run()
                }
            })
        } else {
            // An id is already cached, so the document is read directly by that key instead of
            // being queried.
            val userPref = db.collection("users")
            val key = CurioApplication.getInstance().currentUser!!.id
            val docRef = userPref.document(key!!)
            docRef.get()
                    .addOnSuccessListener(OnSuccessListener { documentSnapshot ->
                        if (documentSnapshot != null) {
                            val id = documentSnapshot.id
                            val docData = documentSnapshot.data

                            val user = User()
                            user.id = id
                            // Unlike the query branch, these casts allow a missing field to become
                            // null.
                            user.email = docData!!["email"] as String?
                            user.name = docData!!["name"] as String?
                            user.cpf = docData!!["cpf"] as String?
                            user.sex = docData!!["sex"] as String?
                            user.birthDate = (docData!!["birthDate"] as Timestamp).seconds * 1000
                            user.points = Integer.parseInt(docData!!["points"].toString())
                            user.pushToken = docData!!["pushToken"] as String?
                            user.imageURL = docData!!["imageURL"] as String?
                            user.phone = docData!!["phone"] as String?
                            user.verified = docData!!["verified"] as Boolean
                            user.isPremium = docData!!["isPremium"] as Boolean

                            CurioApplication.getInstance().currentUser = user

                            if (callback != null) {
                                callback!!.run()
                            }
                        } else {
                            // The callback runs on every outcome of this branch, including
                            // failure, so callers can continue even without fresh data.
                            if (callback != null) {
                                callback!!.run()
                            }
                        }
                    })
                    .addOnFailureListener(OnFailureListener {
                        if (callback != null) {
                            callback!!.run()
                        }
                    })
        }
    }

    /**
     * Returns null for a null input, a missing key, or a value under the key that is not a JSON
     * object; the last case is caught and logged.
     */
    fun getJSON(jsonObject: JSONObject?, key: String): JSONObject? {
        var jsonObjectAux: JSONObject? = null
        try {
            // Checa se o response é nulo.
            if (jsonObject != null)
                if (jsonObject!!.has(key)) {
                    jsonObjectAux = jsonObject!!.getJSONObject(key)
                }
        } catch (e: JSONException) {
            Log.e(LOGTAG, e.message)
        }

        return jsonObjectAux
    }

    /**
     * Returns null when "Data" is missing or is not an object.
     */
    fun getData(jsonObject: JSONObject): JSONObject? {
        var jsonData: JSONObject? = null
        try {
            jsonData = jsonObject.getJSONObject("Data")
        } catch (e: JSONException) {
            Log.e(LOGTAG, e.message)
        }

        return jsonData
    }

    /**
     * Dates come in UTC. The first pass expects milliseconds in dates. An IOException, such as a
     * timestamp with no fractional part, triggers a second pass with the shorter pattern. If both
     * passes fail the result is null.
     */
    fun <T> deserializeObject(jsonObject: JSONObject, clazz: Class<T>): T? {
        var objAux: T? = null
        try {
            val mapper = ObjectMapper()
            // Fields in the JSON that `clazz` does not declare are ignored instead of failing the
            // parse.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            mapper.setDateFormat(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS"))
            mapper.setTimeZone(TimeZone.getTimeZone("UTC"))
            // Jackson's parse and mapping errors are `IOException` subclasses, so a type mismatch
            // also leads to the second pass, not only a date without milliseconds.
            objAux = mapper.readValue<T>(jsonObject.toString(), clazz)
        } catch (e: IOException) {
            try {
                // Trata o caso da UTCDate que não vem com millisegundos...
                val mapper = ObjectMapper()
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                mapper.setDateFormat(SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"))
                mapper.setTimeZone(TimeZone.getTimeZone("UTC"))
                objAux = mapper.readValue<T>(jsonObject.toString(), clazz)

            } catch (ex: IOException) {
                ex.printStackTrace()
                return null
            }

        }

        return objAux
    }

    /**
     * Expects the list under "Data" and maps each element with Gson, so the date settings in
     * `deserializeObject` do not apply here. A missing or non-array "Data" gives an empty list. A
     * bad element stops the loop, and the elements parsed before it are still returned.
     */
    fun <T> deserializeArray(jsonObject: JSONObject, clazz: Class<T>): ArrayList<T> {
        val modelList = ArrayList<T>()
        try {
            val jsonArray = jsonObject.getJSONArray("Data")
            if (jsonArray != null) {
                val gson = Gson()
                val modelSize = jsonArray!!.length()
                for (i in 0 until modelSize) {
                    val obj = jsonArray!!.getJSONObject(i)
                    modelList.add(gson.fromJson(obj.toString(), clazz))
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        return modelList
    }

    /**
     * The layout must contain `toolbar`, `toolbar_title` and `back_button`, and `typeface` must be
     * loaded by `onCreate`. The action bar's own title is blanked so that only the styled
     * `TextView` shows the text.
     */
    fun prepareToolbar(titleToolbar: String) {
        // Adicionando a referência para o Toolbar.
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Removendo o título da Action Bar.
        supportActionBar!!.title = ""

        // Definindo o título dentro do Toolbar.
        val title = toolbar.findViewById<TextView>(R.id.toolbar_title)
        title.text = titleToolbar
        title.typeface = typeface

        // Definindo a ação do botão de voltar.
        val backButton = toolbar.findViewById<ImageButton>(R.id.back_button)
        backButton.visibility = View.VISIBLE
        // The back button finishes this activity instead of navigating up.
        backButton.setOnClickListener { finish() }
    }

    /**
     * Unlike `openBrowserAndFinish`, this keeps the activity open and does not add a missing
     * scheme.
     */
    fun intentInvokeBrowser(url: String) {
        val intent = Intent(android.content.Intent.ACTION_VIEW)
        intent.data = Uri.parse(url)
        startActivity(intent)
    }

    /**
     * Asks the user to validate their phone. Choosing to validate opens `MainActivity` on the
     * profile fragment with the phone-validation action. Postponing only closes the dialog.
     */
    fun presentAlertWhenNotValidatePhoneBySMS() {
        android.app.AlertDialog.Builder(this, R.style.AlertDialogTheme)
                .setTitle(R.string.MODAL_TITLE_SCAN)
                .setMessage(R.string.VALIDATION_PHONE_MESSAGE_REQUIRED)
                .setPositiveButton(R.string.VALIDATION_PHONE_VALIDATE_NOW, DialogInterface.OnClickListener { dialog, which ->
                    val intent = Intent(applicationContext, MainActivity::class.java)
                    intent.putExtra(MainActivity.FRAGMENT_PARAM, MainActivity.PROFILE_FRAGMENT_PARAM)
                    intent.putExtra(MainActivity.FRAGMENT_ACTION, MainActivity.PROFILE_FRAGMENT_PHONE_VALIDATE_ACTION)
                    // This activity's own intent is also replaced, so a later `getIntent()` here
                    // returns the profile request.
                    setIntent(intent)
                    startActivity(intent)
                }).setNegativeButton(R.string.VALIDATION_PHONE_VALIDATE_POSTPONE, null)
                .setCancelable(false)
                .create()
                .show()
    }

    /**
     * Pairs a `PrizeWinningNumber` with its `Product`; as an inner class, each instance keeps a
     * reference to the enclosing activity.
     */
    inner class WrapperMyPrizesResponse {
        var PrizeWinningNumber: PrizeWinningNumber? = null
        var Product: Product? = null
    }
}
