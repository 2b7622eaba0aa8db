/*
 * Shows the complaint tab as a single button that opens the complaint screen. It is built with
 * Fakun.tombol, so it behaves like the account tab's buttons.
 */
package com.zaltefen.asb;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

/**
 * Complaint tab: the entry to the complaint screen.
 */
public class Fkomplain extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout ln = new LinearLayout(getActivity());
        ln.setOrientation(LinearLayout.VERTICAL);
        Fakun.tombol(ln, "KOMPLAIN", new Intent(getActivity(), Komplain.class));
        return ln;
    }
}
