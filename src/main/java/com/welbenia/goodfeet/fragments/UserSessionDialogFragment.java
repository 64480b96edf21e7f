/*
 * Shows a dialog that lists stored users and lets the operator either start a new session or
 * restore a previous one. newInstance puts the user map in the fragment arguments, and
 * onViewCreated reads it back and gives its values to UserSessionAdapter as a list. Tapping a row
 * marks it selected in the adapter. The restore button then maps that selected user back to its
 * map key. The host registers OnSessionSelectListener through setOnSessionSelectListener; without
 * one, the buttons dismiss the dialog without reporting a choice.
 */
package com.welbenia.goodfeet.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.welbenia.goodfeet.R;
import com.welbenia.goodfeet.adapters.UserSessionAdapter;
import com.welbenia.goodfeet.models.User;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class UserSessionDialogFragment extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final String FRAGMENT_TAG = "UserSessionDialogFragment";
    /**
     * Keyed by user id. The key is what restore passes to the listener, while the adapter only
     * sees the values.
     */
    private HashMap<Integer, User> mUserHashMap;

    private UserSessionAdapter mUserSessionAdapter;
    private OnSessionSelectListener mOnSessionSelectListener;

    /**
     * The map is stored as a Serializable. The cast in onViewCreated relies on it coming back as a
     * HashMap.
     */
    public static UserSessionDialogFragment newInstance(HashMap<Integer, User> userHashMap) {
        UserSessionDialogFragment fragment = new UserSessionDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable("users", userHashMap);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnSessionSelectListener(OnSessionSelectListener onSessionSelectListener) {
        this.mOnSessionSelectListener = onSessionSelectListener;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // Clearing these two flags lets the dialog window take focus and show the soft
            // keyboard.
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
    }

    @Override
    public void onResume() {
        // Setting the layout here, on every resume, gives the window a fixed size from dimension
        // resources in place of the default dialog size.
        int width = getResources().getDimensionPixelSize(R.dimen.dialog_user_session_width);
        int height = getResources().getDimensionPixelSize(R.dimen.dialog_user_session_height);
        getDialog().getWindow().setLayout(width, height);
        super.onResume();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        //hide the title
        Window window = dialog.getWindow();
        // requestFeature must run before the dialog's content is set, which is why the title is
        // removed here and not in onViewCreated.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_user_session, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //set onclick listener
        view.findViewById(R.id.btn_new_session).setOnClickListener(this);
        view.findViewById(R.id.btn_restore_session).setOnClickListener(this);

        //get the users passed in the arguments
        mUserHashMap = (HashMap<Integer, User>) getArguments().getSerializable("users");

        ListView lvUserSession = view.findViewById(R.id.listview_user_session);

        // The adapter gets a new list of the map values, so list positions follow the map's
        // iteration order, not key order.
        mUserSessionAdapter = new UserSessionAdapter(getActivity(), new ArrayList<>(mUserHashMap.values()));
        lvUserSession.setAdapter(mUserSessionAdapter);
        lvUserSession.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Selection state lives in the adapter. notifyDataSetChanged redraws the rows so the
        // highlight moves to the tapped one.
        mUserSessionAdapter.setSelectedUser(position);
        mUserSessionAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_new_session) {
            //start a new session button clicked
            if (mOnSessionSelectListener != null) {
                mOnSessionSelectListener.onCreateNewSessionSelected();
            }
            dismiss();
        } else if (id == R.id.btn_restore_session) {
            //restore the previous session button clicked

            User selectedUser = mUserSessionAdapter.getSelectedUser();
            // With nothing selected, the dialog stays open and a toast asks for a selection.
            if (selectedUser != null) {
                if (mOnSessionSelectListener != null) {
                    // Stays 0 when no entry matches the selected user.
                    int userId = 0;
                    //need to find the user id(key of HashMap) first
                    for (Map.Entry<Integer, User> userEntry : mUserHashMap.entrySet()) {
                        if (userEntry.getValue().getLastSessionDate().equals(selectedUser.getLastSessionDate())) {
                            userId = userEntry.getKey();
                            break;
                        }
                    }
                    mOnSessionSelectListener.onRestorePreviousSessionSelected(userId);
                }
                // Dismisses whether or not a listener is registered.
                dismiss();
            } else {
                Toast.makeText(getActivity(), R.string.msg_no_selection, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Implemented by the host to learn which session path was chosen; restore receives the map key
     * of the chosen user.
     */
    public interface OnSessionSelectListener {

        void onCreateNewSessionSelected();

        void onRestorePreviousSessionSelected(int userId);
    }
}
