/*
 * Shows one transaction from the local transaction table as padded, scrollable text, one line per
 * column written as name, colon and value.
 */
package com.zaltefen.asb;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows every field of the transaction whose id comes as "sid".
 */
public class dialogDetail extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView tv = new TextView(this);
        tv.setPadding(24, 24, 24, 24);
        ScrollView sv = new ScrollView(this);
        sv.addView(tv);
        setContentView(sv);
        DatabaseHandler db = new DatabaseHandler(this);
        SQLiteDatabase conn = db.getReadableDatabase();
        // The id is bound as a query parameter. When no row matches, the text stays empty.
        Cursor c = conn.rawQuery("select id,jenis,nomor,denom,status,trx_id,waktu,info1,info2,info from transaksi where id=?", new String[]{getIntent().getStringExtra("sid")});
        if (c.moveToFirst()) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.getColumnCount(); i++) {
                // For example, the status column gives a line such as "status: sukses". A null
                // value appears as the word null.
                sb.append(c.getColumnName(i)).append(": ").append(c.getString(i)).append("\n");
            }
            tv.setText(sb);
        }
        c.close();
        conn.close();
        db.close();
    }
}
