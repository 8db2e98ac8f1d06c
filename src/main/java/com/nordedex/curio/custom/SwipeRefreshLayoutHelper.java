/*
 * Gives a SwipeRefreshLayout the app's colours: a purple progress arrow on a yellow circle. Both
 * colours are resolved through the context stored at construction.
 */
package com.nordedex.curio.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;

import com.nordedex.curio.R;

public class SwipeRefreshLayoutHelper {

    private Context mContext;

    public SwipeRefreshLayoutHelper(Context context) {
        mContext = context;
    }

    // Configura o SwipeRefreshLayout para usar um estilo c/ a identidade da aplicação
    public void prepareSwipeRefreshThemeCurio(SwipeRefreshLayout toPrepare) {
        toPrepare.setColorSchemeColors(ContextCompat.getColor(mContext, R.color.purpleCurio));
        toPrepare.setProgressBackgroundColorSchemeColor(ContextCompat.getColor(mContext, R.color.yellowCurio));
    }
}
