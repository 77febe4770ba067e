package de.bralevel.dashface;

import static de.bralevel.dashface.RecordsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import de.bralevel.dashface.dialogs.ImageCropDialog;
import de.bralevel.dashface.views.rows.ImageDetailRow;

/** Image editing with the hosts' results: a picture from the documents host and one from the camera app. A class
 *  of its own, because the FileProvider keeps its paths in a static cache for the whole JVM. */
@RunWith(RobolectricTestRunner.class)
public class ImageEditTest {

    /** A photo as the host would write it: a JPEG of one colour. */
    static void jpeg(File file, int colour) throws Exception {
        Bitmap b = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    @Test
    public void imageFromGalleryAndCamera() throws Exception {
        RootViewActivity root = AppDriver.behindLicenceCheck("anna", "Anna#2024");
        open(root, "Bergmann KG");
        menu(root, android.R.id.edit);
        ImageDetailRow logo = views(root, ImageDetailRow.class).get(0);
        String before = logo.getBase64StringFromImage();
        logo.performClick();
        AppDriver.settle(300);
        ShadowActivity.IntentForResult asked = shadowOf(root).peekNextStartedActivityForResult();
        Activity edit = AppDriver.start(shadowOf(root).getNextStartedActivityForResult().intent);
        // gallery: the documents host hands back a picked JPEG; it waits in the crop dialog, OK puts it on the canvas
        File picked = new File(edit.getCacheDir(), "picked.jpg");
        jpeg(picked, Color.RED);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_gallery));
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        Uri pickedUri = androidx.core.content.FileProvider.getUriForFile(edit, edit.getString(R.string.contentAuthorityFileProvider), picked);
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(pickedUri));
        grantAsked(edit);
        AlertDialog crop = dialog();
        assertTrue(crop instanceof ImageCropDialog);
        crop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(300);
        // camera: the host's camera app writes its photo behind the app's FileProvider URI and returns OK
        ComponentName cam = new ComponentName("host.camera", "host.camera.Capture");
        shadowOf(edit.getPackageManager()).addActivityIfNotPresent(cam);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(edit.getPackageManager()).addIntentFilterForActivity(cam, capture);
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_camera));
        grantAsked(edit);
        ShadowActivity.IntentForResult shot = shadowOf(edit).getNextStartedActivityForResult();
        while (!MediaStore.ACTION_IMAGE_CAPTURE.equals(shot.intent.getAction())) shot = shadowOf(edit).getNextStartedActivityForResult(); // past the prompt
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(edit.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES), out.getLastPathSegment()), Color.BLUE);
        shadowOf(edit).receiveResult(shot.intent, Activity.RESULT_OK, null);
        grantAsked(edit);
        assertNotSame(crop, dialog());
        assertTrue(dialog() instanceof ImageCropDialog);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppDriver.settle(300);
        // saved: the photo comes back to the record's row
        edit.onOptionsItemSelected(new RoboMenuItem(R.id.menu_save));
        assertTrue(edit.isFinishing());
        shadowOf(root).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        AppDriver.settle(500);
        assertNotEquals(before, logo.getBase64StringFromImage());
    }
}
