package com.zaltefen.asb;

import android.view.View;
import android.widget.TextView;

/**
 * Favourites tab: the saved favourites (name, kind, customer id, denomination), in the history's
 * rows.
 */
public class Ffavorit extends Fhistory {

    @Override
    String query() {
        return "select nama,jenis,idpel,denom,nama,'' from favorit order by nama";
    }

    @Override
    void tombol(TextView bt, String sid) {
        bt.setVisibility(View.GONE);
    }
}
