package com.nordedex.curio.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.heyzap.sdk.ads.IncentivizedAd;
import com.nordedex.curio.R;
import com.nordedex.curio.activities.adsOnline.AdBaseActivity;
import com.nordedex.curio.activities.adsOnline.AdImageActivity;
import com.nordedex.curio.activities.adsOnline.AdLinkActivity;
import com.nordedex.curio.activities.adsOnline.AdVideoActivity;
import com.nordedex.curio.activities.adsOnline.AdVideoRewardActivity;
import com.nordedex.curio.adapters.CampaignOnlineAdapter;
import com.nordedex.curio.custom.SwipeRefreshLayoutHelper;
import com.nordedex.curio.model.AdContent;
import com.nordedex.curio.model.AdType;
import com.nordedex.curio.model.Campaign;
import com.nordedex.util.HandlerVolleyError;

import java.util.ArrayList;

import org.json.JSONObject;
import org.parceler.Parcels;

/**
 * Lists online ad campaigns. Pull-to-refresh and an OK result from an ad screen both fetch the
 * list again.
 */
public class AdsOnlineFragment extends BaseFragmentToolBar implements
        CampaignOnlineAdapter.OnItemClickListener,
        Response.Listener<JSONObject>,
        Response.ErrorListener,
        SwipeRefreshLayout.OnRefreshListener {

    // region Constants

    public final static int REQUEST_CODE_ADS_ONLINE = 1;

    // endregion

    // region Members

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CampaignOnlineAdapter mAdapter;

    private FirebaseAnalytics mFirebaseAnalytics;

    // endregion

    // region Factory Method

    /**
     * Usar esse factory method para criar novas instâncias
     * desse fragmento usando os parâmetros fornecidos.
     *
     * @return Uma nova instância do fragmento de anúncios online.
     */
    public static AdsOnlineFragment newInstance() {
        AdsOnlineFragment fragment = new AdsOnlineFragment();
        return fragment;
    }

    // endregion

    // region Default Fragment Methods

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Views are wired here, after onCreateView has run, so getView() returns the inflated
        // layout.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());

        // Configura o SwipeRefreshLayout do fragment.
        mSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.adsOnlineSwipeRefreshLayout);
        new SwipeRefreshLayoutHelper(getContext()).prepareSwipeRefreshThemeCurio(mSwipeRefreshLayout);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        // Configura o RecyclerView.
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.adsOnlineRecyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new CampaignOnlineAdapter(this);
        recyclerView.setAdapter(mAdapter);
        // Nested scrolling is turned off for the list.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false);

        // Pede para carregar os anúncios.
        fetchCampaignOnlines(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        View view = getView();
        if(view != null) {
            // Points are redrawn on every resume, so totals changed on other screens show up on
            // return.
            showCurrentPointsFromCurrentUser(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ads_online, container, false);
        prepareToolbarInFragment(view);

        return view;
    }

    // endregion

    // region BaseFragmentToolBar Methods

    @Override
    protected String getTitleForToolbar() {
        return getString(R.string.ADS_ONLINE);
    }

    // endregion

    // region CampaignOnlineAdapter.OnItemClickListener

    /**
     * Toca em uma campanha/anúncio. Cria um objeto de acordo com o tipo, a fim de enviar todas as
     * informações daquela campanha para a Activity poder configurá-lo da melhor maneira.
     *
     * @param campaignOnline Campanha com todas as informações para serem mostradas na tela, seja
     *                       um anúncio por Link, Imagem ou Vídeo.
     */
    @Override
    public void onItemClick(Campaign campaignOnline) {
        // Campaigns without an ad do nothing on tap.
        if (campaignOnline.ad != null) {
            Intent intent = new Intent();

            // Only the four listed ad types set a target activity.
            configureClassByAdContent(intent, campaignOnline.ad);

            // Every type gets the ad under EXTRA_AD_ONLINE_CONTENT. VIDEO_REWARD also gets it
            // under AD_CONTENT_PARAM.
            intent.putExtra(AdBaseActivity.EXTRA_AD_ONLINE_CONTENT, Parcels.wrap(campaignOnline.ad));
            startActivityForResult(intent, REQUEST_CODE_ADS_ONLINE);

            Bundle bundle = new Bundle();
            // Ids are sent as strings. The campaign id fills both campaign_id and content_id.
            bundle.putString("campaign_id", "" + campaignOnline.id);
            bundle.putString("campaign", campaignOnline.name);
            bundle.putString("content_id", "" + campaignOnline.id);
            bundle.putString("content", campaignOnline.ad.name);
            bundle.putString("content_type", AdType.fromValue(campaignOnline.ad.type).name());
            mFirebaseAnalytics.logEvent("campaign_details", bundle);
        }
    }

    // endregion

    // region SwipeRefreshLayout.OnRefreshListener

    @Override
    public void onRefresh() {
        fetchCampaignOnlines(false);
    }

    // endregion

    // region Result Activity

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK reloads, with the loading dialog. Any other result leaves the list as it
        // is.
        if(resultCode == Activity.RESULT_OK) {
            fetchCampaignOnlines(true);
        }
    }

    // endregion

    // region Response.Listener<JSONObject>

    @Override
    public void onResponse(JSONObject responseJSON) {

        // Both the dialog and the pull spinner are stopped, because either path may have started
        // the request.
        getMMainActivity().hideLoadingDialog();

        mSwipeRefreshLayout.setRefreshing(false);

        if (!getMMainActivity().isErrorResponse(getMMainActivity(), responseJSON)) {
            final ArrayList<Campaign> list = getMMainActivity().deserializeArray(responseJSON, Campaign.class);

            // The list is replaced only on non-error payloads. An error payload keeps the rows
            // already shown.
            mAdapter.swap(list);
        }
    }

    // endregion

    // region Response.ErrorListener Methods

    @Override
    public void onErrorResponse(VolleyError error) {

        getMMainActivity().hideLoadingDialog();
        mSwipeRefreshLayout.setRefreshing(false);

        new HandlerVolleyError(getMMainActivity()).handler(error);
    }

    // endregion

    // region Private Methods

    /**
     * Verifica o tipo de Classe responsável por apresentar a informações.
     *
     * @param adContent Conteúdo com as informações do objeto.
     */
    private void configureClassByAdContent(Intent intent, AdContent adContent) {
        switch (AdType.fromValue(adContent.type)){
            case LINK:
                intent.setClass(getMMainActivity(), AdLinkActivity.class);
                break;
            case IMAGE:
                intent.setClass(getMMainActivity(), AdImageActivity.class);
                break;
            case VIDEO:
                intent.setClass(getMMainActivity(), AdVideoActivity.class);
                break;
            case VIDEO_REWARD:
                intent.putExtra("AD_CONTENT_PARAM", Parcels.wrap(adContent));
                intent.setClass(getMMainActivity(), AdVideoRewardActivity.class);
                break;
        }
    }

    /**
     * Usar esse método para pedir a API por campanhas.
     *
     * @param showLoadingDialog : Indica parâmetro para definir a apresentação do loading para o usuário aguardar.
     */
    public void fetchCampaignOnlines(boolean showLoadingDialog) {

        // Starts an incentivized ad fetch on every call, before the campaign request and even when
        // there is no API.
        IncentivizedAd.fetch();

        // Without an API no request is sent, so neither callback runs to stop the loading
        // indicators.
        if (getMMainActivity().getCurioApi() != null)
        {

            if (showLoadingDialog) {
                getMMainActivity().showLoadingDialog();
            }

            getMMainActivity().getCurioApi().getCampaigns(this, this);
        }
    }

    // endregion

}
