/*
 * Opens Topup from the home screen of a registered member once a challenge key is stored, then
 * checks the category and denomination picker the screen builds inside lntopup, and its refusal of
 * an unknown number.
 */
package com.zaltefen.asb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;

public class TopupTest extends Uji {

    static Topup topup() throws Exception {
        Mainc m = masuk("M0001", "rahasia1");
        // The test waits for the key before going further, so that the topup screen's requests can
        // be signed.
        tunggu(() -> !trx.chalkey.equals(""));
        klik(m, R.id.btfhometopup);
        return ikuti(m, Topup.class);
    }

    @Test
    public void categoriesThenDenominationsThenBack() throws Exception {
        Topup t = topup();
        ketik(t, R.id.edtopuptujuan, "081211112222");
        klik(t, R.id.bttopupdenom);
        LinearLayout ln = t.findViewById(R.id.lntopup);
        // The picker is expected to add a single GridView with four category cells and to hide the
        // denomination button.
        tunggu(() -> ln.getChildCount() == 1 && ((GridView) ln.getChildAt(0)).getChildCount() == 4);
        assertEquals(View.GONE, t.findViewById(R.id.bttopupdenom).getVisibility());
        GridView gv = (GridView) ln.getChildAt(0);
        View data = cari(gv, "PAKET DATA");
        assertEquals(R.drawable.icdata, shadowOf(((ImageView) ((View) data.getParent()).findViewById(R.id.ivitemkategori)).getDrawable()).getCreatedFromResId());
        // The click goes to the parent of the label, the category cell. Choosing PULSA adds rows
        // until lntopup has three children, including the price.
        klik((View) cari(gv, "PULSA").getParent());
        tunggu(() -> ln.getChildCount() == 3);
        assertNotNull(cari(ln, "Pulsa 10.000"));
        assertNotNull(cari(ln, "Rp 11.000"));
        // KEMBALI empties lntopup and shows the denomination button again.
        klik((View) cari(gv, "KEMBALI").getParent());
        assertEquals(View.VISIBLE, t.findViewById(R.id.bttopupdenom).getVisibility());
        assertEquals(0, ln.getChildCount());
    }

    @Test
    public void unknownNumberIsRefused() throws Exception {
        Topup t = topup();
        // A number with an unrecognised prefix is refused with a toast, and the button stays
        // visible.
        ketik(t, R.id.edtopuptujuan, "089911112222");
        klik(t, R.id.bttopupdenom);
        tungguToast("Nomor tujuan tidak dikenal");
        assertEquals(View.VISIBLE, t.findViewById(R.id.bttopupdenom).getVisibility());
    }
}
