/*
 * Shows the current user's own products, fetched from the server once per created view and cached
 * in memory across resumes. onCreate takes the API handle from the hosting activity, onCreateView
 * binds the views and clears isLoaded, and every onResume calls getMyPrizes. getMyPrizes either
 * requests the list (with a loading dialog) and parses the "Data" array with Gson, or redraws from
 * the cached list. fillMyPrizesScreen then switches between the product list and an empty-state
 * message. The dialog, error-check and button calls cast the host to MainActivity, so the fragment
 * must live inside one.
 */
package com.nordedex.curio.activities;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordedex.curio.R;
import com.nordedex.curio.adapters.ProductAdapter;
import com.nordedex.curio.fragments.BaseFragmentToolBar;
import com.nordedex.curio.model.Product;
import com.nordedex.util.CurioApi;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyProductsFragment extends BaseFragmentToolBar {
    private static final String LOGTAG = MyProductsFragment.class.getSimpleName();

    private List<Product> myProducts;
    private ProductAdapter productAdapter;
    private CurioApi curioApi;

    private TextView noProductsText;
    private TextView getPointsText;
    private Button seeProductsButton;
    private RecyclerView productsList;
    /**
     * Cleared in onCreateView and set only after a successful parse; while it is true, onResume
     * redraws from myProducts instead of requesting again.
     */
    private boolean isLoaded = false;

    /**
     * The arguments bundle is empty, and the fragment never reads arguments.
     */
    public static MyProductsFragment newInstance() {
        MyProductsFragment fragment = new MyProductsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If this is null, onViewStateRestored fetches it again, and getMyPrizes skips the request
        // until it is set.
        curioApi = ((BaseActivity)getActivity()).getCurioApi();
        myProducts = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_my_products, container, false);
        noProductsText = (TextView)view.findViewById(R.id.no_products_text);
        getPointsText = (TextView)view.findViewById(R.id.get_points_text);
        seeProductsButton = (Button)view.findViewById(R.id.see_products_button);
        productsList = (RecyclerView)view.findViewById(R.id.productsList);
        prepareToolbarInFragment(view);
        enableBackButtonInToolbar(view);
        // Reset here so that a newly created view, for example after returning from the back
        // stack, makes the next onResume fetch the list again.
        isLoaded = false;
        return view;
    }

    @Override
    protected String getTitleForToolbar() {
        return getString(R.string.PROFILE_FRAGMENT_MY_SHOPPING);
    }

    @Override
    public void onResume() {
        super.onResume();
        getMyPrizes();
    }

    private void fillMyPrizesScreen() {
        // A non-empty list hides the three empty-state views and builds a fresh layout manager and
        // adapter on every call; the adapter's third argument is true here and false in
        // StoreFragment.
        if (myProducts != null && myProducts.size() > 0) {
            noProductsText.setVisibility(View.GONE);
            getPointsText.setVisibility(View.GONE);
            seeProductsButton.setVisibility(View.GONE);

            LinearLayoutManager llm = new LinearLayoutManager(getContext());
            productsList.setLayoutManager(llm);
            productAdapter = new ProductAdapter(myProducts, getContext(), true);
            productsList.setAdapter(productAdapter);
            productsList.setVisibility(View.VISIBLE);
            Log.d(LOGTAG, "Fragment View Created");
        } else {
            // A null or empty list shows the empty state, and the button opens the prizes screen
            // through MainActivity.placePrizesFragment(false).
            noProductsText.setVisibility(View.VISIBLE);
            getPointsText.setVisibility(View.VISIBLE);
            seeProductsButton.setVisibility(View.VISIBLE);
            noProductsText.setTypeface(((BaseActivity)getActivity()).getTypeface());
            seeProductsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((MainActivity) getActivity()).placePrizesFragment(false);
                }
            });
        }
    }

    /**
     * With no request yet and no API handle, the else branch draws the empty list created in
     * onCreate, so the empty state shows.
     */
    private void getMyPrizes() {
        if (!isLoaded && null != curioApi) {
            ((MainActivity)getActivity()).showLoadingDialog();
            // The error listener is null, so a failed request gets no response handling here.
            curioApi.getMyPrizes(null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        ((MainActivity)getActivity()).hideLoadingDialog();
                        // On an error response the dialog is already hidden and isLoaded stays
                        // false, so the next onResume retries.
                        if (((MainActivity)getActivity()).isErrorResponse(getContext(), response))
                            return;

                        // The anonymous TypeToken subclass keeps the generic type List<Product>,
                        // which Gson needs in order to build Product elements.
                        Type listType = new TypeToken<List<Product>>(){}.getType();
                        Gson g = new Gson();
                        // A missing "Data" key throws JSONException, which is caught below, so the
                        // screen stays unchanged and the fragment retries on the next resume.
                        myProducts = g.fromJson(response.getJSONArray("Data").toString(), listType);
                        // The adapter exists only after an earlier non-empty fill, and
                        // fillMyPrizesScreen replaces it anyway.
                        if (productAdapter != null) productAdapter.setProducts(myProducts);
                        fillMyPrizesScreen();
                        // Set last, so any exception above leaves the flag false.
                        isLoaded = true; //Never delete or change this!!
                    }
                    catch(Exception ex) {
                        Log.e(LOGTAG, ex.getMessage());
                    }
                }
            }, null);
        }
        else {
            fillMyPrizesScreen();
        }
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // Restores the handle through a MainActivity cast when it is missing.
        if (curioApi == null)
            curioApi = ((MainActivity)getActivity()).getCurioApi();
    }
}
