/*
 * Builds the account tab in code as a vertical column, with the profile text on top and one button
 * per entry below it. Each button is added through tombol and opens its screen. The profile comes
 * from DatabaseHandler.getprofil, which fills the static Profile fields; when getprofil returns
 * false, the user name held in trx is shown instead. The staff reward button is added only when
 * setting.petugasReward is true at the moment the view is built.
 */
package com.zaltefen.asb;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Account tab: the member's profile and the entries to points, staff reward, scheduled
 * transactions and the password change.
 */
public class Fakun extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ln = new LinearLayout(getActivity());
        ln.setOrientation(LinearLayout.VERTICAL);
        TextView tvprofil = new TextView(getActivity());
        DatabaseHandler db = new DatabaseHandler(getActivity());
        // getprofil has to run before the Profile fields are read, because it is the call that
        // fills them.
        if (db.getprofil()) {
            tvprofil.setText(Profile.nama + "\n" + Profile.alamat + "\n" + Profile.kel + ", " + Profile.kec + "\n"
                    + Profile.kota + ", " + Profile.provinsi + " " + Profile.kodepos);
        } else {
            tvprofil.setText(trx.user);
        }
        db.close();
        ln.addView(tvprofil);
        tombol(ln, "POIN REWARD", new Intent(getActivity(), poin.class));
        if (setting.petugasReward) tombol(ln, "PETUGAS REWARD", new Intent(getActivity(), petugasReward.class));
        tombol(ln, "TRANSAKSI TERJADWAL", new Intent(getActivity(), ListJadwal.class));
        // This replaces the listener that tombol set, so that setting.gantiPassword is true before
        // the password screen opens.
        tombol(ln, "GANTI PASSWORD", new Intent(getActivity(), password.class)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setting.gantiPassword = true;
                startActivity(new Intent(getActivity(), password.class));
            }
        });
        return ln;
    }

    /**
     * Shared with Fkomplain. It adds a button to ln that starts intent from the button's own
     * context. It returns the button so a caller can swap in another listener.
     */
    static Button tombol(LinearLayout ln, String judul, final Intent intent) {
        final Button bt = new Button(ln.getContext());
        bt.setText(judul);
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bt.getContext().startActivity(intent);
            }
        });
        ln.addView(bt);
        return bt;
    }
}
