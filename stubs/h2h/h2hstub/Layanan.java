// Part of the H2H server stand-in (see H2hStub): the signed requests of a registered member.
package h2hstub;

import org.json.JSONArray;
import org.json.JSONObject;

class Layanan {

    static JSONObject answer(H2hStub s, String command, JSONObject m, JSONObject req) throws Exception {
        String user = m.getString("user");
        switch (command) {
            case "GETCHALKEY": {
                String chal = Long.toString(System.nanoTime(), 36);
                m.put("chalkey", chal);
                return H2hStub.ok().put("chalkey", chal);
            }
            case "CEKNILAITUKAR": {
                JSONObject kurs = s.data.getJSONObject("kurs");
                if (!kurs.has(req.getString("simbol"))) return H2hStub.fail("message", "Kurs tidak tersedia");
                return H2hStub.ok().put("kurs", kurs.getDouble(req.getString("simbol")));
            }
            case "CEKSALDO":
                return H2hStub.ok().put("saldo", m.getDouble("saldo")).put("poin", m.getInt("poin")).put("petugas", m.getBoolean("petugas"))
                        .put("reward", s.data.getJSONObject("reward")).put("iklan", s.data.getJSONArray("iklan"));
            case "CEKTRX": {
                JSONObject t = transaksi(s, user, req.getString("trx_id"), req.getString("id"));
                if (t == null) return H2hStub.ok().put("status", "gagal").put("info", "Transaksi tidak ditemukan").put("trx_id", "");
                return H2hStub.ok().put("status", t.getString("status")).put("info", t.getString("info")).put("trx_id", t.getString("trx_id"));
            }
            case "GETCOUNTJADWAL":
                return H2hStub.ok().put("jadwal", jadwal(s, user, null));
            case "HAPUSJADWAL": {
                JSONArray all = s.data.getJSONArray("jadwal");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).getString("user").equals(user) && all.getJSONObject(i).getString("id").equals(req.getString("id"))) {
                        all.remove(i);
                        return H2hStub.ok().put("message", "Jadwal " + req.getString("id") + " dihapus");
                    }
                }
                return H2hStub.fail("message", "Jadwal tidak ditemukan");
            }
            case "TAMBAHJADWAL":
                return tambahJadwal(s, user, req);
            case "GETKOMPLAIN": {
                String id = s.nextId("K");
                s.komplain.put(new JSONObject().put("trx_id", id).put("user", user).put("pesan", req.getString("pesan")));
                return H2hStub.ok().put("trx_id", id);
            }
            case "CEKKOMPLAIN":
                return cekKomplain(s, user, req.getString("trx_id"));
            case "TUKARPOIN":
                return tukarPoin(s, m, req);
            case "GETLISTPETUGASREWARD":
            case "PETUGASTUKARPOIN":
            case "PETUGASBATALKANREWARD":
                return petugas(s, command, m, req);
            case "GETDENOMKATEGORI":
                return denom(s, req.getString("tujuan"), req.getString("kode"));
            case "INQUIRY":
                return Kereta.inquiry(s, user, req);
            case "GETPPOBBAYAR":
                return Kereta.bayar(s, m, req);
        }
        return H2hStub.fail("message", "perintah tidak dikenal");
    }

    // by the server's trx_id when the app has one, else by the app's own id
    static JSONObject transaksi(H2hStub s, String user, String trxId, String id) throws Exception {
        for (int i = 0; i < s.transaksi.length(); i++) {
            JSONObject t = s.transaksi.getJSONObject(i);
            boolean byTrx = !trxId.equals("") && !trxId.equals("-1");
            if (t.getString("user").equals(user) && (byTrx ? t.getString("trx_id").equals(trxId) : t.getString("id").equals(id))) return t;
        }
        return null;
    }

    static JSONArray jadwal(H2hStub s, String user, String id) throws Exception {
        JSONArray out = new JSONArray(), all = s.data.getJSONArray("jadwal");
        for (int i = 0; i < all.length(); i++) {
            JSONObject j = all.getJSONObject(i);
            if (j.getString("user").equals(user) && (id == null || j.getString("id").equals(id))) out.put(j);
        }
        return out;
    }

    static JSONObject tambahJadwal(H2hStub s, String user, JSONObject req) throws Exception {
        String jenis = req.getString("jenis"), tujuan = req.getString("tujuan"), produk = req.getString("produk");
        if (tujuan.equals("") || produk.equals("")) return H2hStub.fail("message", "Tujuan dan produk jadwal masih kosong");
        if (!req.getString("periode").matches("\\d+[a-z]+")) return H2hStub.fail("message", "Periode jadwal salah");
        JSONObject detail = new JSONObject();
        if (jenis.equals("PULSA")) detail.put("tujuan", tujuan).put("denom", produk);
        else if (jenis.equals("GAME")) detail.put("tujuan", tujuan).put("produk", produk);
        else detail.put("idpel", tujuan).put(jenis.equals("PLN") ? "denom" : "produk", produk).put("hppel", req.getString("hppel"));
        JSONArray found = jadwal(s, user, req.getString("id"));
        JSONObject j = found.length() > 0 ? found.getJSONObject(0) : new JSONObject().put("user", user).put("id", s.nextId(""));
        if (found.length() == 0) s.data.getJSONArray("jadwal").put(j);
        String akhir = req.getString("tgl_akhir");
        j.put("jenis", jenis).put("detail", detail).put("periode", req.getString("periode")).put("tgl_proses", req.getString("tgl_proses"))
                .put("tgl_akhir", akhir.equals("Tanpa Akhir") || akhir.equals("") ? "1899-12-30" : akhir);
        return H2hStub.ok().put("message", "Jadwal " + j.getString("id") + " disimpan");
    }

    // the answer is the status of the transaction that the complaint names, if any
    static JSONObject cekKomplain(H2hStub s, String user, String id) throws Exception {
        for (int i = 0; i < s.komplain.length(); i++) {
            JSONObject k = s.komplain.getJSONObject(i);
            if (!k.getString("trx_id").equals(id) || !k.getString("user").equals(user)) continue;
            for (int j = 0; j < s.transaksi.length(); j++) {
                JSONObject t = s.transaksi.getJSONObject(j);
                if (t.getString("user").equals(user) && k.getString("pesan").contains(t.getString("trx_id"))) {
                    return H2hStub.ok().put("balasan", "Transaksi " + t.getString("trx_id") + " status " + t.getString("status") + ": " + t.getString("info"));
                }
            }
            return H2hStub.ok().put("balasan", "Komplain " + id + " sudah diterima, belum ada balasan");
        }
        return H2hStub.fail("message", "Komplain tidak ditemukan");
    }

    static JSONObject tukarPoin(H2hStub s, JSONObject m, JSONObject req) throws Exception {
        JSONArray produk = s.data.getJSONObject("reward").getJSONArray("produk");
        for (int i = 0; i < produk.length(); i++) {
            JSONObject p = produk.getJSONObject(i);
            if (!p.getString("kode").equals(req.getString("kode"))) continue;
            if (m.getInt("poin") < p.getInt("poin")) return H2hStub.fail("message", "Poin anda tidak cukup");
            m.put("poin", m.getInt("poin") - p.getInt("poin"));
            String trxid = s.nextId("R");
            s.data.getJSONArray("rewardtrx").put(new JSONObject().put("member", m.getString("user")).put("trxid", trxid)
                    .put("kode", p.getString("kode")).put("nama", p.getString("nama")).put("poin", p.getInt("poin")).put("status", "menunggu"));
            String info = "Tukar poin " + p.getString("nama") + " berhasil, TRX ID " + trxid;
            s.transaksi.put(new JSONObject().put("user", m.getString("user")).put("id", req.getString("id")).put("trx_id", trxid).put("status", "sukses").put("info", info));
            return H2hStub.ok().put("status", "sukses").put("info", info).put("poin", m.getInt("poin")).put("trx_id", trxid);
        }
        return H2hStub.fail("message", "Hadiah tidak ditemukan");
    }

    static JSONObject petugas(H2hStub s, String command, JSONObject m, JSONObject req) throws Exception {
        if (!m.getBoolean("petugas")) return H2hStub.fail("message", "Anda bukan petugas reward");
        JSONArray all = s.data.getJSONArray("rewardtrx");
        JSONObject r = null;
        for (int i = 0; i < all.length(); i++) {
            JSONObject x = all.getJSONObject(i);
            if (x.getString("member").equals(req.getString("member")) && x.getString("trxid").equals(req.getString("trxid"))) r = x;
        }
        if (r == null) return H2hStub.fail("message", "Data reward tidak ditemukan");
        if (command.equals("GETLISTPETUGASREWARD")) {
            return H2hStub.ok().put("info", "Member: " + r.getString("member") + "\nTRX ID: " + r.getString("trxid") + "\nHadiah: "
                    + r.getString("nama") + "\nPoin: " + r.getInt("poin") + "\nStatus: " + r.getString("status"));
        }
        if (!r.getString("status").equals("menunggu")) return H2hStub.fail("message", "Reward " + r.getString("trxid") + " sudah " + r.getString("status"));
        if (command.equals("PETUGASTUKARPOIN")) {
            r.put("status", "ditukar");
            return H2hStub.ok().put("info", "Reward " + r.getString("trxid") + " sudah ditukar");
        }
        r.put("status", "dibatalkan");
        JSONObject owner = s.members.get(r.getString("member"));
        owner.put("poin", owner.getInt("poin") + r.getInt("poin"));
        return H2hStub.ok().put("info", "Reward " + r.getString("trxid") + " dibatalkan, " + r.getInt("poin") + " poin dikembalikan");
    }

    // the operator comes from the number's prefix
    static JSONObject denom(H2hStub s, String tujuan, String kode) throws Exception {
        JSONArray ops = s.data.getJSONArray("operator");
        String nomor = H2hStub.msisdn(tujuan);
        for (int i = 0; i < ops.length() && nomor.length() >= 10; i++) {
            JSONArray prefix = ops.getJSONObject(i).getJSONArray("prefix");
            for (int p = 0; p < prefix.length(); p++) {
                if (!nomor.startsWith(prefix.getString(p))) continue;
                JSONArray kat = ops.getJSONObject(i).getJSONArray("kategori"), out = new JSONArray();
                for (int k = 0; k < kat.length(); k++) {
                    if (kode.equals("")) out.put(new JSONObject().put("kode", kat.getJSONObject(k).getString("kode")).put("nama", kat.getJSONObject(k).getString("nama")));
                    else if (kat.getJSONObject(k).getString("kode").equals(kode)) return H2hStub.ok().put("denom", kat.getJSONObject(k).getJSONArray("denom"));
                }
                if (!kode.equals("")) return H2hStub.fail("message", "Kategori tidak ditemukan");
                return H2hStub.ok().put("kategori", out);
            }
        }
        return H2hStub.fail("message", "Nomor tujuan tidak dikenal");
    }
}
