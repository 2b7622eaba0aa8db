/*
 * Lists rows from the local transaction table. The list is rebuilt from the database on every
 * resume, so a status changed elsewhere shows when the tab comes back. Each row is one llaporan
 * view filled from the six columns that query returns, and column 0 goes to tombol for the detail
 * button. Ffavorit reuses this by overriding query and tombol, so any override must keep the same
 * six-column order.
 */
package com.zaltefen.asb;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * History tab: the newest transactions, each opening its detail.
 */
public class Fhistory extends Fragment {
    LinearLayout lnlist;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView sv = new ScrollView(getActivity());
        lnlist = new LinearLayout(getActivity());
        lnlist.setOrientation(LinearLayout.VERTICAL);
        sv.addView(lnlist);
        return sv;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clears the rows from the last resume; without this, each return to the tab would append
        // the whole list again.
        lnlist.removeAllViews();
        DatabaseHandler db = new DatabaseHandler(getActivity());
        SQLiteDatabase conn = db.getReadableDatabase();
        Cursor c = conn.rawQuery(query(), null);
        while (c.moveToNext()) {
            // Columns 1 to 5 fill the five texts in order. Column 0, the id, is not shown; it only
            // reaches the detail button.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.llaporan, lnlist, false);
            ((TextView) v.findViewById(R.id.tvlapjenis)).setText(c.getString(1));
            ((TextView) v.findViewById(R.id.tvlapidpel)).setText(c.getString(2));
            ((TextView) v.findViewById(R.id.tvlapdenom)).setText(c.getString(3));
            ((TextView) v.findViewById(R.id.tvlapstatus)).setText(c.getString(4));
            ((TextView) v.findViewById(R.id.tvlapwaktu)).setText(c.getString(5));
            tombol((TextView) v.findViewById(R.id.btLapdetail), c.getString(0));
            lnlist.addView(v);
        }
        c.close();
        conn.close();
        db.close();
    }

    String query() {
        // Takes the 50 newest rows. Rows with the same waktu are ordered newest id first.
        return "select id,jenis,nomor,denom,status,waktu from transaksi order by waktu desc, id desc limit 50";
    }

    void tombol(TextView bt, final String sid) {
        bt.setText(" detail ");
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), dialogDetail.class).putExtra("sid", sid));
            }
        });
    }
}
