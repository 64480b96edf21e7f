/*
 * Runs the welcome screen. It can fetch static content from the server and store it in the local
 * database, offer an app update, and then send the operator to the license dialog as a returning
 * or new customer. retrieveContent posts the installed version code. On success, parseData saves
 * stores, videos, sale persons and categories through their controllers, then shows the update
 * prompt or calls nextScreen. The yes and no buttons set newCustomer; if no fitter id is saved,
 * the admin PIN dialog opens first, and its dismissal saves the fitter and resumes through
 * continueButton. A valid license submission is reported to the host through
 * WelcomeFragmentCallback.
 */
package com.welbenia.goodfeet.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.activities.BaseActivity;
import com.welbenia.goodfeet.activities.GoodFeetApplication;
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
import com.welbenia.goodfeet.util.PreferenceManager;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSFontSettingView;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeFragment extends BaseFragment implements View.OnClickListener,
        EGSFontSettingView.OnFontChangeListener, AdminDialogFragment.OnAdminDialogDismissListener,
        LicenseDialogFragment.OnLicenseSubmitListener {
    public static final String FRAGMENT_TAG = "WelcomeFragment";
    private static final String TAG = "WelcomeFragment";
    private static final String PAGE_NUMBER = "WF";
    /**
     * Static, and assigned again in each onCreateView. retrieveContent, parseData and
     * updateAppFromServer log through it, so it must be set before they run.
     */
    private static FirebaseCrashlytics crashlytics;
    /**
     * Remembers which button was pressed, so the flow can continue the same way after the admin
     * dialog closes.
     */
    private boolean newCustomer = false;
    private ProgressDialog mProgressDialog;
    private WelcomeFragmentCallback mCallback;

    public static WelcomeFragment newInstance(boolean requestNetwork) {
        WelcomeFragment fragment = new WelcomeFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("request_api", requestNetwork);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setCallback(WelcomeFragmentCallback callback) {
        this.mCallback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();

        mPageNumber = PAGE_NUMBER;

        // Entering this screen resets state: no customer name is shown, and the practice-session
        // flag is cleared.
        clearCustomerNameLabel();
        PreferenceManager.getInstance(getActivity()).setIsPracticeSession(false);

        return inflater.inflate(R.layout.fragment_welcome, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Falls back to the hosting activity. That activity must then implement
        // WelcomeFragmentCallback, or the cast throws ClassCastException.
        if (mCallback == null) {
            setCallback((WelcomeFragmentCallback) getActivity());
        }

        view.findViewById(R.id.btn_yes).setOnClickListener(this);
        view.findViewById(R.id.btn_no).setOnClickListener(this);

        //set listener for font setting change
        EGSFontSettingView fontSettingView = view.findViewById(R.id.view_font_seeting);
        fontSettingView.setCurrentSetting(PreferenceManager.getInstance(getActivity()).getFontSettingValue());
        fontSettingView.setOnFontChangeListener(this);
        // When the argument is false, no request is made and the screen waits for a button press.
        boolean requestAPI = getArguments().getBoolean("request_api", true);
        if (requestAPI) {
            retrieveContent();
        }
    }

    private void retrieveContent() {
        try {

            // The installed versionCode is the only field in the request body, and mPageNumber
            // goes with it as the page identifier.
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            JSONObject jo = new JSONObject();
            jo.put("VersionCode", pInfo.versionCode);

            // onStart and onFinish wrap the request in a progress dialog. An error shows a dialog
            // whose button calls retrieveContent again, so a failing request can be retried any
            // number of times.
            NetworkRequest.postData("/Austad_MobileAppV2/GetStaticContent", mPageNumber, jo, new JsonCallback() {
                @Override
                public void onStart() {
                    showProgressDialog();
                }

                @Override
                public void onFinish() {
                    hideProgressDialog();
                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    parseData(jsonObject);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    showErrorDialog(errorMessage, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            retrieveContent();
                        }
                    });
                }
            });
        } catch (Exception ex) {
            // Failures while building the request are only logged to Crashlytics, and the screen
            // then stays without new content.
            crashlytics.log(ex.getMessage());
        }
    }

    private void parseData(JSONObject jsonObject) {
        // The response can arrive after the fragment has detached. With no activity there is no
        // context for the database controllers, so the result is dropped.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity == null) {
            return;
        }

        try {
            //parse stores data to store object


            JSONArray jsonArray = jsonObject.getJSONArray("stores");
            List<Store> stores = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject storeJson = jsonArray.getJSONObject(i);

                Store store = new Store();
                // Only entries that the model's parseData accepts are kept; rejected entries are
                // skipped without notice.
                if (store.parseData(storeJson)) {
                    stores.add(store);
                }
            }

            //save store list into db
            StoreController storeController = new StoreController(activity);
            // Each controller is closed right after its save, so every section opens and closes
            // its own database connection.
            storeController.saveStore(stores);
            storeController.closeDatabase();

            //parse video data
            jsonArray = jsonObject.getJSONArray("videos");
            List<Video> videos = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject videoJson = jsonArray.getJSONObject(i);

                Video video = new Video();
                if (video.parseData(videoJson)) {
                    videos.add(video);
                }
            }

            VideoController videoController = new VideoController(activity);
            videoController.saveVideo(videos);
            videoController.closeDatabase();

            //parse sale person data
            jsonArray = jsonObject.getJSONArray("salepersons");
            List<SalePerson> salePersons = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject salePersonJson = jsonArray.getJSONObject(i);

                SalePerson salePerson = new SalePerson();
                if (salePerson.parseData(salePersonJson)) {
                    salePersons.add(salePerson);
                }
            }

            SalePersonController salePersonController = new SalePersonController(activity);
            salePersonController.saveSalePerson(salePersons);
            salePersonController.closeDatabase();

            //parse categories and products data
            HashMap<Integer, Category> categoryHashMap = new HashMap<>();
            // The rows are flat, one per product, with the category repeated in each. They are
            // grouped by categoryid. For example, rows (3,A,p1), (3,A,p2), (5,B,p3) give category
            // 3 with products p1 and p2, and category 5 with p3. A category's name comes from its
            // first row.
            jsonArray = jsonObject.getJSONArray("categories_products");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonCategory = jsonArray.getJSONObject(i);
                int categoryId = jsonCategory.getInt("categoryid");

                if (categoryHashMap.containsKey(categoryId)) {
                    //add the new product to existed category
                    Category category = categoryHashMap.get(categoryId);

                    //construct the product
                    Product product = new Product();
                    product.setCategoryID(categoryId);
                    product.setContent(jsonCategory.getString("productcontent"));

                    category.getProducts().add(product);
                } else {
                    //construct new category
                    Category category = new Category();
                    category.setId(categoryId);
                    category.setName(jsonCategory.getString("categoryname"));

                    //construct the product
                    Product product = new Product();
                    product.setCategoryID(categoryId);
                    product.setContent(jsonCategory.getString("productcontent"));

                    List<Product> products = new ArrayList<>();
                    products.add(product);
                    category.setProducts(products);

                    categoryHashMap.put(categoryId, category);
                }
            }

            // Categories are saved in HashMap iteration order, not in response order.
            ArrayList<Category> categories = new ArrayList<>(categoryHashMap.values());
            CategoryController categoryController = new CategoryController(activity);
            categoryController.saveCategories(categories);
            categoryController.closeDatabase();

            //parse update url if available then show the dialog
            jsonArray = jsonObject.getJSONArray("update_url");
            // An empty array, or an empty URL in its first element, goes straight to nextScreen.
            if (jsonArray.length() > 0) {
                //get only 1 update url, if there are many, get the first one
                JSONObject jsonObjectUpdateObj = jsonArray.getJSONObject(0);
                String updateUrl = jsonObjectUpdateObj.getString("update_url");
                if (Utils.isNotNullOrEmptyString(updateUrl)) {
                    //if we have update url, show dialog for the user
                    showUpdateDialog(getString(R.string.msg_update), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            updateAppFromServer(updateUrl);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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
            // A malformed response is logged, and the user stays on this screen because nextScreen
            // is never reached.
            e.printStackTrace();
            crashlytics.log(e.getMessage());
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_yes) {
            newCustomer = false;
            // -1 means no fitter is saved yet. The admin PIN dialog is shown instead, and the flow
            // resumes in onDialogDismissListener.
            if (PreferenceManager.getInstance(getActivity()).getFitterID() == -1) {
                showAdminDialog(false);
                return;
            } else {
                PreferenceManager.getInstance(getActivity()).saveIsNewCustomerFlow(false);
                ((GoodFeetApplication) getActivity().getApplication()).setNewCustomer(false);
                ShowLicenseDialog(PreferenceManager.getInstance(getActivity()).getLicenseKey());
            }
        } else if (id == R.id.btn_no) {
            newCustomer = true;
            if (PreferenceManager.getInstance(getActivity()).getFitterID() == -1) {
                showAdminDialog(false);
                return;
            } else {
                PreferenceManager.getInstance(getActivity()).saveIsNewCustomerFlow(true);
                ((GoodFeetApplication) getActivity().getApplication()).setNewCustomer(true);
                ShowLicenseDialog(PreferenceManager.getInstance(getActivity()).getLicenseKey());
                // The logout button is hidden only in the new-customer flow.
                getActivity().findViewById(R.id.btn_logout).setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onChange(int value) {
        // The chosen value is saved in preferences before the text sizes are refreshed.
        PreferenceManager.getInstance(getActivity()).saveFontSettingValue(value);
        requestChangeTextSize();
    }

    private void updateAppFromServer(final String url) {
        Logger.d(TAG, "updateAppFromServer: " + url);
        // The dialog is created once and reused on later update attempts. Both cancel flags are
        // set so the user cannot dismiss it during the download.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.msg_downloading));
        }

        mProgressDialog.show();

        mProgressDialog.setCancelable(false);
        mProgressDialog.setCanceledOnTouchOutside(false);

        try {
            // The APK is written to a fixed name in the app's external files directory, so each
            // download overwrites the previous one.
            File apkRoot = new File(getActivity().getExternalFilesDir(null), "APK");
            apkRoot.mkdirs();
            File apk = new File(apkRoot, "temp.apk");

            Logger.d(TAG, "Start download file: " + url + ", to: " + apk.getAbsolutePath());
            Ion.with(getActivity())
                    .load(url)
                    .progress(new ProgressCallback() {
                        @Override
                        public void onProgress(final long downloaded, final long total) {
                            // Progress callbacks do not arrive on the main thread, so the message
                            // update is posted to the UI thread. It is skipped if the fragment has
                            // detached.
                            Activity activity = getActivity();
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mProgressDialog
                                                .setMessage(getString(R.string.msg_downloading) + " " + Utils.humanReadableByteCount(downloaded, true) + "/" + Utils.humanReadableByteCount(total, true));
                                    }
                                });
                            }
                        }
                    })
                    .write(apk)
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            // The dialog is dismissed on both success and failure. A download
                            // error is only logged, and the user stays on this screen.
                            mProgressDialog.dismiss();
                            if (e == null) {
                                Logger.d(TAG, "onCompleted: Download successful: " + file.getAbsolutePath());

                                Activity activity = getActivity();
                                if (activity != null) {
                                    // The file goes to the installer only if it declares this
                                    // app's package name and carries the same signatures as the
                                    // installed app; otherwise it is deleted.
                                    if (!isSignedLikeThisApp(activity, file)) {
                                        Logger.e(TAG, "onCompleted: Downloaded package does not match this application: " + file.getAbsolutePath());
                                        file.delete();
                                        return;
                                    }
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    // From Android 7 on, the installer reads the file through the
                                    // FileProvider; a file URI would throw on leaving the app.
                                    intent.setDataAndType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                                            ? FileProvider.getUriForFile(activity, "com.welbenia.goodfeet.fileprovider", file)
                                            : Uri.fromFile(file), "application/vnd.android.package-archive");
                                    // FLAG_GRANT_READ_URI_PERMISSION lets the installer read the
                                    // content URI that FileProvider returns.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                }
                            } else {
                                Logger.e(TAG, "onCompleted: Download error: " + e.getMessage());
                            }
                        }
                    });
        } catch (Exception ex) {
            Logger.e(TAG, "updateAppFromServer exception: " + ex.getMessage());
            crashlytics.log(ex.getMessage());
        }

    }

    private boolean isSignedLikeThisApp(Activity activity, File apk) {
        PackageManager pm = activity.getPackageManager();
        // GET_SIGNATURES asks for the signing certificates. A file that cannot be parsed as a
        // package gives null, which counts as a mismatch.
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !activity.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals compares element by element in order, so both packages must list the
            // same certificates in the same order.
            return Arrays.equals(archive.signatures, installed.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package cannot be found, it is treated as a mismatch.
            return false;
        }
    }

    /**
     * Any existing license dialog is removed in the same transaction, so only one stays on screen.
     * show adds the new dialog and commits the transaction.
     */
    public void ShowLicenseDialog(String licenseKey) {
        Logger.d(TAG, "ShowLicenseDialog");

        //start a transaction to remove the old license dialog
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(LicenseDialogFragment.FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        LicenseDialogFragment fragment = LicenseDialogFragment.newInstance(licenseKey, true);
        fragment.setOnLicenseSubmittedListener(this);
        fragment.show(ft, LicenseDialogFragment.FRAGMENT_TAG);
    }

    @Override
    public void onNewLicenseSubmitted(boolean valid) {
        // Only a valid license moves on; an invalid one leaves the user on this screen.
        if (valid && mCallback != null) {
            mCallback.onCustomerSelected();
        }
    }

    private void showAdminDialog(boolean nextButtonClicked) {
        Logger.d(TAG, "showAdminDialog");

        //start a transaction to remove the old admin dialog
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag(AdminDialogFragment.FRAGMENT_TAG);
        if (prev != null) {
            ft.remove(prev);
        }

        // Unlike ShowLicenseDialog, this commits with commitAllowingStateLoss, so the dialog is
        // still added after the activity state is saved, though it can be lost if that state is
        // later restored.
        AdminDialogFragment adminDialogFragment = AdminDialogFragment.newInstance(nextButtonClicked);
        adminDialogFragment.setListener(this);
        ft.add(adminDialogFragment, AdminDialogFragment.FRAGMENT_TAG);
        ft.commitAllowingStateLoss();
    }

    /**
     * Repeats the button handlers' steps once a fitter is known: save the flow flag, copy it to
     * the application object and open the license dialog.
     */
    private void continueButton(boolean isNewCustomer) {

        if (isNewCustomer) {
            PreferenceManager.getInstance(getActivity()).saveIsNewCustomerFlow(true);
            ((GoodFeetApplication) getActivity().getApplication()).setNewCustomer(true);
            ShowLicenseDialog(PreferenceManager.getInstance(getActivity()).getLicenseKey());
            getActivity().findViewById(R.id.btn_logout).setVisibility(View.INVISIBLE);
        } else {
            PreferenceManager.getInstance(getActivity()).saveIsNewCustomerFlow(false);
            ((GoodFeetApplication) getActivity().getApplication()).setNewCustomer(false);
            ShowLicenseDialog(PreferenceManager.getInstance(getActivity()).getLicenseKey());
        }
    }

    private void updateToolbar() {
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.updateToolbar();
        }
    }

    @Override
    public void onDialogDismissListener(int pin) {
        // NO_PIN means the dialog closed without a PIN. Nothing continues then, and the user stays
        // on this screen.
        if (pin != AdminDialogFragment.NO_PIN) {
            SalePersonController salePersonController = new SalePersonController(getActivity());

            SalePerson salePerson = salePersonController.getSalePersonByPIN(pin);
            salePersonController.closeDatabase();
            // A PIN that matches no sale person saves no fitter id, but the toolbar update and the
            // license dialog still follow.
            if (salePerson != null) {
                Logger.d(TAG, "Get sale person by PIN: " + salePerson.toString());
                PreferenceManager.getInstance(getActivity()).saveFitterID(salePerson.getId());
            }
            updateToolbar();
            continueButton(newCustomer);
        }
    }

    /**
     * Implemented by the host, or by the activity when no callback was set, to move on after a
     * valid license.
     */
    public interface WelcomeFragmentCallback {
        void onCustomerSelected();
    }
}
