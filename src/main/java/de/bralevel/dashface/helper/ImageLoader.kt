package de.bralevel.dashface.helper

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView

import de.bralevel.dashface.DashfaceApplication
import de.bralevel.dashface.R
import de.bralevel.dashface.features.configuration.ConfigurationFile
import de.bralevel.dashface.features.offlineFiles.OfflineFileHelper
import de.bralevel.dashface.features.theming.ThemeHelper
import de.bralevel.dashface.models.MetaViewModel
import de.bralevel.dashface.network.WebServiceHandler

import java.io.ByteArrayInputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * A helper which loads a Drawable from a MetaViewModel object into an ImageView.
 */
class ImageLoader {
    /**
     * Loads a Drawable into an ImageView
     *
     * @param imageView ImageView which the drawable will be loaded into
     * @param metaViewModel MetaViewModel which provides the image url and reference id
     */
    fun loadImageIntoView(imageView: ImageView, metaViewModel: MetaViewModel) {
        // Only the network request leaves the main thread. When no drawable is found the view
        // keeps its current image and visibility.
        CoroutineScope(Dispatchers.Main).launch (Dispatchers.Main) {
            // returnDefault is always true here, so an empty download shows the settings icon.
            val drawable = getImage(metaViewModel.tabBarImageUrl(), metaViewModel.metaViewId, true)
            if (drawable != null) {
                imageView.post {
                    imageView.setImageDrawable(drawable)
                    imageView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Loads a Drawable into an ImageView
     *
     * @param imageView ImageView which the Drawable will be loaded into
     * @param _imageUrl Url from which the Drawable will be loaded
     * @param referenceId Id from which the cached icon filename is built
     * @param returnDefault Whether a default Drawable should be returned, if the image has not been found
     */
    fun loadImageIntoView(imageView: ImageView, _imageUrl: String?, referenceId: String?, returnDefault: Boolean) {
        CoroutineScope(Dispatchers.Main).launch (Dispatchers.Main) {
            val drawable = getImage(_imageUrl, referenceId, returnDefault)
            if (drawable != null) {
                imageView.post {
                    imageView.setImageDrawable(drawable)
                    imageView.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Returns the Drawable to the given arguments synchronously
     *
     * @param _imageUrl Url from which the Drawable will be loaded
     * @param referenceId Id from which the cached icon filename is built
     * @param returnDefault Whether a default Drawable should be returned, if the image has not been found
     * @return Drawable to the given arguments
     */
    fun getImageSync(_imageUrl: String?, referenceId: String?, returnDefault: Boolean): Drawable? {
        // runBlocking holds the calling thread until the whole load, including any download, has
        // finished, so a call from the main thread freezes the UI for that time.
        return runBlocking {
            return@runBlocking getImage(_imageUrl, referenceId, returnDefault)
        }
    }

    /**
     * Returns the Drawable to the given arguments
     *
     * @param _imageUrl Url from which the Drawable will be loaded
     * @param referenceId Id from which the cached icon filename is built
     * @param returnDefault Whether a default Drawable should be returned, if the image has not been found
     * @return Drawable to the given arguments
     */
    suspend fun getImage(_imageUrl: String?, referenceId: String?, returnDefault: Boolean): Drawable? {
        // The theme placeholder is replaced first so the offline check and the download both see
        // the final URL.
        val imageUrl = ThemeHelper.replaceThemePlaceholder(_imageUrl)
        val isOfflineFileReference = OfflineFileHelper.isOfflineFileReference(imageUrl)
        // Downloaded images are cached as "icon_<referenceId>.png", e.g. referenceId "42" gives
        // "icon_42.png"; a null referenceId formats as "icon_null.png". Offline references use
        // their own file path instead.
        val imageFilename = if (!isOfflineFileReference) String.format("icon_%s.png", referenceId) else OfflineFileHelper.getOfflineFilePath(imageUrl)

        val imageFile = ConfigurationFile.getFileAsync(imageFilename)
        val res = DashfaceApplication.getInstance().resources

        // A cached file always wins over the URL; the target density makes the bitmap scale to the
        // current screen.
        if (imageFile != null) {
            val bitmapDrawable = BitmapDrawable(res, ByteArrayInputStream(imageFile.fileContent));
            bitmapDrawable.setTargetDensity(res.displayMetrics);
            return bitmapDrawable
        } else if (isOfflineFileReference || imageUrl == null || imageUrl == "") {
            return null
        } else {
            return withContext(Dispatchers.IO) {
                val wsh = WebServiceHandler(WebServiceHandler.RequestMethod.GET, imageUrl)
                wsh.load(null)

                val responseData = wsh.responseData
                if (responseData != null && responseData.isNotEmpty()) {
                    try {
                        // A failed save is only logged and the image is still returned; the next
                        // call will download it again.
                        ConfigurationFile.saveFile(imageFilename, responseData)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val bitmapDrawable = BitmapDrawable(res, ByteArrayInputStream(responseData))

                    return@withContext bitmapDrawable
                }
                else if (returnDefault)
                    return@withContext res.getDrawable(R.drawable.ic_settings) as BitmapDrawable
                else
                    return@withContext null
            }
        }
    }
}
