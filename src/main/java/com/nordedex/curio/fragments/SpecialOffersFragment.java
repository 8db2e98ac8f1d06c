/*
 * Shows a menu of two special offers, inviting friends and adding a code. Each offer has a row and
 * a justified description text. Both share one click listener, so tapping either pushes the same
 * fragment onto the main activity: InviteFriendsFragment or AddCodeFragment.
 */
package com.nordedex.curio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.nordedex.curio.R;
import com.uncopt.android.widget.text.justify.JustifiedTextView;

public class SpecialOffersFragment extends BaseFragmentToolBar {
    private LinearLayout mInviteFriendsLinearLayout;
    private LinearLayout mAddCodeLinearLayout;
    private JustifiedTextView mInviteFriendsDescriptionJustifiedTextView;
    private JustifiedTextView mAddCodeDescriptionJustifiedTextView;

    public static SpecialOffersFragment newInstance() {
        return new SpecialOffersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_special_offers, container, false);

        mInviteFriendsLinearLayout = (LinearLayout)root.findViewById(R.id.inviteFriendsLinearLayout);
        mAddCodeLinearLayout = (LinearLayout)root.findViewById(R.id.addCodeLinearLayout);
        mInviteFriendsDescriptionJustifiedTextView = (JustifiedTextView)root.findViewById(R.id.inviteFriendsDescriptionJustifiedTextView);
        mAddCodeDescriptionJustifiedTextView = (JustifiedTextView)root.findViewById(R.id.addCodeDescriptionJustifiedTextView);

        prepareToolbarInFragment(root);
        enableBackButtonInToolbar(root);
        // Must run after the four views are looked up, since it attaches listeners to them.
        defineOnClickListerenerItems();

        return root;
    }

    @Override
    protected String getTitleForToolbar() {
        return getString(R.string.PROFILE_FRAGMENT_SPECIAL_OFFERS);
    }

    private void defineOnClickListerenerItems() {
        // Both listeners are created once and shared, so the row and its description always lead
        // to the same screen.
        View.OnClickListener inviteFriendsClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMMainActivity().pushFragment(InviteFriendsFragment.newInstance(), true);
            }
        };
        View.OnClickListener addCodeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getMMainActivity().pushFragment(AddCodeFragment.newInstance(), true);
            }
        };

        mInviteFriendsLinearLayout.setOnClickListener(inviteFriendsClickListener);
        // The description view gets its own listener so a tap on the text opens the offer too, not
        // only a tap on the row.
        mInviteFriendsDescriptionJustifiedTextView.setOnClickListener(inviteFriendsClickListener);

        mAddCodeLinearLayout.setOnClickListener(addCodeClickListener);
        mAddCodeDescriptionJustifiedTextView.setOnClickListener(addCodeClickListener);
    }
}
