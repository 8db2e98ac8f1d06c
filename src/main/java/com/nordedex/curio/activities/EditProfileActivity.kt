/*
 * Lets a user edit the profile passed in the USER_PARAM extra, change the password and pick a new
 * photo, then sends the changes to the server. onCreate binds the views and fillUser copies the
 * user into them. The camera or gallery flow runs behind the storage permission check and sets
 * mCurrentPhotoUri. setProfileImage then sets matrix and previews the cropped photo. saveAccount
 * later reads that same URI and matrix to build a square JPEG, Base64-encodes it and passes it to
 * curioApi.updateProfile with the validated fields. Every path here that finishes the activity
 * sets RESULT_OK first, including a missing user.
 */
package com.nordedex.curio.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.android.volley.Response
import com.android.volley.toolbox.ImageLoader
import com.nordedex.curio.CurioApplication
import com.nordedex.curio.R
import com.nordedex.curio.custom.RoundedImageView
import com.nordedex.curio.model.User
import com.nordedex.util.DateInputMask
import com.nordedex.util.TextFormattingUtils
import com.nordedex.util.Util

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

import org.json.JSONObject

class EditProfileActivity : BaseActivity() {

    private var toolbar: Toolbar? = null
    private var toolbarText: TextView? = null
    private var backButton: ImageButton? = null
    /**
     * Camera target file, created before the camera is launched and read back in
     * onCaptureImageResult to build the photo's URI.
     */
    private var photoFile: File? = null
    private var saveButton: Button? = null

    private var profileImage: RoundedImageView? = null
    private var nameEdit: EditText? = null
    private var emailEdit: EditText? = null
    private var cpfEdit: EditText? = null
    private var birthDateEdit: EditText? = null
    private var phoneEdit: EditText? = null
    private var passEdit: EditText? = null
    private var confirmPassEdit: EditText? = null
    private var genderSpinner: Spinner? = null
    private var photoButton: ImageButton? = null
    private var isUpdate: Boolean = false
    private var user: User? = null
    /**
     * URI of the last photo taken or picked. saveAccount uploads a photo only when this is set, so
     * it is the link between the result handlers and the save.
     */
    private var mCurrentPhotoUri: Uri? = null
    private var imageUri: Uri? = null
    /**
     * Menu label of the last choice in selectImage, kept so onRequestPermissionsResult can resume
     * that choice once the permission is granted.
     */
    private var userChoosenTask: String? = null

    /**
     * Rotation built from the EXIF orientation in setProfileImage. getOrientedCompressedBitmap
     * applies it to the preview and again to the uploaded image; while it is null the crop is made
     * without rotation.
     */
    private var matrix: Matrix? = null

    /**
     * Request code for the gallery chooser; onActivityResult routes it to
     * onSelectFromGalleryResult.
     */
    private val SELECT_FILE = 1
    private var REQUEST_CAMERA = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        toolbar = findViewById(R.id.toolbar) as Toolbar
        setSupportActionBar(toolbar)
        if (supportActionBar != null) {
            supportActionBar!!.setTitle("")
        }

        toolbarText = toolbar!!.findViewById(R.id.toolbar_title) as TextView
        toolbarText!!.text = "Editar Perfil"
        toolbarText!!.typeface = typeface

        backButton = toolbar!!.findViewById(R.id.back_button) as ImageButton
        backButton!!.visibility = View.VISIBLE
        // Leaving through the toolbar reports RESULT_OK with an empty intent, the same as a
        // successful save, so the caller cannot tell the two apart by result code.
        backButton!!.setOnClickListener {
            val intent= Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        saveButton = findViewById(R.id.save_button) as Button
        saveButton!!.setOnClickListener { saveAccount() }

        profileImage = findViewById(R.id.profile_image) as RoundedImageView
        nameEdit = findViewById(R.id.name_edit) as EditText
        emailEdit = findViewById(R.id.email_edit) as EditText
        cpfEdit = findViewById(R.id.cpf_edit) as EditText
        // CPF, gender, birth date and phone are shown but disabled, so only name, email, password
        // and photo can be changed by the user here.
        cpfEdit!!.isEnabled = false
        genderSpinner = findViewById(R.id.gender_spinner) as Spinner
        genderSpinner!!.isEnabled = false
        birthDateEdit = findViewById(R.id.birth_date_edit) as EditText
        birthDateEdit!!.isEnabled = false
        phoneEdit = findViewById(R.id.phone_number) as EditText
        phoneEdit!!.isEnabled = false
        passEdit = findViewById(R.id.password_edit) as EditText
        confirmPassEdit = findViewById(R.id.confirm_password_edit) as EditText

        photoButton = findViewById(R.id.photo_button) as ImageButton
        photoButton!!.setOnClickListener { selectImage() }

        DateInputMask(birthDateEdit)
        birthDateEdit!!.setText("")

        TextFormattingUtils.setCpfFormatter(cpfEdit!!)
        TextFormattingUtils.setCelularFormatter(phoneEdit!!)

        // Without the USER_PARAM extra there is nothing to edit, so the screen shows a toast and
        // closes at once; fillUser runs only when the extra exists.
        if (intent.hasExtra("USER_PARAM")) {
            user = intent.getParcelableExtra("USER_PARAM")
            fillUser()
        } else {
            Toast.makeText(this, "Não foi possível recuperar o usuário", Toast.LENGTH_LONG).show()
            val intent= Intent()
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    /**
     * Behaves like the toolbar back button: the activity ends with RESULT_OK and no data.
     */
    override fun onBackPressed() {
        val intent = Intent()
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Copies the user into the views. The birth date is formatted as dd/MM/yyyy, and the phone is
     * masked and set only when masking gives a value. The photo is loaded through the app's Volley
     * ImageLoader only for a non-empty URL. The two zero resource IDs mean no placeholder and no
     * error image are shown.
     */
    private fun fillUser() {

        if (user != null) {
            nameEdit!!.setText(user!!.name)
            emailEdit!!.setText(user!!.email)
            cpfEdit!!.setText(user!!.cpf)
            genderSpinner!!.setSelection(getGenderIndex(user!!.sex!!))
            val format = SimpleDateFormat("dd/MM/yyyy")
            birthDateEdit!!.setText(format.format(Date(user!!.birthDate)))
            if (user!!.phone != null) {
                val phone = Util.applyMaskPhoneInString(user!!.phone!!)
                if (phone != null) {
                    phoneEdit!!.setText(phone)
                }
            }
            if (user!!.imageURL != null && user!!.imageURL != "") {
                val imgLoader = CurioApplication.getInstance().imageLoader
                imgLoader.get(user!!.imageURL, ImageLoader.getImageListener(profileImage, 0, 0))
            }
        }
    }

    /**
     * Validates the form, writes the accepted values into user and sends them with
     * curioApi.updateProfile. The loading dialog is shown first, and every early return hides it:
     * the password mismatch here, and validateName and validatePhoneNumber inside themselves. An
     * empty password field skips the confirmation check and sends an empty newPass. Exceptions
     * thrown before the request is sent end in a toast; those inside the response listener are
     * only logged.
     */
    private fun saveAccount() {
        var encodedImage = ""
        try {
            showLoadingDialog()

            var newPass: String = ""
            if (passEdit!!.text.toString() != "") {
                newPass = passEdit!!.text.toString()
                val confirmPass = confirmPassEdit!!.text.toString()

                if (newPass != confirmPass) {
                    Toast.makeText(this, "A senha do campo de confirmação está diferente da senha utilizada", Toast.LENGTH_LONG).show()
                    hideLoadingDialog()
                    passEdit!!.requestFocus()
                    return
                }
            }

            newPass = passEdit!!.text.toString()
            // The email is written into user before validation, so after an early return the
            // in-memory user already holds the edited email.
            user!!.email = emailEdit!!.text.toString()

            if (!validateName()) {
                return
            }

            if (!validatePhoneNumber()) {
                return
            }

            // Re-reads the chosen photo from its URI instead of reusing the preview bitmap, then
            // crops it with the same matrix as the preview. The JPEG uses quality 100, and
            // Base64.DEFAULT breaks the encoded text into lines. With no photo chosen,
            // encodedImage stays empty.
            if (mCurrentPhotoUri != null && mCurrentPhotoUri!!.toString() != "") {
                val selectedImage = contentResolver.openInputStream(mCurrentPhotoUri!!).use { BitmapFactory.decodeStream(it) }
                val compressedBitmap = getOrientedCompressedBitmap(selectedImage)
                val byteArrayOutputStream = ByteArrayOutputStream()
                compressedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream)
                encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT)
            }
            // The response arrives asynchronously. The dialog is hidden first, so it closes
            // whether or not isErrorResponse reports an error.
            curioApi!!.updateProfile(user, birthDateEdit!!.text.toString(), newPass, encodedImage,null, Response.Listener<JSONObject> { response ->
                try {
                    hideLoadingDialog()

                    if (isErrorResponse(applicationContext, response)) {
                        return@Listener
                    }
                    Toast.makeText(this@EditProfileActivity, "Alteração de perfil realizada com sucesso! aguarde...", Toast.LENGTH_LONG).show()
                    // The current user is reloaded from the saved document before the profile shows it again.
                    updateUserAndLoginSession(Runnable {
                        val intent = Intent()
                        setResult(Activity.RESULT_OK, intent)
                        finish()
                    })
                } catch (ex: Exception) {
                    Log.e(LOGTAG, ex.message)
                }
            })
        } catch (ex: Exception) {
            Log.e(LOGTAG, ex.message)
            hideLoadingDialog()
            Toast.makeText(this, "Não foi possível salvar o perfil.", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * An empty phone field passes and leaves user.phone as it was. Otherwise the unmasked number
     * must be exactly 11 characters long and is then stored unmasked in user.phone. Any other
     * length shows the message, hides the dialog and returns false.
     */
    private fun validatePhoneNumber(): Boolean {
        if (!TextUtils.isEmpty(phoneEdit!!.text.toString())) {
            val phoneNum = Util.removeMaskFromPhone(phoneEdit!!.text.toString())
            if (phoneNum!!.length != 11) {
                Toast.makeText(this, getString(R.string.VALIDATE_PHONE_MESSAGE), Toast.LENGTH_LONG).show()
                hideLoadingDialog()
                phoneEdit!!.requestFocus()
                return false
            }
            user!!.phone = phoneNum
        }
        return true
    }

    /**
     * Rejects an empty name; only on success is the name copied into user.
     */
    private fun validateName(): Boolean {
        if (TextUtils.isEmpty(nameEdit!!.text.toString())) {
            Toast.makeText(this, getString(R.string.VALIDATE_NAME_MESSAGE), Toast.LENGTH_LONG).show()
            hideLoadingDialog()
            nameEdit!!.requestFocus()
            return false
        }
        user!!.name = nameEdit!!.text.toString()
        return true
    }

    /**
     * Requests a camera capture into a timestamped file at the external storage root through a
     * file URI kept in imageUri.
     */
    private fun takePhoto() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        imageUri = Uri.fromFile(File(Environment.getExternalStorageDirectory(), "fname_" + System.currentTimeMillis() + ".jpg"))
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)
        startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
    }

    /**
     * Launches the camera only when some app handles ACTION_IMAGE_CAPTURE and the target file
     * could be created.
     */
    private fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File: no earlier photo's file is reused
                photoFile = null
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera app writes the photo through this content URI. Its authority string
                // must match a FileProvider declared for the app, or getUriForFile throws.
                val photoURI = FileProvider.getUriForFile(this,
                        "com.nordedex.curio",
                        photoFile!!)
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO)
            }
        }
    }

    /**
     * Creates an empty file in the app's external Pictures folder. It is named from the current
     * time plus the random part createTempFile adds, so two calls in the same second still get
     * different files.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(imageFileName, ".jpg", storageDir)

        return image
    }

    /**
     * Resumes the action stored in userChoosenTask once READ_EXTERNAL_STORAGE is granted. A denial
     * or any other request code does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE ->
                // If request is cancelled, the result arrays are empty.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (userChoosenTask == "Tirar Foto") {
                        dispatchTakePictureIntent()
                    } else if (userChoosenTask == "Escolher da Galeria") {
                        galleryIntent()
                    }
                }
        }
    }

    /**
     * The permission is checked before the item is examined. When it is missing, checkPermission
     * starts the request and returns false, so the choice is only stored and carried on in
     * onRequestPermissionsResult.
     */
    private fun selectImage() {
        val items = arrayOf<CharSequence>("Tirar Foto", "Escolher da Galeria", "Cancelar")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Adicionar Imagem")
        builder.setItems(items) { dialog, item ->
            val permitido = checkPermission(this)
            if (items[item] == "Tirar Foto") {
                userChoosenTask = "Tirar Foto"
                if (permitido) {
                    dispatchTakePictureIntent()
                }
            } else if (items[item] == "Escolher da Galeria") {
                userChoosenTask = "Escolher da Galeria"
                if (permitido) {
                    galleryIntent()
                }
            } else if (items[item] == "Cancelar") {
                dialog.dismiss()
            }
        }
        builder.show()
    }

    /**
     * Lets the user pick any image through ACTION_GET_CONTENT in a chooser; the result comes back
     * under SELECT_FILE.
     */
    private fun galleryIntent() {
        val intent = Intent()
                .setType("image/*")
                .setAction(Intent.ACTION_GET_CONTENT)

        startActivityForResult(Intent.createChooser(intent, "Select File"), SELECT_FILE)
    }

    /**
     * Starts a plain camera capture with no output file, under REQUEST_CAMERA.
     */
    private fun cameraIntent() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        startActivityForResult(intent, REQUEST_CAMERA)
    }

    /**
     * Previews a newly chosen photo. It reads the EXIF orientation from the file behind
     * mCurrentPhotoUri and stores the matching rotation in matrix, which is used here and again in
     * saveAccount. For example, ORIENTATION_ROTATE_180 gives 180 degrees, while a flipped or
     * unknown value gives 0. Any error is printed and the preview stays unchanged.
     */
    private fun setProfileImage(bm: Bitmap) {
        try {
            contentResolver.notifyChange(mCurrentPhotoUri!!, null)

            val photoFile = getRealPathFromURI(mCurrentPhotoUri!!)
            // Without a file path, as from providers that have no DATA column, the photo is shown
            // unrotated.
            val exif = photoFile?.let { ExifInterface(it) }
            val orientation = exif?.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL) ?: ExifInterface.ORIENTATION_NORMAL

            val rotationAngle = when (orientation) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }

            Log.v(LOGTAG, "Exif orientation: $orientation")

            matrix = Matrix()
            matrix!!.postRotate(rotationAngle.toFloat())

            val compressedBitmap = getOrientedCompressedBitmap(bm)

            profileImage!!.setImageBitmap(compressedBitmap)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Returns a square whose side is the shorter scaled side, rotated by matrix. For a 4000x3000
     * photo, ratio = 3000 / 240 = 12.5, so it scales to 320x240; diff = 80, so the crop starts at
     * x = 40 and is 240x240. A smaller image is enlarged the same way: 120x200 gives ratio 0.5,
     * scales to 240x400 and is cropped from y = 80.
     */
    private fun getOrientedCompressedBitmap(bm: Bitmap): Bitmap {
        // original measurements
        val origWidth = bm.width
        val origHeight = bm.height
        Log.d(LOGTAG, "Original Width = $origWidth")
        Log.d(LOGTAG, "Original Height = $origHeight")

        // scale so that the shorter side becomes 240 px
        val ratio = Math.min(origWidth, origHeight) / 240.0
        val destWidth = (origWidth / ratio).toInt()
        val destHeight = (origHeight / ratio).toInt()
        Log.d(LOGTAG, "Modified Width = $destWidth")
        Log.d(LOGTAG, "Modified Height = $destHeight")
        // we create an scaled bitmap so it reduces the image, not just trim it
        val scaledBitmap = Bitmap.createScaledBitmap(bm, destWidth, destHeight, true)
        var startWidth = 0
        var startHeight = 0
        // crop the longer side to a centered square, applying the rotation matrix
        val croppedBitmap: Bitmap
        if (destWidth > destHeight) {
            val diff = destWidth - destHeight
            startWidth = diff / 2
            croppedBitmap = Bitmap.createBitmap(scaledBitmap, startWidth, 0, scaledBitmap.width - diff, scaledBitmap.height, matrix, true)
        } else {
            val diff = destHeight - destWidth
            startHeight = diff / 2
            croppedBitmap = Bitmap.createBitmap(scaledBitmap, 0, startHeight, scaledBitmap.width, scaledBitmap.height - diff, matrix, true)
        }

        Log.d(LOGTAG, "Scaled X = $startWidth")
        Log.d(LOGTAG, "Scaled Y = $startHeight")
        Log.d(LOGTAG, "Scaled Width = " + croppedBitmap.width)
        Log.d(LOGTAG, "Scaled Height = " + croppedBitmap.height)

        return croppedBitmap
    }

    private fun getRealPathFromURI(contentURI: Uri): String? {
        val result: String?
        val cursor = contentResolver.query(contentURI, null, null, null, null)
        if (cursor == null) { // no provider row, fall back to the URI path
            result = contentURI.path
        } else {
            // Reads the DATA column of the first row, which ExifInterface needs as a file path; null
            // when the provider has no such column or no row.
            val idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA)
            result = if (cursor.moveToFirst() && idx >= 0) cursor.getString(idx) else null
            cursor.close()
        }
        return result
    }

    /**
     * Only RESULT_OK results are routed on, so a gallery pick that was cancelled leaves
     * mCurrentPhotoUri and the preview as they were.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == SELECT_FILE) {
                onSelectFromGalleryResult(data)
            } else if (requestCode == REQUEST_TAKE_PHOTO) {
                onCaptureImageResult()
            }
        }
    }

    /**
     * Builds the URI from photoFile, which dispatchTakePictureIntent set before the camera
     * started, and decodes the full photo for the preview. Only IOException is caught here.
     */
    private fun onCaptureImageResult() {
        try {
            // Only a taken photo replaces the one to upload; a cancelled camera leaves it as it was.
            mCurrentPhotoUri = Uri.fromFile(photoFile)
            val bm = MediaStore.Images.Media.getBitmap(applicationContext.contentResolver, mCurrentPhotoUri)
            setProfileImage(bm)
        } catch (e: IOException) {
            e.printStackTrace()
        }

    }

    /**
     * Takes the picked image's URI from the result intent, decodes it and previews it. A null
     * intent is ignored, and any failure is printed.
     */
    private fun onSelectFromGalleryResult(data: Intent?) {
        var bm: Bitmap? = null
        if (data != null) {
            try {
                mCurrentPhotoUri = data.data
                val imageStream = contentResolver.openInputStream(mCurrentPhotoUri!!)
                bm = BitmapFactory.decodeStream(imageStream)
                imageStream!!.close()
                setProfileImage(bm!!)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }

    companion object {
        private val LOGTAG = EditProfileActivity::class.java.simpleName

        /**
         * Request code of the camera launched by dispatchTakePictureIntent; onActivityResult sends
         * it to onCaptureImageResult.
         */
        internal val REQUEST_TAKE_PHOTO = 0
        var MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 123
        internal var REQUEST_IMAGE_CAPTURE = 1
        internal val CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 0
        /**
         * Returns true when READ_EXTERNAL_STORAGE is already granted, or on devices below API 23,
         * where permissions are granted at install. Otherwise it asks for the permission, first
         * through an explanatory dialog when the system advises a rationale, and returns false.
         * The answer arrives in onRequestPermissionsResult under
         * MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE. The context must be an Activity for the
         * request.
         */
        fun checkPermission(context: Context): Boolean {
            val currentAPIVersion = Build.VERSION.SDK_INT

            if (currentAPIVersion >= Build.VERSION_CODES.M) {
                if (ContextCompat.checkSelfPermission(context,
                                Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(context as Activity,
                                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        val alertBuilder = AlertDialog.Builder(context)
                        alertBuilder.setCancelable(true)
                        alertBuilder.setTitle("Permissão necessário")
                        alertBuilder.setMessage("É necessário permissão para armazenamento externo")
                        alertBuilder.setPositiveButton(android.R.string.yes) { dialog, which ->
                            ActivityCompat.requestPermissions(context as Activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
                        }
                        val alert = alertBuilder.create()
                        alert.show()
                    } else {
                        ActivityCompat.requestPermissions(context, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE)
                    }
                    return false
                } else {
                    return true
                }
            } else {
                return true
            }
        }
    }
}
