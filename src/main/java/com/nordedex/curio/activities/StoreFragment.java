/*
 * Displays the store catalogue supplied at creation and refreshes it on a pull-to-refresh gesture.
 * newInstance wraps the list with Parceler under "PRIZES_PARAM", and onCreate unwraps it for the
 * adapter. The refresh goes through the hosting activity's API; a success replaces both the
 * adapter contents and the application-wide product cache. Every response path stops the refresh
 * spinner, and onResume redraws the user's points.
 */
package com.nordedex.curio.activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nordedex.curio.CurioApplication;
import com.nordedex.curio.R;
import com.nordedex.curio.adapters.ProductAdapter;
import com.nordedex.curio.custom.SwipeRefreshLayoutHelper;
import com.nordedex.curio.fragments.BaseFragmentToolBar;
import com.nordedex.curio.model.Product;
import com.nordedex.util.HandlerVolleyError;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.parceler.Parcels;

public class StoreFragment extends BaseFragmentToolBar {
    private static final String LOGTAG = StoreFragment.class.getSimpleName();

    private List<Product> products;
    private ProductAdapter productAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Parceler wraps the list because List<Product> cannot go into a Bundle directly; the key must
     * match the one read in onCreate.
     */
    public static StoreFragment newInstance(List<Product> prizes) {
        StoreFragment fragment = new StoreFragment();
        Bundle args = new Bundle();
        args.putParcelable("PRIZES_PARAM", Parcels.wrap(prizes));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Log.d(LOGTAG, "List Prizes Created On Fragment");
            // Without arguments, products stays null and is passed to the adapter as is.
            products = Parcels.unwrap(getArguments().getParcelable("PRIZES_PARAM"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_store, container, false);

        prepareToolbarInFragment(view);
        showBalancedWithContainsPoints(view);
        showCurrentPointsFromCurrentUser(view);
        showShortcutSpecialOffers(view);

        swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeRefreshLayout);
        SwipeRefreshLayoutHelper helper = new SwipeRefreshLayoutHelper(getContext());
        // Applies the app's spinner styling to the refresh layout.
        helper.prepareSwipeRefreshThemeCurio(swipeRefreshLayout);
        RecyclerView productsList = (RecyclerView)view.findViewById(R.id.productsList);
        LinearLayoutManager linearLayoutManager= new LinearLayoutManager(view.getContext());
        productsList.setLayoutManager(linearLayoutManager);
        // The third argument is false here and true in MyProductsFragment.
        productAdapter = new ProductAdapter(products, getContext(), false);
        productsList.setAdapter(productAdapter);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPrizes();
            }
        });
        Log.d(LOGTAG, "Fragment View Created");
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView is null once the view is destroyed; the guard skips the update then, and
        // otherwise the points display is rebuilt on every resume.
        View v = getView();
        if (v!=null) {
            showCurrentPointsFromCurrentUser(v);
        }
    }

    public void refreshPrizes() {
        // The host's API handle is read anew on each refresh.
        getMMainActivity().getCurioApi().getProducts(null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // An error response stops the spinner and returns, leaving the adapter and the
                    // cached list untouched.
                    if (getMMainActivity().isErrorResponse(getContext(), response)) {
                        swipeRefreshLayout.setRefreshing(false);
                        return;
                    }

                    Log.d(LOGTAG, "Refreshed products: " + response.toString());
                    ArrayList<Product> list = getMMainActivity().deserializeArray(response, Product.class);
                    // The application-level copy is stored before the adapter is updated, so other
                    // readers of CurioApplication get the new list.
                    CurioApplication.getInstance().setProducts(list);
                    productAdapter.setProducts(list);
                } catch (Exception ex) {
                    Log.e(LOGTAG, "Refresh failed", ex);
                }
                // Runs after a success or a caught exception, so the spinner stops in both cases.
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure stops the spinner first, then hands the error to
                // HandlerVolleyError with the host activity.
                swipeRefreshLayout.setRefreshing(false);
                new HandlerVolleyError(getMMainActivity()).handler(error);
            }
        });
    }

    @Override
    protected String getTitleForToolbar() {
        return getString(R.string.PRIZES_FRAGMENT_STORE);
    }
}
