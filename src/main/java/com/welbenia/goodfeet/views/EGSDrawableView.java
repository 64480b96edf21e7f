/*
 * Captures a hand-drawn signature. Finished strokes are painted into an offscreen ARGB bitmap
 * through mCanvas. The stroke in progress lives in mPath and is drawn over that bitmap in onDraw
 * until the finger lifts, when it is committed to the bitmap and reset. The bitmap can be exported
 * as base-64 PNG, cleared, or seeded from an earlier base-64 image, and isSigned gates the export.
 */
package com.welbenia.goodfeet.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class EGSDrawableView extends View {

    private Path mPath;
    private Paint mCanvasPaint;
    private Paint mDrawPaint;
    private static final int PAINT_COLOR = Color.BLACK;
    private static final int PAINT_WIDTH = 2;
    private Canvas mCanvas;
    private Bitmap mBitmap;
    /**
     * Image seeded by setImageForViewFromBase64. It reaches the canvas only in onSizeChanged, so
     * it must be set before the view is sized to appear.
     */
    private Bitmap mCurrentBitmap;
    /**
     * Set true by any touch event and false by clearSignature. convertViewToBase64 returns null
     * while it is false.
     */
    private boolean isSigned;

    public EGSDrawableView(Context context) {
        super(context);
        initView();
    }

    public EGSDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public EGSDrawableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Init views of canvas
     */
    private void initView() {
        mPath = new Path();
        mCanvasPaint = new Paint(Paint.DITHER_FLAG);
        mDrawPaint = new Paint();
        mDrawPaint.setColor(PAINT_COLOR);
        mDrawPaint.setAntiAlias(true);
        mDrawPaint.setStrokeWidth(PAINT_WIDTH);
        mDrawPaint.setStyle(Paint.Style.STROKE);
        mDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        mDrawPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A size change replaces the bitmap, so strokes drawn before it are lost. Only
        // mCurrentBitmap is redrawn, at the top-left corner and unscaled.
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        if (mCurrentBitmap != null) mCanvas.drawBitmap(mCurrentBitmap, 0, 0, mCanvasPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, mCanvasPaint);
        canvas.drawPath(mPath, mDrawPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float touchX = event.getX();
        float touchY = event.getY();
        isSigned = true;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mPath.moveTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                mPath.lineTo(touchX, touchY);
                break;
            case MotionEvent.ACTION_UP:
                mPath.lineTo(touchX, touchY);
                // Lifting the finger commits the stroke into the bitmap and empties the path, so
                // onDraw no longer draws it separately.
                mCanvas.drawPath(mPath, mDrawPaint);
                mPath.reset();
                break;
            default:
                // Other actions, such as a cancel, are not consumed and do not trigger a redraw.
                return false;
        }
        invalidate();
        return true;
    }

    /**
     * Clean signature canvas
     */
    public void clearSignature() {
        isSigned = false;
        // CLEAR mode makes every pixel of the bitmap fully transparent, wiping both committed
        // strokes and any seeded image.
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mPath.reset();
        invalidate();
    }

    /**
     * Convert signature to base-64 string
     *
     * @return the PNG-encoded signature, or null if nothing was signed
     */
    public String convertViewToBase64() {
        String signatureBase64 = null;
        if (mBitmap != null && isSigned) {
            ByteArrayOutputStream outStream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 80 has no effect. Base64.DEFAULT output
            // contains line breaks.
            mBitmap.compress(Bitmap.CompressFormat.PNG, 80, outStream);
            byte[] byteArray = outStream.toByteArray();
            signatureBase64 = Base64.encodeToString(byteArray, Base64.DEFAULT);
        }
        return signatureBase64;
    }

    public void setIsSigned(boolean isSigned) {
        this.isSigned = isSigned;
    }

    public boolean isSigned() {
        return isSigned;
    }

    public void setImageForViewFromBase64(String signature) {
        // decodeByteArray returns null for bytes that are not a decodable image, which leaves
        // nothing for onSizeChanged to draw.
        byte[] bytes = Base64.decode(signature, Base64.DEFAULT);
        mCurrentBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
