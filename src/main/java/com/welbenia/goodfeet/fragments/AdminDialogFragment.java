/*
 * Shows a modal PIN prompt and, once the server accepts the PIN, downloads the app's static
 * content and stores it locally. Submitting parses the typed text as an integer and posts it for
 * verification. A valid answer triggers a second request carrying the app's version code. Its
 * reply is split into stores, videos, salespeople and categories with products, each saved through
 * its own database controller. An update URL in the reply can lead to an APK download that is
 * installed only if it is signed like the running app. The verified PIN goes to the dismiss
 * listener on success; a dismissal without a valid PIN reports NO_PIN.
 */
package com.welbenia.goodfeet.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.database.CategoryController;
import com.welbenia.goodfeet.database.SalePersonController;
import com.welbenia.goodfeet.database.StoreController;
import com.welbenia.goodfeet.database.VideoController;
import com.welbenia.goodfeet.models.Category;
import com.welbenia.goodfeet.models.Product;
import com.welbenia.goodfeet.models.SalePerson;
import com.welbenia.goodfeet.models.Store;
import com.welbenia.goodfeet.models.Video;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.Logger;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSEditText;
import com.welbenia.goodfeet.views.EGSTextView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = AdminDialogFragment.class.getSimpleName();
    public static final String FRAGMENT_TAG = AdminDialogFragment.class.getSimpleName();
    /**
     * Sentinel passed to the dismiss listener when the dialog closes without a server-confirmed
     * PIN.
     */
    public static final int NO_PIN = -1;

    /**
     * nextScreen and backScreen do nothing while this is null.
     */
    protected BaseFragment.BaseFragmentListener mFragmentListener;

    /**
     * Created lazily and shared by the content request and the APK download, so its message can be
     * left over from either use.
     */
    private ProgressDialog mProgressDialog;
    private EGSEditText mPinEditText;

    private List<Integer> mPINs;

    /**
     * Read from the arguments in onViewCreated and applied to the dialog in onStart, which runs
     * later.
     */
    private boolean mCancelable;
    /**
     * Decides in onDismiss whether NO_PIN must be reported; set only from the verification reply.
     */
    private boolean mIsValidPIN;
    /**
     * Holds the PIN that was sent for verification, so the listener gets that value even if the
     * text field has changed since.
     */
    private int mVerifiedPIN;

    /**
     * Static, reassigned in each onCreateView; callbacks below assume it was set before the user
     * could submit.
     */
    private static FirebaseCrashlytics crashlytics;

    /**
     * The flag goes into the arguments bundle rather than a field, so it is still there when the
     * system recreates the fragment.
     */
    public static AdminDialogFragment newInstance(boolean isCancelable) {
        AdminDialogFragment fragment = new AdminDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putBoolean("cancelable", isCancelable);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Receives either a server-verified PIN or NO_PIN.
     */
    public interface OnAdminDialogDismissListener {
        void onDialogDismissListener(int pin);
    }

    private OnAdminDialogDismissListener mOnAdminDialogDismissListener;

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Dialog windows can carry these flags, which keep the PIN field from taking focus and
            // the soft keyboard from showing; clearing them lets the forced keyboard below appear.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialog.setCanceledOnTouchOutside(mCancelable);
            dialog.setCancelable(mCancelable);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature has to be requested before the dialog gets content, which is why it
        // happens here, before onCreateView's layout is attached.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    public void setListener(OnAdminDialogDismissListener listener) {
        mOnAdminDialogDismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        return inflater.inflate(R.layout.fragment_dialog_admin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle bundle = getArguments();
        // Expects arguments as set by newInstance; with the key absent the dialog stays
        // cancelable.
        mCancelable = bundle.getBoolean("cancelable", true);

        mPinEditText = (EGSEditText) view.findViewById(R.id.edit_admin_pin);

        ImageButton submitButton = (ImageButton) view.findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);

        SalePersonController salePersonController = new SalePersonController(getActivity());
        mPINs = salePersonController.getPINs();
        // The controller is closed as soon as the list is read, so no database handle outlives
        // this method.
        salePersonController.closeDatabase();

        mPinEditText.requestFocus();

        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit: {
                checkInvalidPIN();
                break;
            }
        }
    }

    /**
     * Runs on each submit tap: a PIN that does not parse is rejected locally; one that does is
     * sent to the server, and the reply decides validity.
     */
    private void checkInvalidPIN() {
        hideKeyboard();

         // Surrounding blanks are trimmed, so " 1234 " is sent as 1234.
         String pinstring = mPinEditText.getText().toString().trim();

         try {
                 // Throws NumberFormatException for empty text, non-digits or a value past the int
                 // range such as "99999999999"; all land in the toast at the bottom. A leading
                 // minus sign still parses.
                 Integer pin = Integer.valueOf(pinstring);
                    crashlytics.setUserId(pinstring);
                    crashlytics.setCustomKey("employee_pin", pinstring);
                    // Starts at "no" for every attempt and turns to "yes" only when the server
                    // confirms.
                    crashlytics.setCustomKey("correct_pin?", "no");
                 try {
                     JSONObject jsonObject = new JSONObject();
                    jsonObject.put("pin", pin);
                     // The body is {"pin": n}; pin is effectively final, which lets the anonymous
                     // callback use it.
                     NetworkRequest.postData("/Austad_MobileAppV2/VerifyPIN", null, jsonObject, new JsonCallback() {

                         @Override
                         public void onSuccess(JSONObject jsonData) {
                             try {
                                 // getBoolean throws if "validpin" is missing or not a boolean;
                                 // the catch below then just prints the trace, leaving no message
                                 // and no state change.
                                 mIsValidPIN = jsonData.getBoolean("validpin");
                                 // Stored before the validity test, so it is overwritten on every
                                 // reply, valid or not.
                                 mVerifiedPIN = pin;

                                 if (mIsValidPIN) {
                                     crashlytics.setCustomKey("correct_pin?", "yes");
                                     retrieveContent();
                                 } else {
                                     // The reply is asynchronous; without isAdded, getString could
                                     // run after the fragment was detached and throw.
                                     if (isAdded()) {
                                         Toast.makeText(getActivity(), getString(R.string.msg_invalid_pin), Toast.LENGTH_SHORT).show();
                                     }
                                 }
                            } catch (Exception e) {
                                 e.printStackTrace();
                             }
                         }

                         @Override
                         public void onError(int errorCode, String message) {
                             if(isAdded()) {
                                 Toast.makeText(getActivity(), getString(R.string.msg_invalid_pin), Toast.LENGTH_SHORT).show();
                             }

                         }
                     });
                 } catch (JSONException e) {
                     e.printStackTrace();
                 }
         }catch (NumberFormatException e) {
            Toast.makeText(getActivity(), getString(R.string.msg_invalid_pin), Toast.LENGTH_SHORT).show();
             Logger.d(TAG, "PIN is not number format: " + pinstring);
         }

    }

    /**
     * Returns early when the fragment is detached, since there is no activity to get the input
     * service from.
     */
    private void hideKeyboard() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mPinEditText.getWindowToken(), 0);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A valid PIN is skipped here because retrieveContent's success path already reported it
        // before dismissing; if the dialog closes after a valid PIN but before content arrives,
        // nothing is reported.
        if (mOnAdminDialogDismissListener != null && !mIsValidPIN) {
            mOnAdminDialogDismissListener.onDialogDismissListener(NO_PIN);
        }

        super.onDismiss(dialog);
    }

    /**
     * Fetches static content tied to the installed version code and, on success, saves it, reports
     * the verified PIN and closes the dialog.
     */
    public void retrieveContent() {

        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            JSONObject jsonObject = new JSONObject();
            // Uses the int versionCode from PackageInfo as the request's only field.
            jsonObject.put("VersionCode", pInfo.versionCode);
            // Built without a message; updateAppFromServer reuses this instance and then does not
            // set its initial text.
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(getActivity());
            }

            NetworkRequest.postData("/Austad_MobileAppV2/GetStaticContent", null, jsonObject, new JsonCallback() {

                @Override
                public void onStart() {
                    showProgressDialog();
                }

                @Override
                public void onFinish() {
                    hideProgressDialog();
                }

                @Override
                public void onSuccess(JSONObject jsonData) {
                    // Content is saved before the listener runs, so the listener can read the
                    // stored data.
                    parseData(jsonData);
                    // The PIN is the one sent to VerifyPIN, not the field's current text.
                    if (mOnAdminDialogDismissListener != null) {
                        mOnAdminDialogDismissListener.onDialogDismissListener(mVerifiedPIN);
                    }
                    // The allowing-state-loss variant is needed because this callback can arrive
                    // after the activity has saved its state, where plain dismiss would throw.
                    dismissAllowingStateLoss();
                }

                @Override
                public void onError(int errorCode, String message) {
                    // The error dialog cannot be cancelled, so the only way out is Retry, which
                    // sends a fresh request.
                    showErrorDialog(message, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            retrieveContent();
                        }
                    });
                }
            });
        }
        catch (Exception e){
            // Any failure in building the request, including a detached fragment, is only logged;
            // the dialog stays open with no message.
            crashlytics.log(e.getMessage());

        }
    }

    /**
     * Sections are processed in a fixed order and each is saved before the next is read.
     */
    private void parseData(final JSONObject jsonData) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }

        try {
            // Parse stores json data
            JSONArray storesJsonArray = jsonData.getJSONArray("stores");
            List<Store> oStores = new ArrayList<>();
            for (int i = 0; i < storesJsonArray.length(); i++) {
                JSONObject storeJson = storesJsonArray.getJSONObject(i);
                Store store = new Store();
                // Entries whose own parseData returns false are dropped without notice.
                if (store.parseData(storeJson)) {
                    oStores.add(store);
                }
            }
            StoreController storeController = new StoreController(activity);
            storeController.saveStore(oStores);
            storeController.closeDatabase();

            // Parse videos json data
            JSONArray videosJsonArray = jsonData.getJSONArray("videos");
            List<Video> oVideos = new ArrayList<>();
            for (int i = 0; i < videosJsonArray.length(); i++) {
                JSONObject videoJson = videosJsonArray.getJSONObject(i);
                Video video = new Video();
                if (video.parseData(videoJson)) {
                    oVideos.add(video);
                }
            }
            VideoController videoController = new VideoController(activity);
            videoController.saveVideo(oVideos);
            videoController.closeDatabase();

            // Parse salepersons json data
            JSONArray salesJsonArray = jsonData.getJSONArray("salepersons");
            List<SalePerson> oSalePersons = new ArrayList<>();
            for (int i = 0; i < salesJsonArray.length(); i++) {
                JSONObject salesJson = salesJsonArray.getJSONObject(i);
                SalePerson salePerson = new SalePerson();
                if (salePerson.parseData(salesJson)) {
                    oSalePersons.add(salePerson);
                }
            }
            SalePersonController salePersonController = new SalePersonController(activity);
            salePersonController.saveSalePerson(oSalePersons);
            salePersonController.closeDatabase();

            // Parse categories products json data
            Map<Integer, Category> categoryMap = new HashMap<>();
            JSONArray categoryProductJsonArray = jsonData.getJSONArray("categories_products");
            for (int i = 0; i < categoryProductJsonArray.length(); i++) {
                JSONObject categoryProductJson = categoryProductJsonArray.getJSONObject(i);
                int categoryId = categoryProductJson.getInt("categoryid");
                // Existing category ID, then add the new product
                if (categoryMap.containsKey(categoryId)) {
                    Category tmpCategory = categoryMap.get(categoryId);

                    Product tmpProduct = new Product();
                    tmpProduct.setCategoryID(categoryId);
                    tmpProduct.setContent(categoryProductJson.getString("productcontent"));

                    tmpCategory.getProducts().add(tmpProduct);
                } else {
                    Category tmpCategory = new Category();
                    tmpCategory.setId(categoryId);
                    tmpCategory.setName(categoryProductJson.getString("categoryname"));

                    Product tmpProduct = new Product();
                    tmpProduct.setCategoryID(categoryId);
                    tmpProduct.setContent(categoryProductJson.getString("productcontent"));

                    List<Product> products = new ArrayList<>();
                    products.add(tmpProduct);
                    tmpCategory.setProducts(products);

                    categoryMap.put(categoryId, tmpCategory);
                }
            }
            // HashMap values come in no defined order, so categories are saved in arbitrary order.
            List<Category> categories = new ArrayList<>(categoryMap.values());
            CategoryController categoryController = new CategoryController(activity);
            categoryController.saveCategories(categories);
            categoryController.closeDatabase();

            // Parse update_url json data
            JSONArray updateURLJsonArray = jsonData.getJSONArray("update_url");
            // Only the first element is read; an empty array or an empty URL goes straight to the
            // next screen.
            if (updateURLJsonArray.length() > 0) {
                JSONObject updateURLJson = updateURLJsonArray.getJSONObject(0);
                final String updateURL = updateURLJson.getString("update_url");
                if (Utils.isNotNullOrEmptyString(updateURL)) {
                    showUpdateDialog(getString(R.string.msg_update), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Choosing Update starts the download and does not call nextScreen;
                            // only Close moves on.
                            updateAppFromServer(activity, updateURL);
                        }
                    }, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Close the dialog
                            nextScreen();
                        }
                    });
                } else {
                    nextScreen();
                }
            } else {
                nextScreen();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            crashlytics.log(e.getMessage());
        }
    }

    public void nextScreen() {
        if (mFragmentListener != null) {
            mFragmentListener.onNextScreen();
        }
    }

    public void backScreen() {
        if (mFragmentListener != null) {
            mFragmentListener.onBackScreen();
        }
    }

    /**
     * Walks the whole window's view tree and asks each EGSTextView to recompute its text size.
     */
    public void requestChangeTextSize() {
        ViewGroup rootView = (ViewGroup) getActivity().getWindow().getDecorView();
        changeTextViewSize(rootView);
    }

    public void showProgressDialog() {
        // Expects mProgressDialog to be non-null; retrieveContent creates it before any request
        // callback can call this.
        if (!mProgressDialog.isShowing()) {
            mProgressDialog.show();
        }
    }

    public void hideProgressDialog() {
        if (mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Cancelable, and its Close button has no listener, so it just dismisses.
     */
    public void showErrorWithCloseButtonDialog(final String msg, DialogInterface.OnClickListener onRetryListener) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(msg);
            builder.setTitle(R.string.app_name);
            builder.setPositiveButton(R.string.button_retry, onRetryListener);
            builder.setNegativeButton(R.string.button_close, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    protected void showErrorDialog(final String msg, DialogInterface.OnClickListener onRetryListener) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(msg);
            builder.setTitle(R.string.app_name);
            // Not cancelable and with only a Retry button, so the user cannot close it without
            // retrying.
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.button_retry, onRetryListener);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Not cancelable; the user must pick Update or Close, each running its own listener.
     */
    protected void showUpdateDialog(final String msg, DialogInterface.OnClickListener onUpdateListener, DialogInterface.OnClickListener onCloseListener) {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(msg);
            builder.setTitle(R.string.app_name);
            builder.setCancelable(false);
            builder.setPositiveButton(R.string.button_update, onUpdateListener);
            builder.setNegativeButton(R.string.button_close, onCloseListener);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Depth-first recursion: view groups are descended into and only leaf EGSTextViews are
     * resized.
     */
    private void changeTextViewSize(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                changeTextViewSize((ViewGroup) child);
            } else {
                if (child instanceof EGSTextView) {
                    ((EGSTextView) child).requestResizeText();
                }
            }
        }
    }

    /**
     * Downloads to APK/temp.apk in the app's external files folder, replacing any earlier
     * download. The file is handed to the package installer only when its signer set matches the
     * installed app's.
     */
    private void updateAppFromServer(final Activity activity, String updateUrl) {
        Logger.d(TAG, "updateAppFromServer: " + updateUrl);
        // Set only when no dialog exists yet; an instance left from retrieveContent keeps its
        // previous message until the first progress update replaces it.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(activity);
            mProgressDialog.setMessage(activity.getString(R.string.msg_downloading));
        }
        mProgressDialog.show();
        // Set after show, before any download progress, so the user cannot dismiss the dialog
        // while the file is written.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        // Get the folder & file to save the APK file
        final File downloadFile;
        try {
            // Placed in the app-specific external folder, which needs no storage permission.
            final File apkFolder = new File(activity.getExternalFilesDir(null), "APK");
            apkFolder.mkdirs();

            downloadFile = new File(apkFolder, "temp.apk");
            Logger.d(TAG, "Start download file: " + updateUrl + ", to: " + downloadFile.getAbsolutePath());
            // Ion streams the response straight into downloadFile and reports progress and
            // completion through the callbacks below.
            Ion.with(activity)
                    .load(updateUrl)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(final long downloaded, final long total) {
                            // Download file progress
                            if (activity != null) {
                                // Progress callbacks are not guaranteed to run on the main thread,
                                // and the dialog may only be changed there.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Shows downloaded and total byte counts formatted by
                                        // Utils, after the downloading text.
                                        mProgressDialog.setMessage(activity.getString(R.string.msg_downloading) + " " +
                                                Utils.humanReadableByteCount(downloaded, true) + "/" +
                                                Utils.humanReadableByteCount(total, true));
                                    }
                                });
                            }
                        }
                    })
                    .write(downloadFile).setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            // Dismissed before checking the outcome, so the dialog closes on both
                            // success and failure.
                            mProgressDialog.dismiss();
                            if (e == null) {
                                Logger.d(TAG, "onCompleted: Download successful: " + file.getAbsolutePath());
                                if (activity != null) {
                                    // A package with a different name or signer set is discarded
                                    // without starting the installer.
                                    if (!isSignedLikeInstalledApp(activity, file)) {
                                        Logger.e(TAG, "onCompleted: Downloaded package does not match the installed app signature");
                                        return;
                                    }
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // From Android 7 on, the installer reads the file through
                                    // the FileProvider; a file URI would throw on leaving the app.
                                    intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                            ? FileProvider.getUriForFile(activity, "com.welbenia.goodfeet.fileprovider", file)
                                            : Uri.fromFile(file), "application/vnd.android.package-archive");
                                    // NEW_TASK lets the installer start as its own task; the read
                                    // grant lets it open the content URI.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    activity.startActivity(intent);
                                }
                            } else {
                                // A failed download is only logged; the user sees the progress
                                // dialog close and nothing more.
                                Logger.e(TAG, "onCompleted: Download error: " + e.getMessage());
                            }
                        }
                    });
        } catch (Exception e) {
            // Covers failures while setting up the download; the progress dialog already shown
            // stays open.
            Logger.e(TAG, "updateAppFromServer exception: " + e.getMessage());
            crashlytics.log(e.getMessage());
        }

    }

    /**
     * Returns true only when the archive declares this app's package name and both sides have
     * non-empty signer sets that are equal.
     */
    private boolean isSignedLikeInstalledApp(Activity activity, File apk) {
        if (activity == null || apk == null) {
            return false;
        }
        PackageManager pm = activity.getPackageManager();
        String packageName = activity.getPackageName();
        // Returns null when the file cannot be parsed as a package, which is treated as a
        // mismatch.
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !packageName.equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            // Comparing as sets ignores order and duplicates: installed {A} against archive {A}
            // matches, while archive {A, B} or {B} does not.
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            // Reached when the package manager cannot find this app's own package info.
            return false;
        }
    }
}
