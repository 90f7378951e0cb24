/*
 * Shows images in ImageViews through the Universal Image Loader singleton, which the constructor
 * configures with a disk cache in the app cache directory. getImage maps the given string to a URI
 * that the loader can fetch, falling back to the no_photo drawable, and builds fresh display
 * options on each call. getClientPhoto looks up a client's photo row in the local database and
 * passes the matching file path to getImage.
 */
package ru.talderen.stylist.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.net.URI;

import ru.talderen.stylist.DatabaseManager;
import ru.talderen.stylist.R;

public class HelperPhotos {
    Context parent_context;
    ImageLoaderConfiguration config;
    DisplayImageOptions options;
    private ImageLoader imageLoader;
    /**
     * Read on each getImage call; when true the view is cleared before the new image loads.
     */
    public boolean resetImage = true;

    /**
     * Each instance configures the process-wide ImageLoader singleton rather than a private
     * loader.
     */
    public HelperPhotos(Context context) {
        parent_context = context;
        imageLoader = ImageLoader.getInstance();
        File cacheDir = StorageUtils.getCacheDirectory(parent_context);
       // Three loader threads below normal priority, processed FIFO, a memory cache of 13% of the
       // app's memory, and at most 100 disk-cached files with hashed names.
       config = new ImageLoaderConfiguration.Builder(parent_context)
                .threadPoolSize(3)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .memoryCacheSizePercentage(13)
                .diskCache(new UnlimitedDiskCache(cacheDir))
                .diskCacheFileCount(100)
                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                .imageDownloader(new BaseImageDownloader(parent_context))
                .imageDecoder(new BaseImageDecoder(true))
                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
                .build();

        imageLoader.init(config);
    }

    public void getImage(String image, ImageView imageView) {
        String uri = image;

        // a local file that no longer exists falls back to the placeholder drawable
        if (image.contains("file")) {
            // The string must be an absolute file: URI, or URI.create or the File constructor
            // throws.
            File file = new File(URI.create(image));
            uri = "drawable://" + R.drawable.no_photo;

            if (file.exists()) {
                uri = image;
            }
        }

        // A string containing "empty" shows the placeholder even when it also contains "file" and
        // that file exists.
        if (image.contains("empty")) {
            uri = "drawable://" + R.drawable.no_photo;
        }
        // Built on each call so that the current resetImage value applies; missing or failed
        // images show no_photo and appear with a 150 ms fade.
        options = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.no_photo)
                .showImageOnFail(R.drawable.no_photo)
                .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                .resetViewBeforeLoading(resetImage)
                .displayer(new FadeInBitmapDisplayer(150))
                .cacheInMemory(true)
                .build();

        imageLoader.displayImage(uri, imageView, options);
    }

    public void getClientPhoto(long id, ImageView imageView) {
        SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
        // Non-deleted client photos for this id, main photo first and then the lowest _id.
        Cursor cursor = db.query("photos", null, "del = 0 AND target_type='client' AND target_id = " + id, null, null, null, "is_main DESC,_id ASC");

        // Stays 0 when the client has no photo, giving photo_clients/0.jpg, which shows the
        // placeholder unless a file with that name exists.
        int photoID = 0;
        if (cursor.moveToFirst()) {
            photoID = cursor.getInt(cursor.getColumnIndex("_id"));
        }
        cursor.close();
        DatabaseManager.getInstance().closeDatabase();

        getImage("file://" + parent_context.getFilesDir().getAbsolutePath() + "/photo_clients/" + photoID + ".jpg", imageView);
    }
}
