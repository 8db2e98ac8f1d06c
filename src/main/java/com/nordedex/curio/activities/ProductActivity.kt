/*
 * Shows one prize passed in through intent extras and, depending on whether it is the user's own
 * prize, offers either its voucher or the ways to obtain it. onCreate reads the current user and
 * the unwrapped product, fills the shared views with fillPrize, then branches: an owned prize
 * hides the purchase controls and renders the voucher, while a catalog prize wires redeem,
 * early-redeem or go-premium buttons according to the user's tier and points. A normal redeem asks
 * for confirmation, then startPurchase sends the request; PurchaseRequestListener handles the
 * reply, logs the spend and opens the feedback screen. The user and product fields must be set in
 * onCreate before any click handler or callback reads them.
 */
package com.nordedex.curio.activities

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.support.design.widget.CoordinatorLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.NetworkImageView
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.nordedex.curio.CurioApplication
import com.nordedex.curio.R
import com.nordedex.curio.model.Product
import com.nordedex.curio.model.User
import com.nordedex.util.HandlerVolleyError

import java.util.Date

import org.json.JSONObject
import org.parceler.Parcels

/**
 * Every price and eligibility decision compares the user's points with the product's base or
 * premium price, chosen by user.isPremium.
 */
class ProductActivity : BaseActivity() {

    /**
     * Read once in onCreate; the redeem checks and the early-redeem scans all read this same
     * field.
     */
    private lateinit var user: User

    private lateinit var prizeContainer: CoordinatorLayout
    private lateinit var prizeImageContainer: RelativeLayout
    private lateinit var prizeImage: NetworkImageView
    private lateinit var prizeNameText: TextView
    private lateinit var prizeDescText: TextView

    private lateinit var backButton: ImageButton
    private lateinit var playButton: Button
    private lateinit var goPremiumButton: LinearLayout
    private lateinit var goPremiumButtonText: TextView

    private lateinit var redeemExtra: LinearLayout
    private lateinit var redeemButton: Button
    private lateinit var earlyRedeemButton: Button

    /**
     * Comes from the TYPE_PRIZE_PARAM extra and is false when the extra is absent, which selects
     * the catalog branch.
     */
    private var isMyPrize: Boolean = false

    /**
     * Unwrapped from the PRIZE_PARAM extra in onCreate; reading it before that throws because it
     * is lateinit.
     */
    private lateinit var product: Product

    /**
     * One instance serves as both the success and the error callback of a single purchase request,
     * and being inner lets it reach the activity's product and dialog helpers.
     */
    private inner class PurchaseRequestListener : Response.Listener<JSONObject>, Response.ErrorListener {

        /**
         * The loading dialog opened in startPurchase is closed first on both paths so it never
         * stays on screen.
         */
        override fun onErrorResponse(error: VolleyError) {
            hideLoadingDialog()
            HandlerVolleyError(this@ProductActivity).handler(error)
        }

        override fun onResponse(response: JSONObject) {
            hideLoadingDialog()

            // When isErrorResponse returns true nothing more happens here, so the activity stays
            // open with the dialog already closed.
            if (!isErrorResponse(applicationContext, response)) {
                updateUserAndLoginSession(null)
                val intent = Intent(applicationContext, FeedbackActivity::class.java)
                intent.putExtra("FEEDBACK_PARAM", FeedbackActivity.PURCHASE_FEEDBACK)
                // The purchased product is wrapped again so the feedback screen receives the same
                // prize that was bought.
                intent.putExtra(FeedbackActivity.PURCHASE_PRIZE_EXTRA, Parcels.wrap<Product>(product))

                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, product.id.toString())
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, product.name)
                bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "curió")
                // The logged value is always the base points price, even for a premium user whose
                // confirmation dialog showed pointsPremium.
                bundle.putString(FirebaseAnalytics.Param.VALUE, product.points.toString())
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY, bundle)

                startActivity(intent)
                // Finishing removes this screen, so going back from the feedback screen does not
                // return to a prize that was already bought.
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_product)

        // Must be assigned before a purchase response arrives, because onResponse logs through it.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)

        user = CurioApplication.getInstance().currentUser

        prizeContainer = findViewById(R.id.prize_container)
        prizeImageContainer = findViewById(R.id.prize_image_container)
        prizeImage = findViewById(R.id.prize_image)
        prizeNameText = findViewById(R.id.prize_name_text)
        prizeDescText = findViewById(R.id.prize_desc_text)

        backButton = findViewById(R.id.back_button)
        playButton = findViewById(R.id.redeem_button)
        goPremiumButton = findViewById(R.id.gopremium_button)
        goPremiumButtonText = findViewById(R.id.gopremium_button_text)

        redeemExtra = findViewById(R.id.redeemExtra)
        redeemButton = findViewById(R.id.redeem)
        earlyRedeemButton = findViewById(R.id.earlyRedeem)

        prizeNameText.typeface = typeface
        var prizeProductTitle = findViewById<TextView>(R.id.product_points_text)
        prizeProductTitle.typeface = typeface
        val prizeProductTitlePremium = findViewById<TextView>(R.id.product_points_premium_text)
        prizeProductTitlePremium.typeface = typeface
        goPremiumButtonText.typeface = typeface

        // Both extras are read before fillPrize, which needs product.
        isMyPrize = intent.getBooleanExtra("TYPE_PRIZE_PARAM", false)
        product = Parcels.unwrap<Product>(intent.getParcelableExtra<Parcelable>("PRIZE_PARAM"))

        fillPrize()

        backButton.setOnClickListener {
            finish()
        }

        // An owned prize hides the play button, both price rows and the premium offer, leaving the
        // voucher as the only content.
        if (isMyPrize) {
            playButton.visibility = View.GONE
            var prizeProductTitle = findViewById<LinearLayout>(R.id.product_points_premium_container)
            prizeProductTitle.visibility = View.GONE
            prizeProductTitle = findViewById(R.id.product_points_container)
            prizeProductTitle.visibility = View.GONE
            goPremiumButton.visibility = View.GONE

            prepareActivityWhenVoucherFound()
        } else {
            playButton.setOnClickListener {
                redeemPrize()
            }

            // For a premium user the go-premium offer is hidden and only the premium early-redeem
            // values are considered.
            if (user.isPremium) {
                goPremiumButton.visibility = View.GONE
                // Offer early redeem only if the user can afford at least one early redeem value
                var hasEarlyRedeemValue = false
                // When earlyRedeem is true, earlyRedeemValues must not be null, or the !! throws.
                if (product.earlyRedeem) {
                    for (earlyRedeemValue in product.earlyRedeemValues!!.premium) {
                        // Values of zero points are skipped. For example, a user with 120 points
                        // and values 0, 150 and 100 skips 0, cannot afford 150, and stops at 100
                        // with hasEarlyRedeemValue true.
                        if (earlyRedeemValue.points > 0 && user.points >= earlyRedeemValue.points) {
                            hasEarlyRedeemValue = true
                            break
                        }
                    }
                    // When no value is affordable the single play button stays and the two-button
                    // redeem panel stays hidden.
                    if (hasEarlyRedeemValue) {
                        playButton.visibility = View.GONE
                        redeemExtra.visibility = View.VISIBLE
                        redeemButton.setOnClickListener {
                            redeemPrize()
                        }
                        earlyRedeemButton.setOnClickListener {
                            earlyRedeemPrize()
                        }
                    }
                }
            } else {
                // A non-premium user keeps the go-premium button visible.
                goPremiumButton.setOnClickListener {
                    goPremium()
                }
                // A premium-only product hides the base price row, so only the premium price is
                // shown to a non-premium user.
                if (product.premiumOnly) {
                    val prizeProductTitle = findViewById<LinearLayout>(R.id.product_points_container)
                    prizeProductTitle.visibility = View.GONE
                }
                var hasEarlyRedeemValue = false
                if (product.earlyRedeem) {
                    // Same affordability scan as the premium branch, but against the base tier's
                    // values.
                    for (earlyRedeemValue in product.earlyRedeemValues!!.base) {
                        if (earlyRedeemValue.points > 0 && user.points >= earlyRedeemValue.points) {
                            hasEarlyRedeemValue = true
                            break
                        }
                    }
                    if (hasEarlyRedeemValue) {
                        playButton.visibility = View.GONE
                        redeemExtra.visibility = View.VISIBLE
                        redeemButton.setOnClickListener {
                            redeemPrize()
                        }
                        earlyRedeemButton.setOnClickListener {
                            earlyRedeemPrize()
                        }
                    }
                }
            }
        }
    }

    /**
     * Without a voucher nothing is added, and an owned prize shows only what fillPrize filled in.
     */
    private fun prepareActivityWhenVoucherFound() {
        if (product.voucher != null) {
            val voucherView = findViewById<LinearLayout>(R.id.product_voucher_container)
            voucherView.visibility = View.VISIBLE

            val voucherNumber = product.voucher

            // The barcode is drawn before the status checks; a failed encode only shows a toast
            // and leaves the number text in place.
            generateBarCode(voucherNumber!!)

            val voucherNumberTextView = findViewById<TextView>(R.id.voucherNumberTextView)
            voucherNumberTextView.text = product.voucher

            val voucherExpirationDate = product.voucherExpiresOn
            // The expiry is passed to Date(Long), so it is read as epoch milliseconds; a null
            // value throws at the !!.
            val voucherExpiresOnDate = Date(voucherExpirationDate!!)
            val currentDate = Date()
            // Refund or expiry is checked first, so a voucher that was validated and has also
            // expired shows as expired, with its barcode and number hidden.
            if (product.refund || currentDate.after(voucherExpiresOnDate)) {
                val imageView = findViewById<ImageView>(R.id.invalidVoucherImageView)
                imageView.visibility = View.VISIBLE
                val feedbackView = findViewById<TextView>(R.id.feedbackDateTextView)
                feedbackView.text = "Voucher Expirado em: " + voucherExpiresOnDate.toLocaleString()
                val barCodeImageView = findViewById<ImageView>(R.id.barcodeVoucherImageView)
                barCodeImageView.visibility = View.GONE
                voucherNumberTextView.visibility = View.GONE
            } else if (product.voucherValidatedOn != null) {
                val imageView = findViewById<ImageView>(R.id.validatedVoucherImageView)
                imageView.visibility = View.VISIBLE
                val feedbackView = findViewById<TextView>(R.id.feedbackDateTextView)
                feedbackView.text = "Voucher Utilizado em: " + Date(product.voucherValidatedOn!!).toLocaleString()
            } else {
                val feedbackView = findViewById<TextView>(R.id.feedbackDateTextView)
                feedbackView.text = "Voucher Expira em: " + voucherExpiresOnDate.toLocaleString()
            }
        }
    }

    /**
     * Encodes the voucher text as a 400 by 100 Codabar matrix and copies it pixel by pixel into a
     * bitmap for the voucher image view.
     */
    private fun generateBarCode(voucherNumber: String) {
        val multiFormatWriter = MultiFormatWriter()
        try {

            // Codabar accepts only a limited character set, so voucher text outside it raises
            // IllegalArgumentException and shows the toast instead of a barcode.
            val bitMatrix = multiFormatWriter.encode(voucherNumber, BarcodeFormat.CODABAR, 400, 100)

            val bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)
            // The loop bounds match the width and height passed to encode, so every cell of the
            // matrix is read exactly once.
            for (x in 0..399) {
                for (y in 0..99) {
                    if (bitMatrix.get(x, y)) {
                        // Set cells get a fixed opaque color and unset cells an alpha-zero color,
                        // so only the bars are visible over the layout's background.
                        bitmap.setPixel(x, y, Color.parseColor("#FFBB12"))
                    } else {
                        bitmap.setPixel(x, y, Color.parseColor("#00ffffff"))
                    }
                }
            }
            val barCodeImageView = findViewById<ImageView>(R.id.barcodeVoucherImageView)
            barCodeImageView.setImageBitmap(bitmap)

        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
            showAlertWhenNotGenerateBarCode()
        }

    }
    private fun showAlertWhenNotGenerateBarCode() {
        Toast.makeText(this,R.string.VOUCHER_ERRO_GENERATE_BARCODE,Toast.LENGTH_SHORT).show()
    }

    /**
     * The user must be verified first, then the price is picked by tier. For example, a premium
     * user with 300 points, pointsPremium 250 and points 400 passes and is asked to spend 250.
     */
    private fun redeemPrize() {
        if (user != null && user.verified) {
            if (user.isPremium && user.points >= product.pointsPremium ||
                    !user.isPremium && user.points >= product.points) {
                AlertDialog.Builder(this)
                        .setMessage("Deseja gastar " + (if (user.isPremium) product.pointsPremium else product.points) + " curió(s) para resgatar esse prêmio?")
                        .setNegativeButton("Voltar", null)
                        .setPositiveButton("Resgatar!") { dialogInterface, i -> startPurchase() }
                        .show()
            } else {
                // Not enough points opens the insufficient-points feedback screen and leaves this
                // activity open.
                val intent = Intent(this, FeedbackActivity::class.java)
                intent.putExtra("FEEDBACK_PARAM", FeedbackActivity.INSUFFICIENT_POINTS_FEEDBACK)
                startActivity(intent)
            }
        } else {
            super.presentAlertWhenNotValidatePhoneBySMS()
        }
    }

    /**
     * Points are not checked here, because onCreate wires this button only when at least one
     * early-redeem value is affordable.
     */
    private fun earlyRedeemPrize() {
        if (user != null && user.verified) {
            AlertDialog.Builder(this)
                    .setMessage("Deseja antecipar parte do valor com R$ (Reais) para resgatar esse prêmio?")
                    .setNegativeButton("Voltar", null)
                    .setPositiveButton("Antecipar!") { dialogInterface, i -> startEarlyRedeem() }
                    .show()
        } else {
            super.presentAlertWhenNotValidatePhoneBySMS()
        }
    }

    /**
     * Passes the product under the same PRIZE_PARAM key this activity reads; this screen is not
     * finished, so back returns to it.
     */
    private fun startEarlyRedeem() {
        val intent = Intent(this, EarlyRedeemActivity::class.java)
        intent.putExtra("PRIZE_PARAM", Parcels.wrap<Product>(product))
        startActivity(intent)
    }

    private fun goPremium() {
        startActivity(Intent(this, GoPremiumActivity::class.java))
    }

    /**
     * Opens the loading dialog that the listener's two callbacks close; curioApi must be non-null
     * or the !! throws.
     */
    private fun startPurchase() {
        showLoadingDialog()
        val request = PurchaseRequestListener()
        curioApi!!.purchase(product.id, null, request, request)
    }

    /**
     * Fills the image, name, both price labels and the description; it runs for owned and catalog
     * prizes alike, before onCreate hides any rows.
     */
    private fun fillPrize() {
        CurioApplication.getInstance().imageLoader.get(product.imageURL, ImageLoader.getImageListener(prizeImage, 0, 0))

        prizeImage.setImageUrl(product.imageURL, CurioApplication.getInstance().imageLoader)
        prizeNameText.text = product.name

        var prizeProductTitle = findViewById<TextView>(R.id.product_points_text)
        // Appends the number to the label text from the layout, so a label reading "Points: "
        // becomes "Points: 500" for 500 points.
        prizeProductTitle.text = prizeProductTitle.text.toString() + product.points

        prizeProductTitle = findViewById(R.id.product_points_premium_text)
        prizeProductTitle.text = prizeProductTitle.text.toString() + product.pointsPremium

        prizeDescText.text = product.description
    }

    companion object {
        private val LOGTAG = ProductActivity::class.java.simpleName
    }
}
