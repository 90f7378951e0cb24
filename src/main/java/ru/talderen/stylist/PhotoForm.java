/*
 * Camera capture screen started by PhotoCrop. onResume opens the camera and sets focus, picture
 * and preview sizes; surfaceCreated sizes the SurfaceView to the preview and starts it; onPause
 * stops and releases the camera. A tap autofocuses and takes a JPEG, and onPictureTaken writes its
 * bytes to temp_full.jpg in the temp folder picked by target_type, then returns RESULT_OK so
 * PhotoCrop can open that file. The shooting flag lets only one capture run at a time.
 */
package ru.talderen.stylist;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class PhotoForm  extends Activity implements SurfaceHolder.Callback, Camera.PictureCallback, View.OnClickListener{

    /**
     * Opened in onResume and set to null in onPause after release, so it is null while the
     * activity is paused.
     */
    private Camera camera;
    private SurfaceView preview;
    private PhotoView photo;
    SurfaceHolder surfaceHolder;

    RelativeLayout rlPhoto;
    ImageButton btPhoto;

    /**
     * "client" selects photo_clients_temp and any other value photo_receptions_temp.
     */
    String target_type;
    /** True from a tap until the shot is written, so a second tap does not start another capture. */
    boolean shooting = false;

    public void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.photo_form);

        rlPhoto = (RelativeLayout)findViewById(R.id.rlPhoto);
        preview = (SurfaceView)findViewById(R.id.svPhoto);
        preview.setVisibility(View.VISIBLE);
        surfaceHolder = preview.getHolder();
        surfaceHolder.addCallback(this);
        // Push-buffer surface type that camera preview needs on older platform versions.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        photo  = (PhotoView)findViewById(R.id.Photo);
        photo.setPreviewOnly(true);

        btPhoto = (ImageButton)findViewById(R.id.btPhoto);
        btPhoto.setOnClickListener(this);
        // The overlay view takes the same tap as the button.
        photo.setOnClickListener(this);

        Intent intent = getIntent();

        target_type = intent.getStringExtra("target_type");

    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.Photo:
            case R.id.btPhoto :
                if (shooting) break;
                shooting = true;
                // The picture is taken whether focusing succeeded or not; this activity is passed
                // as the fourth callback, so onPictureTaken gets the JPEG bytes.
                camera.autoFocus(new Camera.AutoFocusCallback() {
                    public void onAutoFocus(boolean success, Camera camera) {
                        camera.takePicture(null, null, null, PhotoForm.this);
                    }
                });
                break;
        }
    }

    /**
     * When both focus modes are supported the later one, continuous video, wins. Size choice and
     * preview binding happen here; with no matching size nothing is applied.
     */
    private void  setParam(){
        Camera.Parameters p = camera.getParameters();
        List<String> focusModes = p.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_INFINITY)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
        }
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            p.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        List<Camera.Size> sizes = p.getSupportedPictureSizes();
        boolean sizeFound = false;
        int maxW = 0;

        // widest picture size with an aspect ratio below 1.5
        for(int i=0;i<sizes.size();i++){
            Camera.Size s = sizes.get(i);
            // Ten times the aspect ratio: 4000x3000 gives 13.3 and is accepted, 1920x1080 gives
            // 17.8 and is skipped.
            float pr = 10*((float)s.width / (float)s.height);

            if (pr<15){
                if(s.width>maxW){
                    p.setPictureSize(s.width, s.height);
                    maxW = s.width;
                    sizeFound = true;
                }
            }
        }

        // Same rule for preview sizes. sizeFound is set by either loop, so the error shows only when
        // neither list has a match.
        List<Camera.Size> previewSizes = p.getSupportedPreviewSizes();

        maxW=0;
        for(int i=0;i<previewSizes.size();i++){
            Camera.Size s = previewSizes.get(i);
            float pr = 10*((float)s.width / (float)s.height);
            if (pr<15){
                if(s.width>maxW){
                    p.setPreviewSize(s.width, s.height);
                    maxW = s.width;
                    sizeFound = true;
                }
            }
        }

        // With no match the default parameters stay and the preview surface is not bound here.
        if(!sizeFound){
            Toast.makeText(this, "Error format photo - no 4x3" ,Toast.LENGTH_LONG).show();
            return;
        }
        camera.setParameters(p);

        // Rotates only the shown preview to fit the portrait screen; the JPEG bytes from
        // takePicture keep the sensor orientation.
        camera.setDisplayOrientation(90);
        try {
            camera.setPreviewDisplay(surfaceHolder);
        } catch (IOException e) {
            Toast.makeText(this, "Camera:"+e.getMessage() ,Toast.LENGTH_LONG).show();
            return;
        }

    }

    protected void onResume() {
        super.onResume();

        // Open the camera. A capture cut off by onPause never completes, so taps count again.
        shooting = false;
        // Opens the first back-facing camera, or gives null when the device has none.
        camera = Camera.open();
        if (camera != null) {
            setParam();

            // start camera preview immediately.
            camera.startPreview();
        }
    }

    protected void onPause() {
        super.onPause();
        if (camera != null) {
            camera.setPreviewCallback(null);
            // The camera is released here so other apps can use it while this screen is in the
            // background.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * The SurfaceView keeps its width and gets height = width x preview width / preview height,
     * because the 90-degree rotation puts the sensor's long side upright. Example: 1080 px wide
     * with a 1280x960 preview gives 1080 x 1.333 = 1440 px tall.
     */
    private void setPreview(SurfaceHolder holder){
        camera.stopPreview();

        try {
            camera.setPreviewDisplay(holder);
        } catch (IOException e) {
            Toast.makeText(this, "Camera:"+e.getMessage() ,Toast.LENGTH_LONG).show();
        }

        Camera.Parameters previewParams = camera.getParameters();
        Camera.Size previewSize = previewParams.getPreviewSize();

        float previewRatio = (float) previewSize.width / (float)previewSize.height;
        float displayWidth = preview.getWidth();
        ViewGroup.LayoutParams previewLayoutParams = preview.getLayoutParams();
        previewLayoutParams.width = (int) displayWidth;
        previewLayoutParams.height = (int) (displayWidth * previewRatio);
        preview.setLayoutParams(previewLayoutParams);

        camera.startPreview();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        setPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    /**
     * Writes the JPEG bytes unchanged and closes with RESULT_OK; if writing fails the screen stays
     * open and shooting is cleared so another tap can retry.
     */
    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        String directory = null;
        try
        {
            if (target_type.equals("client")) {
                directory = getFilesDir().getAbsolutePath() + "/photo_clients_temp/";
            } else
                directory = getFilesDir().getAbsolutePath() +  "/photo_receptions_temp/";

            File dir_temp = new File(directory);
            if (!dir_temp.exists()) {
                dir_temp.mkdirs();
            }

            // Fixed name, so each shot overwrites the last. PhotoCrop opens this exact path for
            // REQUEST_TAKE_PHOTO.
            directory  = directory + "temp_full.jpg";
            OutputStream fOut = null;
            fOut = new FileOutputStream(directory);
            fOut.write(data);
            fOut.flush();
            fOut.close();

            // The result carries no data; PhotoCrop reads the fixed path itself.
            setResult(RESULT_OK,new Intent());
            finish();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            shooting = false;
        }
    }
}
