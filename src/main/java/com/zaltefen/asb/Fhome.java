/*
 * Shows the home tab: the balance and points text, the banner pager, and buttons to the top-up and
 * train screens. Both views are kept in static fields, so trx.cekSaldo can refresh them through
 * tampil when its reply arrives. On resume, the tab first redraws from the values it already
 * holds.
 */
package com.zaltefen.asb;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

/**
 * Home tab: the balance, the banner slider and the entries to top-up and train tickets.
 */
public class Fhome extends Fragment {
    static TextView tvsaldo;
    static ViewPager vpiklan;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.lfhome, container, false);
        tvsaldo = v.findViewById(R.id.tvfhomesaldo);
        vpiklan = v.findViewById(R.id.vpfhome);
        v.findViewById(R.id.btfhometopup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), Topup.class));
            }
        });
        v.findViewById(R.id.btfhomekereta).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), Keretaa.class));
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        tampil();
        // without a challenge key the balance waits for trx.getChalkey, which asks for it
        if (trx.bsaldo && !trx.chalkey.equals("")) trx.cekSaldo();
    }

    public static void tampil() {
        // Returns without drawing when cekSaldo answers before this tab has built its view.
        if (tvsaldo == null) return;
        // A new adapter is made so that the pager picks up the banners cekSaldo stored in
        // AdapterIklan.listgambar.
        tvsaldo.setText("Saldo " + Enkrip.toCurencyConvert(trx.SALDO) + "\nPoin " + setting.poinReward);
        vpiklan.setAdapter(new AdapterIklan(vpiklan.getContext()));
    }
}
