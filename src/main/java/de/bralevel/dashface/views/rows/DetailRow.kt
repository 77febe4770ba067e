package de.bralevel.dashface.views.rows

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.enums.UITableViewCellAccessoryType
import de.bralevel.dashface.helper.ImageLoader
import de.bralevel.dashface.helper.Util
import de.bralevel.dashface.views.ImageZoomDialogView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Base class for all detail row view implementations.
 */
abstract class DetailRow : LinearLayout(DashfaceApplication.getInstance()) {

    var rowId = ""
    var isRequired = false
    /** if inflation should occur in Async thread (true) or UI thread (false) */
    @JvmField
    var mInflateAsync = false
    /** if row is invisible (from scripting) */
    private var mIsInvisibleFromScripting = false

    private var mBackgroundColor: String? = null
    @JvmField
    var mTextColor: String? = null

    /**
     * accessory (arrow) type; the value is stored, the base row always reports NONE
     */
    open var accessoryType: UITableViewCellAccessoryType? = null
        get() {return UITableViewCellAccessoryType.NONE}

    @JvmField
    var mSelectionCheckBox: CheckBox? = null

    @JvmField
    var mIcon1: ImageView? = null
    @JvmField
    var mIcon2: ImageView? = null

    @JvmField
    var mRowActionIcon: ImageView? = null

    /**
     * abstract method for implementations to init the row
     * @param attributes
     */
    abstract fun init(attributes: Map<String, Any>)

    fun IsInvisibleFromScripting(): Boolean {
        return mIsInvisibleFromScripting
    }

    fun setIsInvisibleFromScripting(mIsInvisibleFromScripting: Boolean) {
        this.mIsInvisibleFromScripting = mIsInvisibleFromScripting
    }

    override fun setBackgroundColor(color: Int) {
        // A color of 0 drops the stored hex string, so the backgroundColor getter then returns
        // null.
        if (color == 0) {
            mBackgroundColor = null// resets the stored hex color
        }
        super.setBackgroundColor(color)
    }

    /**
     * Explicitly set background color as hex string. The string is kept.
     */
    var backgroundColor: String?
        get() = mBackgroundColor
        set(backgroundColor) {
            mBackgroundColor = backgroundColor
            // The string is stored before the color is applied. If it converts to 0, the
            // setBackgroundColor override clears it again.
            setBackgroundColor(Util.colorFromHexColor(backgroundColor))
        }

    /**
     * if row is visible during editing default to True
     * can be overwritten by row implementations if they do not want to support editing
     * @param editing
     * @return
     */
    open fun isVisibleDuringEditing(editing: Boolean): Boolean {
        return true
    }

    /**
     * is called by table if edit mode is selected
     * overriden by subclasses
     * @param editing
     */
    open fun setEditing(editing: Boolean){}

    /**
     * sets the edit mode style, overridden by subclasses
     * @param editing
     */
    open fun setEditingStyle(editing: Boolean){}

    /**
     * common method for rows to set checkbox for setEditing()
     * @return true/false
     */
    val isSelectionCheckboxChecked: Boolean
        get() = mSelectionCheckBox != null && mSelectionCheckBox!!.isChecked

    /**
     * common method to set checkbox for setEditing()
     */
    fun setSelectionCheckboxChecked(checked: Boolean) {
        // Rows without a selection checkbox ignore this call.
        if (mSelectionCheckBox != null) {
            mSelectionCheckBox!!.isChecked = checked
        }
    }

    companion object {

        private var rowClassMap = HashMap<String, Class<*>>()

        init {
            rowClassMap["UsisTextDetailRow"] = TextDetailRow::class.java
            rowClassMap["TextDetailRow"] = TextDetailRow::class.java
            rowClassMap["UsisBinaryDetailRow"] = BinaryDetailRow::class.java
            rowClassMap["BinaryDetailRow"] = BinaryDetailRow::class.java
            rowClassMap["UsisHtmlDetailRow"] = HtmlDetailRow::class.java
            rowClassMap["HtmlDetailRow"] = HtmlDetailRow::class.java
            rowClassMap["UsisImageDetailRow"] = ImageDetailRow::class.java
            rowClassMap["ImageDetailRow"] = ImageDetailRow::class.java
            rowClassMap["UsisMultiColumnRow"] = MultiColumnRow::class.java
            rowClassMap["MultiColumnRow"] = MultiColumnRow::class.java
            rowClassMap["UsisReferenceDetailRow"] = ReferenceDetailRow::class.java
            rowClassMap["ReferenceDetailRow"] = ReferenceDetailRow::class.java
            rowClassMap["UsisSwitchDetailRow"] = SwitchDetailRow::class.java
            rowClassMap["SwitchDetailRow"] = SwitchDetailRow::class.java
        }

        @JvmStatic fun getRowClassMap(): HashMap<String, Class<*>> {
            return rowClassMap
        }

        /**
         * return the instance of a DetailRow subclass
         *
         * @param rowClassName
         * @return
         */
        @JvmStatic
        fun getInstance(rowClassName: String): DetailRow? {
            var detailRow: DetailRow? = null

            try {
                // Names not in the map return null without an exception. Each row type is
                // registered under both its "Usis"-prefixed and its plain name, and both give the
                // same class.
                val rowClass: Class<*> = rowClassMap[rowClassName] ?: return null
                // Needs a public no-arg constructor. If construction or the cast fails, the
                // exception is printed and null is returned.
                detailRow = rowClass.newInstance() as DetailRow

            } catch (e: Exception) {
                e.printStackTrace()
            }

            return detailRow
        }
    }

    /**
     * load the icon from the given url into the icon view
     * @param iconUrl
     */
    fun loadIcon(iconUrl: String) {
        // Rows without a view of id android.R.id.icon1 skip icon loading silently.
        var iconView = findViewById<ImageView>(android.R.id.icon1)
        if (iconView == null) {
            return
        }

        // cache key derived from the icon url
        var key = ""
        try {
            // Equal urls always give the same key, so the loader can reuse a cached image.
            key = iconUrl.hashCode().toString() + ""
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // A click opens the zoom dialog for the same url that was loaded into the icon.
        iconView.setOnClickListener { v ->
            // dialog to display image zoom in on click
            var imageZoomDialogFragment = ImageZoomDialogView(iconUrl);
            imageZoomDialogFragment.show(DashfaceApplication.getInstance().getRootActivity().supportFragmentManager, "zoom")
        }

        var imageLoader = ImageLoader()
        imageLoader.loadImageIntoView(iconView, iconUrl, key, false)
    }

    /**
     * render bitmap into image view (for binary fields)
     * @param iconBytes
     */
    fun loadIcon(iconBytes: ByteArray) {
        val iconView = findViewById<ImageView>(android.R.id.icon1)
        if (iconView == null) {
            return
        }

        // The row only needs a view with id android.R.id.icon1; the checked iconView is captured
        // for the later main-thread update.
        CoroutineScope(Dispatchers.IO).launch {
            var iconBitmap: Bitmap? = null
            // create a bitmap from byte array

            val bmOptions = BitmapFactory.Options()
            bmOptions.inTempStorage = ByteArray(16 * 1024)
            bmOptions.inPurgeable = true
            iconBitmap = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.size, bmOptions)

            // Bytes that cannot be decoded leave the icon view unchanged and still in its previous
            // visibility.
            if (iconBitmap == null) {
                return@launch
            }

            // scale down to a width of 150
            if (iconBitmap.getWidth() > 150) {
                // Keeps the aspect ratio at a width of 150; the height is truncated to an int, so
                // a 600x400 bitmap becomes 150x100 and a 400x301 one becomes 150x112.
                var scaledIconBitmap = Bitmap.createScaledBitmap(iconBitmap, 150, (iconBitmap.getHeight() * (150.0 / iconBitmap.getWidth())).toInt(), true)
                iconBitmap = scaledIconBitmap
            }

            val myBitmap = iconBitmap
            // Decoding and scaling run on the IO dispatcher; the ImageView is only touched back on
            // the main thread.
            withContext(Dispatchers.Main) {
                iconView.setImageBitmap(myBitmap)
                iconView.visibility = View.VISIBLE
            }
        }


    }

    /**
     * lets the row blink by fading it in and out
     */
    fun startBlinkAnimation() {
        // Each fade runs 250 ms and repeats 7 times, so it plays 8 times in all.
        val animationIn = AlphaAnimation(0f, 1f).apply {
            interpolator = DecelerateInterpolator()
            duration = 250
            repeatCount = 7
            repeatMode = Animation.RESTART
        }

        val animationOut = AlphaAnimation(1f, 0f).apply {
            interpolator = AccelerateInterpolator()
            startOffset = 250
            duration = 250
            repeatCount = 7
            repeatMode = Animation.RESTART
        }

        // Passing false keeps each fade's own interpolator instead of sharing one across the set.
        val animation = AnimationSet(false).apply {
            addAnimation(animationIn)
            addAnimation(animationOut)
        }

        setAnimation(animation)
        startAnimation(animation)
    }

    /**
     * option to load async (or UI thread)
     * @param inflateAsync
     */
    fun setInflateAsync(inflateAsync: Boolean){
        mInflateAsync = inflateAsync
    }

}
