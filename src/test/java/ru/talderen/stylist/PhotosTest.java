/*
 * Exercises the photo flow under Robolectric. It covers taking or picking a picture, cropping it
 * to a square in PhotoCrop, showing and editing it in the ClientForm strip, and HelperPhotos and
 * HelperRequest for loading and upload. Pictures are real JPEG files written by write() into the
 * app's files or cache directories, and files() reads back what a screen left in a temp directory,
 * so assertions check the disk as well as the views. Navigation is followed by hand: next() pops
 * the intent a screen started, the test builds that activity itself, and the result is handed back
 * with receiveResult. main, client, click, pick, next, confirm and idle come from ClientsTest.
 */
package ru.talderen.stylist;

import static ru.talderen.stylist.StartTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.talderen.stylist.ClientsTest.*;

import android.Manifest;
import android.app.*;
import android.content.*;
import android.graphics.*;
import android.graphics.drawable.*;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.*;

import ru.talderen.stylist.helpers.HelperPhotos;
import ru.talderen.stylist.helpers.HelperRequest;

/** PhotoCrop, PhotoForm, PhotoView, the ClientForm strip (AdapterPhotos), HelperPhotos and the photo upload. */
@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    /** Writes a landscape picture. */
    static File write(File file) throws IOException {
        // 300 wide and 200 high, so turning it makes the height 300.
        return write(file, 300, 200);
    }

    static File write(File file, int width, int height) throws IOException {
        // mkdirs lets callers name files in temp directories that do not exist yet.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // A blank bitmap saved as JPEG, so it decodes at the requested width and height.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    static File[] files(Activity activity, String dir) {
        File[] files = new File(activity.getFilesDir(), dir).listFiles();
        // listFiles returns null for a missing directory; the empty array lets callers assert a
        // length of 0.
        return files == null ? new File[0] : files;
    }

    @Test
    public void aCameraShotIsCroppedIntoTheStripRotatedAndDeleted() throws Exception {
        main();
        ClientForm form = Robolectric.buildActivity(ClientForm.class, new Intent().putExtra("action", "add")).setup().get();
        click(form, R.id.imgAddPhoto);
        pick(R.string.make_photo);
        // Add-photo followed by the "make photo" choice starts PhotoCrop; the intent is kept so
        // its result can go back to the form.
        Intent crop = next(form);

        // The camera is asked for, then PhotoForm takes the shot.
        PhotoCrop cropper = Robolectric.buildActivity(PhotoCrop.class, crop).setup().get();
        // PhotoCrop asks for the camera with request code 10 as it starts.
        assertEquals(10, shadowOf(cropper).getLastRequestedPermission().requestCode);
        // Pops the intent started before the grant, so the next call returns the one started after
        // it.
        next(cropper);
        // A grant result of 0 is PERMISSION_GRANTED.
        cropper.onRequestPermissionsResult(10, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent camera = next(cropper);
        PhotoForm shooter = Robolectric.buildActivity(PhotoForm.class, camera).setup().get();
        click(shooter, R.id.btPhoto);
        // The shot is a 300 x 200 JPEG handed straight to onPictureTaken with no camera object.
        shooter.onPictureTaken(java.nio.file.Files.readAllBytes(write(new File(form.getCacheDir(), "shot")).toPath()), null);
        // The shot is saved as temp_full.jpg in the clients temp directory, and the screen closes.
        assertTrue(shooter.isFinishing() && new File(form.getFilesDir(), "photo_clients_temp/temp_full.jpg").exists());

        // PhotoCrop shows the shot upright and saves the framed square.
        shadowOf(cropper).receiveResult(camera, Activity.RESULT_OK, new Intent());
        Bitmap shown = ((BitmapDrawable) ((ImageView) cropper.findViewById(R.id.imgPhoto)).getDrawable()).getBitmap();
        // Shown 200 wide: the 300 x 200 shot was turned upright, swapping its sides.
        assertEquals(200, shown.getWidth());
        click(cropper, R.id.btPhoto);
        assertTrue(cropper.isFinishing());
        File[] temp = files(form, "photo_clients_temp");
        assertEquals(1, temp.length);
        Bitmap square = BitmapFactory.decodeFile(temp[0].getPath());
        // The saved crop has 640000 pixels, that is 800 x 800.
        assertEquals(800 * 800, square.getWidth() * square.getHeight());

        // In the strip with a landscape picture: the turned picture is rewritten when it closes.
        File landscape = write(new File(temp[0].getParentFile(), "landscape.jpg"));
        shadowOf(form).receiveResult(crop, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        AdapterView<?> strip = form.findViewById(R.id.listPhoto);
        assertEquals(2, strip.getCount());
        // The strip order is not assumed; the landscape picture's index is looked up by its path.
        int turned = form.photosAdapter.data_photos.get(0).get("path").equals(landscape.getPath()) ? 0 : 1;
        strip.getChildAt(turned).performClick();
        click(form, R.id.lnRotateRight);
        click(form, R.id.expanded_image);
        // Rotate right, then a tap on the expanded image closes it; the 300 x 200 file is
        // rewritten as 200 x 300.
        assertEquals(300, BitmapFactory.decodeFile(landscape.getPath()).getHeight());

        // Main photo, then delete (class 26) of the cropped one.
        strip.getChildAt(1 - turned).performClick();
        click(form, R.id.lnPhotoMain);
        // The other picture becomes the main one, and its main marker is shown.
        assertEquals(View.VISIBLE, strip.getChildAt(1 - turned).findViewById(R.id.imgPhotoMain).getVisibility());
        click(form, R.id.lnPhotoDelete);
        confirm();
        // After confirmation the delete removes the file from disk, and the strip drops to one
        // entry.
        assertFalse(temp[0].exists());
        assertEquals(1, strip.getCount());
    }

    @Test
    public void aGalleryPictureIsCroppedForAReceptionAndACancelCloses() throws Exception {
        main();
        // A gallery source with a reception target, so the crop is saved in photo_receptions_temp.
        Intent crop = new Intent().putExtra("resource", "galery").putExtra("target_type", "reception");
        PhotoCrop cropper = Robolectric.buildActivity(PhotoCrop.class, crop).setup().get();
        Intent gallery = next(cropper);
        assertEquals(Intent.ACTION_PICK + "image/*", gallery.getAction() + gallery.getType());
        shadowOf(cropper).receiveResult(gallery, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(write(new File(cropper.getCacheDir(), "picture.jpg"), 200, 200))));
        // The picture stands centred on the screen, where the crop frame's coordinates place it.
        shadowOf(Looper.getMainLooper()).idle();
        View shown = cropper.findViewById(R.id.imgPhoto);
        // The picture's top is half the parent's free height, so it sits centred vertically.
        assertEquals((((View) shown.getParent()).getHeight() - shown.getHeight()) / 2, shown.getTop());
        click(cropper, R.id.btPhoto);
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());
        assertEquals(1, files(cropper, "photo_receptions_temp").length);

        cropper = Robolectric.buildActivity(PhotoCrop.class, crop).setup().get();
        // When the gallery pick is cancelled, the screen finishes at once with RESULT_CANCELED.
        shadowOf(cropper).receiveResult(next(cropper), Activity.RESULT_CANCELED, null);
        assertTrue(cropper.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
    }

    @Test
    public void theMainPhotoStaysMainWhenAnEarlierOneIsDeleted() throws Exception {
        MainActivity main = main();
        long anna = client("Анна", "Петрова", 1, "");
        for (int i = 0; i < 3; i++)
            write(new File(main.getFilesDir(), "photo_clients/" + insert("photos", "target_type", "client", "target_id", anna, "is_main", i / 2) + ".jpg"));
        ClientForm form = Robolectric.buildActivity(ClientForm.class, new Intent().putExtra("action", "update").putExtra("idClient", anna)).setup().get();
        idle();
        ((AdapterView<?>) form.findViewById(R.id.listPhoto)).getChildAt(0).performClick();
        // The first photo in the strip is deleted.
        click(form, R.id.lnPhotoDelete);
        confirm();
        // A new photo rebuilds the strip.
        write(new File(form.getFilesDir(), "photo_clients_temp/new.jpg"));
        // Request code 1 with OK and a new file in the temp directory makes the form rebuild its
        // strip.
        form.onActivityResult(1, Activity.RESULT_OK, new Intent());
        // After the delete and the add, the two remaining photos keep 0 and 1, so the main one is
        // still main, and the new photo is 0.
        assertEquals("[0, 1, 0]", "" + java.util.Arrays.asList(form.photosAdapter.data_photos.stream().map(p -> p.get("main")).toArray()));
    }

    @Test
    public void aPictureThatCannotBeReadOrCutGivesNoResult() throws Exception {
        File dir = main().getCacheDir();
        // A tall picture for the case where the frame ends past its bottom edge; the missing file
        // covers the unreadable case.
        File tall = write(new File(dir, "tall.jpg"), 320, 401);
        Intent crop = new Intent().putExtra("resource", "galery").putExtra("target_type", "reception");
        // PhotoCrop and PhotoImageForm are both run through the same two failures.
        for (Class<? extends Activity> screen : java.util.Arrays.asList(PhotoCrop.class, PhotoImageForm.class)) {
            for (File picture : new File[]{new File(dir, "missing.jpg"), tall}) {
                Activity cropper = Robolectric.buildActivity(screen, crop).setup().get();
                shadowOf(cropper).receiveResult(next(cropper), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
                if (picture == tall) {
                    // The frame dragged down to the picture's bottom edge runs a pixel past it.
                    idle();
                    PhotoView frame = cropper.findViewById(R.id.Photo);
                    frame.onTouch(frame, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                    // A drag down by 5000 pushes the frame as low as it can go.
                    frame.onTouch(frame, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 0, 5000, 0));
                    click(cropper, R.id.btPhoto);
                }
                // An unreadable file closes the screen at once; the tall picture leaves it open
                // after the failed cut. Neither gives a result or a saved file.
                assertEquals(picture != tall, cropper.isFinishing());
                assertEquals(Activity.RESULT_CANCELED, shadowOf(cropper).getResultCode());
                assertEquals(0, files(cropper, "photo_receptions_temp").length);
            }
        }
    }

    @Test
    public void theCropFrameIsASquareKeptOnTheImage() throws Exception {
        PhotoView frame = new PhotoView(main());
        Rect start = frame.getFramingRect();
        // With no image set, the frame is a square centred in the view, so the view's size is
        // recovered from its margins: width = left * 2 + side and height = top * 2 + side.
        int side = start.width(), width = start.left * 2 + side, height = start.top * 2 + side;
        assertEquals(side, start.height());
        // A square image fills the width; a drag far down and left stops at its edges.
        frame.setSizeImage(1000, 1000);
        frame.onTouch(frame, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        frame.onTouch(frame, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, -5000, 5000, 0));
        assertEquals(0, frame.getPositionX());
        assertEquals(width - side, frame.getPositionY());
        // The 1000 x 1000 image fills the width as a width x width square centred vertically, so
        // its bottom edge is at (height + width) / 2. Dragged left and down, the frame stops at x
        // 0 and y width - side in image terms, and its rect ends on that bottom edge.
        assertEquals(new Rect(0, (height + width) / 2 - side, side, (height + width) / 2), frame.getFramingRect());
    }

    @Test
    public void helperPhotosShowsASavedPhotoOrTheNoPhotoPlaceholder() throws Exception {
        MainActivity main = main();
        long anna = client("Анна", "Петрова", 1, "");
        // The photo row is marked main; its id names the file.
        long photo = insert("photos", "target_type", "client", "target_id", anna, "is_main", 1);
        write(new File(main.getFilesDir(), "photo_clients/" + photo + ".jpg"));
        HelperPhotos photos = new HelperPhotos(main);
        ImageView saved = new ImageView(main), missing = new ImageView(main);
        photos.getClientPhoto(anna, saved);
        // The id one past the client's has no photo, so the placeholder is expected there.
        photos.getClientPhoto(anna + 1, missing);
        // Loading finishes asynchronously, so this polls up to 500 times with 10 ms sleeps, idling
        // the looper each time so posted results reach the views.
        for (int i = 0; i < 500 && (missing.getDrawable() == null || saved.getDrawable() == null); i++) {
            Thread.sleep(10);
            idle();
        }
        // The saved photo keeps its 300-pixel width.
        assertEquals(300, ((BitmapDrawable) saved.getDrawable()).getBitmap().getWidth());
        // The placeholder matches the no_photo drawable pixel for pixel.
        assertTrue(((BitmapDrawable) missing.getDrawable()).getBitmap().sameAs(
                BitmapFactory.decodeStream(main.getResources().openRawResource(R.drawable.no_photo))));
    }

    @Test
    public void aPortraitUploadKeepsItsShapeAndTheWifiCheckNeedsNoWifi() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // A 600 x 1200 portrait placed at the path passed to uploadPhoto.
        File portrait = new File(app.getFilesDir(), "photo_clients/1.jpg");
        portrait.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(portrait);
        Bitmap.createBitmap(600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        HelperRequest request = new HelperRequest(app);
        // Nothing listens there; the picture is scaled before the upload is tried.
        request.uploadPhoto("http://127.0.0.1:9/", portrait.getPath(), new String[0], new String[0]);
        Bitmap sent = BitmapFactory.decodeFile(portrait.getPath());
        // The file is rewritten at 400 x 800: the same 1:2 shape, scaled by two thirds.
        assertEquals("400x800", sent.getWidth() + "x" + sent.getHeight());

        // A device without Wi-Fi has no Wi-Fi network entry.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // With no Wi-Fi network info registered, isWifiEnabled returns false.
        assertFalse(request.isWifiEnabled());
    }
}
