/*
 * Lets the user pick a gallery image or take a camera shot, shows it in a portrait preview under a
 * PhotoView selection frame, and saves the selected part as an 800x800 JPEG in a temp folder under
 * the app's files directory. onCreate reads the "resource" extra: "galery" opens the system
 * picker, and any other value, or none, checks the camera permission and starts PhotoForm, either
 * at once or from onRequestPermissionsResult. onActivityResult decodes the returned image into the
 * picture field, and setImage turns landscape images to portrait. onClick crops picture and
 * returns RESULT_OK. target_type "client" selects photo_clients_temp and any other value
 * photo_receptions_temp; PhotoForm applies the same rule.
 */
package ru.talderen.stylist;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.talderen.stylist.helpers.Helper;

public class PhotoCrop  extends Activity implements  View.OnClickListener {

    /**
     * Request codes that tell onActivityResult whether the result came from the picker or from
     * PhotoForm.
     */
    static final int REQUEST_GET_IMAGE = 1,
                     REQUEST_TAKE_PHOTO = 2;

    private PhotoView photo;
    ImageView imgPhoto;
    ImageButton btPhoto;
    /**
     * Bitmap currently shown and later cropped; onActivityResult recycles it before decoding a new
     * result, so only one full image is held.
     */
    Bitmap picture = null;

    Helper helper;

    String target_type,resource;
    File directory;

    /**
     * Request code for the runtime permission dialog, kept apart from the activity request codes
     * above.
     */
    static final int REQUEST_CAMERA			    = 10;

    public void onCreate (Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // A window feature must be requested before setContentView adds content, so this stays
        // above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.photo_form);
        helper=new Helper(this);

        photo  = (PhotoView)findViewById(R.id.Photo);
        imgPhoto = (ImageView)findViewById(R.id.imgPhoto);
        btPhoto = (ImageButton)findViewById(R.id.btPhoto);
        btPhoto.setOnClickListener(this);
        btPhoto.setImageResource(android.R.drawable.ic_menu_crop);

        createDirectory();

        Intent intent = getIntent();

        target_type = intent.getStringExtra("target_type");
        resource = intent.getStringExtra("resource");
        // A missing extra becomes empty so equals below works, and the activity then takes the
        // camera path.
        if(resource==null){resource = "";}

        if (resource.equals("galery")) {
            getGalery();
        }
        else if(checkPermissions(Manifest.permission.CAMERA)){
                getCamera();
        }
    }

    /**
     * PhotoForm writes temp_full.jpg into the same temp directory that onActivityResult reads for
     * REQUEST_TAKE_PHOTO, so the directory names must match in both classes.
     */
    private void getCamera(){
        Intent intent = new Intent(PhotoCrop.this, PhotoForm.class);
        intent.putExtra("target_type", target_type);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    private void getGalery(){
        // The picked image comes back as the data Uri of the result, read under REQUEST_GET_IMAGE.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);photoPickerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent,REQUEST_GET_IMAGE);
    }

    /**
     * Returns true only for a granted permission; otherwise it starts the request and returns
     * false, so the caller must wait for the callback.
     */
    private boolean checkPermissions(String permission){
        int resultCamera = ContextCompat.checkSelfPermission(this, permission);
        if (resultCamera == PackageManager.PERMISSION_GRANTED){return true;}
        requestPermissions(permission);
        return false;
    }

    /**
     * Only the camera permission is requested; for any other permission nothing is shown and no
     * callback follows.
     */
    private void requestPermissions(String permission) {
        if(permission.equals(Manifest.permission.CAMERA)){
            ActivityCompat.requestPermissions(this, new String[]{permission}, REQUEST_CAMERA);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CAMERA:
                // An empty result array, as from an interrupted request, counts as a denial: a
                // message is shown and the activity closes.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    getCamera();
                } else {
                    Toast.makeText(this, "Не дав разрешения, вы не можете пользоваться данным функционалом", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;
        }
    }

    protected void onActivityResult(int requestCode,int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        Uri selectedImageUri=null;

        // Free the previous image before a new result replaces it.
        if(picture!=null) {clearBitmap(picture);}
        picture = null;

        if (resultCode == RESULT_OK){

            switch (requestCode) {
                case REQUEST_GET_IMAGE:
                    selectedImageUri = intent.getData();
                    break;

                case REQUEST_TAKE_PHOTO:
                    String temp;
                    if(target_type.equals("client")){
                        temp = getFilesDir().getAbsolutePath()+"/photo_clients_temp/";
                    }
                    else {
                        temp = getFilesDir().getAbsolutePath()+"/photo_receptions_temp/";
                    }
                    File file = new File(temp,"temp_full.jpg");
                    selectedImageUri = Uri.fromFile(file);
                    break;
            }

            // First decode subsampled; if that bitmap is under 400 px tall (height 350 gives 700 <
            // 800, height 400 gives 800 and is kept), decode again at full size so the 800-px
            // output is not built from a small bitmap.
            picture  = readBitmap(selectedImageUri,3);
            if(picture!=null && picture.getHeight()*2<800){
                picture  = readBitmap(selectedImageUri,1);
            }

            // A picture that cannot be opened or decoded closes this activity as a cancel does.
            if(picture==null){finish();return;}

            // setImage may replace picture with a rotated copy, so picture is read again after
            // this call.
            setImage(picture,requestCode);

        }
        else {
            finish();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Photo:
            // A tap on the frame view and a tap on the button both save the crop.
            case R.id.btPhoto:
            try
            {
                String target;
                if (target_type.equals("client")) {
                    target = getFilesDir().getAbsolutePath() + "/photo_clients_temp/";
                } else
                    target = getFilesDir().getAbsolutePath() + "/photo_receptions_temp/";

                File dir_temp = new File(target);
                if (!dir_temp.exists()) {
                    dir_temp.mkdirs();
                }

                // The name comes from the current time in milliseconds, so each crop is written to
                // a new file and older crops stay.
                cropFile(picture,new File(target+ String.valueOf(System.currentTimeMillis()) + ".jpg"),photo.getFramingRect());
                // Reached only after a successful crop; the camera shot is then removed, and after
                // a gallery pick no such file exists, so nothing is deleted.
                File file = new File(target,"temp_full.jpg");
                if(file.exists()){file.delete();}

                // The result carries no data; the caller finds the saved crop in the temp folder.
                setResult(RESULT_OK,new Intent());
                finish();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                Toast.makeText(this,ex.getMessage(),Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Landscape bitmaps are rotated 90 degrees so the shown image is portrait or square. Works on
     * the picture field: the rotated copy replaces it, otherwise the passed bitmap must already be
     * picture. PhotoView gets the size of the shown bitmap, which the crop coordinates refer to.
     */
    private void setImage(Bitmap image,int requestCode) {
        int width  = image.getWidth();
        int height = image.getHeight();

        Matrix matrix = null;

        // For example 4000x3000 becomes 3000x4000; square and portrait bitmaps are kept as
        // decoded.
        if(width>height){
            matrix = new Matrix();
            matrix.postRotate(90);
            picture =  Bitmap.createBitmap(image,0,0, width, height, matrix, true);
        }
        photo.setSizeImage(picture.getWidth(),picture.getHeight());
        imgPhoto.setImageBitmap(picture);
    }

    /**
     * Preview coordinates from PhotoView are turned into bitmap pixels with kx = bitmap width /
     * ImageView width. Example: a 3000-px-wide bitmap in a 1000-px-wide view gives kx 3, so a
     * selection at (100,200) of 300x300 becomes (300,600) of 900x900, then is scaled to 800x800.
     * Any exception is logged and thrown again to onClick.
     */
    private void cropFile(Bitmap image, File file,Rect rect) throws IOException {
        try
        {
            int iW = image.getWidth();

            int pW = imgPhoto.getWidth()  ;

            // one scale factor (image width to preview width) for both axes
            float kx = (float)iW/(float)pW;

            int x_position = Math.round(photo.getPositionX()*kx);
            int y_position = Math.round(photo.getPositionY()*kx);
            int cropWidth = Math.round(photo.getSelectedWidth()*kx);
            int cropHeight = Math.round(photo.getSelectedHeight()*kx);

            // createBitmap throws IllegalArgumentException when the region passes the bitmap's
            // edge; that reaches the catch below.
            Bitmap bitmap = Bitmap.createBitmap(image,x_position, y_position, cropWidth, cropHeight);

            // Only the height is compared, so a 1000x800 crop stays 1000x800, while a crop of any
            // other height is stretched to exactly 800x800.
            if (bitmap.getHeight() != 800) {bitmap = Bitmap.createScaledBitmap(bitmap, 800, 800, true);}

            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            // The JPEG bytes are already written to the stream, so the crop bitmap can be freed
            // before the stream is closed.
            clearBitmap(bitmap);
            fos.flush();
            fos.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            Log.d("MAS",ex.getMessage());
            // onClick shows the error and keeps the screen, with no result and the shot kept.
            throw ex;
        }
    }

    /**
     * Reads the MediaStore orientation column, in degrees, for the Uri's first row, and gives 0
     * when the query returns no cursor.
     */
    private int getRotateAngle(Uri uri) {
        String [] orientationColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION};
        Cursor cur = getContentResolver().query(uri, orientationColumn, null, null, null);
        int orientation = 0;
        if (cur == null)
        {

        }
        else
        {
            cur.moveToFirst();
            int orientationColumnIndex = cur.getColumnIndex(orientationColumn[1]);
            orientation = cur.getInt(orientationColumnIndex);
            cur.close();
        }
        return orientation;
    }

    /**
     * ratio goes into inSampleSize, and values above 1 decode a smaller bitmap. The result is null
     * when the data cannot be opened or decoded.
     */
    public Bitmap readBitmap(Uri selectedImage, int ratio) {
        AssetFileDescriptor assetFileDescriptor = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = ratio;
        try {
            // Read-only open; this handles both the content Uri from the picker and the file Uri
            // built for the camera shot.
            assetFileDescriptor = this.getContentResolver().openAssetFileDescriptor(selectedImage,"r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        try {
            // A failure to close is only logged, and the decoded bitmap is still returned.
            bitmap = BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, options);
            assetFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }


    /**
     * A recycled bitmap cannot be drawn or read again, so callers pass only bitmaps no view still
     * shows; System.gc is a hint to collect the freed memory.
     */
    public static void clearBitmap(Bitmap bmp) {
        bmp.recycle();
        System.gc();
    }

    /**
     * Creates a "tourist" folder in the shared Pictures directory and keeps it in the directory
     * field.
     */
    private void createDirectory() {
        directory = new File(
                Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES), "tourist");
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

}
