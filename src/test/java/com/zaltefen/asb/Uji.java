package com.zaltefen.asb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.pm.Signature;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import h2hstub.H2hStub;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** What the tests share: the server stand-in, waiting for replies, following started screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class Uji {
    static H2hStub stub;

    /** Each test starts as a new process of the app would: the shared state as the classes give it. */
    @Before
    public void mulai() throws Exception {
        stub = H2hStub.start();
        // the host installs the app signed, as a device does
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[]{new Signature("30820100a003020102")};
        trx.user = trx.password = trx.chalkey = trx.rchalkey = "";
        trx.urlServer = "https://apps.topup.example/h2h/?partner=SEMARANG";
        trx.loader = trx.loadertrx = null;
        trx.bsaldo = false;
        trx.SALDO = 0;
        trx.cjadwal = 0;
        ListJadwal.sjson = "";
        setting.listpoin = "";
        setting.poinReward = 0;
        setting.petugasReward = false;
        setting.simbolkurs = "Rp ";
        setting.kurs = 1d;
        setting.gantiPassword = setting.masuk = setting.mainAktif = setting.onlyDaftarBySMS = false;
        setting.menuVisible = "";
        setting.tmLogout = System.currentTimeMillis();
        password.isalahpasswd = 4;
        Daftar.count = 4;
    }

    /** Runs the main looper, its clock 100 ms on every 20 ms, until the condition holds, for at most ten seconds. */
    static void tunggu(BooleanSupplier kondisi) throws Exception {
        long batas = System.currentTimeMillis() + 10000;
        while (!kondisi.getAsBoolean() && System.currentTimeMillis() < batas) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue("timed out", kondisi.getAsBoolean());
    }

    /** Runs the main looper on by one second at a time, sleeping the given real time before each. */
    static void lewat(int detik, long tidurMs) throws Exception {
        for (int i = 0; i < detik; i++) {
            Thread.sleep(tidurMs);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    static void tungguToast(String teks) throws Exception {
        tunggu(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().contains(teks));
    }

    static <T extends Activity> T buka(Class<T> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    /** Opens the screen that the given one started last. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T ikuti(Activity dari, Class<T> cls) {
        Intent i = shadowOf(dari).getNextStartedActivity();
        assertTrue("started " + i, i != null && i.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    static String teks(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void ketik(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** The shown view with this text under root, or null. */
    static View cari(View root, String teks) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(teks) && root.isShown()) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = cari(((ViewGroup) root).getChildAt(i), teks);
            if (v != null) return v;
        }
        return null;
    }

    /** Every text the screen shows, one per line. */
    static String semuaTeks(Activity a) {
        StringBuilder sb = new StringBuilder();
        semuaTeks(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void semuaTeks(View v, StringBuilder sb) {
        if (!v.isShown()) return;
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append("\n");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) semuaTeks(((ViewGroup) v).getChildAt(i), sb);
    }

    static void klik(View v) {
        assertTrue(v.performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void klik(Activity a, String teks) {
        klik(cari(a.getWindow().getDecorView(), teks));
    }

    static void klik(Activity a, int id) {
        klik(a.findViewById(id));
    }

    /** Registers through the lock screen's hidden member-code entry, which opens the main screen. */
    static Mainc masuk(String kode, String passwordApp) {
        password p = buka(password.class);
        for (int i = 0; i < 19; i++) p.findViewById(R.id.ivpasswordlogo).performClick();
        ketik(p, R.id.edPasswordconfirm, kode);
        ketik(p, R.id.edPasswordLogin, passwordApp);
        klik(p, R.id.btMasukLogin);
        return ikuti(p, Mainc.class);
    }

    /** Registers, then leaves the app, as the launcher starts it next time. */
    static Mainc masukLaluKeluar(String kode, String passwordApp) {
        Mainc m = masuk(kode, passwordApp);
        setting.mainAktif = false;
        password.isalahpasswd = 4;
        return m;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    static String pesanDialog() {
        return dialog() == null || dialog().getClass() != AlertDialog.class ? "" : shadowOf(dialog()).getMessage().toString();
    }

    static void tungguDialog(String awal) throws Exception {
        tunggu(() -> pesanDialog().startsWith(awal));
    }

    static void jawab(int tombol) {
        dialog().getButton(tombol).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
