package com.zaltefen.asb;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

public class PasswordTest extends Uji {

    @Test
    public void launcherOnEmptyDatabaseOffersRegistrationAndShowsCsFromServer() throws Exception {
        password p = buka(password.class);
        assertEquals("REGISTRASI", teks(p, R.id.btMasukLogin));
        assertEquals(View.INVISIBLE, p.findViewById(R.id.edPasswordLogin).getVisibility());
        tunggu(() -> p.findViewById(R.id.tvpasswdcs).getVisibility() == View.VISIBLE);
        assertEquals("Kontak CS WA", teks(p, R.id.tvpasswdcs));
        klik(p, R.id.btMasukLogin);
        ikuti(p, Daftar.class);
    }
}
