/*
 * Runs the top-up screen in two steps, both driven by trx.getDenomKategori. The button asks for
 * the categories of the typed number, and the reply fills lntopup with a three-column category
 * grid. A category then asks for its denominations, which are listed under the grid. The views and
 * aktif are static so that trx's reply callbacks can reach them, and aktif tells those callbacks
 * whether this screen is showing.
 */
package com.zaltefen.asb;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Top-up: the categories for a destination number, then the denominations of the picked one.
 */
public class Topup extends AppCompatActivity {
    /**
     * True between onStart and onStop. trx draws a reply onto this screen only while it is true.
     */
    public static Boolean aktif = false;
    public static Button btdenom;
    public static LinearLayout lntopup;
    static EditText edtujuan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ltopup);
        edtujuan = findViewById(R.id.edtopuptujuan);
        btdenom = findViewById(R.id.bttopupdenom);
        lntopup = findViewById(R.id.lntopup);
        btdenom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                trx.getDenomKategori(edtujuan.getText().toString().trim(), "");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        aktif = true;
        // Requests and their toasts use trx.con, so it is pointed at this screen each time the
        // screen starts.
        trx.con = this;
    }

    @Override
    protected void onStop() {
        super.onStop();
        aktif = false;
    }

    static void tampilKategori(String tujuan) {
        // The button is hidden once the categories are shown. lntopup is emptied so that a later
        // reply replaces the old grid instead of adding a second one.
        btdenom.setVisibility(View.GONE);
        lntopup.removeAllViews();
        GridView gv = new GridView(lntopup.getContext());
        gv.setNumColumns(3);
        gv.setAdapter(new AdapterKategori(lntopup.getContext(), tujuan));
        lntopup.addView(gv);
    }

    // the denominations go below the category grid
    static void tampilDenom(JSONArray denom) throws Exception {
        while (lntopup.getChildCount() > 1) lntopup.removeViewAt(1);
        for (int i = 0; i < denom.length(); i++) {
            JSONObject jo = denom.getJSONObject(i);
            View v = LayoutInflater.from(lntopup.getContext()).inflate(R.layout.ldenom, lntopup, false);
            ((TextView) v.findViewById(R.id.tvdenomkode)).setText(jo.getString("kode"));
            ((TextView) v.findViewById(R.id.tvdenominfo)).setText(jo.getString("nama"));
            ((TextView) v.findViewById(R.id.btdenomharga)).setText(Enkrip.toCurencyConvert(jo.getDouble("harga")));
            lntopup.addView(v);
        }
    }
}
