/*
 * Sets the prizes layout, then hands creation over to BaseActivity.
 */
package com.nordedex.curio.activities;

import android.os.Bundle;

import com.nordedex.curio.R;

public class PrizesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_prizes);
        super.onCreate(savedInstanceState);
    }
}
