/*
 * Shows a list of Product objects in a RecyclerView, using one prize_item row per entry whose
 * views are cached in PrizeHolder. When a row is bound, Picasso loads the product image in the
 * background, the name is set in the activity's typeface, and a click listener is attached.
 * Tapping a row opens ProductActivity with the parcelled product and the isMine flag if a user is
 * logged in, and FeedbackActivity otherwise. The constructor needs a BaseActivity as its context,
 * and setProducts swaps the whole list and redraws every row.
 */
package com.nordedex.curio.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordedex.curio.CurioApplication;
import com.nordedex.curio.R;
import com.nordedex.curio.activities.BaseActivity;
import com.nordedex.curio.activities.FeedbackActivity;
import com.nordedex.curio.activities.ProductActivity;
import com.nordedex.curio.model.Product;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.parceler.Parcels;

public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String LOGTAG = ProductAdapter.class.getSimpleName();

    private Context mContext;

    private List<Product> products;
    private BaseActivity baseActivity;
    /**
     * Passed unchanged to ProductActivity as TYPE_PRIZE_PARAM on every tap.
     */
    private boolean isMine;

    public ProductAdapter(List<Product> productList, Context context, boolean isMine){
        products = productList;
        mContext = context;
        // The cast throws ClassCastException unless the context is a BaseActivity. Binding depends
        // on this activity to supply the typeface.
        baseActivity = (BaseActivity) mContext;
        this.isMine = isMine;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.prize_item, parent, false);

        // The adapter has a single row type, so viewType is ignored.
        return new PrizeHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final PrizeHolder prizeHolder = (PrizeHolder) holder;
        final Product product = products.get(position);
        // A null entry is skipped. Its recycled holder keeps whatever image, name and listener it
        // was last bound with.
        if(product == null) return;


        // Loading is asynchronous. Only a successful load hides the progress bar and shows the
        // image. On error the spinner stays visible and a toast names the product.
        Picasso.with(mContext).load(product.imageURL).into(prizeHolder.prizeImage, new Callback() {
            @Override
            public void onSuccess() {
                prizeHolder.loadingProgressBar.setVisibility(View.GONE);
                prizeHolder.prizeImage.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError() {
                Toast.makeText(mContext, String.format("Falha ao buscar a imagem para: %s", product.name), Toast.LENGTH_SHORT).show();
            }
        });

        prizeHolder.prizeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Login is checked when the row is tapped, not when it is bound, so a user who
                // logs in later reaches the product screen without a rebind.
                if(CurioApplication.getInstance().getCurrentUser() != null){
                    Intent intent = new Intent(mContext, ProductActivity.class);
                    // Parceler wraps the product as a Parcelable. These extra keys must match the
                    // ones ProductActivity reads.
                    intent.putExtra("PRIZE_PARAM", Parcels.wrap(product));
                    intent.putExtra("TYPE_PRIZE_PARAM", isMine);
                    mContext.startActivity(intent);
                } else {
                    Intent intent = new Intent(mContext, FeedbackActivity.class);
                    intent.putExtra("FEEDBACK_PARAM", FeedbackActivity.COMPETE_FOR_PRIZES_FEEDBACK);
                    mContext.startActivity(intent);
                }
            }
        });

        prizeHolder.prizeNameText.setText(product.name);
        prizeHolder.prizeNameText.setTypeface(baseActivity.getTypeface());
    }

    /**
     * The views are looked up once per holder, so binding avoids repeated findViewById calls.
     */
    private static class PrizeHolder extends RecyclerView.ViewHolder {

        protected LinearLayout prizeLayout;
        protected ImageView prizeImage;
        protected TextView prizeNameText;
        protected TextView prizeDescText;
        protected ProgressBar loadingProgressBar;

        PrizeHolder(View itemView) {
            super(itemView);
            prizeLayout = (LinearLayout) itemView.findViewById(R.id.prize_container);
            prizeImage = (ImageView) itemView.findViewById(R.id.prize_image);
            prizeNameText = (TextView) itemView.findViewById(R.id.prize_name_text);
            prizeDescText = (TextView) itemView.findViewById(R.id.prize_desc_text);
            loadingProgressBar = (ProgressBar) itemView.findViewById(R.id.loadingProgressBar);
        }

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so setProducts(null) shows no rows.
        return (products == null) ? 0 : products.size();
    }

    public void setProducts(List<Product> products) {
        this.products = products;
        // Rebinds every visible row, with no per-item animations.
        notifyDataSetChanged();
    }
}
