package com.zaltefen.asb;

import android.os.Bundle;
import android.widget.CheckBox;

/**
 * Registration through the SMS centre only: Daftar with the centre path chosen.
 */
public class DaftarbySMS extends Daftar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((CheckBox) findViewById(R.id.cekdaftarcenter)).setChecked(true);
    }
}
