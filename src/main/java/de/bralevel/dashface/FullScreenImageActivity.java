package de.bralevel.dashface;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;

import de.bralevel.dashface.helper.Base64;

import java.io.IOException;

/**
 * Shows the image of an image row on the whole screen. The image comes as Base64 through the
 * application's image transfer string, not through the intent. A tap closes the view.
 */
public class FullScreenImageActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> finish());
        setContentView(imageView);

        String imageString = DashfaceApplication.getInstance().getImageTransferString();
        if (imageString != null) {
            try {
                byte[] imageBytes = Base64.decode(imageString);
                imageView.setImageBitmap(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
