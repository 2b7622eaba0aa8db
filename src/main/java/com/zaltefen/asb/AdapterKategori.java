/*
 * Lists the categories in setting.listkategori, each row showing the name in upper case with an
 * icon picked from words in that name. Tapping a row either goes back or loads the category's
 * items. The back entry, found by the code "xbackx", shows Topup's denomination button again and
 * clears its container, but only when Topup.aktif is set. Every other row asks
 * trx.getDenomKategori for the denominations of that category, passing the destination given to
 * the constructor.
 */
package com.zaltefen.asb;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class AdapterKategori extends BaseAdapter {
    String tujuank;
    Context con;

    public AdapterKategori(Context con, String tujuan) {
        this.con = con;
        this.tujuank = tujuan;
    }

    @Override
    public int getCount() {
        return setting.listkategori.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns the category code rather than the category object.
        return setting.listkategori.get(i).getKode();
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        // A recycled row is reused, so the name, icon and listener are all set again below on
        // every call.
        if (view == null) {
            view = LayoutInflater.from(con).inflate(R.layout.litemkategori, viewGroup, false);
        }
        TextView tvitemkategorijudul = view.findViewById(R.id.tvitemkategorijudul);
        String namakategori = setting.listkategori.get(position).getNama().toUpperCase();
        tvitemkategorijudul.setText(namakategori);
        ImageView ivitemkategori = view.findViewById(R.id.ivitemkategori);

        // The first match wins, so a name such as "DATA SMS" gets the data icon.
        if (namakategori.contains("DATA")) {
            ivitemkategori.setImageResource(R.drawable.icdata);
        } else if (namakategori.contains("BICARA") || namakategori.contains("SMS")) {
            ivitemkategori.setImageResource(R.drawable.iccallsms);
        } else if (namakategori.contains("ROAMING")) {
            ivitemkategori.setImageResource(R.drawable.icdunia);
        } else if (namakategori.contains("HAJI")) {
            ivitemkategori.setImageResource(R.drawable.ictelpon);
        } else if (namakategori.equals("KEMBALI")) {
            ivitemkategori.setImageResource(R.drawable.icback);
        } else
            ivitemkategori.setImageResource(R.drawable.ichp);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back entry is detected by its code, not by its displayed name.
                if (setting.listkategori.get(position).getKode().equals("xbackx")) {
                    if (Topup.aktif) {
                        Topup.btdenom.setVisibility(View.VISIBLE);
                        Topup.lntopup.removeAllViews();
                    }
                } else {
                   trx.getDenomKategori(tujuank, setting.listkategori.get(position).getKode());
                }
            }
        });
        return view;
    }
}
