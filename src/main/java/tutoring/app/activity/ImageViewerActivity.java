/*
 * Opens a full-screen viewer for the image address passed in the intent extra "src", loads it with
 * Universal Image Loader and closes when the image is tapped.
 */
package tutoring.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import tutoring.app.R;
import tutoring.app.common.Consts;

/**
 * Shows one image full screen; a tap closes it.
 */
public class ImageViewerActivity extends Activity {

    public static void open(Context context, String src) {
        context.startActivity(new Intent(context, ImageViewerActivity.class).putExtra("src", src));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);
        ImageView image = (ImageView) findViewById(R.id.imgViewer);
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageLoader loader = ImageLoader.getInstance();
        // The loader is a process-wide singleton that must be initialized before displayImage; the
        // check keeps any configuration set up elsewhere and uses the default one only when none
        // exists yet.
        if (!loader.isInited()) loader.init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        loader.displayImage(getIntent().getStringExtra("src"), image, Consts.DISPLAY_IMAGE_OPTIONS);
    }
}
