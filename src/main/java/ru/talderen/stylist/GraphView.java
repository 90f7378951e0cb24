/*
 * Draws a line chart on a fixed grid: eleven horizontal lines labelled in tenths of the largest Y,
 * twelve vertical lines labelled 1 to 12, a legend box, and one polyline per stored line. Lines
 * are kept as JSON objects with name, color and X/Y arrays; callers clear them with clearLines,
 * add them with setLine, then invalidate. When a touch is released, its x position is stored and
 * the view is redrawn. onDraw then marks, for each line, the point horizontally nearest that x and
 * prints its value in an info box above the legend.
 */
package ru.talderen.stylist;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GraphView extends View  implements View.OnTouchListener{
    private Paint paint;
    /**
     * Each entry is {"name","color","X","Y"}; onDraw reads only as many points as X holds, taking
     * their Y values by the same index.
     */
    JSONArray lines = new JSONArray();
    /**
     * point_x stays 0 until the first touch, which keeps the info box hidden. near_x, near_y and
     * value persist from one draw to the next.
     */
    float point_x = 0, point_y = 0, near_x = 0, near_y = 0;
    String value = "";

    public GraphView(Context context) {
        super(context);
        init(context);
    }

    public GraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public GraphView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init(context);
    }

    public void init(Context context){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }
    public void clearLines(){
        lines = new JSONArray();
    }
    public void setLine(String name, String color, JSONArray X, JSONArray Y) {
        JSONObject line = new JSONObject();
        try {
            line.put("name", name);
            line.put("color", color);
            line.put("X", X);
            line.put("Y", Y);
            lines.put(line);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setPoint(float x, float y){
        point_x = x;
        point_y = y;
    }

    /**
     * Largest Y over all lines, read with getInt, so fractional sums are truncated (1500.75 counts
     * as 1500). It is 0 when there are no lines.
     */
    public int getMaxY(){
        int maxY = 0;
        for(int l=0; l < lines.length();l++) {
            try {
                JSONArray Y = lines.getJSONObject(l).getJSONArray("Y");
                for (int i = 0; i < Y.length(); i++) {
                    if (maxY < Y.getInt(i)) maxY = Y.getInt(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return maxY;
    }

    /**
     * Largest X over all lines, computed the same way as getMaxY; 0 when there are no lines.
     */
    public int getMaxX(){
        int maxX = 0;
        for(int l=0; l < lines.length();l++) {
            try {
                JSONArray X = lines.getJSONObject(l).getJSONArray("X");
                for (int i = 0; i < X.length(); i++) {
                    if (maxX < X.getInt(i)) maxX = X.getInt(i);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return maxX;
    }

    @Override
    public void onDraw(Canvas canvas) {

        // определяем рабочую высоту и ширину
        int h = this.getHeight() - 30 - 20; // убираем отступ по краям
        // 80 px on the left hold the value labels and 20 px remain on the right, so the plot spans
        // x = 80 to 80 + w.
        int w = this.getWidth() - 20 - 80; // убираем отступ по краям

        int rh = h + 20; // рабочая высота, плюс отступ снизу

        paint.setStrokeWidth(1);
        paint.setColor(Color.parseColor("#333333"));
        // Integer division sets the label step. With a maximum of 1234 the step is 123, and the
        // eleven labels read 0, 123, …, 1230.
        int currentY = getMaxY()/10;
        double cely = h/10.0;

        for (int i = 0; i < 11; i++) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(80, rh - i * (float) cely, w+80, rh - i*(float) cely, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(20);

            canvas.drawText(currentY * i + "", 10, (rh - i * (float) cely) + 7, paint);
        }
        // Dividing the width by 11 puts twelve vertical lines from x = 80 to 80 + w, one for each
        // month label 1 to 12.
        double celx = w/11.0;
        for (int i = 0; i < 12; i++) {
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(80 + i * (float) celx, 20, 80 + i * (float) celx, rh, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(20);

            canvas.drawText((i + 1) + "", 80 + i * (float) celx - 5, rh + 20, paint);
        }

        /***
         * Легенда
         */
        float legendsHeight = lines.length() * 32;
        float legendsWidth = 130;
        // The legend sits 20 px inside the plot's right edge, and its bottom sits 20 px above the
        // zero line.
        float legendsX = 80 + w - legendsWidth - 20;
        float legendsY = rh - legendsHeight - 20;

        float infoHeight = lines.length() * 32;
        float infoX = legendsX;
        // The info box has the legend's width and row count and is stacked 20 px above the legend.
        float infoY = rh - legendsHeight - infoHeight - 20 - 20;

        paint.setStrokeWidth(1);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.parseColor("#444444"));
        canvas.drawRect(legendsX, legendsY, legendsX + legendsWidth, legendsY + legendsHeight, paint);
        paint.setColor(Color.parseColor("#99ffffff"));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(legendsX, legendsY, legendsX + legendsWidth, legendsY + legendsHeight, paint);

        // The info box frame is drawn only after a touch has set point_x.
        if(point_x != 0){
            paint.setStrokeWidth(1);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(Color.parseColor("#444444"));
            canvas.drawRect(infoX, infoY, infoX + legendsWidth, infoY + infoHeight, paint);
            paint.setColor(Color.parseColor("#99ffffff"));
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(infoX, infoY, infoX + legendsWidth, infoY + infoHeight, paint);

        }
        // перебираем все графики, которые хоти рисовать
        for(int l=0; l < lines.length();l++) {
            int currentColor;
            try {
                JSONObject line = lines.getJSONObject(l);
                String name  = line.getString("name");
                JSONArray X = line.getJSONArray("X");
                JSONArray Y = line.getJSONArray("Y");
                currentColor = Color.parseColor(line.getString("color"));

                // The first point is always at x = 80, on the first vertical line. Points are
                // placed by array index, not by their X values.
                float lastX = 80;
                // The y scale is h/maxY, so the largest value reaches the top grid line. A maximum
                // below 1 counts as 1, so values of 0 sit on the zero line.
                float lastY = rh - (float) (Y.getDouble(0) * ((double)h/(double)Math.max(getMaxY(), 1)));

                // The sentinel is reset for each line, so each line picks its own nearest point to
                // the touch.
                float near_min=100000000;
                paint.setTextSize(16);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.parseColor("#444444"));
                // Legend row l is drawn 30 px below row l - 1, with the colour swatch to the left
                // of the name.
                canvas.drawText(name, legendsX+40, legendsY+23 + l*30, paint);

                paint.setColor(currentColor);
                canvas.drawRect(legendsX+10,legendsY+10+ l*30,legendsX+25,legendsY+25+ l*30, paint);

                if(point_x != 0){
                    paint.setStyle(Paint.Style.FILL);
                    // A ringed dot in the line's colour marks row l of the info box, where that
                    // line's value text is drawn.
                    canvas.drawCircle(infoX+18,infoY+18 + l*30, 5, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1);
                    canvas.drawCircle(infoX+18,infoY+18 + l*30, 7, paint);
                    paint.setStrokeWidth(2);
                    paint.setColor(Color.parseColor("#ffffff"));
                    canvas.drawCircle(infoX+18,infoY+18 + l*30, 6, paint);

                    paint.setColor(currentColor);

                    // The first point is the starting candidate, and later points replace it only
                    // when strictly closer.
                    if(near_min > Math.abs(point_x-lastX)  ){

                        near_min = Math.abs(point_x-lastX);
                        near_x = lastX;
                        near_y = lastY;
                        value = Y.getDouble(0)+"";
                    }
                }

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(3);
                // проходим по всем значениям массива X
                for (int i = 1; i < X.length(); i++) {
                    float tempX = lastX;
                    float tempY = lastY;

                    // Point i sits on vertical grid line i. With celx = 100 the points are at x =
                    // 80, 180, 280, and so on.
                    lastX = 80 + i * (float) celx;
                    lastY = rh - (float) (Y.getDouble(i) * ((double)h/(double)Math.max(getMaxY(), 1)));

                    // рисуем линию соединяющую  предыдущую и текущую точку графика
                    canvas.drawLine(tempX, tempY, lastX, lastY, paint);
                    // Only horizontal distance counts. A touch at x = 200 with celx = 100 picks
                    // the point at 180 (distance 20) over the one at 280.
                    if(point_x != 0 && near_min > Math.abs(point_x-lastX)  ){
                        near_min = Math.abs(point_x-lastX);
                        near_x = lastX;
                        near_y = lastY;
                        value = Y.getDouble(i)+"";
                    }

                }

                // Every point lies at x of 80 or more, so after any touch near_x is non-zero; the
                // chosen point gets a ring marker, and its value is printed in row l of the info
                // box.
                if(near_x != 0){
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(near_x, near_y, 5, paint);

                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(1);
                    canvas.drawCircle(near_x, near_y, 7, paint);
                    paint.setStrokeWidth(2);
                    paint.setColor(Color.parseColor("#ffffff"));
                    canvas.drawCircle(near_x, near_y, 6, paint);

                    paint.setColor(Color.parseColor("#444444"));
                    paint.setStyle(Paint.Style.FILL);
                    // value comes from getDouble, so it shows as a decimal such as "1500.0".
                    canvas.drawText(value, infoX+40, infoY+23 + l*30, paint);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // DOWN and MOVE return true, so the view keeps receiving the rest of the gesture; only UP
        // records the point.
        switch (event.getAction()) {
            // нажатие
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_MOVE:
                // движение
                break;
            case MotionEvent.ACTION_UP:
                // отпускание
                setPoint(event.getX(), event.getY());
                v.invalidate();
                break;
            default:
                return false;
        }

        return true;
    }
}
