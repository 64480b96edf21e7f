/*
 * Captures a photo of the right foot through the camera app, shrinks it, turns landscape shots
 * upright, and posts it as Base64 to the worksheet endpoint. The flow runs
 * dispatchTakePictureIntent, which must set photoURI first, then onActivityResult, then
 * updateData; only on server success does saveUserData copy the image into the application's
 * shared user-data JSON, after which setUserData redraws the view from that JSON. Tapping the
 * image opens it full size in a dialog. The rotate button turns the shown bitmap 90 degrees, and
 * onNextButtonPressed copies a turned image into the shared JSON before moving on.
 */
package com.welbenia.goodfeet.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.GoodFeetApplication;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSButton;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fourth screen fragment
 * Foot image capture
 */
public class FourthIntroductionFragment extends BaseFragment implements View.OnClickListener {

    public static final String FRAGMENT_TAG = "FourthIntroductionFragment";
    public static final int SCREEN_ID = 12;

    private static final String PAGE_NUMBER = "4-IF";

    /**
     * Request code that onActivityResult matches before reading photoURI.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Static, so every instance shares it; reassigned in each onCreateView.
     */
    private static FirebaseCrashlytics crashlytics;

    /**
     * Kept across view recreation so onCreateView inflates the layout only once and returns the
     * same view tree afterwards.
     */
    View rootView;

    /**
     * Content URI of the file the camera writes into; set by dispatchTakePictureIntent and read
     * back in onActivityResult.
     */
    private Uri photoURI;

    private EGSButton mCaptureRightFootEGSButton;
    private ImageView mRightFootCapturedImageView;
    private EGSButton mRotateImageEGSButton;

    /**
     * Set by the rotate button; onNextButtonPressed reads it to decide whether the displayed
     * bitmap must be written to shared user data. Nothing in this file clears it.
     */
    private boolean imageRotated = false;

    public static FourthIntroductionFragment newInstance() {
        return new FourthIntroductionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        mPageNumber = PAGE_NUMBER;

        // Inflating only on the first call means a returning fragment reuses the existing view,
        // including whatever image it already shows.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_fourth_introduction, container, false);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCaptureRightFootEGSButton = view.findViewById(R.id.btn_capture_right_foot);
        mCaptureRightFootEGSButton.setOnClickListener(this);
        mRightFootCapturedImageView = view.findViewById(R.id.img_right_foot_captured);
        mRightFootCapturedImageView.setOnClickListener(this);
        mRotateImageEGSButton = view.findViewById(R.id.btn_rotateImage);
        mRotateImageEGSButton.setOnClickListener(this);

        // Restores a previously saved foot image from the application's user data.
        setUserData();
    }

    @Override
    public void onNextButtonPressed() {
        // An unrotated capture was already stored by updateData's onSuccess, so only a turned
        // image needs saving again. The cast is reached only after the rotate handler has placed a
        // bitmap.
        if (imageRotated) {
            Bitmap bm = ((BitmapDrawable) mRightFootCapturedImageView.getDrawable()).getBitmap();
            saveUserData(bm);
        }
        nextScreen();
    }

    @Override
    public void onBackButtonPressed() {
        backScreen();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_capture_right_foot:
                dispatchTakePictureIntent();
                break;
            case R.id.img_right_foot_captured:
                showImageDialog();
                break;
            case R.id.btn_rotateImage:
                // Each press turns the displayed bitmap a further 90 degrees. Four presses bring
                // it back to the original orientation. With no picture shown, or one that did not
                // decode, there is nothing to turn.
                if (mRightFootCapturedImageView.getDrawable() == null
                        || ((BitmapDrawable) mRightFootCapturedImageView.getDrawable()).getBitmap() == null) {
                    break;
                }
                Bitmap bm = ((BitmapDrawable) mRightFootCapturedImageView.getDrawable()).getBitmap();
                Bitmap rotated = rotate90degrees(bm);
                mRightFootCapturedImageView.setImageBitmap(rotated);
                imageRotated = true;
                break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled captures and other request codes are ignored, leaving the current image
        // untouched.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // Try-with-resources closes the stream even when decoding or the upload call throws.
            try (InputStream inputStream = getActivity().getContentResolver().openInputStream(photoURI)) {
                // getDimension returns pixels as a float; the cast truncates any fraction.
                int reqWidth = (int) getResources().getDimension(R.dimen.captured_image_width_quality);
                int reqHeight = (int) getResources().getDimension(R.dimen.captured_image_height_quality);

                Bitmap bitmap = Utils.decodeSampledBitmapFromStream(inputStream, reqWidth, reqHeight);

                // The sampled bitmap is encoded to bytes and decoded again with the same bounds,
                // so the bitmap uploaded and shown is the result of that round trip rather than
                // the first decode.
                byte[] imageBytes = Utils.convertBitmapToByteArray(bitmap);
                bitmap = Utils.decodeSampledBitmapFromByteArray(imageBytes, reqWidth, reqHeight);

                // Landscape captures are turned to portrait
                if (bitmap.getWidth() > bitmap.getHeight()) {
                    Bitmap rotated = rotate90degrees(bitmap);
                    updateData(rotated);
                } else {
                    updateData(bitmap);
                }
                // The temporary capture file is removed after upload has been started; the boolean
                // returned by delete is not checked.
                File file = new File(getActivity().getExternalFilesDir(null), photoURI.getPath());
                file.delete();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (Exception e) {
                crashlytics.log(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when no activity can handle the capture intent, and shows the exception message
     * in a toast if the target file cannot be created.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = Utils.createImageFile(getActivity());
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(getActivity(), ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The authority string must match the FileProvider authority declared in the
                // manifest, or getUriForFile throws.
                photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.welbenia.goodfeet.fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // Started from the hosting activity, so the result is delivered to the activity's
                // onActivityResult with this request code.
                getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    private void showImageDialog() {
        // Removing an existing dialog with the same tag in the same transaction keeps only one
        // image dialog open.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(ImageDialogFragment.FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        // With no bitmap shown, null is passed on to the dialog.
        String base64Image = null;
        BitmapDrawable bd = (BitmapDrawable) mRightFootCapturedImageView.getDrawable();
        if (bd != null && bd.getBitmap() != null) {
            base64Image = Utils.convertBitmapToBase64(bd.getBitmap());
        }

        ImageDialogFragment imageDialogFragment = ImageDialogFragment.newInstance(base64Image);
        imageDialogFragment.show(ft, ImageDialogFragment.FRAGMENT_TAG);
    }

    /**
     * Posts CurrentStep 12 with the image as Base64, or an empty string when the bitmap is null.
     */
    private void updateData(final Bitmap bitmap) throws JSONException {
        JSONObject params = Utils.buildDefaultParams(getActivity());

        String base64Image = null;
        if (bitmap != null) {
            base64Image = Utils.convertBitmapToBase64(bitmap);
        }

        params.put("CurrentStep", SCREEN_ID);
        params.put("rightfootimage", base64Image != null ? base64Image : "");

        NetworkRequest.postData("/Austad_MobileAppV2/SaveWorksheet", mPageNumber, params, new JsonCallback() {
            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onFinish() {
                hideProgressDialog();
            }

            @Override
            public void onSuccess(JSONObject jsObj) {
                // Storing first and then calling setUserData makes the view show the image decoded
                // back from the shared JSON.
                saveUserData(bitmap);
                setUserData();
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                // The dialog's close button resends the same bitmap, so each failure offers
                // another retry until a post succeeds.
                showErrorWithCloseButtonDialog(errorMsg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            updateData(bitmap);
                        } catch (JSONException e) {
                            crashlytics.log(e.getMessage());
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    /**
     * Writes the image under the local key rightfootimage with currentstep 12, storing an empty
     * string for a null bitmap. If the activity is detached, the failed lookup is swallowed and
     * nothing is stored.
     */
    private void saveUserData(Bitmap bm) {
        GoodFeetApplication application = null;

        try {
            application = (GoodFeetApplication) getActivity().getApplication();
        } catch (Exception ignored) {
        }

        if (application != null) {
            try {
                String base64Image = null;
                if (bm != null) {
                    base64Image = Utils.convertBitmapToBase64(bm);
                }

                JSONObject userData = application.getUserData();
                userData.put("currentstep", SCREEN_ID);
                userData.put("rightfootimage", base64Image != null ? base64Image : "");
            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }

    }

    /**
     * Decodes the stored Base64 image into the view and makes the view visible whenever the key
     * exists. A JSONException leaves an empty byte array, and decodeByteArray then yields a null
     * bitmap.
     */
    private void setUserData() {
        GoodFeetApplication application = null;

        try {
            application = (GoodFeetApplication) getActivity().getApplication();
        } catch (Exception ignored) {
        }

        if (application != null) {
            JSONObject jsObj = application.getUserData();
            if (jsObj.has("rightfootimage")) {
                byte[] decodedBytes = new byte[0];
                try {
                    decodedBytes = Base64.decode(jsObj.getString("rightfootimage"), Base64.DEFAULT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                mRightFootCapturedImageView.setVisibility(View.VISIBLE);
                mRightFootCapturedImageView.setImageBitmap(decodedBitmap);
            }
        }
    }

    /**
     * Matrix.postRotate(90) turns the bitmap clockwise and createBitmap swaps its dimensions, so
     * 3000x4000 becomes 4000x3000. createScaledBitmap is called with the bitmap's own size, so it
     * does not resize it.
     */
    private Bitmap rotate90degrees(Bitmap bm) {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        bm = Bitmap.createScaledBitmap(bm, bm.getWidth(), bm.getHeight(), true);
        bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
        return bm;
    }

}
