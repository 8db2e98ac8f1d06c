/*
 * Shows the Me section as a tab host with two tabs, Profile and MyPrizes, each hosting its own
 * child fragment inside R.id.tab_content. Each tab indicator is an inflated title-with-underline
 * item. A tab-change listener colours the selected title yellow, shows its underline, and greys
 * the other title. A tag given through setFragmentTag before the view is built picks the tab that
 * opens first.
 */
package com.nordedex.curio.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.nordedex.curio.R;

public class MeFragment extends Fragment {

    private FragmentTabHost tabHost;
    private String fragmentTag;

    public MeFragment() {
        // Required empty public constructor
    }

    public static MeFragment newInstance() {
        MeFragment fragment = new MeFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((MainActivity) getActivity()).setSupportActionBar(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View viewContent = inflater.inflate(R.layout.fragment_me, container, false);

        tabHost = viewContent.findViewById(R.id.tab_host);
        // Setup with the child fragment manager must come before addTab; the tab fragments are
        // then owned by this fragment.
        tabHost.setup(getActivity(), getChildFragmentManager(), R.id.tab_content);

        LinearLayout profileLayout = (LinearLayout) inflater.inflate(R.layout.toolbar_title_item, container, false);
        TextView profileTitleText = profileLayout.findViewById(R.id.fragment_title);
        View profileUnderline = profileLayout.findViewById(R.id.underline);
        profileTitleText.setText("Perfil");
        profileTitleText.setTypeface(((MainActivity) getActivity()).getTypeface());

        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        // Tab height is the theme's action bar size converted to pixels. If the attribute does not
        // resolve, it stays 0.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }

        // Width 0 with weight 1; both tabs share this params object, so they split the row
        // equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, actionBarHeight, 1);
        profileLayout.setLayoutParams(params);
        tabHost.addTab(tabHost.newTabSpec("Profile").setIndicator(profileLayout),
                ProfileFragment.class, new Bundle());

        LinearLayout myPrizesLayout = (LinearLayout) inflater.inflate(R.layout.toolbar_title_item, container, false);
        myPrizesLayout.setLayoutParams(params);
        TextView myPrizesTitleText = myPrizesLayout.findViewById(R.id.fragment_title);
        final View myPrizesUnderline = myPrizesLayout.findViewById(R.id.underline);
        myPrizesTitleText.setText("Meus Prêmios");
        myPrizesTitleText.setTypeface(((MainActivity) getActivity()).getTypeface());
        tabHost.addTab(tabHost.newTabSpec("MyPrizes").setIndicator(myPrizesLayout),
                MyProductsFragment.class, new Bundle());

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String s) {
                // Any tag other than MyPrizes is styled as the Profile tab.
                if (s.equals("MyPrizes")) {
                    myPrizesUnderline.setVisibility(View.VISIBLE);
                    profileUnderline.setVisibility(View.INVISIBLE);
                    myPrizesTitleText.setTextColor(ContextCompat.getColor(getContext(), R.color.yellowCurio));
                    profileTitleText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
                } else {
                    myPrizesUnderline.setVisibility(View.INVISIBLE);
                    profileUnderline.setVisibility(View.VISIBLE);
                    myPrizesTitleText.setTextColor(ContextCompat.getColor(getContext(), android.R.color.darker_gray));
                    profileTitleText.setTextColor(ContextCompat.getColor(getContext(), R.color.yellowCurio));
                }
            }
        });
        // Setting a listener does not fire it, so it is called once by hand to style the initially
        // selected first tab, Profile.
        tabHost.onTabChanged(tabHost.getCurrentTabTag());

        // fragmentTag is read only here, so it must be set before the view is created. A null or
        // empty tag keeps Profile selected.
        if (fragmentTag != null && !fragmentTag.equals("")) {
            tabHost.setCurrentTabByTag(fragmentTag);
        }

        return viewContent;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public void setFragmentTag(String fragmentTag) {
        this.fragmentTag = fragmentTag;
    }

}
