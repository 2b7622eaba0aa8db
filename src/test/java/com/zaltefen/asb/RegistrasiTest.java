/*
 * Covers registration flows: Daftar with phone and PIN followed by a six-digit SMS token,
 * DaftarbySMS through an SMS centre, the member signup form, the partner lock, hidden admin
 * entries and the clock check. The helpers chain these steps. daftar opens the launcher on an
 * empty database and follows it to Daftar, and token pulls the code from the last SMS H2hStub
 * recorded for a number. daftarLewatHp runs the whole phone path through to Mainc. Results are
 * read back through DatabaseHandler and the static fields once tunggu sees the server reply.
 */
package com.zaltefen.asb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class RegistrasiTest extends Uji {

    /**
     * Works only while no user is stored, because only then does the launcher's main button start
     * registration.
     */
    static Daftar daftar() {
        password p = buka(password.class);
        klik(p, R.id.btMasukLogin);
        return ikuti(p, Daftar.class);
    }

    static String token(String msisdn) {
        // Takes the first run of six digits in the last SMS for that number; the assertion fails
        // if there is none.
        Matcher m = Pattern.compile("(\\d{6})").matcher(stub.lastSms(msisdn));
        assertTrue(m.find());
        return m.group(1);
    }

    /** Registers by phone and PIN, then the SMS token, then sets the app password "kunci". */
    static password daftarLewatHp(String msisdn, String pin, String kode) throws Exception {
        Daftar d = daftar();
        ketik(d, R.id.eddaftarmsisdn, msisdn);
        ketik(d, R.id.eddaftarpin, pin);
        klik(d, R.id.btdaftarapp);
        // The button turning to LANJUT marks that the server accepted the PIN. The phone field
        // then holds the member code.
        tunggu(() -> teks(d, R.id.btdaftarapp).equals("LANJUT"));
        assertEquals(kode, teks(d, R.id.eddaftarmsisdn));
        // The local 0 prefix is replaced by 62 to find the SMS, e.g. "081300000003" becomes
        // "6281300000003".
        ketik(d, R.id.eddaftarpin, token("62" + msisdn.substring(1)));
        klik(d, R.id.btdaftarapp);
        password p = ikuti(d, password.class);
        assertEquals("SIMPAN", teks(p, R.id.btMasukLogin));
        ketik(p, R.id.edPasswordbaru, "kunci");
        ketik(p, R.id.edPasswordconfirm, "kunci");
        klik(p, R.id.btMasukLogin);
        ikuti(p, Mainc.class);
        return p;
    }

    @Test
    public void registerByPhoneAndPinThenTokenThenAppPassword() throws Exception {
        password p = daftarLewatHp("081300000003", "3333", "M0003");
        assertEquals(Enkrip.MD5("kunci"), new DatabaseHandler(p).getPasswordMasuk());
    }

    @Test
    public void registrationRefusesEmptyFieldsWrongPinAndWrongToken() throws Exception {
        Daftar d = daftar();
        klik(d, R.id.btdaftarapp);
        assertEquals("No. HP masih kosong, harap diisi !", teks(d, R.id.lbDaftarPesan));
        ketik(d, R.id.eddaftarmsisdn, "081300000003");
        klik(d, R.id.btdaftarapp);
        assertEquals("PIN masih kosong, harap diisi !", teks(d, R.id.lbDaftarPesan));
        ketik(d, R.id.eddaftarpin, "9999");
        klik(d, R.id.btdaftarapp);
        // A wrong PIN is expected to show the error dialog and lower Daftar.count from 4 to 3.
        tungguDialog("Nomor HP atau Pin atau Server yang Anda masukan salah");
        assertEquals(3, Daftar.count);

        ketik(d, R.id.eddaftarpin, "3333");
        klik(d, R.id.btdaftarapp);
        tunggu(() -> teks(d, R.id.btdaftarapp).equals("LANJUT"));
        // Picks a six-digit value that cannot equal the real token, so the refusal is certain.
        ketik(d, R.id.eddaftarpin, "000000".equals(token("6281300000003")) ? "111111" : "000000");
        klik(d, R.id.btdaftarapp);
        assertEquals("GAGAL: TOKEN yang anda masukan salah", ShadowToast.getTextOfLatestToast());
        // After the wrong token the stored count is expected to read 4, and the screen stays open
        // for another try.
        assertEquals(Integer.valueOf(4), new DatabaseHandler(d).getdcount());
        assertFalse(d.isFinishing());
    }

    @Test
    public void registerThroughSmsCentreWaitsForTheSms() throws Exception {
        setting.onlyDaftarBySMS = true;
        password p = buka(password.class);
        klik(p, R.id.btMasukLogin);
        // The controller is kept so this screen can be destroyed later, to show what happens to
        // its polling afterwards.
        ActivityController<DaftarbySMS> layar = Robolectric.buildActivity(DaftarbySMS.class, shadowOf(p).getNextStartedActivity()).setup();
        Daftar d = layar.get();
        assertTrue(((CheckBox) d.findViewById(R.id.cekdaftarcenter)).isChecked());
        ketik(d, R.id.eddaftarmsisdn, "081700000004");
        ketik(d, R.id.eddaftarpin, "4444");
        ketik(d, R.id.eddaftarcenter, "0800000000001");
        klik(d, R.id.btdaftarapp);
        tunggu(() -> d.findViewById(R.id.tvkirimsmspesan) != null);
        String sms = teks(d, R.id.tvkirimsmspesan);
        assertTrue(sms, sms.startsWith("REG "));
        assertTrue(teks(d, R.id.tvkirimsmsexpired).startsWith("Expired "));
        // At least two more polls must pass while no activity has started, showing that the screen
        // keeps waiting for the SMS.
        int polls = stub.polls;
        tunggu(() -> stub.polls >= polls + 2);
        assertEquals(null, shadowOf(d).getNextStartedActivity());
        // The sleep and idle let pending work settle before the screen is destroyed.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        layar.pause().stop().destroy();

        // After destroy, delivering the SMS and running 20 simulated seconds must add no polls and
        // store no user.
        stub.deliverSms("081700000004", sms);
        int sesudah = stub.polls;
        lewat(20, 20);
        assertEquals(sesudah, stub.polls);
        assertEquals("", new DatabaseHandler(d).getUser());
        // Opening DaftarbySMS again is expected to find the delivered registration, store M0004
        // and move on to the password form.
        Daftar lagi = buka(DaftarbySMS.class);
        tunggu(() -> lagi.isFinishing());
        password next = ikuti(lagi, password.class);
        assertEquals("SIMPAN", teks(next, R.id.btMasukLogin));
        assertEquals("M0004", new DatabaseHandler(d).getUser());
    }

    @Test
    public void testAccountGoesStraightToMainScreen() throws Exception {
        Daftar d = daftar();
        // This number and PIN are expected to bypass the token step and open Mainc directly.
        ketik(d, R.id.eddaftarmsisdn, "6280000000000");
        ketik(d, R.id.eddaftarpin, "123456");
        klik(d, R.id.btdaftarapp);
        tunggu(() -> d.isFinishing());
        ikuti(d, Mainc.class);
    }

    @Test
    public void expiredSmsWindowGoesBackToLockScreen() throws Exception {
        Daftar d = daftar();
        ((CheckBox) d.findViewById(R.id.cekdaftarcenter)).setChecked(true);
        ketik(d, R.id.eddaftarmsisdn, "081700000004");
        ketik(d, R.id.eddaftarpin, "4444");
        klik(d, R.id.btdaftarapp);
        tunggu(() -> d.findViewById(R.id.tvkirimsmspesan) != null);
        // Moving wktreg back 31 minutes makes the SMS window count as expired. The screen then
        // finishes and returns to the password screen.
        new DatabaseHandler(d).execQuery("update setting set isi=datetime('now','-31 minutes') where nama='wktreg'");
        tunggu(() -> d.isFinishing());
        ikuti(d, password.class);
    }

    @Test
    public void memberSignupStoresProfileAndThePinArrivesBySms() throws Exception {
        Daftar d = daftar();
        klik(d, R.id.btdaftarsignup);
        tunggu(() -> shadowOf(d).peekNextStartedActivity() != null);
        Signup s = ikuti(d, Signup.class);
        String[] isi = {"Budi", "Jl. Mawar 1", "Sukamaju", "Cibeunying", "Bandung", "Jawa Barat", "", "081911112222"};
        // Index 6 of s.ed is the postcode; it is left empty at first to trigger the validation
        // toast.
        for (int i = 0; i < isi.length; i++) s.ed[i].setText(isi[i]);
        s.kirim();
        tungguToast("Data kodepos masih kosong");
        s.ed[6].setText("40123");
        s.kirim();
        tunggu(s::isFinishing);
        assertTrue(new DatabaseHandler(s).getprofil());
        assertEquals("Budi", Profile.nama);
        assertEquals("40123", Profile.kodepos);
        // The signup PIN arrives in an SMS to the 62 form of the signup number and is then used to
        // register below.
        Matcher pin = Pattern.compile("PIN transaksi (\\d+)").matcher(stub.lastSms("6281911112222"));
        assertTrue(pin.find());

        Daftar d2 = daftar();
        ketik(d2, R.id.eddaftarmsisdn, "081911112222");
        ketik(d2, R.id.eddaftarpin, pin.group(1));
        klik(d2, R.id.btdaftarapp);
        tunggu(() -> teks(d2, R.id.btdaftarapp).equals("LANJUT"));
    }

    @Test
    public void signupClosedForPartnerShowsCsText() throws Exception {
        // mulai does not reset partner, so the finally restores "ASB" for the tests that follow.
        setting.partner = "SEMARANG";
        try {
            Daftar d = daftar();
            klik(d, R.id.btdaftarsignup);
            tungguToast("Pendaftaran member lewat CS");
        } finally {
            setting.partner = "ASB";
        }
    }

    @Test
    public void hiddenMenusRegisterByMemberCodeDeleteAccountAndSetServer() throws Exception {
        Mainc m = masuk("M0001", "rahasia1");
        assertEquals("M0001", new DatabaseHandler(m).getUser());
        assertEquals("rahasia1", new DatabaseHandler(m).getPassword());
        assertFalse(new DatabaseHandler(m).getQueryValue("select isi from setting where nama='zkey'").equals("123123"));

        password p = buka(password.class);
        // Nineteen taps on the logo open a dialog for the server URL. The label then shows "url:"
        // followed by the URL, and cekminversi must call it.
        for (int i = 0; i < 19; i++) p.findViewById(R.id.ivpasswordlogo).performClick();
        EditText ed = (EditText) shadowOf(dialog()).getView();
        ed.setText("http://apps.server.example/h2h/?partner=ASB");
        jawab(DialogInterface.BUTTON_POSITIVE);
        assertEquals("url:http://apps.server.example/h2h/?partner=ASB", teks(p, R.id.tvpasswdversi));
        p.cekminversi();
        tunggu(() -> stub.lastUrl.equals("http://apps.server.example/h2h/?partner=ASB"));

        // Two further taps on the same screen open the entry dialog again, and the word
        // "hapusakun" clears the stored user.
        for (int i = 0; i < 2; i++) p.findViewById(R.id.ivpasswordlogo).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("hapusakun");
        jawab(DialogInterface.BUTTON_POSITIVE);
        assertEquals("hapus akun sukses", teks(p, R.id.tvpasswdversi));
        assertEquals("", new DatabaseHandler(p).getUser());

        Daftar d = daftar();
        // On Daftar, 21 taps on the message label open a server URL dialog, and the label then
        // shows the URL.
        for (int i = 0; i < 21; i++) d.findViewById(R.id.lbDaftarPesan).performClick();
        ((EditText) shadowOf(dialog()).getView()).setText("https://apps.example/h2h/?partner=PEKALONGAN");
        jawab(DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://apps.example/h2h/?partner=PEKALONGAN", teks(d, R.id.lbDaftarPesan));
    }

    @Test
    public void clockCheckWarnsWhenPhoneClockIsADayOff() throws Exception {
        masuk("M0002", "rahasia2");
        // The offset is 2 × 24 × 3600 × 1000 = 172,800,000 ms, more than a day. It is reset in
        // finally so that later tests do not inherit the skew.
        stub.skewMillis = 2 * 24 * 3600 * 1000L;
        try {
            buka(password.class);
            tungguDialog("Silahkan COCOKAN JAM HP ANDA");
        } finally {
            stub.skewMillis = 0;
        }
    }
}
