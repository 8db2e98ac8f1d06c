/*
 * An AppIntro slide that takes only the image drawable id from its SliderPage, stores it in the
 * fragment arguments, and sets it as the background of the layout the base class inflates.
 */
package com.nordedex.curio.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.paolorotolo.appintro.AppIntroBaseFragment;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.nordedex.curio.R;

public class IntroFragment extends AppIntroBaseFragment {

    private static final String ARG_DRAWABLE_BACKGROUND = "ARG_DRAWABLE_BACKGROUND";

    public static IntroFragment newInstance(SliderPage sliderPage) {
        IntroFragment slide = new IntroFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_DRAWABLE_BACKGROUND, sliderPage.getImageDrawable());
        slide.setArguments(args);

        return slide;
    }

    @Override
    protected int getLayoutId() {
        // The base class's onCreateView inflates this layout.
        return R.layout.fragment_intro;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This relies on the arguments set in newInstance. A slide created any other way has no
        // arguments, and this line throws.
        final int drawable = getArguments().getInt(ARG_DRAWABLE_BACKGROUND);

        View view = super.onCreateView(inflater, container, savedInstanceState);

        view.setBackground(getResources().getDrawable(drawable));

        return view;
    }
}
