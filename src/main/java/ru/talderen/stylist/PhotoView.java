/*
 * Draws a square crop frame over a full-screen view and lets the user drag it with one finger.
 * init sizes the frame from the display and calcFramingRect centres it. setSizeImage records where
 * a width-fitted image sits, so the frame's offset is measured against that image. onTouch moves
 * the frame, clamps it to the image bounds and redraws, while onDraw shades everything outside the
 * frame and draws a dashed circle inside it. getPositionX and getPositionY report the frame's
 * top-left relative to the image.
 */
package ru.talderen.stylist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import ru.talderen.stylist.helpers.Helper;

public final class PhotoView extends View implements View.OnTouchListener {
    private Rect mFrame;
    private Paint mPaint;
    private int maskColor;
    private int frameColor;
    private int circleColor;
    /**
     * Screen coordinates of the frame's top-left corner, kept in step with mFrame.
     */
    private int left;
    private int top;
    /**
     * Last pointer position, so each move event applies only the delta since the previous one.
     */
    private int lastX;
    private int lastY;
    private int imageWidth;
    private int imageHeight;
    /**
     * Where the scaled image starts on screen; zero until setSizeImage runs.
     */
    private int imageTop;
    private int imageLeft;
    /**
     * Frame offset from the image's top-left, in screen pixels.
     */
    private int positionX;
    private int positionY;
    /**
     * When true, no mask or border is drawn and touches are ignored; the circle still shows.
     */
    private boolean preview_only = false;
    int selected_width;
    int selected_height;
    Helper helper;
    int display_width;
    int display_height;


    public PhotoView(Context context) {
        super(context);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }



    public void init(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskColor = Color.argb(200, 100, 100, 100);
        frameColor = Color.LTGRAY;
        circleColor = Color.RED;
        helper = new Helper(context);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display_width = display.getWidth();
        display_height = display.getHeight();
        // Crop side is the display width minus 20 percent, with integer division first: 1080 gives
        // 1080/100 = 10, 10 * 20 = 200, so 880 rather than 864.
        selected_width = display_width-((display_width / 100) * 20);
        selected_height = selected_width;

        // Centres the frame before any image size is known, so imageLeft and imageTop are still
        // zero here.
        calcFramingRect();

        setOnTouchListener(this);

    }

    public Rect getFramingRect() {
        return mFrame;
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (mFrame == null) {
            return;
        }

        int width = canvas.getWidth();
        int height = canvas.getHeight();

        if (!preview_only) {
            // Paint mask

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(maskColor);
            // Four rectangles cover the areas above, left of, right of and below the frame. The +1
            // offsets line the mask up with the border, which reaches one pixel past mFrame.right
            // and mFrame.bottom.
            canvas.drawRect(0, 0, width, mFrame.top, mPaint);
            canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom + 1, mPaint);
            canvas.drawRect(mFrame.right + 1, mFrame.top, width, mFrame.bottom + 1, mPaint);
            canvas.drawRect(0, mFrame.bottom + 1, width, height, mPaint);


            // Paint frame

            mPaint.setAlpha(0);

            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(frameColor);
            // Top border
            canvas.drawRect(mFrame.left, mFrame.top, mFrame.right + 1, mFrame.top + 2, mPaint);
            // Left border
            canvas.drawRect(mFrame.left, mFrame.top + 2, mFrame.left + 2, mFrame.bottom - 1, mPaint);
            // Right border
            canvas.drawRect(mFrame.right - 1, mFrame.top, mFrame.right + 1, mFrame.bottom - 1, mPaint);
            // Bottom border
            canvas.drawRect(mFrame.left, mFrame.bottom - 1, mFrame.right + 1, mFrame.bottom + 1, mPaint);
        }

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(helper.convertDpToPixel(2));
        mPaint.setColor(circleColor);
        DashPathEffect effect = new DashPathEffect(new float[] {5,5},1);
        mPaint.setPathEffect(effect);
        // Circle is inscribed in the frame: its centre is the frame's centre and its radius is
        // half the side.
        canvas.drawCircle(mFrame.left+(mFrame.width()/2), mFrame.top+(mFrame.height()/2), (selected_width / 2), mPaint);
    }

    public void setPreviewOnly(boolean status) {
        preview_only = status;
    }

    private void calcFramingRect() {
        // Centres the frame on the display; a 1080 x 1920 display with an 880 side gives left 100,
        // top 520.
        left = (display_width - selected_width)/2;
        top = (display_height - selected_height)/2;

        positionX = left - imageLeft;
        positionY = top - imageTop;

        mFrame = new Rect(left, top, left + selected_width, top + selected_height);
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (preview_only)
            return false;

        switch (event.getAction()) {
            // Returning true on down claims the gesture so the following move events arrive here.
            case MotionEvent.ACTION_DOWN:
                lastX = (int) event.getX();
                lastY = (int) event.getY();
                return true;

            case MotionEvent.ACTION_MOVE:
                int x = (int) event.getX();
                int y = (int) event.getY();

                int dx = x - lastX;
                int dy = y - lastY;

                left = left + dx;
                // Keeps the left edge between imageLeft and the same margin on the right; with
                // imageLeft 0, a 1080 display and an 880 frame, left stays in 0..200, so a drag to
                // 250 stops at 200.
                if ((left >= imageLeft) && (left <= (display_width - imageLeft - selected_width)))
                    left = left;
                else if (left < imageLeft)
                    left = imageLeft;
                else if (left > (display_width - imageLeft - selected_width))
                    left = display_width - imageLeft - selected_width;

                positionX = left - imageLeft;

                // Vertical movement uses the same clamp with imageTop and the display height.
                top = top + dy;
                if ((top >= imageTop) && (top <= (display_height - imageTop - selected_height)))
                    top = top;
                else if (top < imageTop)
                    top = imageTop;
                else if (top > (display_height - imageTop - selected_height))
                    top = display_height - imageTop - selected_height;

                positionY = top - imageTop;

                mFrame = new Rect(left, top, left + selected_width, top + selected_height);

                v.invalidate();

                // Pointer position is stored unclamped, so once the frame is pinned at an edge,
                // reversing the drag moves it back at once.
                lastX = x;
                lastY = y;

                return true;

            case MotionEvent.ACTION_UP:
                return true;

            case MotionEvent.ACTION_CANCEL:
                return false;

            case MotionEvent.ACTION_OUTSIDE:
                return false;
        }

        return false;
    }

    public void setSizeImage(int width, int height){
        // Scales the image to fill the display width and keep its aspect ratio: a 2000 x 1500
        // image on a 1080 x 1920 display becomes 1080 x 810, with top 555 and left 0.
        imageWidth = display_width;
        imageHeight = Math.round(height * ((float)imageWidth/width));
        imageTop = (display_height-imageHeight)/2;
        imageLeft = (display_width-imageWidth)/2;
        // Re-centres the frame on the display and recomputes its offset against the new image
        // origin.
        calcFramingRect();
    }

    public int getPositionX(){
        return positionX;
    }

    public int getPositionY(){
        return positionY;
    }

    public int getSelectedWidth(){
        return selected_width;
    }

    public int getSelectedHeight(){
        return selected_width;
    }
}
