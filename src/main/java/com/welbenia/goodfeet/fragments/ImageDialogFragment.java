/*
 * Shows a base64-encoded image in a full-screen, title-less dialog, where one finger pans it and
 * two fingers pinch-zoom it. newInstance stores the string in the arguments, and onViewCreated
 * decodes it into the ImageView. On the first global layout, the view's image matrix is scaled by
 * view size over intrinsic size on each axis, and that fitted matrix is copied into matrix.
 * onTouch then rebuilds matrix from savedMatrix on every move, keeps the image edges at or beyond
 * the view edges while dragging, limits zoom between the fit scale and 20, and applies the result
 * to the view.
 */
package com.welbenia.goodfeet.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welbenia.goodfeet.R;

/**
 * The type Image dialog fragment.
 */
public class ImageDialogFragment extends DialogFragment implements View.OnClickListener,
        View.OnTouchListener
{
    /**
     * The constant FRAGMENT_TAG.
     */
    public static final String FRAGMENT_TAG = "ImageDialogFragment";

    private ImageButton mCloseButton;
    private ImageView mImageView;
    private String mImageBase64 = "";

    /**
     * Transform being built for the current touch; it is the one applied to the view after every
     * event.
     */
    Matrix matrix = new Matrix ();
    /**
     * Snapshot taken when a gesture starts, so each move is computed from the start instead of
     * adding up per-frame changes.
     */
    Matrix savedMatrix = new Matrix ();

    /**
     * View size in pixels, refreshed on each global layout and used as the drag bounds; static, so
     * every instance of this class shares it.
     */
    private static float WIDTH;
    private static float HEIGHT;

    /**
     * Drawable's intrinsic size; multiplied by the current scale, it gives the image's on-screen
     * size for the drag bounds.
     */
    private static float INTRINSIC_WIDTH;
    private static float INTRINSIC_HEIGHT;

    /**
     * Upper scale limit per axis, applied only in ZOOM mode.
     */
    private static float MAX_ZOOM_X = 20f;
    private static float MAX_ZOOM_Y = 20f;

    /**
     * Lower scale limit per axis; the 0.5 start value is replaced on layout by the scale that
     * makes the image exactly fill the view.
     */
    private static float MIN_ZOOM_X = 0.5f;
    private static float MIN_ZOOM_Y = 0.5f;

    /**
     * Makes the fit-to-view scaling run once per created view; later layouts only refresh the
     * bounds and the minimum zoom.
     */
    private boolean isFirst;

    /**
     * Creates a new image dialog fragment
     *
     * @param imagebase64 the base64 encoded image to show
     * @return the image dialog fragment
     */
    public static ImageDialogFragment newInstance(String imagebase64)
    {
        ImageDialogFragment fragment = new ImageDialogFragment();

        Bundle args = new Bundle();
        // Key read back in onViewCreated.
        args.putString("imagebase64", imagebase64);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // safety check
        Dialog dialog = getDialog();
        if (dialog != null)
        {
            // Clearing these flags lets the dialog window take focus and interact with the input
            // method.
            dialog.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

            DisplayMetrics metrics = new DisplayMetrics();
            dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Sized to the display's full pixel size; done in onStart because the dialog window
            // exists by then.
            dialog.getWindow().setLayout(metrics.widthPixels, metrics.heightPixels);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // hide the dialog title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        // attachToRoot is false because DialogFragment attaches the view itself.
        return inflater.inflate(R.layout.fragment_image_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Reset on each view creation, so a re-created view is fitted again.
        isFirst = true;
        mImageBase64 = getArguments().getString("imagebase64", "");

        mCloseButton = (ImageButton) view.findViewById(R.id.btn_close);
        mImageView = (ImageView) view.findViewById(R.id.img_container);
        mImageView.setOnTouchListener(this);

        mCloseButton.setOnClickListener(this);

        // Base64.decode throws IllegalArgumentException on malformed input, and decodeByteArray
        // returns null when the bytes are not an image.
        byte[] imageData = Base64.decode(mImageBase64, Base64.DEFAULT);
        Bitmap decodedBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        mImageView.setImageBitmap(decodedBitmap);
        // This listener stays registered, so it runs on every layout pass and keeps WIDTH, HEIGHT
        // and the minimum zoom in step with the view size.
        mImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                WIDTH = mImageView.getWidth();
                HEIGHT = mImageView.getHeight();

                INTRINSIC_WIDTH = mImageView.getDrawable().getIntrinsicWidth();
                INTRINSIC_HEIGHT = mImageView.getDrawable().getIntrinsicHeight();

                // Example: a 1080×1920 view and a 540×960 image give MIN_ZOOM_X = 2 and MIN_ZOOM_Y
                // = 2.
                MIN_ZOOM_X = WIDTH / INTRINSIC_WIDTH;
                MIN_ZOOM_Y = HEIGHT / INTRINSIC_HEIGHT;

                if(isFirst)
                {
                    Matrix matrixInsideImage = mImageView.getImageMatrix();
                    // Scaling about (0,0) keeps the top-left corner in place, so the image covers
                    // exactly WIDTH×HEIGHT; the drag bounds rely on this starting position.
                    matrixInsideImage.postScale(MIN_ZOOM_X, MIN_ZOOM_Y, 0, 0);
                    mImageView.setImageMatrix(matrixInsideImage);
                    // Touches start from the fitted matrix, not from the full-size identity.
                    matrix.set(matrixInsideImage);

                    isFirst = false;
                }
            }
        });
    }

    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
            case R.id.btn_close:
                dismiss();

                break;
        }
    }

    // We can be in one of these 3 states
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    /**
     * Current gesture mode; set on finger down and cleared on any finger up.
     */
    int mode = NONE;
    // Remember some things for zooming
    PointF start = new PointF();
    /**
     * Midpoint between the two fingers at pinch start; it is the pivot for zooming and clamping.
     */
    PointF mid = new PointF();
    /**
     * Finger spacing at pinch start; the zoom factor is the current spacing divided by this value.
     */
    float oldDist = 1f;

    @Override
    public boolean onTouch(View v, MotionEvent event)
    {
        ImageView view = (ImageView) v;

        // Masking removes the pointer index bits, so second-finger events match
        // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(matrix);
                start.set(event.getX(), event.getY());
                mode = DRAG;

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                // Fingers closer than 5 px are ignored, because a tiny oldDist would make the zoom
                // ratio jump; in that case the mode stays DRAG.
                if (oldDist > 5f)
                {
                    savedMatrix.set(matrix);
                    midPoint(mid, event);
                    mode = ZOOM;
                }

                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Any finger lifting ends the gesture, so a finger left on the screen after a
                // pinch does not pan until the next ACTION_DOWN.
                mode = NONE;

                break;
            case MotionEvent.ACTION_MOVE:
                // Read from savedMatrix, so these values hold the gesture's start, to which the
                // whole drag since ACTION_DOWN is added.
                float[] matrixValues = new float[9];
                savedMatrix.getValues(matrixValues);

                if (mode == DRAG)
                {
                    float transX = matrixValues[Matrix.MTRANS_X];
                    float transY = matrixValues[Matrix.MTRANS_Y];

                    float xScale = matrixValues[Matrix.MSCALE_X];
                    float yScale = matrixValues[Matrix.MSCALE_Y];

                    float deltaX = event.getX() - start.x;
                    float deltaY = event.getY() - start.y;
                    matrix.set(savedMatrix);

                    float sumX = transX + deltaX;
                    float sumY = transY + deltaY;

                    // keep the image edges from being dragged inside the view bounds
                    if (sumX >= 0 || sumY >= 0
                            || sumX <= WIDTH - INTRINSIC_WIDTH * xScale
                            || sumY <= HEIGHT - INTRINSIC_HEIGHT * yScale)
                    {
                        // Example: WIDTH 1080, INTRINSIC_WIDTH 540, xScale 4 make the image 2160
                        // wide, so transX must stay in [-1080, 0]. transX -100 with deltaX 300
                        // gives sumX 200, so deltaX becomes 100 and the left edge lands at 0. A
                        // sumX of -1200 adds 120 to deltaX, landing at -1080.
                        if (sumX >= 0)
                        {
                            deltaX = deltaX - sumX;
                        }
                        else if (sumX <= WIDTH - INTRINSIC_WIDTH * xScale)
                        {
                            deltaX = deltaX + (WIDTH - INTRINSIC_WIDTH * xScale - sumX);
                        }

                        if (sumY >= 0)
                        {
                            deltaY = deltaY - sumY;
                        }
                        else if (sumY <= HEIGHT - INTRINSIC_HEIGHT * yScale)
                        {
                            deltaY = deltaY + (HEIGHT - INTRINSIC_HEIGHT * yScale - sumY);
                        }
                    }

                    // The corrected delta is added to the copy of savedMatrix made above.
                    matrix.postTranslate(deltaX, deltaY);
                }
                else if (mode == ZOOM)
                {
                    float newDist = spacing(event);
                    if (newDist > 5f)
                    {
                        matrix.set(savedMatrix);
                        // Example: oldDist 200 and newDist 300 give 1.5, which zooms in by half
                        // about mid.
                        float scale = (newDist / oldDist);

                        matrix.postScale(scale, scale, mid.x, mid.y);// setting the scaling  of the
                        // matrix...if scale > 1 means
                        // zoom in...if scale < 1 means zoom out
                    }

                    // Read again after this move's postScale, so the limit check uses this frame.
                    matrix.getValues(matrixValues);
                    float xScale = matrixValues[Matrix.MSCALE_X];
                    float yScale = matrixValues[Matrix.MSCALE_Y];

                    // Each axis is rescaled by its own ratio back onto its limit. Example:
                    // MIN_ZOOM_X 2 and xScale 1.6 give a factor of 1.25, which returns the x scale
                    // to 2.
                    if (xScale <= MIN_ZOOM_X || yScale <= MIN_ZOOM_Y)
                    {
                        matrix.postScale(MIN_ZOOM_X / xScale,
                                MIN_ZOOM_Y / yScale, mid.x, mid.y);
                    }
                    else if (xScale >= MAX_ZOOM_X || yScale >= MAX_ZOOM_Y)
                    {
                        // Example: xScale 25 gives a factor of 0.8, which brings the x scale down
                        // to 20.
                        matrix.postScale(MAX_ZOOM_X / xScale,
                                MAX_ZOOM_Y / yScale, mid.x, mid.y);
                    }
                }
                break;
        }

        // This check runs after every event type, including ACTION_DOWN and ACTION_UP, and pivots
        // on the last pinch midpoint, which is (0,0) before any pinch.
        float[] matrixValues = new float[9];
        matrix.getValues(matrixValues);

        float xScale = matrixValues[Matrix.MSCALE_X];
        float yScale = matrixValues[Matrix.MSCALE_Y];

        // if scale less than minimum, change the scale to minimum instead
        if (xScale <= MIN_ZOOM_X || yScale <= MIN_ZOOM_Y)
            matrix.postScale(MIN_ZOOM_X / xScale, MIN_ZOOM_Y / yScale,
                    mid.x, mid.y);

        view.setImageMatrix(matrix);
        // Returning true consumes ACTION_DOWN, which is required to receive the later MOVE and UP
        // events of the same gesture.
        return true; // indicate event was handled
    }

    // to find the space between 2 touch of fingers..(the 2 fingers)
    private float spacing(@NonNull MotionEvent event)
    {
        // Uses pointer indices 0 and 1, so with three fingers only the first two count; it is
        // called only while two or more pointers are down.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    // Calculate the mid point of the zoom
    private void midPoint(@NonNull PointF point, @NonNull MotionEvent event)
    {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        // Average of the two pointer positions.
        point.set(x / 2, y / 2);
    }
}
