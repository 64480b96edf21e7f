/*
 * Runs the fitted-products step of an exit questionnaire. It loads the latest fitting from the
 * server, lets the user build a product list with three chained spinners (category, then style,
 * then size), and saves that list with two free-text answers. onViewCreated picks a loader from
 * the activity's first fragment. The load's callback creates the product adapter, fills the style
 * and size tables, and restores any saved text and products. Next and Back validate the answers
 * and post the worksheet, and they move forward or back only after the save succeeds.
 */
package com.welbenia.goodfeet.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.adapters.ProductAdapter;
import com.welbenia.goodfeet.models.Product;
import com.welbenia.goodfeet.network.JsonCallback;
import com.welbenia.goodfeet.network.NetworkRequest;
import com.welbenia.goodfeet.util.Utils;
import com.welbenia.goodfeet.views.EGSEditText;
import com.welbenia.goodfeet.views.EGSSpinner;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FittedQuestionnaireFragment extends BaseFragment implements AdapterView.OnItemClickListener {
    public static final String FRAGMENT_TAG = "FittedQuestionnaireFragment";
    /**
     * Copied into mPageNumber in onCreateView and passed with every postData call from this class.
     */
    public static final String PAGE_NUMBER = "EQ-1";
    /**
     * Sent as "CurrentStep" in both the GetLatestFitting and SaveWorksheet requests.
     */
    private static final int SCREEN_ID = 13;

    private ArrayAdapter adapter;
    private EGSSpinner mCategorySpinner;
    private EGSSpinner mStyleSpinner;
    private EGSSpinner mSizeSpinner;
    private ListView mProductListView;
    private EGSEditText mShoesAccessoriesEditText;
    private EGSEditText mCommentEditText;
    private ProductAdapter mProductAdapter;
    private HashMap<Integer, Product> mProductHashMap;
    private Button mAddProductBtn;
    /**
     * Static and only assigned in onCreateView, so every callback that logs through it relies on
     * the view having been created first.
     */
    private static FirebaseCrashlytics crashlytics;


    /**
     * Per-category tables mapping a style to its sizes in the order the response lists them;
     * ParseDefaultSizing replaces all four on each load.
     */
    HashMap<String, List<String>> strengthenerStyles;
    HashMap<String, List<String>> maintainerStyles;
    HashMap<String, List<String>> relaxerStyles;
    HashMap<String, List<String>> noneStyles;
    /**
     * Spinner labels that must match the case strings in the category switches exactly, or a
     * selection finds no table and leaves the style spinner unchanged.
     */
    String[] mCategories = { "Strengthener", "Maintainer", "Relaxer", "None" };
    /**
     * Style to displayorder, used as the array index when the style spinner is ordered; None has
     * no order map.
     */
    HashMap<String, Integer> maintainerOrder;
    HashMap<String, Integer> strengthenerOrder;
    HashMap<String, Integer> relaxerOrder;
    /**
     * Zero-length array used to clear the style and size spinners after a product is added.
     */
    String[] emptyList = new String[0];

    public static FittedQuestionnaireFragment newInstance() {
        return new FittedQuestionnaireFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        crashlytics = FirebaseCrashlytics.getInstance();
        mPageNumber = PAGE_NUMBER;
        return inflater.inflate(R.layout.fragment_questionnaire_fitted, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mCategorySpinner = view.findViewById(R.id.spinner_category);
        mStyleSpinner = view.findViewById(R.id.spinner_style);
        mSizeSpinner = view.findViewById(R.id.spinner_size);
        mCommentEditText = view.findViewById(R.id.edit_comment);
        mShoesAccessoriesEditText = view.findViewById(R.id.shoes_accessories_comment);
        mAddProductBtn = view.findViewById(R.id.add_fitting_button);
        mProductListView = view.findViewById(R.id.listview_products);

        mProductHashMap = new HashMap<>();

        if (mAddProductBtn != null) {
            mAddProductBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AddProduct();
                }
            });
        }

        // The first fragment the activity's manager holds decides which loader runs; if it is none
        // of the four types, nothing loads and mProductAdapter stays null, so Back leaves directly
        // and Next does nothing.
        Fragment firstFragment = getActivity().getSupportFragmentManager().getFragments().get(0);
        if (firstFragment instanceof FittedQuestionnaireFragment) {
            setUserData();
        } else if (firstFragment instanceof PurchaseQuestionnaireFragment) {
            // The reverse loader posts the same request, but its callback never calls
            // showProgressDialog and only hides the dialog on error.
            setUserDataReverse();
        } else if (firstFragment instanceof ReasonQuestionnaireFragment) {
            setUserDataReverse();
        } else if (firstFragment instanceof AwesomeQuestionnaireFragment) {
            setUserDataReverse();
        }
    }

    @Override
    public void onNextButtonPressed() {

        try {
            // Until a GetLatestFitting answer has made the list, Next does nothing.
            if (mProductAdapter != null && validateFittingInformation()) {
                updateData(true);
            }
        } catch (JSONException e){
            e.printStackTrace();
            crashlytics.log(e.getMessage());
        }
    }

    @Override
    public void onBackButtonPressed() {

        try {
            // Before the fitting has arrived, or with no products and both fields empty, back leaves
            // without validating or saving. Otherwise the data must pass validation and be saved
            // before going back.
            if (mProductAdapter == null || mProductAdapter.getCurrentProductList().size() == 0 && mShoesAccessoriesEditText.getText().toString().equals("") && mCommentEditText.getText().toString().equals("")) {
                backScreen();
            } else {
                if (validateFittingInformation()) {
                    updateData(false);
                }
            }
        } catch (JSONException e) {
            crashlytics.log(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Looks both text fields up again through the activity and checks them in order, stopping at
     * the first empty one with a toast. The comment is always required; shoes/accessories is
     * required only when containsNone reports false. Example: with no None product and both fields
     * empty, only the additional-information toast shows.
     */
    private boolean validateFittingInformation() {
        mCommentEditText = getActivity().findViewById(R.id.edit_comment);
        mShoesAccessoriesEditText = getActivity().findViewById(R.id.shoes_accessories_comment);

        if (mProductAdapter.containsNone()) {
            if (mCommentEditText.getText().toString().equals("")) {

                Toast.makeText(getActivity(), "Please enter additional information", Toast.LENGTH_LONG).show();
                return false;
            }

        } else {

            if (mCommentEditText.getText().toString().equals("")) {

                Toast.makeText(getActivity(), "Please enter additional information", Toast.LENGTH_LONG).show();
                return false;
            }

            if (mShoesAccessoriesEditText.getText().toString().equals("")) {

                Toast.makeText(getActivity(), "Please enter shoes/accessories information", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    /**
     * nextScreen picks where to go once the save succeeds: true goes to nextScreen, false to
     * backScreen. A failed save never navigates.
     */
    private void updateData(final boolean nextScreen) throws JSONException {
        mCommentEditText = getActivity().findViewById(R.id.edit_comment);
        mShoesAccessoriesEditText = getActivity().findViewById(R.id.shoes_accessories_comment);

        // Saving goes ahead only when the first fragment is a Fitted, Purchase, Reason or Awesome
        // questionnaire, the types onViewCreated loads for. For any other type this returns
        // without saving or changing screens.
        Fragment firstFragment = getActivity().getSupportFragmentManager().getFragments().get(0);

        // Only save when the first fragment is one of these questionnaire screens
        if (firstFragment instanceof FittedQuestionnaireFragment) {
        } else if (firstFragment instanceof PurchaseQuestionnaireFragment) {
        } else if (firstFragment instanceof ReasonQuestionnaireFragment) {
        } else if (firstFragment instanceof AwesomeQuestionnaireFragment) {
        } else {
            return;
        }
        // Starts from the shared default params, then adds the product list, both text answers and
        // the step id.
        JSONObject jsonObject = Utils.buildDefaultParams(getActivity());

        // The save writes upper-case product keys, while setStylesAndSizes reads products back
        // under the lower-case "fittedproductsdetails" key through the lower-case converter.
        jsonObject.put("ProductsFitted", Utils.convertFittedProductsToJsonUpperCase(getActivity(), mProductAdapter.getCurrentProductList()));
        jsonObject.put("ExitQuestionnaire_ClientFitted_AdditionalComment", mCommentEditText.getInputText());
        jsonObject.put("ExitQuestionnaire_ClientFitted_ShoesAccessories", mShoesAccessoriesEditText.getInputText());
        jsonObject.put("CurrentStep", SCREEN_ID);
        NetworkRequest.postData("/Austad_MobileAppV2/SaveWorksheet", mPageNumber, jsonObject, new JsonCallback() {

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
                if (nextScreen) {
                    nextScreen();
                } else {
                    backScreen();
                }
            }

            @Override
            public void onError(int errorCode, String errorString) {
                // The dialog's button retries the whole save with the same direction. The params
                // are rebuilt and the fields reread, so edits made meanwhile are sent.
                showErrorWithCloseButtonDialog(errorString, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            updateData(nextScreen);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            crashlytics.log(e.getMessage());
                        }
                    }
                });
            }
        });
    }

    /**
     * Shows the progress dialog on start and hides it on every outcome. Success, a parse failure
     * and a network error all create the adapter, so Next and Back work even when the load failed.
     */
    private void getLatestFitting() throws JSONException {
        JSONObject jsonObject = Utils.buildDefaultParams(getActivity());
        jsonObject.put("CurrentStep", SCREEN_ID);
        NetworkRequest.postData("/Austad_MobileAppV2/GetLatestFitting", mPageNumber, jsonObject, new JsonCallback() {
            @Override
            public void onStart() {
                showProgressDialog();
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    setListViewAdapter();
                    setStylesAndSizes(jsonObject);
                    hideProgressDialog();
                } catch (JSONException e) {
                    // A parse failure part-way through setStylesAndSizes gets a fresh, empty
                    // adapter in place of the one already set. Any restored products are dropped,
                    // although the spinner tables may already be filled.
                    setListViewAdapter();
                    e.printStackTrace();
                    hideProgressDialog();
                }
            }

            @Override
            public void onError(int errorCode, String errorString) {
                setListViewAdapter();
                crashlytics.log(errorString);
                hideProgressDialog();
            }
        });
    }

    /**
     * Same request and result handling as getLatestFitting, without showing the progress dialog
     * and without hiding it after success.
     */
    private void getLatestFittingReverse() throws JSONException {
        JSONObject jsonObject = Utils.buildDefaultParams(getActivity());
        jsonObject.put("CurrentStep", SCREEN_ID);
        NetworkRequest.postData("/Austad_MobileAppV2/GetLatestFitting", mPageNumber, jsonObject, new JsonCallback() {

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    setListViewAdapter();
                    setStylesAndSizes(jsonObject);
                } catch (JSONException e) {
                    setListViewAdapter();
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(int errorCode, String errorString) {
                setListViewAdapter();
                crashlytics.log(errorString);
                hideProgressDialog();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * A JSONException while building the request is only printed. No request goes out and no
     * adapter is created.
     */
    private void setUserDataReverse() {
        try {
            getLatestFittingReverse();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setUserData() {
        try {
            getLatestFitting();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * mProductAdapter is only created here, from the GetLatestFitting callbacks. Back and Next
     * check for it; the other code using it runs only after a load has answered. mProductHashMap
     * is never filled in this class, so the list starts empty and products arrive through
     * addProduct.
     */
    private void setListViewAdapter() {
        // Each call builds a new adapter over a new ArrayList copy of the map's values, replacing
        // whatever the previous adapter held.
        mProductAdapter = new ProductAdapter(getActivity(), new ArrayList<>(mProductHashMap.values()));

        if (mProductListView != null) {
            mProductListView.setAdapter(mProductAdapter);
            // Row taps come back to onItemClick, which marks the tapped product as selected.
            mProductListView.setOnItemClickListener(this);
        }
    }

    /**
     * Parsing comes first so the style tables exist before the listeners are attached and a
     * selection reads them. A missing "styles" array throws here, before any text or product is
     * restored.
     */
    private void setStylesAndSizes(JSONObject jsonObject) throws JSONException {


        ParseDefaultSizing(jsonObject);

        mCategorySpinner.setData(mCategories);


        setDropdownListeners();

        // The response uses lower-case keys, unlike the mixed-case keys the save sends.
        if (jsonObject.has("exitquestionnaire_clientfitted_additionalcomment")) {
            mCommentEditText.setText(jsonObject.getString("exitquestionnaire_clientfitted_additionalcomment"));
        }

        if (jsonObject.has("exitquestionnaire_clientfitted_shoesaccessories")) {
            mShoesAccessoriesEditText.setText(jsonObject.getString("exitquestionnaire_clientfitted_shoesaccessories"));
        }

        if (jsonObject.has("fittedproductsdetails")) {
            JSONArray jsonArray = jsonObject.getJSONArray("fittedproductsdetails");


            // Each restored product goes through addProduct, and the list redraws once after the
            // loop.
            List<Product> fittedProducts = Utils.convertFittedProductsToListLowerCase(getActivity(), jsonArray);
            for(Product product : fittedProducts) {
                mProductAdapter.addProduct(product);
            }
            mProductAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Groups each response row under its category. For example, rows (Maintainer, A, order 0, size
     * 7), (Maintainer, A, order 1, size 8) and (Maintainer, B, order 1, size 7) give
     * maintainerStyles {A:[7,8], B:[7]} and maintainerOrder {A:0, B:1}. Rows with any other
     * category string are skipped.
     */
    private void ParseDefaultSizing(JSONObject jsonResponse)  throws JSONException {

        JSONArray stylesArray = jsonResponse.getJSONArray("styles");

        strengthenerStyles = new HashMap<String, List<String>>();
        maintainerStyles = new HashMap<String, List<String>>();
        relaxerStyles = new HashMap<String, List<String>>();
        noneStyles = new HashMap<String, List<String>>();

        maintainerOrder = new HashMap<>();
        strengthenerOrder = new HashMap<>();
        relaxerOrder = new HashMap<>();

        for (int i = 0; i < stylesArray.length(); i++) {

            String style = stylesArray.getJSONObject(i).getString("style");
            // displayorder is read as a string and parsed to an int.
            Integer displayOrder = Integer.parseInt(stylesArray.getJSONObject(i).getString("displayorder"));
            String size = stylesArray.getJSONObject(i).getString("size");
            // A new list is used only for a style's first row; later rows reuse the stored list,
            // so sizes keep their response order.
            List<String> sizeSubList = new ArrayList<String>();
            String category = stylesArray.getJSONObject(i).getString("category");

            switch (category) {
                case "Strengthener":
                    if (strengthenerStyles.get(style) != null) {
                        sizeSubList = strengthenerStyles.get(style);
                    }
                    sizeSubList.add(size);
                    strengthenerStyles.put(style, sizeSubList);
                    // Only the first displayorder seen for a style counts; later rows for that
                    // style do not change it.
                    if (!strengthenerOrder.containsKey(style)){
                        strengthenerOrder.put(style, displayOrder);
                    }
                    break;
                case "Maintainer":
                    if (maintainerStyles.get(style) != null) {
                        sizeSubList = maintainerStyles.get(style);
                    }
                    sizeSubList.add(size);
                    maintainerStyles.put(style, sizeSubList);
                    if (!maintainerOrder.containsKey(style)){
                        maintainerOrder.put(style, displayOrder);
                    }
                    break;
                case "Relaxer":
                    if (relaxerStyles.get(style) != null) {
                        sizeSubList = relaxerStyles.get(style);
                    }
                    sizeSubList.add(size);
                    relaxerStyles.put(style, sizeSubList);
                    if (!relaxerOrder.containsKey(style)){
                        relaxerOrder.put(style, displayOrder);
                    }
                    break;
                // None styles get no display order, so their spinner order comes from the map's
                // key order.
                case "None":
                    if (noneStyles.get(style) != null) {
                        sizeSubList = noneStyles.get(style);
                    }
                    sizeSubList.add(size);
                    noneStyles.put(style, sizeSubList);
                    break;
            }

        }
        mCategorySpinner.setData(mCategories);
    }

    /**
     * Builds an array as long as the category's style count and puts each style at its
     * displayorder index. Example: A at 0 and B at 1 give [A, B]. With B at 5 instead, index 5 is
     * not below the length of 2, so B is left out and the array is [A, null].
     */
    private void SetStyleSpinner() {
        String category = mCategorySpinner.getSelectedText();

        String orderedArray[];
        switch (category) {
            case "Strengthener":
                orderedArray = new String[strengthenerStyles.keySet().size()];
                for (String style: strengthenerStyles.keySet()){
                    if (strengthenerOrder.containsKey(style)) {
                        Integer ndx = strengthenerOrder.get(style);
                        // Only indices below the array length are written; slots that no style
                        // fills stay null.
                        if (ndx < orderedArray.length) {
                            orderedArray[ndx] = style;
                        }
                    }
                }
                mStyleSpinner.setData(orderedArray);
                break;
            case "Maintainer":
                orderedArray = new String[maintainerStyles.keySet().size()];
                for (String style: maintainerStyles.keySet()){
                    if (maintainerOrder.containsKey(style)) {
                        Integer ndx = maintainerOrder.get(style);
                        if (ndx < orderedArray.length) {
                            orderedArray[ndx] = style;
                        }
                    }
                }
                mStyleSpinner.setData(orderedArray);
                break;
            case "Relaxer":
                orderedArray = new String[relaxerStyles.keySet().size()];
                for (String style: relaxerStyles.keySet()){
                    if (relaxerOrder.containsKey(style)) {
                        Integer ndx = relaxerOrder.get(style);
                        if (ndx < orderedArray.length) {
                            orderedArray[ndx] = style;
                        }
                    }
                }
                mStyleSpinner.setData(orderedArray);
                break;
            case "None":
                // HashMap key iteration order is unspecified, so None styles may appear in any
                // order.
                Set<String> noneSet = noneStyles.keySet();
                mStyleSpinner.setData(noneSet.toArray(new String[noneSet.size()]));
                break;
        }
    }

    /**
     * Fills the size spinner from the list stored for the selected category and style, in response
     * order.
     */
    private void SetSizeSpiner() {
        String category = mCategorySpinner.getSelectedText();
        String style = mStyleSpinner.getSelectedText();
        String[] sizes;

        switch (category) {
            case "Strengthener":
                sizes = strengthenerStyles.get(style).toArray(new String[0]);
                mSizeSpinner.setData(sizes);
                break;
            case "Maintainer":
                sizes = maintainerStyles.get(style).toArray(new String[0]);
                mSizeSpinner.setData(sizes);
                break;
            case "Relaxer":
                sizes = relaxerStyles.get(style).toArray(new String[0]);
                mSizeSpinner.setData(sizes);
                break;
            case "None":
                sizes = noneStyles.get(style).toArray(new String[0]);
                mSizeSpinner.setData(sizes);
                break;
        }
    }

    /**
     * Chains the spinners: picking a category rebuilds the style list, and picking a style
     * rebuilds the size list from it.
     */
    private void setDropdownListeners() {

        mCategorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SetStyleSpinner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        mStyleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                SetSizeSpiner();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter records the selected position, and the redraw shows it.
        mProductAdapter.setSelectedProduct(position);
        mProductAdapter.notifyDataSetChanged();
    }

    /**
     * All three spinners need a selection before a product is added. Example: with category set
     * but style and size empty, the dialog reads the prompt followed by "\nStyle\nSize". The
     * category spinner is listed as "Product" in that message.
     */
    public void AddProduct() {

        String category = mCategorySpinner.getSelectedText();
        String style = mStyleSpinner.getSelectedText();
        String size = mSizeSpinner.getSelectedText();

        if(category.isEmpty() || style.isEmpty() || size.isEmpty()){

            String messageBoxString = "Please make a selection from the following dropdowns:";
            String nullDropdowns = "";

            if(category.isEmpty()){
                nullDropdowns = nullDropdowns + "\n" + "Product";
            }

            if(style.isEmpty()){
                nullDropdowns = nullDropdowns + "\n" + "Style";
            }

            if(size.isEmpty()){
                nullDropdowns = nullDropdowns + "\n" + "Size";
            }

            messageBoxString = messageBoxString + nullDropdowns;

            new AlertDialog.Builder(getActivity())
                    .setMessage(messageBoxString)
                    .setNegativeButton(android.R.string.no, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

            return;
        }

        Product product = new Product();
        // The spinners are read again rather than reusing the checked values, so category, style
        // and size are taken as they stand now.
        product.setCategory(mCategorySpinner.getSelectedText());
        product.setStyle(mStyleSpinner.getSelectedText());
        product.setSize(mSizeSpinner.getSelectedText());

        mProductAdapter.addProduct(product);
        mProductAdapter.notifyDataSetChanged();
        // After the product is added, style and size are cleared and the category selection is
        // reset to none, so the next product starts again from the category.
        mStyleSpinner.setData(emptyList);
        mSizeSpinner.setData(emptyList);
        mCategorySpinner.setData(mCategories);
        mCategorySpinner.setSelection(AdapterView.INVALID_POSITION);
    }


}
