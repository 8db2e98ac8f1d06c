/*
 * Runs the first-use tutorial as a sequence of seven image-only slides built on the AppIntro
 * library with flow animation. Each slide is a SliderPage carrying just a drawable, wrapped in an
 * IntroFragment and added in display order. Analytics records tutorial_begin on creation and
 * tutorial_complete only when Done is pressed. Both Done and Skip end in doneOrSkip.
 */
package com.nordedex.curio.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.model.SliderPage;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nordedex.curio.R;
import com.nordedex.curio.fragments.IntroFragment;
import com.nordedex.curio.preferences.Preferences;

public class IntroActivity extends AppIntro {

    /**
     * Marks a launch from the Me menu. Its presence, whatever its value, makes finishing skip both
     * the presented flag and the result.
     */
    public static final String FROM_MENU_EU_EXTRA = "FROM_MENU_EU_EXTRA";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent("tutorial_begin", params);

        defineConfigurations();

        addOneScreen();
        addTwoScreen();
        addThreeScreen();
        addFourScreen();
        addFiveScreen();
        addSixScreen();
        addSevenScreen();

    }

    private void defineConfigurations() {
        setFlowAnimation();
    }

    private void addOneScreen() {
        addSlide(getSliderPage(R.drawable.intro_one_screen_new));
    }

    private void addTwoScreen() {
        addSlide(getSliderPage(R.drawable.intro_two_screen_new));
    }

    private void addThreeScreen() {
        addSlide(getSliderPage(R.drawable.intro_three_screen_new));
    }

    private void addFourScreen() {
        addSlide(getSliderPage(R.drawable.intro_four_screen_new));
    }

    private void addFiveScreen() {
        addSlide(getSliderPage(R.drawable.intro_five_screen_new));
    }

    private void addSixScreen() {
        addSlide(getSliderPage(R.drawable.intro_six_screen_new));
    }

    private void addSevenScreen() {
        addSlide(getSliderPage(R.drawable.intro_seven_screen_new));
    }

    /**
     * Wraps the page in an IntroFragment and hands it to the library's Fragment overload of
     * addSlide; slides show in the order they are added.
     */
    private void addSlide(SliderPage sliderPage) {
        addSlide(IntroFragment.newInstance(sliderPage));
    }

    private SliderPage getSliderPage(int drawableId) {
        SliderPage sliderPage = new SliderPage();
        sliderPage.setImageDrawable(drawableId);
        return sliderPage;
    }

    private int getBackgroundColor() {
        return getResources().getColor(R.color.roxo);
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        Bundle params = new Bundle();
        mFirebaseAnalytics.logEvent("tutorial_complete", params);

        doneOrSkip();
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        doneOrSkip();
    }

    /**
     * On a normal launch it records the intro as presented and returns RESULT_OK with the
     * launching intent. A launch from the menu just finishes, leaving the default result and the
     * preference untouched.
     */
    private void doneOrSkip() {
        if(!getIntent().hasExtra(FROM_MENU_EU_EXTRA)) {
            Preferences.appIntroMarkedWithPresented(this);
            setResult(RESULT_OK, getIntent());
        }

        finish();
    }

}
