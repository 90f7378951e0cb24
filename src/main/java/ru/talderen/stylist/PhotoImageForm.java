/*
 * Gallery-only crop screen: it opens the system picker at once, shows the chosen image in the same
 * layout, and on a tap saves a square crop to a new JPEG in the temp folder picked by target_type,
 * then returns RESULT_OK. The decode and rotation steps match PhotoCrop, but the square's side is
 * always 80 percent of the image width, rounded as shown in cropFile, and it is saved without
 * rescaling. A failed crop is only logged and the screen stays open.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoImageForm extends Activity implements  View.OnClickListener{

    static final int REQUEST_GET_IMAGE = 1;
    private PhotoView photo;
    ImageView imgPhoto;
    ImageButton btPhoto;
    Bitmap picture = null;

    String target_type;


    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.photo_form);


        photo  = (PhotoView)findViewById(R.id.Photo);

        // Touch events on the PhotoView go to the view itself as listener.
        photo.setOnTouchListener(photo);

        imgPhoto = (ImageView)findViewById(R.id.imgPhoto);

        btPhoto = (ImageButton)findViewById(R.id.btPhoto);
        btPhoto.setOnClickListener(this);
        photo.setOnClickListener(this);

        btPhoto.setImageResource(android.R.drawable.ic_menu_crop);

        Intent intent = getIntent();

        target_type = intent.getStringExtra("target_type");

        // The picker opens right away; a cancel finishes this screen in onActivityResult.
        getImage();
    }


    protected void getImage(){
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);photoPickerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        photoPickerIntent.setType("image/*");
        startActivityForResult(photoPickerIntent,REQUEST_GET_IMAGE);
    }

    protected void onActivityResult(int requestCode,int resultCode, Intent intent){
        super.onActivityResult(requestCode, resultCode, intent);
        Uri selectedImageUri=null;
        // Free the previous image before a new result replaces it.
        if(picture!=null){clearBitmap(picture);}

        picture=null;

        if (resultCode == RESULT_OK){
            if (requestCode == REQUEST_GET_IMAGE) {
                selectedImageUri = intent.getData();
                // Таки выбрали изображение!
            }

            // Same rule as in PhotoCrop: a subsampled decode under 400 px tall is redone at full
            // size.
            picture  = readBitmap(selectedImageUri,3);
            if(picture!=null && picture.getHeight()*2<800){
                picture  = readBitmap(selectedImageUri,1);
            }

            // A picture that cannot be opened or decoded closes this screen as a cancel does.
            if(picture==null){finish();return;}

            setImage(picture,requestCode);
        }
        else {
            finish();
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Photo:
            case R.id.btPhoto:
                try
                {
                    String target;if (target_type.equals("client")) {
                        target = getFilesDir().getAbsolutePath() + "/photo_clients_temp/";
                    } else
                        target = getFilesDir().getAbsolutePath() + "/photo_receptions_temp/";

                    File dir_temp = new File(target);
                    if (!dir_temp.exists()) {
                        dir_temp.mkdirs();
                    }

                    // The name comes from the current time in milliseconds, so each crop is
                    // written to a new file.
                    cropFile(picture,new File(target+ String.valueOf(System.currentTimeMillis())+".jpg"),photo.getFramingRect());
                    setResult(RESULT_OK,new Intent());
                    finish();
                }
                catch (Exception ex)
                {
                // A failed crop gives no message and no result; the screen stays open for another
                // try.
                ex.printStackTrace();
                }
        }
    }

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
     * The square's side comes from integer division: a width of 3024 gives 3024/100 = 30, times 20
     * = 600, so side = 2424. scaleY reduces to the same value as scale, bitmap width / ImageView
     * width, so both axes use one factor: with 3000 px in a 1000-px view, a PhotoView position of
     * (50,120) maps to (150,360).
     */
    private void cropFile(Bitmap image, File file,Rect rect) throws IOException {
        try
        {
            int iW = image.getWidth();
            int iH = image.getHeight();

            float cutPercent = 20;

            // side of the square crop: the image width minus 20 percent
            int side = iW- Math.round((iW/100)*cutPercent);

            int pW = imgPhoto.getWidth()  ;

            float scale = (float)iW / (float)pW;
            float scaleY = (float)iH / ((float)pW * ((float)iH / (float)iW));

            int x_position = Math.round(photo.getPositionX()*scale);
            int y_position = Math.round(photo.getPositionY()*scaleY);

            // createBitmap throws when x plus side or y plus side passes the bitmap's edge; the
            // catch throws it again to onClick.
            Bitmap bitmap = Bitmap.createBitmap(image,x_position, y_position, side, side);

            FileOutputStream fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            clearBitmap(bitmap);
            fos.flush();
            fos.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // onClick then keeps the screen open with no result.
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
     * ratio goes into inSampleSize; the result is null when the Uri cannot be opened or the data
     * cannot be decoded, and a failure to close is only logged.
     */
    public Bitmap readBitmap(Uri selectedImage, int ratio) {
        AssetFileDescriptor assetFileDescriptor = null;
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = ratio;
        try {
            assetFileDescriptor = this.getContentResolver().openAssetFileDescriptor(selectedImage,"r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        try {
            bitmap = BitmapFactory.decodeFileDescriptor(assetFileDescriptor.getFileDescriptor(), null, options);
            assetFileDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }



    /**
     * A recycled bitmap cannot be drawn or read again; System.gc is a hint to collect the freed
     * memory.
     */
    public static void clearBitmap(Bitmap bmp) {
        bmp.recycle();
        System.gc();
    }
}
