/*
 * Lets the user photograph the left foot with a camera app, see the shot, turn it in 90-degree
 * steps or open it enlarged, and keeps the image both on the server and in the application's
 * shared user data. A capture starts in dispatchTakePictureIntent, which stores the target content
 * URI in the static photoURI. onActivityResult then reads that URI back, downsamples the image,
 * turns landscape shots upright and posts it through updateData. Only after the post succeeds is
 * the image written to user data and read back into the view by setUserData. A rotation by button
 * changes only the view and sets imageRotated; Next then copies the shown bitmap into user data.
 */
package com.welbenia.goodfeet.fragments;

import android.app.Activity;
import android.content.Context;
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
import androidx.fragment.app.DialogFragment;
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

public class ThirdIntroductionFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Sent as the current step both in the server post and in the shared user data.
     */
    public static final int SCREEN_ID = 11;

    public static final String FRAGMENT_TAG = ThirdIntroductionFragment.class.getSimpleName();
    /**
     * Copied into mPageNumber in onCreateView, and passed from there with every
     * NetworkRequest.postData call.
     */
    private final static String PAGE_NUMBER = "3-IF";
    private EGSButton mCaptureLeftFootEGSButton;
    private EGSButton mRotateImageEGSButton;
    private ImageView mLeftFootCapturedImageView;
    private static FirebaseCrashlytics crashlytics;
    /**
     * Set when the camera is launched and read again when the result arrives. Being static, it is
     * shared by all instances, so a newly created instance handling the result still sees the URI
     * chosen before launch.
     */
    private static Uri photoURI = Uri.EMPTY;

    private static final int REQUEST_IMAGE_CAPTURE = 1;

    public File file;

    View v;

    /**
     * Set only by the rotate button; on Next it decides whether the displayed bitmap is copied
     * into user data.
     */
    private boolean imageRotated = false;

    public static ThirdIntroductionFragment newInstance() {

        return new ThirdIntroductionFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The static Crashlytics instance is refreshed on each view creation and used by the catch
        // blocks to log exception messages.
        crashlytics = FirebaseCrashlytics.getInstance();
        mPageNumber = PAGE_NUMBER;
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_third_introduction, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {


        super.onViewCreated(view, savedInstanceState);

        mCaptureLeftFootEGSButton = view.findViewById(R.id.btn_capture_left_foot);
        mCaptureLeftFootEGSButton.setOnClickListener(this);

        mLeftFootCapturedImageView = view.findViewById(R.id.img_left_foot_captured);
        mLeftFootCapturedImageView.setOnClickListener(this);

        mRotateImageEGSButton = view.findViewById(R.id.btn_rotateImage);
        mRotateImageEGSButton.setOnClickListener(this);

        // Restores the last saved photo from user data, so coming back to this screen shows it
        // again.
        setUserData();
    }

    @Override
    public void onNextButtonPressed() {
        // An unrotated capture was already stored by updateData's success callback, so only a
        // rotated image needs saving here.
        if(imageRotated){
            saveUserData(((BitmapDrawable) mLeftFootCapturedImageView.getDrawable()).getBitmap());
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
            case R.id.btn_capture_left_foot:
                dispatchTakePictureIntent();
                break;
            case R.id.img_left_foot_captured:
                showImageDialog();
                break;
            case R.id.btn_rotateImage:
                // Each press turns the current image another 90 degrees, so four presses bring it
                // back to its starting orientation. With no image shown, or one that did not
                // decode, there is nothing to turn.
                if (mLeftFootCapturedImageView.getDrawable() == null
                        || ((BitmapDrawable) mLeftFootCapturedImageView.getDrawable()).getBitmap() == null) {
                    break;
                }
                Bitmap imageToRotate = ((BitmapDrawable) mLeftFootCapturedImageView.getDrawable()).getBitmap();
                Bitmap rotatedImage = rotate90degrees(imageToRotate);
                mLeftFootCapturedImageView.setImageBitmap(rotatedImage);
                // The case has no break and falls through to default, which breaks at once.
                imageRotated = true;

            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, and cancelled captures, are ignored.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK) {
            // The camera app wrote the full-size image to photoURI through EXTRA_OUTPUT, so it is
            // read from there rather than from the result intent; try-with-resources closes the
            // stream.
            try (InputStream inputStream = getActivity().getContentResolver().openInputStream(photoURI)) {
                Bitmap imageBitmap = Utils.decodeSampledBitmapFromStream(
                        inputStream,
                        (int) getResources().getDimension(R.dimen.captured_image_width_quality),
                        (int) getResources().getDimension(R.dimen.captured_image_height_quality));

                // The downsampled bitmap is turned into bytes and decoded again with the same size
                // bounds.
                byte[] imageBytes = Utils.convertBitmapToByteArray(imageBitmap);

                imageBitmap = Utils.decodeSampledBitmapFromByteArray(imageBytes, (int) getResources().getDimension(R.dimen.captured_image_width_quality),
                        (int) getResources().getDimension(R.dimen.captured_image_height_quality));

                // Landscape shots are turned upright: a 1600x1200 bitmap becomes 1200x1600. Square
                // and portrait images are kept as they are.
                if(imageBitmap.getWidth()>imageBitmap.getHeight()){
                    imageBitmap = rotate90degrees(imageBitmap);
                }
                // A JSONException from building the request lands in the generic catch below and
                // is logged to Crashlytics.
                updateData(imageBitmap);

                // The file to delete is found by appending the content URI's path to the app's
                // external files directory; the result of delete is not checked.
                File file = new File(getActivity().getExternalFilesDir(null), photoURI.getPath());
                file.delete();

            } catch (FileNotFoundException e) {
                // A stream that cannot be opened is only printed, not logged to Crashlytics, and
                // nothing is shown or posted.
                e.printStackTrace();
            }catch (Exception e){
                crashlytics.log(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Launches the camera only when some activity can handle the intent and the target file was
     * created. Without a camera it returns without any message; a file that cannot be created
     * shows its error.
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

                // The authority string has to match the FileProvider declared for the app, or
                // getUriForFile throws.
                photoURI = FileProvider.getUriForFile(getActivity(),
                        "com.welbenia.goodfeet.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                getActivity().startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Any dialog already shown under the same tag is removed in the same transaction that shows
     * the new one, so at most one enlarged image is open. With no image or no bitmap, the dialog
     * gets null instead of a Base64 string.
     */
    private void showImageDialog() {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(ImageDialogFragment.FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }
        BitmapDrawable bitmapDrawable = (BitmapDrawable) mLeftFootCapturedImageView.getDrawable();
        DialogFragment dialog = ImageDialogFragment.newInstance(bitmapDrawable != null && bitmapDrawable.getBitmap() != null ? Utils.convertBitmapToBase64(bitmapDrawable.getBitmap()) : null);
        dialog.show(ft, ImageDialogFragment.FRAGMENT_TAG);
    }

    /**
     * Posts the image to SaveWorksheet with this screen as the current step. A null bitmap, or a
     * null Base64 result, is sent as an empty string.
     */
    private void updateData(final Bitmap bitmap) throws JSONException {
        JSONObject data = Utils.buildDefaultParams(getActivity());

        String base64Image = "";
        if (bitmap != null) {
            base64Image = Utils.convertBitmapToBase64(bitmap);
        }

        data.put("CurrentStep", SCREEN_ID);
        data.put("leftfootimage", base64Image != null ? base64Image : "");

        NetworkRequest.postData("/Austad_MobileAppV2/SaveWorksheet", mPageNumber, data, new JsonCallback() {
            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onFinish() {
                hideProgressDialog();
            }

            @Override
            public void onSuccess(JSONObject response) {
                // User data is only changed after the server accepted the image. setUserData then
                // decodes the stored Base64 back into the view.
                saveUserData(bitmap);
                setUserData();
            }

            @Override
            public void onError(int code, String message) {

                // Closing the error dialog posts the same bitmap again, and keeps doing so as long
                // as posts keep failing.
                showErrorWithCloseButtonDialog(message, new DialogInterface.OnClickListener() {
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
     * Writes into the shared JSONObject returned by getUserData, in place. If the activity or its
     * application cannot be cast, app stays null and nothing is saved; a null bitmap is stored as
     * an empty string.
     */
    private void saveUserData(Bitmap bitmap) {
        GoodFeetApplication app = null;

        try {
            app = (GoodFeetApplication) getActivity().getApplication();

        } catch (Exception e) {

        }

        if (app != null) {
            try {
                String base64Image = null;

                if (bitmap != null) {
                    base64Image = Utils.convertBitmapToBase64(bitmap);
                }

                JSONObject userData = app.getUserData();
                userData.put("currentstep", SCREEN_ID);
                userData.put("leftfootimage", base64Image != null ? base64Image : "");

            } catch (JSONException e) {
                e.printStackTrace();
                crashlytics.log(e.getMessage());
            }
        }
    }

    /**
     * Does nothing unless user data has a leftfootimage key; an empty string there still passes
     * this check.
     */
    private void setUserData() {
        GoodFeetApplication app = null;

        try {
            app = (GoodFeetApplication) getActivity().getApplication();

        } catch (Exception e) {

        }

        if (app != null) {
            JSONObject userData = app.getUserData();

            if (userData.has("leftfootimage")) {
                // Stays an empty array if the key cannot be read as a string.
                byte[] bytes = new byte[0];

                try {
                    bytes = Base64.decode(userData.getString("leftfootimage"), Base64.DEFAULT);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // BitmapFactory returns null for empty or undecodable bytes, so the view is made
                // visible but shows no image.
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

                mLeftFootCapturedImageView.setVisibility(View.VISIBLE);
                mLeftFootCapturedImageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Returns a new bitmap turned 90 degrees clockwise, with width and height swapped. Scaling to
     * its own size keeps the dimensions, and the matrix then applies the turn, with filtering.
     */
    private Bitmap rotate90degrees(Bitmap photoBitmap)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap scaledPhotoBitmap = Bitmap.createScaledBitmap(photoBitmap, photoBitmap.getWidth(), photoBitmap.getHeight(), true);
        Bitmap rotatedPhotoBitmap = Bitmap.createBitmap(scaledPhotoBitmap, 0, 0, scaledPhotoBitmap.getWidth(), scaledPhotoBitmap.getHeight(), matrix, true);

        return rotatedPhotoBitmap;
    }
}
