/*
 * Lets the user load, crop, draw on and save one image for a caller that passes a canvas size in
 * the intent extras and the current image as a Base64 string held in the application singleton. An
 * image can come from a document picker, the in-app camera screen or the system camera app. Each
 * source URI goes through loadImageFromUri into an ImageCropDialog, and the crop callback
 * showCroppedImage pushes the result onto the PaintView stack and sets it as the view background.
 * Saving renders the view back to Base64 in the same application field. The fields hasImage,
 * paintView.canUndo and the stack size decide which menu items are enabled, so each change to them
 * is followed by invalidateOptionsMenu.
 */
package de.bralevel.dashface

import android.Manifest
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.util.Base64
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface

import de.bralevel.dashface.dialogs.ColorPickerDialog
import de.bralevel.dashface.dialogs.ImageCropDialog
import de.bralevel.dashface.dialogs.SeekBarPickerDialog
import de.bralevel.dashface.features.AppPermissions.AppPermission
import de.bralevel.dashface.features.camera.CameraActivity
import de.bralevel.dashface.helper.Theme
import de.bralevel.dashface.helper.ZoomLayout
import de.bralevel.dashface.views.PaintView
import de.bralevel.dashface.views.rows.ImageDetailRow

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date

class ImageEditActivity : BaseActivity() {

    companion object {
        const val EDIT_DEFAULT = "ImageEditActivity.EDIT_DEFAULT"
        const val IMAGE_WIDTH = "ImageEditActivity.IMAGE_WIDTH"
        const val IMAGE_HEIGHT = "ImageEditActivity.IMAGE_HEIGHT"

        /**
         * Resolves a URI to a file system path by its scheme and document authority, or returns
         * null if no branch matches. For external storage documents, an id such as
         * "primary:DCIM/a.jpg" splits into type "primary" and the relative path, which is appended
         * to the external storage root. Ids with any other type fall through to null. For media
         * documents, an id such as "image:42" picks the images table and selects row "42".
         * Download ids must parse as Long, or toLong throws NumberFormatException.
         */
        private fun getPath(context: Context, uri: Uri): String? {
            if (DocumentsContract.isDocumentUri(
                    context,
                    uri
                )
            ) {
                if (isExternalStorageDocument(uri)) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":").toTypedArray()
                    val type = split[0]
                    if ("primary".equals(type, ignoreCase = true)) {
                        return Environment.getExternalStorageDirectory()
                            .toString() + "/" + split[1]
                    }
                } else if (isDownloadsDocument(uri)) {
                    val id = DocumentsContract.getDocumentId(uri)
                    val contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"),
                        id.toLong()
                    )
                    return getDataColumn(context, contentUri, null, null)
                } else if (isMediaDocument(uri)) {
                    val docId = DocumentsContract.getDocumentId(uri)
                    val split = docId.split(":").toTypedArray()
                    val type = split[0]
                    var contentUri: Uri? = null
                    when (type) {
                        "image" -> contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        "video" -> contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        "audio" -> contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    }
                    val selection = "_id=?"
                    val selectionArgs = arrayOf(
                        split[1]
                    )
                    return getDataColumn(context, contentUri, selection, selectionArgs)
                }
            } else if ("content".equals(uri.scheme, ignoreCase = true)) {

                return if (isGooglePhotosUri(uri)) uri.lastPathSegment else getDataColumn(
                    context,
                    uri,
                    null,
                    null
                )
            } else if ("file".equals(uri.scheme, ignoreCase = true)) {
                return uri.path
            }
            return null
        }

        /**
         * Returns the "_data" column of the first row matched by the query, or null when the
         * cursor is null or empty. The uri must not be null because of the !! on the query call.
         * The cursor is closed in finally, whether the method returns or throws.
         */
        private fun getDataColumn(
            context: Context,
            uri: Uri?,
            selection: String?,
            selectionArgs: Array<String>?
        ): String? {
            var cursor: Cursor? = null
            val column = "_data"
            val projection = arrayOf(
                column
            )
            try {
                cursor = context.contentResolver.query(
                    uri!!, projection, selection, selectionArgs,
                    null
                )
                if (cursor != null && cursor.moveToFirst()) {
                    val index = cursor.getColumnIndexOrThrow(column)
                    return cursor.getString(index)
                }
            } finally {
                cursor?.close()
            }
            return null
        }

        private fun isExternalStorageDocument(uri: Uri): Boolean {
            return "com.android.externalstorage.documents" == uri.authority
        }

        private fun isDownloadsDocument(uri: Uri): Boolean {
            return "com.android.providers.downloads.documents" == uri.authority
        }

        private fun isMediaDocument(uri: Uri): Boolean {
            return "com.android.providers.media.documents" == uri.authority
        }

        private fun isGooglePhotosUri(uri: Uri): Boolean {
            return "com.google.android.apps.photos.content" == uri.authority
        }
    }

    /**
     * Size of the image currently shown. It is updated after each crop or undo and sets the size
     * of the bitmap that getBase64StringFromImage renders.
     */
    private var imageWidth = 0
    private var imageHeight = 0

    /**
     * Size requested by the caller, fixed after onCreate and passed to the crop dialog as the
     * bounds for newly picked images.
     */
    private var maxImageWidth = 0
    private var maxImageHeight = 0

    private var hasImage = false

    private lateinit var paintView: PaintView
    private var currentAlpha: Int = 0
    /**
     * Kept so the color and stroke dialogs reopen with the last chosen values.
     */
    private var currentColor = -0x1000000
    private var currentWidth = 5f


    /**
     * Target file of the system camera capture. It is saved in the instance state, because the
     * result callback reads it instead of the result intent.
     */
    private var photoURI: Uri? = null
    /**
     * Set when the transferred image starts with byte 0xFF. It then makes saving use JPEG instead
     * of PNG.
     */
    private var mSourceIsJPEG = false


    private val colorChanged =
        ColorPickerDialog.OnColorSetListener { color, alpha ->
            currentColor = color
            currentAlpha = alpha
            paintView.setColor(currentColor)
            paintView.setColorAlpha(currentAlpha)
        }

    private val strokeChanged: SeekBarPickerDialog.OnStrokeChangedListener =
        SeekBarPickerDialog.OnStrokeChangedListener { _, strokeWidth ->
            currentWidth = strokeWidth
            paintView.setStrokeWidth(currentWidth)
        }

    /**
     * Launchers are registered as field initializers because registerForActivityResult must be
     * called before the activity reaches STARTED.
     */
    private val pickFromGalleryResultStart: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        if (result.resultCode == RESULT_OK) {
            val context = this
            AppPermission.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) { success ->
                if (success) {
                    if (result != null) {
                        var uri = result.data?.data

                        if (uri == null) return@requestPermission

                        // Persists the read and write grant the document picker gave for this URI,
                        // so access outlives the current activity instance.
                        context.contentResolver.takePersistableUriPermission(uri,
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION.or(Intent.FLAG_GRANT_READ_URI_PERMISSION))

                        loadImageFromUri(uri)
                    }
                }
            }
        }
    }

    /**
     * The in-app camera screen returns the image URI in the result intent's data.
     */
    private val pickFromCameraResultStart: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult? ->
        if (result?.resultCode == RESULT_OK) {
            AppPermission.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) { success ->
                if (success) {
                    if (result != null) {
                        var uri = result.data?.data
                        if (uri == null) return@requestPermission

                        loadImageFromUri(uri)
                    }
                }
            }
        }
    }

    /**
     * With EXTRA_OUTPUT the camera app writes into photoURI and returns no data URI, so the stored
     * photoURI is loaded instead.
     */
    private val pickFromSystemCameraResultStart: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult? ->
        if (result?.resultCode == RESULT_OK) {
            AppPermission.requestPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) { success ->
                if (success) {
                    photoURI?.let { loadImageFromUri(it) }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the capture target in case the activity was recreated while the camera app was
        // in front.
        photoURI = savedInstanceState?.getParcelable("ImageEditActivity.PHOTO_URI")
        var width = intent.getIntExtra(IMAGE_WIDTH, 0)
        var height = intent.getIntExtra(IMAGE_HEIGHT, 0)

        // Fall back to a default size if none was passed
        if (width == 0) width = 800
        // Example: with no extras the canvas is 800x600. With extras 400 and 0 it becomes 400x600.
        if (height == 0) height = 600

        imageWidth = width
        maxImageWidth = width
        imageHeight = height
        maxImageHeight = height

        setContentView(R.layout.image_edit)

        val layout = findViewById<RelativeLayout>(R.id.relativeLayout)

        val zoomLayout = ZoomLayout(this)
        // The PaintView is fixed to the requested size and wrapped in a ZoomLayout, which the view
        // also receives.
        paintView = PaintView(
            this, width, height,
            zoomLayout
        )
        val layoutParams = ViewGroup.LayoutParams(
            imageWidth,
            imageHeight
        )

        paintView.layoutParams = layoutParams
        zoomLayout.addView(paintView)
        val windowRect = Rect()
        window.decorView.getWindowVisibleDisplayFrame(windowRect)

        layout.addView(zoomLayout, width, height)
        // Must run after paintView exists, because it draws the transferred image as the view
        // background.
        drawBackgroundImage()


        // The caller can ask to open the camera or gallery at once. Any other value leaves the
        // editor on the existing image.
        when (intent.getSerializableExtra(EDIT_DEFAULT)) {
            ImageDetailRow.EDIT_DEFAULT.CAMERA -> pickCameraImage()
            ImageDetailRow.EDIT_DEFAULT.GALLERY -> pickGalleryImage()
            else -> {}
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("ImageEditActivity.PHOTO_URI", photoURI)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Seeds the undo stack with the current drawing the first time the window gains focus
        // while the stack is empty, so later undos have a base level.
        if (paintView.stack.isEmpty()) paintView.addCurrentDrawnToStack()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.edit_image, menu)
        return true
    }

    /**
     * Items are addressed by position in the inflated menu. Item 1 is enabled only when an image
     * is loaded and the stack holds more than one level. Items 0 and 5 follow paintView.canUndo.
     * Disabled icons are drawn at alpha 80 of 255.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {

        if (hasImage) {
            if (paintView.stack.size > 1) {
                menu.getItem(1).isEnabled = true
                menu.getItem(1).icon.alpha = 255
            } else {
                menu.getItem(1).isEnabled = false
                menu.getItem(1).icon.alpha = 80
            }
        } else {
            menu.getItem(1).isEnabled = false
            menu.getItem(1).icon.alpha = 80
        }

        if (paintView.canUndo) {
            menu.getItem(0).isEnabled = true
            menu.getItem(0).icon.alpha = 255

            menu.getItem(5).isEnabled = true
            menu.getItem(5).icon.alpha = 255
        } else {
            menu.getItem(0).isEnabled = false
            menu.getItem(0).icon.alpha = 80
            menu.getItem(5).isEnabled = false
            menu.getItem(5).icon.alpha = 80
        }

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val builder = ContextThemeWrapper(this, Theme.AlertDialogTheme())


        val result: Boolean
        when (item.itemId) {
            R.id.menu_gallery -> {
                pickGalleryImage()
                result = false
            }
            R.id.menu_camera -> {
                pickCameraImage()
                result = false
            }

            // Resets to a blank canvas: undo is turned off, the stack is started anew, strokes are
            // cleared and the background becomes a plain color.
            R.id.menu_empty -> {
                paintView.canUndo = false
                invalidateOptionsMenu()
                hasImage = false

                paintView.initalizeNewStack()
                paintView.clear()
                paintView.setBackgroundDrawable(null)
                paintView.setBackgroundColor(0xFFFFFFFF.toInt())
                result = false
            }

            // The result travels through the application singleton's imageTransferString, not the
            // result intent. RESULT_OK only signals that the caller should read it.
            R.id.menu_save -> {
                DashfaceApplication.getInstance().imageTransferString = getBase64StringFromImage()
                setResult(RESULT_OK)
                finish()
                result = false
            }
            R.id.menu_cancel -> {
                // No result is set, so the caller receives the default RESULT_CANCELED.
                finish()
                result = false
            }
            R.id.crop_image -> {
                // Captures the view, background and strokes together, through the drawing cache
                // after measuring with no size limits. The cache is copied with createBitmap
                // before it is disabled, so the crop bitmap does not depend on the cache. The
                // capture's own size is the crop bound, and no EXIF data is passed.
                paintView.isDrawingCacheEnabled = true
                paintView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )
                paintView.buildDrawingCache()
                val picToCrop = Bitmap.createBitmap(paintView.drawingCache)
                paintView.isDrawingCacheEnabled = false
                val picW = picToCrop.width
                val picH = picToCrop.height

                val cropDialog = ImageCropDialog(this, picToCrop, picW, picH, ImageCropDialog.OnImageCroppedListener { imageBitmap -> showCroppedImage(imageBitmap) }, null)
                cropDialog.setCanceledOnTouchOutside(false)
                cropDialog.show()

                result = false
            }
            R.id.image_undo -> {
                // levels is read again after removeBitmapFromStack, so index points at the level
                // that is now on top. That level becomes the background and the new image size,
                // and the Base64 transfer string is refreshed. When index reaches 0, undo is
                // turned off. An empty stack only clears strokes.
                val levels = paintView.stack
                if (levels.size > 0) {
                    paintView.removeBitmapFromStack()
                    val index = levels.size - 1
                    if (index >= 0) {
                        val sImgBit = levels[index] as Bitmap
                        imageWidth = sImgBit.width
                        imageHeight = sImgBit.height
                        paintView.clear()
                        paintView.background = BitmapDrawable(paintView.resources, sImgBit)
                        DashfaceApplication.getInstance().imageTransferString =
                            getBase64StringFromImage()
                    }
                    if (index == 0) {
                        paintView.canUndo = false
                        invalidateOptionsMenu()
                    }
                } else {
                    paintView.clear()
                    paintView.canUndo = false
                    invalidateOptionsMenu()
                }
                result = false
            }

            R.id.menu_color -> {
                val colorPickerDialog =
                    ColorPickerDialog(builder, colorChanged, currentColor, currentAlpha)
                colorPickerDialog.show()
                result = false
            }

            R.id.menu_stroke -> {
                val strokeDialog =
                    SeekBarPickerDialog(builder, "", currentWidth, strokeChanged)
                strokeDialog.show()
                result = false
            }
            else -> result = super.onOptionsItemSelected(item)
        }
        // Every handled item returns false. Unknown items go to the superclass.
        return result
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Reapplies the app's language after a configuration change, such as a locale switch.
        DashfaceApplication.getInstance().coreModel.credentials.updateLanguage()
    }

    /**
     * Opens the document picker filtered to JPEG images. Its result is handled by
     * pickFromGalleryResultStart.
     */
    private fun pickGalleryImage() {
        val imageIntent = Intent(
        Intent.ACTION_OPEN_DOCUMENT
        )

        imageIntent.addCategory(Intent.CATEGORY_OPENABLE)

        imageIntent.type = "image/jpeg"

        pickFromGalleryResultStart.launch(imageIntent)
    }

    private fun pickCameraImage() {

        // The settings decide between the system camera app and the in-app CameraActivity. Both
        // paths ask for the CAMERA permission first.
        val cameraIntegration = DashfaceApplication.getInstance().settings.selectedCameraIntegration

        if(cameraIntegration == Settings.CameraIntegration.SYSTEM_CAMERA_APP) {
            pickSystemCameraImage()
            return
        }

        AppPermission.requestPermission(this, Manifest.permission.CAMERA) { success ->
            if(success) {
                try {
                    val imageIntent = Intent()

                    imageIntent.setClass(this, CameraActivity::class.java)

                    // Exceptions from launching the camera screen are printed and otherwise
                    // ignored.
                    pickFromCameraResultStart.launch(imageIntent)
                }catch (e: Exception){e.printStackTrace()}

            }
        }
    }
    private fun pickSystemCameraImage(){
        AppPermission.requestPermission(this, Manifest.permission.CAMERA) { success ->
            if(success){
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // Ensure that there's a camera activity to handle the intent
                if (takePictureIntent.resolveActivity(packageManager) != null) {
                    // Create the File where the photo should go
                    val photoFile: File? = try {
                        createImageFile()
                    } catch (ex: IOException) {
                        // Error occurred while creating the File
                        null
                    }
                    // Continue only if the File was successfully created
                    photoFile?.also {
                        // The file is exposed through the FileProvider authority named in
                        // resources, so the camera app can write to it by content URI.
                        photoURI = FileProvider.getUriForFile(
                            this,
                            getString(R.string.contentAuthorityFileProvider),
                            it
                        )
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                        pickFromSystemCameraResultStart.launch(takePictureIntent)
                    }
                }
            }
        }
    }
    @Throws(IOException::class)
    private fun createImageFile(): File {

        // Create an image file name

        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())

        val storageDir: File = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!

        val imageFile = File.createTempFile(
            "JPEG_${timeStamp}_", /*prefix*/
            ".jpg", /* suffix */
            storageDir /* directory */
        )

        return imageFile
    }

    private fun drawBackgroundImage() {
        val b64Image = DashfaceApplication.getInstance().imageTransferString
        // A null or empty transfer string leaves the canvas empty and only refreshes the menu.
        if (b64Image != null && b64Image != "") {
            val imgAsBytes = Base64.decode(b64Image, Base64.DEFAULT)

            if(imgAsBytes.size > 0 && imgAsBytes[0] == (0xFF).toByte()) {
                // check if jPEG header ( FF D8 FF .. ) found
                mSourceIsJPEG = true
            }

            val options = BitmapFactory.Options()
            // Provides a 16 KiB scratch buffer for BitmapFactory while decoding.
            options.inTempStorage = ByteArray(16 * 1024)
            paintView.clear()
            val bitmap = BitmapFactory.decodeByteArray(
                imgAsBytes,
                0, imgAsBytes.size, options
            )

            // While nothing can be undone, the top stack entry is removed and undo stays off.
            if (!paintView.canUndo) {
                paintView.removeBitmapFromStack()
                paintView.canUndo = false
                invalidateOptionsMenu()
            }

            paintView.background = BitmapDrawable(
                DashfaceApplication.getInstance().resources,
                bitmap
            )
            // Marks the canvas as holding an image, so the menu can enable the item that depends
            // on hasImage.
            hasImage = true
            invalidateOptionsMenu()
        } else invalidateOptionsMenu()
    }

    private fun loadImageFromUri(uri: Uri) {
        var bitmap: Bitmap? = null
        // Content URIs are decoded from a resolver stream. Any other URI is decoded from the path
        // that getPath resolves. A stream failure aborts the load.
        if(uri.toString().startsWith("content")) {
            try{
                val resolver = DashfaceApplication.getInstance().contentResolver
                bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }
        } else {
            bitmap = BitmapFactory.decodeFile(getPath(this, uri))
        }

        var exif: ExifInterface? = null
        try {
            ExifInterface.BITS_PER_SAMPLE_RGB
            // A second stream is opened for EXIF because decodeStream has already consumed the
            // first one. EXIF errors are swallowed, and the crop dialog then gets null.
            exif = if (uri.toString().startsWith("content")) {
                contentResolver.openInputStream(uri)?.use { ExifInterface(it) }
            } else ExifInterface(uri.path!!)
        } catch (e: Exception) {
        }


        // The picked image is cropped within the caller's maximum size, and the dialog reports the
        // result to showCroppedImage.
        val cropDialog = ImageCropDialog(this, bitmap, maxImageWidth, maxImageHeight, ImageCropDialog.OnImageCroppedListener { imageBitmap -> showCroppedImage(imageBitmap) }, exif)
        cropDialog.setCanceledOnTouchOutside(false)
        cropDialog.show()

    }

    private fun rotateImage(source: Bitmap, angle: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(angle)
        return Bitmap.createBitmap(
            source, 0, 0, source.width, source.height,
            matrix, true
        )
    }

    /**
     * Pushes the crop onto the undo stack and clears earlier strokes. It shows the crop centered
     * as the background and updates the Base64 transfer string at once, so the application copy
     * always matches the last crop. Undo is then enabled.
     */
    private fun showCroppedImage(croppedImage: Bitmap) {
        imageWidth = croppedImage.width
        imageHeight = croppedImage.height

        paintView.addBitmapToStack(croppedImage)
        paintView.clear()
        val resources: Resources = paintView.resources
        val bitmapDrawable = BitmapDrawable(resources, croppedImage)
        bitmapDrawable.setGravity(Gravity.CENTER)

        paintView.background= bitmapDrawable

        DashfaceApplication.getInstance().imageTransferString = getBase64StringFromImage()

        hasImage = true
        paintView.canUndo = true
        paintView.postInvalidate()
        invalidateOptionsMenu()
    }

    /**
     * Renders the view into an ARGB_8888 bitmap of the current image size. The view is laid out at
     * its layout-params size first, so draw works even if it was never measured. Example: after a
     * 400x300 crop on an 800x600 view, the output is 400x300 and holds the top-left 400x300 region
     * of the view. Quality 90 applies to JPEG, and PNG ignores it. The bytes are encoded with the
     * app's own Base64 helper.
     */
    private fun getBase64StringFromImage(): String {
        val bMap = Bitmap.createBitmap(imageWidth, imageHeight, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bMap)

        val bitmapWidth = paintView.layoutParams.width
        val bitmapHeight = paintView.layoutParams.height

        paintView.layout(0, 0, bitmapWidth, bitmapHeight)
        paintView.draw(canvas)

        val baos = ByteArrayOutputStream()

        bMap.compress(if(mSourceIsJPEG) Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.PNG, 90, baos)
        return de.bralevel.dashface.helper.Base64.encodeBytes(baos.toByteArray())
    }
}
