package com.nordedex.curio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordedex.curio.BuildConfig;
import com.nordedex.curio.R;

/**
 * Shows the app's name, as the manifest labels it, and its version.
 */
public class AboutFragment extends BaseFragmentToolBar {
    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about, container, false);

        TextView appNameText = (TextView) root.findViewById(R.id.about_app_name_text);
        TextView versionText = (TextView) root.findViewById(R.id.about_version_text);
        appNameText.setText(getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()));
        versionText.setText("Versão " + BuildConfig.VERSION_NAME);

        prepareToolbarInFragment(root);
        enableBackButtonInToolbar(root);

        return root;
    }

    @Override
    protected String getTitleForToolbar() {
        return "Sobre";
    }
}
