/*
 * Shows photo thumbnails from a list of maps, each holding a file path and a main flag, and
 * supplies the animations for viewing one photo at full size. getView loads each thumbnail by file
 * URI through HelperPhotos and toggles the main-photo badge, skipping the reload when a recycled
 * view already shows the same path. zoomImageFromThumb decodes the file into the activity's
 * expanded_image view and animates it from the thumbnail's bounds to the container's width over a
 * fading substrate. It also sets up the tap that reverses the zoom. mCurrentAnimator holds the
 * zoom that is running, so a new zoom or a close cancels it first.
 */
package ru.talderen.stylist.adapters;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import ru.talderen.stylist.R;
import ru.talderen.stylist.helpers.HelperPhotos;

public class AdapterPhotos extends BaseAdapter {
    private Context parent_context;
    /**
     * Each map needs a "path" String and a "main" value whose string form is "1" for the main
     * photo. The list is held by reference, so a caller that changes it must call
     * notifyDataSetChanged.
     */
    public ArrayList<Map<String, Object>> data_photos;
    private LayoutInflater lInflater;
    HelperPhotos helperPhotos;

    private int mShortAnimationDuration = 300;
    /**
     * Holds the zoom-in or zoom-out set that is running, or null; both sets clear it when they end
     * or are cancelled.
     */
    private Animator mCurrentAnimator;

    public AdapterPhotos(Context context, ArrayList<Map<String, Object>> data_photos) {
        parent_context = context;
        helperPhotos = new HelperPhotos(parent_context);
        lInflater = (LayoutInflater) parent_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data_photos = data_photos;
    }

    @Override
    public int getCount() {
        return data_photos.size();
    }

    @Override
    public Object getItem(int position) {
        return data_photos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        Map<String, Object> photo = data_photos.get(position);
        String path = (String) photo.get("path");

        // A recycled view must carry a String path tag; every view this adapter returns is tagged
        // before it is returned, so the cast holds for its own views.
        if (view == null) {
            view = lInflater.inflate(R.layout.photo_item, parent, false);
        } else if (((String) view.getTag()).equals(path)) {
            //если uri не изменилось
            ImageView imgPhotoMain = (ImageView) view.findViewById(R.id.imgPhotoMain);
            // When the path is unchanged, only the badge is refreshed, because the main flag can
            // change while the file stays the same.
            imgPhotoMain.setVisibility((photo.get("main").toString().equals("1")) ? View.VISIBLE : View.GONE);
            return view;
        }

        ImageView imageView = (ImageView) view.findViewById(R.id.imgPhoto);
        helperPhotos.getImage("file://" + path, imageView);

        //для отображения иконки "главное фото"
        ImageView imgPhotoMain = (ImageView) view.findViewById(R.id.imgPhotoMain);

        imgPhotoMain.setVisibility((photo.get("main").toString().equals("1")) ? View.VISIBLE : View.GONE);

        // The path tag drives the unchanged-path check above when this view is recycled.
        view.setTag(path);
        return view;
    }

    /**
     * Rotates the expanded image by angle degrees, starting from its current rotation, over the
     * short duration. This animation is not stored in mCurrentAnimator, so starting a zoom does
     * not cancel it.
     */
    public void rotateImageView(float angle) {

        Rect startBounds = new Rect();
        Point globalOffset = new Point();

        final View thisActivityRoot = ((Activity) parent_context).getWindow().getDecorView().findViewById(android.R.id.content);
        final View container = thisActivityRoot.findViewById(R.id.container);
        final ImageView expanded_image = (ImageView) thisActivityRoot.findViewById(R.id.expanded_image);

        container.getGlobalVisibleRect(startBounds, globalOffset);

        // Position and pivot are both set to half the size divided by the scale; a width of 800 at
        // scale 0.5 gives 800 / 0.5 / 2 = 800.
        expanded_image.setX(expanded_image.getWidth() / expanded_image.getScaleX() / 2);
        expanded_image.setY(expanded_image.getHeight() / expanded_image.getScaleY() / 2);

        Log.d("MAS", expanded_image.getScaleX() + "");
        expanded_image.setPivotX(expanded_image.getWidth() / expanded_image.getScaleX() / 2);
        expanded_image.setPivotY(expanded_image.getHeight() / expanded_image.getScaleY() / 2);

        Log.d("MAS", expanded_image.getY() + "");
        AnimatorSet set = new AnimatorSet();
        // The animation starts from the current rotation, so successive calls add up: two calls
        // with 90 end at 180 degrees.
        set.play(ObjectAnimator
                .ofFloat(expanded_image, View.ROTATION, expanded_image.getRotation(), expanded_image.getRotation() + angle));
        set.setDuration(mShortAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
            }
        });
        set.start();
    }

    /**
     * If no file exists at path, nothing happens: the thumbnail stays visible and no listeners are
     * set.
     */
    public void zoomImageFromThumb(final View thumbView, final String path) {
        // отменить текущую анимацию, если она идёт
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        final View thisActivityRoot = ((Activity) parent_context).getWindow().getDecorView().findViewById(android.R.id.content);
        final ImageView expanded_image = (ImageView) thisActivityRoot.findViewById(R.id.expanded_image);
        final LinearLayout lnSubstrate = (LinearLayout) thisActivityRoot.findViewById(R.id.lnSubstrate);

        final File image = new File(path);
        if(image.exists()){
            // The whole file is decoded at full size, and its pixel width drives both scale values
            // below.
            Bitmap img = BitmapFactory.decodeFile(path);
            expanded_image.setImageBitmap(img);

            // Calculate the starting and ending bounds for the zoomed-in image.
            final Rect startBounds = new Rect();
            final Rect finalBounds = new Rect();
            final Point globalOffset = new Point();

            // The start bounds are the global visible rectangle of the thumbnail,
            // and the final bounds are the global visible rectangle of the container
            // view. Also set the container view's offset as the origin for the
            // bounds, since that's the origin for the positioning animation
            // properties (X, Y).
            thumbView.getGlobalVisibleRect(startBounds);

            thisActivityRoot
                    .findViewById(R.id.container)
                    .getGlobalVisibleRect(finalBounds, globalOffset);
            startBounds.top -= globalOffset.y;
            startBounds.left -= globalOffset.x;

            // Start scale fits the image to the thumbnail width,
            // end scale fits it to the container width.
            float startScale;
            float startScaleFinal;

            startScale = (float) startBounds.width() / img.getWidth();
            // startScaleFinal keeps the start value because startScale is then overwritten with
            // the end scale. A 200 px thumbnail, a 1000 px container and a 2000 px image give 0.1
            // and 0.5.
            startScaleFinal = startScale;

            startScale = (float) finalBounds.width() / img.getWidth();

            // Center the scaled image vertically within the container.
            finalBounds.top = (int) ((finalBounds.height() - startScale * img.getHeight()) / 2);
            // Left is 0 because the end scale makes the image exactly as wide as the container.
            // Top: a 1200 px container and a 1600 px image at scale 0.5 give (1200 - 800) / 2 =
            // 200.
            finalBounds.left = 0;

            // Hide the thumbnail and show the zoomed-in view. When the animation
            // begins, it will position the zoomed-in view in the place of the
            // thumbnail.
            thumbView.setAlpha(0f);
            expanded_image.setVisibility(View.VISIBLE);

            // Set the pivot point for SCALE_X and SCALE_Y transformations
            // to the top-left corner of the zoomed-in view (the default
            // is the center of the view).
            expanded_image.setPivotX(0f);
            expanded_image.setPivotY(0f);

            // The substrate is made visible at alpha 0 and fades to 0.9 in its own set, which is
            // not stored in mCurrentAnimator.
            lnSubstrate.setVisibility(View.VISIBLE);
            lnSubstrate.setAlpha(0f);

            final AnimatorSet set_start = new AnimatorSet();
            set_start.play(ObjectAnimator.ofFloat(lnSubstrate, View.ALPHA, 0f, 0.9f));
            set_start.setDuration(mShortAnimationDuration);
            set_start.start();

            // Construct and run the parallel animation of the four translation and
            // scale properties (X, Y, SCALE_X, and SCALE_Y).
            AnimatorSet set = new AnimatorSet();
            set.play(ObjectAnimator.ofFloat(expanded_image, View.X, startBounds.left, finalBounds.left))
                    .with(ObjectAnimator.ofFloat(expanded_image, View.Y, startBounds.top, finalBounds.top))
                    .with(ObjectAnimator.ofFloat(expanded_image, View.SCALE_X, startScaleFinal, startScale))
                    .with(ObjectAnimator.ofFloat(expanded_image, View.SCALE_Y, startScaleFinal, startScale));

            set.setDuration(mShortAnimationDuration);
            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mCurrentAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    mCurrentAnimator = null;
                }
            });
            set.start();
            // The set is stored after it starts, so a later zoom or the close tap can cancel it;
            // its end and cancel listeners set the field back to null.
            mCurrentAnimator = set;


            // Upon clicking the zoomed-in image, it should zoom back down
            // to the original bounds and show the thumbnail instead of
            // the expanded image.
            final float startScaleFinalFinal = startScaleFinal;
            // Closing cancels any running zoom first. The single-value ofFloat calls below animate
            // from each property's present value, so a tap during the zoom-in reverses from
            // wherever the image is.
            expanded_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mCurrentAnimator != null) {
                        mCurrentAnimator.cancel();
                    }

                    final AnimatorSet set_end = new AnimatorSet();
                    set_end.play(ObjectAnimator.ofFloat(lnSubstrate, View.ALPHA, 0.9f, 0f));
                    set_end.setDuration(mShortAnimationDuration);
                    // The substrate is hidden on both end and cancel, so it never stays on screen
                    // at partial alpha.
                    set_end.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            lnSubstrate.setVisibility(View.GONE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            lnSubstrate.setVisibility(View.GONE);
                        }
                    });
                    set_end.start();

                    // Animate the four positioning/sizing properties in parallel,
                    // back to their original values.
                    AnimatorSet set = new AnimatorSet();
                    set.play(ObjectAnimator.ofFloat(expanded_image, View.X, startBounds.left))
                            .with(ObjectAnimator.ofFloat(expanded_image, View.Y, startBounds.top))
                            .with(ObjectAnimator.ofFloat(expanded_image, View.SCALE_X, startScaleFinalFinal))
                            .with(ObjectAnimator.ofFloat(expanded_image, View.SCALE_Y, startScaleFinalFinal));
                    set.setDuration(mShortAnimationDuration);
                    set.setInterpolator(new DecelerateInterpolator());
                    // The thumbnail is restored and the expanded view hidden on cancel as well as
                    // on end, so they stay consistent if another zoom interrupts the close.
                    set.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            thumbView.setAlpha(1f);
                            expanded_image.setVisibility(View.GONE);
                            mCurrentAnimator = null;
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            thumbView.setAlpha(1f);
                            expanded_image.setVisibility(View.GONE);
                            mCurrentAnimator = null;
                        }
                    });
                    set.start();
                    mCurrentAnimator = set;

                    // onCloseImage runs as soon as the close starts, not when its animation
                    // finishes.
                    onCloseImage();
                }
            });

            lnSubstrate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on the dim background closes the image the same way a tap on the image
                    // does.
                    expanded_image.performClick();
                }
            });
        }
    }

    /**
     * This empty hook is called when the expanded image starts closing; an override can react to
     * it.
     */
    public void onCloseImage(){

    }
}
