/*
 * Draws a Code 39 barcode running down the view, each bar a full-width horizontal rectangle, with
 * a label rotated along the left edge, or in scale mode two guide lines the user drags to set the
 * bar size. setBarcode encodes the text between '*' start and stop characters, and updateBarLayout
 * derives the module count, bar width and top offset from the encoded characters, the measured
 * view height and any width saved under "barWidthInt" in the "setting" preferences. onMeasure
 * records the height and reruns that layout; adjustBarWidth saves a new width from two touch
 * heights; onDraw reads the resulting fields.
 */
package com.fennovik.einvoice;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import barcode.Code39Encoder;

import java.util.ArrayList;

public class BarcodeView extends View {
    /**
     * One pattern string per encoded character; onDraw treats even positions as bars and odd ones
     * as spaces, '1' meaning wide.
     */
    private ArrayList<String> encodedBars = new ArrayList<>();
    private int viewHeight = 0;
    /**
     * Placeholder of 159 modules until updateBarLayout replaces it.
     */
    private int moduleCount = 48 * 3 + 15;
    private int barWidth = 1;
    private int barOffset = 0;
    private String label = "";
    private String barcodeText = "";
    private int textSize = 100;
    private boolean scaleMode = false;
    private Point touchPointA = new Point(0, 0);
    private Point touchPointB = new Point(0, 0);
    Context context;
    private final SharedPreferences prefs;
    public BarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        prefs = context.getSharedPreferences("setting", Context.MODE_PRIVATE);
    }
    private void updateBarLayout() {
        // Narrow elements take 1 module, wide ones 3, plus a 1-module gap after each character, so
        // a 9-element Code 39 character with 3 wide elements takes 16 modules; the last gap is not
        // counted, e.g. "*AB*" gives 4 × 16 − 1 = 63.
        moduleCount = 16 * encodedBars.size() - 1;
        // -1 means the user never calibrated a width.
        barWidth = prefs.getInt("barWidthInt" , -1);
        if (barWidth == -1) {
            // Default length is about 5 cm: ydpi × 5 / 2.54 pixels split over the modules, e.g.
            // ydpi 400 gives about 787 px, /63 → 12 px.
            barWidth = (int) ( (getResources().getDisplayMetrics().ydpi * (5 / 2.54)) / moduleCount);
        }
        // When the barcode would not fit, shrink it to leave 60 px spare, e.g. viewHeight 600, 63
        // modules: 12 × 63 = 756 > 600, so (600 − 60) / 63 = 8.
        if(barWidth*moduleCount > viewHeight) {
            barWidth = (viewHeight - 60) / moduleCount;
        }
        // Centers the barcode vertically: 600 / 2 − 8 × 63 / 2 = 300 − 252 = 48.
        barOffset = viewHeight / 2 - ( barWidth * moduleCount / 2 );
        //適應字體在可視範圍內
        textSize = getResources().getDimensionPixelSize(R.dimen.font_size_large);
    }

    /**
     * The pixel gap between two touch heights spread over the modules, e.g. y 100 and 730 with 63
     * modules → 10 px; a width of 0, or a touch outside the view, leaves everything unchanged.
     */
    public void adjustBarWidth(double y1, double y2) {
        //因為是以條碼可視範圍高度為標準，因此條碼大小計算高度值
        int barWidthTemp = (int) (Math.abs(y1 - y2) / moduleCount);
        if( y1 > 0 && y1 < viewHeight && y2 > 0 && y2 < viewHeight && barWidthTemp > 0 && barWidthTemp < viewHeight){
            barWidth = barWidthTemp;
            prefs.edit().putInt("barWidthInt", barWidth).apply();
            // updateBarLayout rereads the value just saved and applies the fit check again, so the
            // drawn width can be smaller than the stored one.
            updateBarLayout();
        }
    }
    public void setBarcode(String label , String barcodeText) {
        this.label = label;
        this.barcodeText = barcodeText;
        // '*' is the Code 39 start/stop character, so the scanned text stays barcodeText.
        encodedBars = new Code39Encoder().encode( "*"+barcodeText+"*" );
        // Layout must be recomputed before the redraw so onDraw uses the new module count and
        // offset.
        updateBarLayout();
        invalidate(); //do not call wile onDraw()
    }
    /**
     * Moves the guide points only; unlike adjustBarWidth it accepts a computed width of 0, so
     * guides still follow fingers that are close together.
     */
    public void setTouchPoints(double x1, double x2, double y1, double y2) {
        //因為是以條碼可視範圍高度為標準，因此條碼大小計算高度值
        int barWidthTemp = (int) (Math.abs(y1 - y2) / moduleCount);
        if( y1 > 0 && y1 < viewHeight && y2 > 0 && y2 < viewHeight && barWidthTemp < viewHeight){
            touchPointA = new Point((int)x1, (int)y1);
            touchPointB = new Point((int)x2, (int)y2);
        }
        // Redraws even when the points were rejected.
        invalidate(); //do not call wile onDraw()

    }

    @Override
    protected void onDraw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setTextAlign(Paint.Align.CENTER);

        //非調整尺寸時畫面
        if( !scaleMode ){
            paint.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.color_dark_grey));
            //y value
            int h = barOffset;
            //code 39 編諾
            for (int b = 0; b < encodedBars.size(); b++) {
                for (int k = 0; k < encodedBars.get(b).length(); k++) {
                    if( k % 2 == 0) {
                        if (encodedBars.get(b).charAt(k) != '1') {
                            //窄條
                            canvas.drawRect(20 + textSize, h, getWidth() - 20, h + barWidth, paint);
                            // Bars span from 20 + textSize, leaving room for the rotated label, to
                            // 20 px short of the right edge.
                            h = h + barWidth;
                        } else {
                            //寬條
                            paint.setStrokeWidth(3 * barWidth);
                            // A wide bar is three modules tall.
                            canvas.drawRect(20 + textSize, h, getWidth() - 20, h + barWidth*3, paint);
                            h = h + barWidth * 3;
                        }
                    }    else {
                        if (encodedBars.get(b).charAt(k) != '1') {
                            //窄空白
                            h = h + barWidth;
                        } else {
                            //寬空白
                            h = h + barWidth * 3;
                        }
                    }
                }
                // One-module gap between characters, matching the 16-module count used in layout.
                h = h+barWidth;
            }
            // Rotating 90° about (30, viewHeight / 2) makes the label run along the left edge,
            // centered vertically; only drawing after this call is rotated.
            canvas.rotate(90, 30, (float) (this.viewHeight / 2.0));
            canvas.drawText(this.label + getResources().getString(R.string.colon) + barcodeText , 30 , (float)(this.viewHeight / 2.0) , paint);
        }

        //調整尺寸畫面
        if( scaleMode ) {
            // Guides turn red when either finger is within 30 px of the top or bottom edge.
            paint.setStrokeWidth(5);
            // 根據手指位置變換觸控錨點顏色
            if (touchPointA.y < 30 || touchPointA.y > viewHeight - 30 || touchPointB.y < 30 || touchPointB.y > viewHeight - 30) {
                paint.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.color_red));
            } else {
                // Also red when the lines are fewer than moduleCount pixels apart, since the
                // integer width would then be 0 and adjustBarWidth would reject it.
                if (Math.abs(touchPointA.y - touchPointB.y) < moduleCount) {
                    paint.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.color_red));
                } else {
                    paint.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.color_dark_grey));
                }
            }

            canvas.drawLine(0, touchPointA.y, getWidth(), touchPointA.y, paint);
            canvas.drawLine(0, touchPointB.y, getWidth(), touchPointB.y, paint);
            canvas.drawCircle(touchPointA.x, touchPointA.y, 60, paint);
            canvas.drawCircle(touchPointB.x, touchPointB.y, 60, paint);

            // Color is reset so the prompt stays dark grey whatever the guide color was.
            paint.setColor(androidx.core.content.ContextCompat.getColor(context, R.color.color_dark_grey));
            canvas.drawText(getResources().getString(R.string.text_set_barcode_size), getWidth() / 2, viewHeight / 2, paint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec's size is used as the view height for layout, and layout is redone on every
        // measure.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //取得可視高度
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        //每次重畫縮放條碼和位置
        updateBarLayout();
    }
    /**
     * Switches onDraw between the barcode and the size-setting guides.
     */
    public void setScaleBoolean(boolean bool) {
        scaleMode = bool;
        invalidate(); //do not call wile onDraw()
    }


}
