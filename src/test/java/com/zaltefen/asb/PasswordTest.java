/*
 * Tests the password activity, which serves as launcher, lock screen or password-change form.
 * Which one it shows is decided by whether a user is stored, whether an MD5 "passwordmasuk"
 * exists, and by setting.gantiPassword. Each test sets up that state through DatabaseHandler or
 * the static flags, opens the screen with buka, types with ketik and follows the activity it
 * starts.
 */
package com.zaltefen.asb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends Uji {

    @Test
    public void launcherOnEmptyDatabaseOffersRegistrationAndShowsCsFromServer() throws Exception {
        // On an empty database the main button reads REGISTRASI, the password field is hidden, and
        // the CS text shows only after the server's answer arrives.
        password p = buka(password.class);
        assertEquals("REGISTRASI", teks(p, R.id.btMasukLogin));
        assertEquals(View.INVISIBLE, p.findViewById(R.id.edPasswordLogin).getVisibility());
        tunggu(() -> p.findViewById(R.id.tvpasswdcs).getVisibility() == View.VISIBLE);
        assertEquals("Kontak CS WA", teks(p, R.id.tvpasswdcs));
        klik(p, R.id.btMasukLogin);
        ikuti(p, Daftar.class);
    }

    @Test
    public void lockScreenLetsInWithAppPasswordAndOffersResetAfterFourWrong() throws Exception {
        Mainc m = masukLaluKeluar("M0002", "rahasia2");
        // The app password is stored as an MD5 hash, yet the plain text is typed. Login therefore
        // depends on the screen hashing the input before comparing.
        new DatabaseHandler(m).insertSetting("passwordmasuk", Enkrip.MD5("kunci"));
        password p = buka(password.class);
        assertEquals("MASUK", teks(p, R.id.btMasukLogin));
        ketik(p, R.id.edPasswordLogin, "kunci");
        klik(p, R.id.btMasukLogin);
        ikuti(p, Mainc.class);
        assertTrue(setting.masuk);

        password q = buka(password.class);
        // isalahpasswd starts at 4 from mulai and is expected to drop on each wrong try, reaching
        // 0 after four tries. At that point the reset dialog appears.
        for (int i = 0; i < 4; i++) {
            ketik(q, R.id.edPasswordLogin, "salah");
            klik(q, R.id.btMasukLogin);
            assertEquals("password yang anda masukan salah", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Integer.valueOf(0), password.isalahpasswd);
        assertEquals("Anda ingin Mereset Akun dan Password Anda ?", pesanDialog());
        // Confirming the reset clears the stored user and closes the lock screen.
        jawab(DialogInterface.BUTTON_POSITIVE);
        assertEquals("", new DatabaseHandler(q).getUser());
        assertTrue(q.isFinishing());
    }

    @Test
    public void withoutAppPasswordMasukGoesStraightInAndKeluarCloses() throws Exception {
        masukLaluKeluar("M0002", "rahasia2");
        password p = buka(password.class);
        assertEquals(View.INVISIBLE, p.findViewById(R.id.edPasswordLogin).getVisibility());
        klik(p, R.id.btMasukLogin);
        ikuti(p, Mainc.class);
        // With no app password stored, MASUK opens Mainc without setting setting.masuk.
        assertFalse(setting.masuk);
        password q = buka(password.class);
        klik(q, R.id.btMasukKeluar);
        assertTrue(q.isFinishing());
    }

    @Test
    public void changePasswordChecksOldAndConfirmation() throws Exception {
        Mainc m = masukLaluKeluar("M0002", "rahasia2");
        new DatabaseHandler(m).insertSetting("passwordmasuk", Enkrip.MD5("lama"));
        // gantiPassword switches the form to SIMPAN. The old password must match the stored hash
        // before the new one and its confirmation are compared.
        setting.gantiPassword = true;
        password p = buka(password.class);
        assertEquals("SIMPAN", teks(p, R.id.btMasukLogin));
        ketik(p, R.id.edPasswordLogin, "keliru");
        klik(p, R.id.btMasukLogin);
        assertEquals("Password Lama Salah", ShadowToast.getTextOfLatestToast());
        ketik(p, R.id.edPasswordLogin, "lama");
        ketik(p, R.id.edPasswordbaru, "baru");
        ketik(p, R.id.edPasswordconfirm, "beda");
        klik(p, R.id.btMasukLogin);
        assertEquals("Password konfirmasi dan password konfirmasi beda ", ShadowToast.getTextOfLatestToast());
        ketik(p, R.id.edPasswordconfirm, "baru");
        klik(p, R.id.btMasukLogin);
        assertTrue(p.isFinishing());
        // A successful change stores the MD5 of the new password and closes the form.
        assertEquals(Enkrip.MD5("baru"), new DatabaseHandler(p).getPasswordMasuk());
    }
}
