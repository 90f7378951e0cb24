package ru.talderen.stylist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talderen.stylist.ClientsTest.*;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import ru.talderen.stylist.helpers.HelperPhotos;

/** PhotoCrop, PhotoForm, PhotoView, the ClientForm strip (AdapterPhotos) and HelperPhotos. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    /** A landscape picture. */
    static byte[] jpeg() {
        Bitmap b = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.JPEG, 100, out);
        return out.toByteArray();
    }

    static File[] files(Activity activity, String dir) {
        File[] files = new File(activity.getFilesDir(), dir).listFiles();
        return files == null ? new File[0] : files;
    }

    @Test
    public void aCameraShotIsCroppedIntoTheStripRotatedAndDeleted() throws Exception {
        main();
        ClientForm form = Robolectric.buildActivity(ClientForm.class, new Intent().putExtra("action", "add")).setup().get();
        form.findViewById(R.id.imgAddPhoto).performClick();
        idle();
        pick(R.string.make_photo);
        Intent crop = next(form);
        assertEquals("client", crop.getStringExtra("target_type"));

        // The camera is asked for, then PhotoForm takes the shot.
        PhotoCrop cropper = Robolectric.buildActivity(PhotoCrop.class, crop).setup().get();
        assertEquals(10, shadowOf(cropper).getLastRequestedPermission().requestCode);
        next(cropper);
        cropper.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent camera = next(cropper);
        PhotoForm shooter = Robolectric.buildActivity(PhotoForm.class, camera).setup().get();
        shooter.findViewById(R.id.btPhoto).performClick();
        shooter.onPictureTaken(jpeg(), null);
        assertTrue(shooter.isFinishing());
        assertTrue(new File(form.getFilesDir(), "photo_clients_temp/temp_full.jpg").exists());

        // PhotoCrop shows the shot upright and saves the framed square.
        shadowOf(cropper).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Bitmap shown = ((BitmapDrawable) ((ImageView) cropper.findViewById(R.id.imgPhoto)).getDrawable()).getBitmap();
        assertEquals(200, shown.getWidth());
        cropper.findViewById(R.id.btPhoto).performClick();
        assertTrue(cropper.isFinishing());
        File[] temp = files(form, "photo_clients_temp");
        assertEquals(1, temp.length);
        Bitmap square = BitmapFactory.decodeFile(temp[0].getPath());
        assertEquals(800, square.getWidth());
        assertEquals(800, square.getHeight());

        // In the strip with a landscape picture: the turned picture is rewritten when it closes.
        File landscape = new File(temp[0].getParentFile(), "landscape.jpg");
        FileOutputStream out = new FileOutputStream(landscape);
        out.write(jpeg());
        out.close();
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        AdapterView<?> strip = form.findViewById(R.id.listPhoto);
        assertEquals(2, strip.getCount());
        int turned = form.PhotosAdapter.data_photos.get(0).get("path").equals(landscape.getPath()) ? 0 : 1;
        strip.getChildAt(turned).performClick();
        assertEquals(View.VISIBLE, form.findViewById(R.id.expanded_image).getVisibility());
        form.findViewById(R.id.lnRotateRight).performClick();
        form.findViewById(R.id.expanded_image).performClick();
        assertEquals(300, BitmapFactory.decodeFile(landscape.getPath()).getHeight());

        // Main photo, then delete (class 26) of the cropped one.
        strip.getChildAt(1 - turned).performClick();
        form.findViewById(R.id.lnPhotoMain).performClick();
        assertEquals(View.VISIBLE, strip.getChildAt(1 - turned).findViewById(R.id.imgPhotoMain).getVisibility());
        form.findViewById(R.id.lnPhotoDelete).performClick();
        idle();
        confirm();
        assertFalse(temp[0].exists());
        assertEquals(1, strip.getCount());
    }

    @Test
    public void aGalleryPictureIsCroppedForAReceptionAndACancelCloses() throws Exception {
        main();
        Intent crop = new Intent().putExtra("resource", "galery").putExtra("target_type", "reception");
        PhotoCrop cropper = Robolectric.buildActivity(PhotoCrop.class, crop).setup().get();
        Intent gallery = next(cropper);
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        assertEquals("image/*", gallery.getType());
        File picture = new File(cropper.getCacheDir(), "picture.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write(jpeg());
        out.close();
        shadowOf(cropper).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        cropper.findViewById(R.id.btPhoto).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        assertEquals(1, files(cropper, "photo_receptions_temp").length);

        cropper = Robolectric.buildActivity(PhotoCrop.class, crop).setup().get();
        shadowOf(cropper).receiveResult(next(cropper), Activity.RESULT_CANCELED, null);
        assertTrue(cropper.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
    }

    @Test
    public void theCropFrameIsASquareKeptOnTheImage() throws Exception {
        PhotoView frame = new PhotoView(main());
        Rect start = frame.getFramingRect();
        int side = start.width(), width = start.left * 2 + side, height = start.top * 2 + side;
        assertEquals(side, start.height());
        // A square image fills the width; a drag far down and left stops at its edges.
        frame.setSizeImage(1000, 1000);
        frame.onTouch(frame, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        frame.onTouch(frame, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -5000, 5000, 0));
        assertEquals(0, frame.getPositionX());
        assertEquals(width - side, frame.getPositionY());
        assertEquals(new Rect(0, (height + width) / 2 - side, side, (height + width) / 2), frame.getFramingRect());
        frame.setPreviewOnly(true);
        assertFalse(frame.onTouch(frame, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0)));
    }

    @Test
    public void helperPhotosShowsASavedPhotoOrTheNoPhotoPlaceholder() throws Exception {
        MainActivity main = main();
        long anna = client("Анна", "Петрова", 1, "[]");
        long photo = insert("photos", "target_type", "client", "target_id", anna, "is_main", 1);
        File dir = new File(main.getFilesDir(), "photo_clients");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, photo + ".jpg"));
        out.write(jpeg());
        out.close();
        HelperPhotos photos = new HelperPhotos(main);
        ImageView saved = new ImageView(main), missing = new ImageView(main);
        photos.getClientPhoto(anna, saved);
        photos.getClientPhoto(anna + 1, missing);
        for (int i = 0; i < 500 && (missing.getDrawable() == null || saved.getDrawable() == null); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(300, ((BitmapDrawable) saved.getDrawable()).getBitmap().getWidth());
        assertTrue(((BitmapDrawable) missing.getDrawable()).getBitmap().sameAs(
                BitmapFactory.decodeStream(main.getResources().openRawResource(R.drawable.no_photo))));
    }
}
