/*
 * Builds the settings screen: a list of rows, each opening a destination. The tutorial row starts
 * IntroActivity flagged as coming from the menu. The about row is handed to the hosting activity
 * through SettingsFragmentListener. The terms row opens an in-app web view, and the help row opens
 * an external browser. The logout row asks for confirmation first, then signs out and clears all
 * local user state before starting the login screen.
 */
package com.nordedex.curio.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.firebase.auth.FirebaseAuth;
import com.nordedex.curio.CurioApplication;
import com.nordedex.curio.R;
import com.nordedex.curio.activities.BaseActivity;
import com.nordedex.curio.activities.IntroActivity;
import com.nordedex.curio.activities.LoginActivity;
import com.nordedex.curio.activities.WebViewActivity;
import com.nordedex.curio.preferences.Preferences;

public class SettingsFragment extends BaseFragmentToolBar {
    public static SettingsFragment newInstance() {
        return new SettingsFragment();
    }

    private LinearLayout tutorialLinearLayout;
    private LinearLayout aboutLinearLayout;
    private LinearLayout faqLinearLayout;
    private LinearLayout termLinearLayout;
    private LinearLayout logoutLinearLayout;
    /**
     * Set in onAttach from the host context and used only by the about row's click handler.
     */
    private SettingsFragmentListener mListener;

    /**
     * The hosting activity must implement this; the fragment does not handle the about action
     * itself.
     */
    public interface SettingsFragmentListener {
        void onClickInAbout();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException when the fragment is attached to an activity that
        // does not implement SettingsFragmentListener.
        mListener = (SettingsFragmentListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_settings, container, false);

        tutorialLinearLayout = (LinearLayout)root.findViewById(R.id.tutorialLinearLayout);
        aboutLinearLayout = (LinearLayout)root.findViewById(R.id.aboutLinearLayout);
        faqLinearLayout = (LinearLayout)root.findViewById(R.id.helpAndFeedbackLinearLayout);
        termLinearLayout = (LinearLayout)root.findViewById(R.id.termLinearLayout);
        logoutLinearLayout = (LinearLayout)root.findViewById(R.id.logoutLinearLayout);

        prepareToolbarInFragment(root);
        enableBackButtonInToolbar(root);
        // Must run after the findViewById calls above, because it sets listeners on those fields.
        defineOnClickListerenerItemsMenu();

        return root;
    }

    @Override
    protected String getTitleForToolbar() {
        return getString(R.string.PROFILE_FRAGMENT_SETTINGS);
    }

    private void showLogoutAlert() {
        // Only the positive button does anything. The negative button has a null listener, so it
        // just dismisses the dialog.
        new AlertDialog.Builder(getContext())
                .setTitle("Sair da conta")
                .setMessage("Tem certeza que deseja sair desta conta?")
                .setNegativeButton("Não", null)
                .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doLogout();
                    }
                }).show();
    }
    /**
     * Firebase sign-out, the in-memory current user and the local user cache are all cleared
     * before LoginActivity is started in a new task, so Back returns to none of the signed-in
     * screens.
     */
    private void doLogout() {
        // Signs out of Firebase and clears the app's cached user before the login screen starts,
        // so that screen sees no signed-in user.
        FirebaseAuth.getInstance().signOut();
        CurioApplication.getInstance().setCurrentUser(null);
        Preferences.deleteUserCacheLocal(getActivity());

        startActivity(new Intent(getContext(), LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // Finishing the current activity as well ends it at once rather than waiting for the task
        // to be cleared.
        getActivity().finish();
    }

    private void defineOnClickListerenerItemsMenu() {
        tutorialLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(SettingsFragment.this.getActivity(), IntroActivity.class);
                // The extra set to true tells IntroActivity the tutorial was opened from the menu.
                intent.putExtra(IntroActivity.FROM_MENU_EU_EXTRA, true);
                startActivity(intent);
            }
        });

        aboutLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.onClickInAbout();
            }
        });

        termLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The terms page opens inside the app through WebViewActivity, with the terms
                // string as the toolbar title.
                loadingInWebView("https://www.shop-app.example/PrivacyPolicy.html", getString(R.string.PROFILE_FRAGMENT_TERM));
            }
        });

        faqLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity)getActivity()).intentInvokeBrowser("https://www.shop-app.example/f-a-q/");
            }
        });
        logoutLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showLogoutAlert();
            }
        });
    }

    /**
     * The URL and title reach WebViewActivity only through the two extras keys it defines.
     */
    private void loadingInWebView(final String URL, final String title) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra(WebViewActivity.KEY_EXTRA_URL, URL);
        intent.putExtra(WebViewActivity.KEY_EXTRA_TITLE_TOOLBAR, title);
        startActivity(intent);
    }
}
