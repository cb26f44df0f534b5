package com.dallaria.sans.vin.DESCRIPIX.Activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.vending.billing.BillingService;
import com.dallaria.sans.vin.DESCRIPIX.R;

/**
 * Tells what Pack PRO gives (the read-only export) and buys it through the billing service. A
 * paid purchase sets the preference PackPRO of localPreferences to true, which enables the
 * read-only export button of Import_Export.
 */
public class UpgradeActivity extends AppCompatActivity {

    /**
     * Product name of Pack PRO in the store.
     */
    private static final String SKU_PACK_PRO = "pack_pro";

    private BillingService billingService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upgrade);

        Toolbar toolbar = findViewById(R.id.toolbarUpgrade);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.upgrade_titre);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        billingService = new BillingService(this);

        final Button ButtonAcheter = findViewById(R.id.buttonAcheter);

        ButtonAcheter.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                billingService.purchase(UpgradeActivity.this, SKU_PACK_PRO, new BillingService.OnPurchaseListener() {

                    @Override
                    public void onPurchaseFinished(String sku, boolean paid) {

                        if (paid) {
                            SharedPreferences settings = getSharedPreferences("localPreferences", MODE_PRIVATE);
                            settings.edit().putBoolean("PackPRO", true).apply();

                            Toast.makeText(UpgradeActivity.this, getString(R.string.upgrade_merci), Toast.LENGTH_LONG).show();
                        } else {
                            // PackPRO is left as it is: an unpaid answer never changes it.
                            Toast.makeText(UpgradeActivity.this, getString(R.string.upgrade_non_achete), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow does what back does: it only closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
