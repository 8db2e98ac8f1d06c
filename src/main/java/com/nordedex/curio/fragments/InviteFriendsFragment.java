/*
 * Shows the logged-in user's promotional code and lets them share it. After the activity is
 * created, a loading dialog is shown and a Firestore query for the user's code starts. When the
 * query returns, it hides the dialog and either stores the code in myPromotionalCode and reveals
 * the container, or shows a toast. The share button uses the stored code to build a plain-text
 * share intent and log an analytics "share" event. Until the query has stored a code, tapping the
 * button does nothing.
 */
package com.nordedex.curio.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.nordedex.curio.CurioApplication;
import com.nordedex.curio.R;
import com.nordedex.curio.model.User;
import com.nordedex.util.HandlerVolleyError;

import java.util.Map;

public class InviteFriendsFragment extends BaseFragmentToolBar implements View.OnClickListener {
    private TextView mCodeExclusivePromotionalTextView;
    private LinearLayout mContainerInviteFriendsLinearLayout;
    private Button mSharedCodeButton;
    /**
     * Stays null until the Firestore callback stores the first matching document's code field;
     * onClick checks it, so a tap before loading finishes, or after a failed load, is ignored.
     */
    private String myPromotionalCode = null;
    /**
     * Created in onActivityCreated. onClick can only run after the view is shown, so the field is
     * already set when the share event is logged.
     */
    private FirebaseAnalytics mFirebaseAnalytics;


    /**@brief Create Fragment*/
    public static InviteFriendsFragment newInstance() {
        return new InviteFriendsFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCreateView has already run at this point, so the views that the Firestore callback
        // touches exist when the result arrives.
        getMMainActivity().showLoadingDialog();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        fetchProfile();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_invite_friends, container, false);

        mCodeExclusivePromotionalTextView = (TextView)root.findViewById(R.id.codeExclusivePromotionalTextView);
        mContainerInviteFriendsLinearLayout = (LinearLayout)root.findViewById(R.id.containerInviteFriendsLinearLayout);
        mSharedCodeButton = (Button)root.findViewById(R.id.sharedCodeButton);
        mSharedCodeButton.setOnClickListener(this);

        prepareToolbarInFragment(root);
        enableBackButtonInToolbar(root);

        return root;
    }

    @Override
    protected String getTitleForToolbar() {
        return getString(R.string.INVITE_FRIENDS);
    }

    @Override
    public void onClick(View v) {
        User userLogged = CurioApplication.getInstance().getCurrentUser();
        // Both the user and the code are needed to fill the share message; if either is missing
        // the tap does nothing, with no feedback.
        if(userLogged != null && myPromotionalCode != null) {
            // The message format takes two arguments in order: the user's name first, then the
            // promotional code.
            String message = String.format(getString(R.string.INVITE_FRIENDS_MESSAGE_SHARE), userLogged.getName(), myPromotionalCode);

            final Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");

            // Add data to the intent, the receiving app will decide what to do with it.
            intent.putExtra(Intent.EXTRA_TEXT, message);
            // A chooser lets the user pick the target app for every share, even if a default app
            // is set for ACTION_SEND.
            startActivity(Intent.createChooser(intent, getString(R.string.INVITE_FRIENDS_CHOOSER_TITLE)));

            /**@brief Send Log to Firebase*/
            Bundle bundle = new Bundle();
            // Concatenating with an empty string turns the id into text, because the bundle value
            // is stored with putString.
            bundle.putString("user_id", ""+userLogged.getId());  //Take from object user
            bundle.putString("user_name", userLogged.getName()); //Take from object user
            bundle.putString("promo_code", myPromotionalCode);  //Take my promotional code
            mFirebaseAnalytics.logEvent("share", bundle);
        }
    }

    /**
     * Used for two cases: a query that succeeded but found no document, and a query that failed.
     */
    private void presentToasErrorFailedGetCodeExclusivePromotional() {
        Toast.makeText(getContext(), R.string.INVITE_FRIENDS_MESSAGE_FAILED_GET_CODE_EXCLUSIVE, Toast.LENGTH_SHORT).show();
    }

    /**
     * Looks up promotionalCodes documents whose userId equals the logged-in user's id. Only the
     * first match is used. With no logged-in user no query is sent and the loading dialog is
     * hidden.
     */
    private void fetchProfile() {
        User userLogged = CurioApplication.getInstance().getCurrentUser();
        if(userLogged != null) {
            FirebaseFirestore
                    .getInstance()
                    .collection("promotionalCodes")
                    .whereEqualTo("userId", userLogged.getId())
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
                        @Override
                        public void onComplete(Task<QuerySnapshot> task) {
                            // Each of the three outcomes hides the loading dialog on its own
                            // branch, so a new branch must also hide it or the dialog stays up.
                            if (task.isSuccessful()) {
                                // The user has no promotional code document
                                if (task.getResult().isEmpty()) {
                                    getMMainActivity().hideLoadingDialog();
                                    presentToasErrorFailedGetCodeExclusivePromotional();
                                    return;
                                }
                                // If several documents share the same userId, only the first one
                                // in the result's order is read.
                                Map<String, Object> myPromotionalCodeObject = task.getResult().getDocuments().get(0).getData();
                                // The cast assumes the "code" field is a string. If the field is
                                // missing this yields null, the text view is cleared and sharing
                                // stays disabled.
                                myPromotionalCode = (String) myPromotionalCodeObject.get("code");

                                getMMainActivity().hideLoadingDialog();
                                mContainerInviteFriendsLinearLayout.setVisibility(View.VISIBLE);
                                mCodeExclusivePromotionalTextView.setText(myPromotionalCode);
                            } else {
                                getMMainActivity().hideLoadingDialog();
                                presentToasErrorFailedGetCodeExclusivePromotional();
                            }
                        }
                    });
        } else {
            // With no current user, the dialog is closed without a toast and the container is left
            // as it is.
            getMMainActivity().hideLoadingDialog();
        }
    }

    private void handlerErrorInResponseFromServer(final VolleyError error) {
        getMMainActivity().hideLoadingDialog();
        getMMainActivity().onBackPressed();
        HandlerVolleyError handlerVolleyError = new HandlerVolleyError(getMMainActivity());
        handlerVolleyError.handler(error);
    }
}
