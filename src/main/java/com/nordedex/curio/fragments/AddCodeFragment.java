/*
 * Screen where a user enters a promotional code. Tapping the button or pressing the keyboard's
 * Done action calls validateCode, which sends the upper-cased code to the API only for a verified
 * user; unverified users get the SMS-verification alert instead. The fragment is its own Volley
 * success and error listener, and both paths close the loading dialog. A non-error response
 * updates the current user's points from Data.points, shows a success dialog whose OK button
 * clears the field, and logs the code to Firebase Analytics.
 */
package com.nordedex.curio.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nordedex.curio.CurioApplication;
import com.nordedex.curio.R;
import com.nordedex.curio.model.User;
import com.nordedex.util.CurioApi;
import com.nordedex.util.HandlerVolleyError;

import org.json.JSONObject;

public class AddCodeFragment extends BaseFragmentToolBar implements
        View.OnClickListener,
        TextView.OnEditorActionListener,
        Response.Listener<JSONObject>,
        Response.ErrorListener,
        DialogInterface.OnClickListener {

    // region Members

    private Button mAddCodeButton;
    /**
     * Read again in onResponse for analytics, and cleared when the success dialog is dismissed.
     */
    private EditText mCodeEditText;

    // endregion

    // region Factory Method

    /**
     * Usar essa factory methods para criar novas instâncias
     * desse fragmento usando os parâmetros fornecidos.
     *
     * @return Uma nova instância do fragmento AddCode.
     */
    public static AddCodeFragment newInstance() {
        return new AddCodeFragment();
    }

    // endregion

    // region Default Fragment Methods

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_code, container, false);

        mAddCodeButton = (Button) view.findViewById(R.id.addCodeButton);
        mCodeEditText = (EditText) view.findViewById(R.id.codeEditText);
        mCodeEditText.setOnEditorActionListener(this);
        mCodeEditText.requestFocus();

        mAddCodeButton.setOnClickListener(this);

        prepareToolbarInFragment(view);
        enableBackButtonInToolbar(view);

        // This sets the soft-input mode on the hosting activity's window, not the fragment's view,
        // so panning to keep the focused field above the keyboard also applies after this screen
        // is gone.
        Window window = getMMainActivity().getWindow();
        if(window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        return view;
    }

    // endregion

    // region BaseFragmentToolBar Methods

    @Override
    protected String getTitleForToolbar() {
        return getString(R.string.SPECIAL_OFFERS_ADD_CODES);
    }

    // endregion

    // region View.OnClickListener

    @Override
    public void onClick(View view) {
        validateCode();
    }

    /**
     * Funciona para validar o código inserido pelo usuario.
     * Executa o endpoint.
     */
    private void validateCode() {
        String code = mCodeEditText.getText().toString();
        User currentUser = CurioApplication.getInstance().getCurrentUser();
        CurioApi curioApi = getMMainActivity().getCurioApi();
        // An empty code, a missing user or a missing API client makes the tap do nothing, without
        // any message.
        if(!TextUtils.isEmpty(code) && currentUser != null && curioApi != null) {
            if(currentUser.getVerified()) {
                getMMainActivity().showLoadingDialog();
                // The code is upper-cased before sending, so "abc12" is sent as "ABC12". The
                // fragment is passed as both the success and the error listener.
                curioApi.validateCode(code.toUpperCase(), null, this, this);
            } else {
                getMMainActivity().presentAlertWhenNotValidatePhoneBySMS();
            }
        }
    }

    // endregion

    // region TextView.OnEditorActionListener

    @Override
    public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        // The mask keeps only the action bits, so Done is recognised even when IME flags are set.
        // Returning false still lets the editor's default handling run.
        if((actionId & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
            validateCode();
        }
        return false;
    }

    // endregion

    // region Response.Listener

    @Override
    public void onResponse(JSONObject response) {

        // Runs before the error check, so the dialog closes for every response.
        getMMainActivity().hideLoadingDialog();

        if (!getMMainActivity().isErrorResponse(getContext(), response)) {

            updateCurrentPointForUser(response);

            Bundle bundle = new Bundle();
            // The field is read when the response arrives. It still holds the submitted code,
            // because it is only cleared when the success dialog is dismissed.
            bundle.putString("promo_code", mCodeEditText.getText().toString());
            FirebaseAnalytics.getInstance(getContext()).logEvent("use_promo_code", bundle);
        }
    }

    // endregion

    // region Response.ErrorListener

    @Override
    public void onErrorResponse(VolleyError error) {

        getMMainActivity().hideLoadingDialog();

        // Network and HTTP failures go to the shared Volley error handler. The field keeps the
        // code so the user can retry.
        new HandlerVolleyError(getMMainActivity()).handler(error);
    }

    // endregion

    // region DialogInterface.OnClickListener

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        // Clearing the field after OK leaves the screen ready for another code.
        dialogInterface.dismiss();
        mCodeEditText.setText("");
    }

    // endregion

    // region Private Methods

    /**
     * Atualiza o CurrentUser com os novos pontos ganhos ao usar o código.
     *
     * @param response A resposta do serviço que traz o total de pontos atualizado.
     */
    private void updateCurrentPointForUser(JSONObject response)
    {
        User currentUser = CurioApplication.getInstance().getCurrentUser();

        if (currentUser != null)
        {

            try
            {
                // Expects {"Data":{"points":n}} and replaces the user's total rather than adding
                // to it. Any parsing exception is swallowed, and the old total stays.
                JSONObject dataJSON = response.getJSONObject("Data");
                currentUser.setPoints(dataJSON.getInt("points"));
                CurioApplication.getInstance().setCurrentUser(currentUser);
            }
            catch (Exception e) {

            }

            // The success dialog is shown even when parsing failed, but never when there is no
            // current user.
            presentAlertWhenUsedWithSuccess();
        }
    }

    /**
     * Apresenta um alert, caso o código foi aceito pela API.
     */
    private void presentAlertWhenUsedWithSuccess()
    {
        // Because the dialog cannot be cancelled, OK is the only way to close it, and that always
        // goes through onClick, which clears the field.
        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.ADD_CODE_MODAL_TITLE)
                .setMessage(R.string.ADD_CODE_MODAL_MESSAGE)
                .setPositiveButton(android.R.string.ok, this)
                .setCancelable(false)
                .create();

        alertDialog.show();
    }

    // endregion

}
