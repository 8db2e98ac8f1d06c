/*
 * Shows one full-screen result message, chosen by the integer FEEDBACK_PARAM extra of the
 * launching intent, and wires its buttons to return to the caller or to move on. onCreate binds
 * the views, then dispatches to a single fill method that sets the image, the texts and the button
 * actions. Further extras (AD_CONTENT_PARAM, AD_VIEW_BONUS, POINTS_PARAM, IS_B_PRIZE_PARAM,
 * PURCHASE_PRIZE_EXTRA) feed particular screens. The isBPrize flag is set only for the lose screen
 * and is shared by the close button, the lose screen's button and the back key. Each of these then
 * opens a second instance of this activity showing the surprise prize-B screen.
 */
package com.nordedex.curio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.nordedex.curio.R;
import com.nordedex.curio.model.AdContent;
import com.nordedex.curio.model.AdType;
import com.nordedex.curio.model.Product;

import org.parceler.Parcels;

public class FeedbackActivity extends BaseActivity {

    /**
     * Extra key holding a Parceler-wrapped Product. Only the purchase screen reads it, and it
     * formats the product's name into the description.
     */
    public static final String PURCHASE_PRIZE_EXTRA ="PURCHASE_PRIZE_EXTRA";
    private FirebaseAnalytics mFirebaseAnalytics;

    LinearLayout feedbackLayout;

    ImageView curioImage;

    TextView titleMessageText;

    TextView descriptionMessageText;

    ImageButton closeButton;

    Button firstButton;

    Button secondButton;

    TextView evaluationText;

    RatingBar ratingBar;

    /**
     * Curió amount shown in the title. It comes from POINTS_PARAM on the won-curios screen, or
     * from the ad content's points (possibly doubled) on the evaluation screen, and stays 0
     * otherwise.
     */
    int earnedCurios;

    /**
     * These are the values of FEEDBACK_PARAM.
     */
    public static final int EVALUATION_FEEDBACK = 7;
    /**
     * The nine values are all distinct. A value not listed here, or a missing extra read as -1,
     * matches no switch case and leaves the layout unfilled.
     */
    public static final int INSUFFICIENT_POINTS_FEEDBACK = 0;
    public static final int YOU_WON_FEEDBACK = 1;
    public static final int YOU_WON_PRIZE_B_FEEDBACK = 2;
    public static final int YOU_WON_CURIOS_FEEDBACK = 3;
    public static final int YOU_LOSE_FEEDBACK = 4;
    public static final int COMPETE_FOR_PRIZES_FEEDBACK = 5;
    public static final int WELCOME_FEEDBACK = 6;
    public static final int PURCHASE_FEEDBACK = 8;

    /**
     * Read from IS_B_PRIZE_PARAM only in the lose case. When true, leaving this screen by the
     * close button, the "try again" button or back starts a new FeedbackActivity on the prize-B
     * screen.
     */
    private boolean isBPrize = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_feedback);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        feedbackLayout = (LinearLayout) findViewById(R.id.feedback_container);
        closeButton = (ImageButton) findViewById(R.id.close_button);
        curioImage = (ImageView) findViewById(R.id.curio_image);
        titleMessageText = (TextView) findViewById(R.id.title_message_text);
        descriptionMessageText = (TextView) findViewById(R.id.description_message_text);
        firstButton = (Button) findViewById(R.id.first_button);
        secondButton = (Button) findViewById(R.id.second_button);
        evaluationText = (TextView) findViewById(R.id.evaluation_text);
        ratingBar = (RatingBar) findViewById(R.id.rating_bar);

        // Returns RESULT_OK with an empty intent on every screen. For a B prize the follow-up
        // screen is started before finish(), so it appears in place of this one rather than
        // returning to the caller.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isBPrize) {
                    Intent intent = new Intent(FeedbackActivity.this, FeedbackActivity.class);
                    intent.putExtra("FEEDBACK_PARAM", YOU_WON_PRIZE_B_FEEDBACK);
                    startActivity(intent);
                }

                setResult(RESULT_OK, new Intent());
                finish();
            }
        });

        // Only the title uses the custom typeface supplied by BaseActivity; the description keeps
        // the layout's font.
        titleMessageText.setTypeface(getTypeface());

        // Without FEEDBACK_PARAM no fill method runs, so only the close button has a listener.
        if (getIntent().hasExtra("FEEDBACK_PARAM")) {
            switch (getIntent().getIntExtra("FEEDBACK_PARAM", -1)) {
                case EVALUATION_FEEDBACK:
                    fillEvaluationScreen();
                    break;
                case INSUFFICIENT_POINTS_FEEDBACK:
                    fillInsufficientPointsScreen();
                    break;
                case YOU_WON_FEEDBACK:
                    fillYouWonScreen();
                    break;
                case YOU_LOSE_FEEDBACK:
                    isBPrize = getIntent().getBooleanExtra("IS_B_PRIZE_PARAM", false);
                    fillYouLoseScreen();
                    break;
                case YOU_WON_PRIZE_B_FEEDBACK:
                    fillYouWonPrizeBScreen();
                    break;
                case YOU_WON_CURIOS_FEEDBACK:
                    // A missing POINTS_PARAM shows "Você ganhou 0 Curiós!".
                    earnedCurios = getIntent().getIntExtra("POINTS_PARAM", 0);
                    fillYouWonCuriosScreen();
                    break;
                case COMPETE_FOR_PRIZES_FEEDBACK:
                    fillCompeteForPrizesScreen();
                    break;
                case WELCOME_FEEDBACK:
                    fillWelcomeScreen();
                    break;
                case PURCHASE_FEEDBACK:
                    fillPurchaseSuccessScren();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Reward screen shown after an ad. The amount is taken from the AD_CONTENT_PARAM points, and
     * the first button's result depends on the ad type.
     */
    private void fillEvaluationScreen() {
        AdContent adContent = null;
        if (getIntent().hasExtra("AD_CONTENT_PARAM")) {
            adContent = Parcels.unwrap(getIntent().getParcelableExtra("AD_CONTENT_PARAM"));
            earnedCurios = adContent.points;
        }

        // The mere presence of the extra doubles the amount, whatever its value: for example, an
        // ad worth 15 points shows "30 Curiós" and logs "30".
        if(getIntent().hasExtra("AD_VIEW_BONUS")) {
            earnedCurios *= 2;
        }

        feedbackLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.black));

        curioImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.curio_feliz));
        titleMessageText.setText("Você ganhou " + earnedCurios + " Curiós!");
        descriptionMessageText.setText("Use suas moedas para resgatar itens \nem nossa loja.");
        evaluationText.setVisibility(View.VISIBLE);
        ratingBar.setVisibility(View.VISIBLE);
        firstButton.setText("AVANÇAR");
        firstButton.setVisibility(View.VISIBLE);

        // Non-video-reward ads return result code WATCH_AD_RESULT with the star rating. Video
        // rewards return plain RESULT_OK with no rating.
        if(AdType.fromValue(adContent.type) != AdType.VIDEO_REWARD) {

            firstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Reuses the launching intent, so the caller gets back its original extras,
                    // including AD_CONTENT_PARAM, together with the rating.
                    Intent intent = getIntent();
                    // The float rating is truncated toward zero, so 3.5 stars is sent as 3.
                    intent.putExtra("RATING_PARAM", (int) ratingBar.getRating());
                    setResult(WatchAdActivity.WATCH_AD_RESULT, intent);
                    finish();
                }
            });
        }
        else {
            firstButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(RESULT_OK, new Intent());
                    finish();
                }
            });
        }

        // Logs the amount actually displayed, after any doubling, as a string value of the
        // earn-virtual-currency event.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.VALUE, earnedCurios + "");
        bundle.putString(FirebaseAnalytics.Param.VIRTUAL_CURRENCY_NAME, "curió");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.EARN_VIRTUAL_CURRENCY, bundle);
    }

    /**
     * Its button finishes without calling setResult, so the caller receives the activity's default
     * result.
     */
    private void fillWelcomeScreen() {
        curioImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.curio_feliz));
        titleMessageText.setText("Seja bem vindo ao Curió!");
        descriptionMessageText.setText("Aqui sua atenção vale muito!\n" +
                "Troque moedas digitais por produtos e serviços."
        );
        firstButton.setText("ENTENDI");
        firstButton.setVisibility(View.VISIBLE);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void fillCompeteForPrizesScreen() {
        curioImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.curio_feliz));
        titleMessageText.setText("Quer concorrer \na estes prêmios?");
        descriptionMessageText.setText("Junte-se a nós para ter acesso a \nestes e outros prêmios. É grátis!"
        );
        firstButton.setText("CRIAR MINHA CONTA");
        firstButton.setVisibility(View.VISIBLE);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing right after starting sign-up takes this screen off the back stack, so
                // back from sign-up skips it.
                startActivity(new Intent(v.getContext(), SignUpActivity.class));
                finish();
            }
        });

        secondButton.setText("JÁ TENHO CONTA");
        secondButton.setVisibility(View.VISIBLE);
        secondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), LoginActivity.class));
                finish();
            }
        });
    }

    private void fillYouLoseScreen() {
        curioImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.curio_triste));
        titleMessageText.setText("Nada desta vez :(");
        descriptionMessageText.setText("Quem sabe na próxima? \nContinue tentando!");
        firstButton.setText("RESGATAR OUTRA VEZ!");
        firstButton.setVisibility(View.VISIBLE);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same prize-B hand-off as the close button, but this button returns the launching
                // intent instead of an empty one.
                if (isBPrize) {
                    Intent intent = new Intent(FeedbackActivity.this, FeedbackActivity.class);
                    intent.putExtra("FEEDBACK_PARAM", YOU_WON_PRIZE_B_FEEDBACK);
                    startActivity(intent);
                }

                setResult(RESULT_OK, getIntent());
                finish();
            }
        });
    }

    private void fillYouWonCuriosScreen() {
        curioImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.coin_large));
        titleMessageText.setText("Você ganhou " + earnedCurios + " Curiós!");
        descriptionMessageText.setText("Use seus Curiós para concorrer \na prêmios em nosso aplicativo!");
        firstButton.setText("VER PRÊMIOS");
        firstButton.setVisibility(View.VISIBLE);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startMainActivity(FeedbackActivity.this);
            }
        });
    }

    private void fillPurchaseSuccessScren() {
        curioImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.curio_feliz));
        titleMessageText.setText(R.string.FEEDBACK_PURCHASE_MESSAGE_TITLE);
        // Unwraps the Product with Parceler. Its name fills both placeholders of the description
        // resource.
        Product purchasePrize = Parcels.unwrap(getIntent().getParcelableExtra(PURCHASE_PRIZE_EXTRA));
        String description = String.format(getString(R.string.FEEDBACK_PURCHASE_MESSAGE_DESCRIPTION), purchasePrize.name, purchasePrize.name);
        descriptionMessageText.setText(description);
        firstButton.setText(R.string.FEEDBACK_SHOW_MY_SHOPPINGS);
        firstButton.setVisibility(View.VISIBLE);
        firstButton.setOnClickListener(new GoMyShoppingListener());
    }

    /**
     * Shared by the won, prize-B and purchase screens. Opens MainActivity on its my-shopping
     * fragment and finishes this screen.
     */
    private class GoMyShoppingListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(getApplicationContext(), MainActivity.class);
            intent.putExtra(MainActivity.Companion.getFRAGMENT_PARAM(), MainActivity.Companion.getMY_SHOPPING_FRAGMENT_PARAM());
            // If MainActivity is already in the task, the activities above it are cleared, so back
            // does not lead into this feedback flow again.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            startActivity(intent);
            finish();
        }
    }

    private void fillYouWonScreen() {
        curioImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.curio_feliz));
        titleMessageText.setText("Você ganhou!");
        descriptionMessageText.setText("Parabéns! Nossa equipe \nentrará em contato com você.");
        firstButton.setText(R.string.FEEDBACK_SHOW_MY_SHOPPINGS);
        firstButton.setVisibility(View.VISIBLE);
        firstButton.setOnClickListener(new GoMyShoppingListener());
    }

    private void fillYouWonPrizeBScreen() {
        curioImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.curio_premio_b));
        titleMessageText.setText("Prêmio surpresa!");
        descriptionMessageText.setText("Não fique triste! Você ganhou \num prêmio surpresa. Descubra!");
        firstButton.setText(R.string.FEEDBACK_SHOW_MY_SHOPPINGS);
        firstButton.setVisibility(View.VISIBLE);
        firstButton.setOnClickListener(new GoMyShoppingListener());
    }

    /**
     * The OK button finishes without setting a result, like the welcome screen.
     */
    private void fillInsufficientPointsScreen() {
        curioImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.curio_triste));
        titleMessageText.setText("Pontos insuficientes!");
        descriptionMessageText.setText("Assista a anúncios para acumular \n" +
                "moedas e resgatar itens na loja.");
        firstButton.setText("OK");
        firstButton.setVisibility(View.VISIBLE);
        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * super finishes this activity first. For a B prize, the prize-B screen is then started as a
     * new instance, matching the close button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        if (isBPrize) {
            Intent intent = new Intent(FeedbackActivity.this, FeedbackActivity.class);
            intent.putExtra("FEEDBACK_PARAM", YOU_WON_PRIZE_B_FEEDBACK);
            startActivity(intent);
        }
    }
}
