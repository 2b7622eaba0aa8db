// Part of the H2H server stand-in (see H2hStub): the train timetable, seats, bookings and their
// payment. A train runs every day; its seats are kept per date.
package h2hstub;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class Kereta {

    static JSONObject answer(H2hStub s, String command, JSONObject req) throws Exception {
        if (command.equals("TRAIN.SEARCH")) return search(s, req);
        if (command.equals("TRAIN.CHANGESEAT")) return changeSeat(s, req);
        JSONObject t = train(s, req.getJSONObject("train").getString("trainId"));
        String date = req.getJSONObject("train").getJSONObject("from").getString("date");
        if (command.equals("TRAIN.SEATMAP")) return H2hStub.ok().put("data", seatMap(s, t, date));
        if (command.equals("TRAIN.BOOK")) return book(s, t, date, req.getJSONObject("passengers"));
        return H2hStub.fail("msg", "perintah tidak dikenal");
    }

    static JSONObject train(H2hStub s, String id) throws Exception {
        JSONArray all = s.data.getJSONArray("kereta");
        for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i);
        throw new IllegalArgumentException("unknown train " + id);
    }

    static List<String> ids(Object o) throws Exception {
        List<String> out = new ArrayList<>();
        if (o instanceof JSONObject) out.add(((JSONObject) o).getString("id"));
        else if (o instanceof JSONArray) for (int i = 0; i < ((JSONArray) o).length(); i++) out.add(((JSONArray) o).getJSONObject(i).getString("id"));
        return out;
    }

    static JSONObject search(H2hStub s, JSONObject req) throws Exception {
        JSONArray out = new JSONArray(), all = s.data.getJSONArray("kereta");
        String date = req.getString("date");
        List<String> from = ids(req.opt("from")), to = ids(req.opt("to"));
        if (date.compareTo(H2hStub.waktu(System.currentTimeMillis(), "GMT+07:00").substring(0, 10)) < 0) return H2hStub.ok().put("data", out);
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            if (!from.contains(t.getString("from")) || !to.contains(t.getString("to"))) continue;
            String arrival = t.getString("arrive").compareTo(t.getString("depart")) < 0 ? nextDay(date) : date;
            out.put(new JSONObject().put("trainId", t.getString("id")).put("trainName", t.getString("trainName")).put("duration", t.getString("duration"))
                    .put("seat", new JSONObject().put("grade", t.getString("grade")).put("class", t.getString("class")).put("price", t.getInt("price"))
                            .put("availability", free(s, t, date).size()))
                    .put("from", station(s, t.getString("from"), date, t.getString("depart")))
                    .put("to", station(s, t.getString("to"), arrival, t.getString("arrive"))));
        }
        return H2hStub.ok().put("data", out);
    }

    static JSONObject station(H2hStub s, String id, String date, String time) throws Exception {
        return new JSONObject().put("id", id).put("name", s.data.getJSONObject("stasiun").getString(id)).put("date", date).put("time", time);
    }

    static String nextDay(String date) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        return f.format(new Date(f.parse(date).getTime() + 36 * 3600 * 1000L));
    }

    static String key(JSONObject t, String date, String wagon, String seat) throws Exception {
        return t.getString("id") + "|" + date + "|" + wagon + ":" + seat;
    }

    // who holds a seat: a bookCode, "x" for the timetable's taken seats, null when free
    static String owner(H2hStub s, JSONObject t, String date, String wagon, String seat) throws Exception {
        if (t.getJSONArray("taken").toString().contains("\"" + wagon + ":" + seat + "\"")) return "x";
        return s.seats.get(key(t, date, wagon, seat));
    }

    static List<String[]> free(H2hStub s, JSONObject t, String date) throws Exception {
        List<String[]> out = new ArrayList<>();
        JSONArray wagons = t.getJSONArray("wagons"), cols = t.getJSONArray("cols");
        for (int w = 0; w < wagons.length(); w++) {
            String wagon = wagons.getJSONArray(w).getString(0) + "-" + wagons.getJSONArray(w).getString(1);
            for (int r = 1; r <= t.getInt("rows"); r++) {
                for (int c = 0; c < cols.length(); c++) {
                    if (owner(s, t, date, wagon, r + cols.getString(c)) == null) out.add(new String[]{String.valueOf(w), String.valueOf(r), cols.getString(c)});
                }
            }
        }
        return out;
    }

    // one page per wagon: a header row, then per column the seats 0 free or 1 taken
    static JSONArray seatMap(H2hStub s, JSONObject t, String date) throws Exception {
        JSONArray out = new JSONArray(), wagons = t.getJSONArray("wagons"), cols = t.getJSONArray("cols");
        for (int w = 0; w < wagons.length(); w++) {
            String wagon = wagons.getJSONArray(w).getString(0) + "-" + wagons.getJSONArray(w).getString(1);
            JSONArray seats = new JSONArray(), header = new JSONArray();
            for (int r = 1; r <= t.getInt("rows"); r++) header.put(0);
            seats.put(new JSONObject().put("col", "").put("rows", header));
            for (int c = 0; c < cols.length(); c++) {
                JSONArray rows = new JSONArray();
                for (int r = 1; r <= t.getInt("rows"); r++) rows.put(owner(s, t, date, wagon, r + cols.getString(c)) == null ? 0 : 1);
                seats.put(new JSONObject().put("col", cols.getString(c)).put("rows", rows));
            }
            out.put(new JSONObject().put("wagon", wagons.getJSONArray(w)).put("seats", seats));
        }
        return out;
    }

    static JSONObject book(H2hStub s, JSONObject t, String date, JSONObject passengers) throws Exception {
        JSONArray adults = passengers.optJSONArray("adults");
        if (adults == null || adults.length() == 0) return H2hStub.fail("msg", "Data penumpang dewasa kosong");
        List<String[]> free = free(s, t, date);
        if (free.size() < adults.length()) return H2hStub.fail("msg", "Kursi kereta " + t.getString("trainName") + " sudah habis");
        String code = s.nextId("KAI");
        for (int i = 0; i < adults.length(); i++) {
            JSONArray wagon = t.getJSONArray("wagons").getJSONArray(Integer.parseInt(free.get(i)[0]));
            adults.getJSONObject(i).put("wagon", wagon).put("seat", new JSONArray().put(free.get(i)[1]).put(free.get(i)[2]));
            s.seats.put(key(t, date, wagon.getString(0) + "-" + wagon.getString(1), free.get(i)[1] + free.get(i)[2]), code);
        }
        long limit = System.currentTimeMillis() + s.bookingMinutes * 60000L;
        JSONObject data = new JSONObject().put("bookCode", code).put("timeLimit", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(limit)))
                .put("nominal", t.getInt("price") * adults.length()).put("admin", 7500).put("passengers", passengers);
        s.bookings.put(code, new JSONObject().put("trainId", t.getString("id")).put("date", date).put("limit", limit).put("paid", false).put("data", data));
        return H2hStub.ok().put("data", data);
    }

    static JSONObject changeSeat(H2hStub s, JSONObject req) throws Exception {
        JSONObject b = s.bookings.get(req.getString("bookCode"));
        if (b == null || b.getBoolean("paid") || b.getLong("limit") < System.currentTimeMillis()) return H2hStub.fail("msg", "Booking tidak bisa diubah");
        JSONObject t = train(s, b.getString("trainId"));
        String date = b.getString("date"), code = req.getString("bookCode");
        JSONArray seats = req.getJSONArray("seats"), adults = b.getJSONObject("data").getJSONObject("passengers").getJSONArray("adults");
        List<String> wanted = new ArrayList<>();
        for (int i = 0; i < seats.length(); i++) {
            JSONArray w = seats.getJSONObject(i).getJSONArray("wagon"), seat = seats.getJSONObject(i).getJSONArray("seat");
            String wagon = w.getString(0) + "-" + w.getString(1), no = seat.getString(0) + seat.getString(1);
            String owner = owner(s, t, date, wagon, no);
            if ((owner != null && !owner.equals(code)) || wanted.contains(wagon + no)) return H2hStub.fail("msg", "Kursi " + wagon + " / " + no + " sudah terisi");
            wanted.add(wagon + no);
        }
        s.seats.values().removeIf(code::equals);
        for (int i = 0; i < seats.length(); i++) {
            JSONArray w = seats.getJSONObject(i).getJSONArray("wagon"), seat = seats.getJSONObject(i).getJSONArray("seat");
            s.seats.put(key(t, date, w.getString(0) + "-" + w.getString(1), seat.getString(0) + seat.getString(1)), code);
            adults.getJSONObject(i).put("wagon", w).put("seat", seat);
        }
        return H2hStub.ok().put("data", seatMap(s, t, date));
    }

    static JSONObject unpaid(H2hStub s, String code) throws Exception {
        JSONObject b = s.bookings.get(code);
        if (b == null) return H2hStub.fail("message", "Kode booking tidak ditemukan");
        if (b.getBoolean("paid")) return H2hStub.fail("message", "Booking sudah dibayar");
        if (b.getLong("limit") < System.currentTimeMillis()) {
            s.seats.values().removeIf(code::equals);
            return H2hStub.fail("message", "Booking sudah lewat batas waktu bayar");
        }
        return null;
    }

    // the bill of a booking, kept under a new trx_id for the payment
    static JSONObject inquiry(H2hStub s, String user, JSONObject req) throws Exception {
        String code = req.getString("idpel");
        JSONObject refused = unpaid(s, code);
        if (refused != null) return refused;
        JSONObject d = s.bookings.get(code).getJSONObject("data");
        String trxId = s.nextId("T");
        int tagihan = d.getInt("nominal") + d.getInt("admin");
        s.inquiries.put(trxId, new JSONObject().put("user", user).put("bookCode", code).put("tagihan", tagihan));
        return H2hStub.ok().put("status", "ok").put("trx_id", trxId).put("bill_id", code)
                .put("nama", d.getJSONObject("passengers").getJSONArray("adults").getJSONObject(0).getString("name"))
                .put("kereta", train(s, s.bookings.get(code).getString("trainId")).getString("trainName"))
                .put("harga", d.getInt("nominal")).put("admin", d.getInt("admin")).put("tagihan", tagihan);
    }

    static JSONObject bayar(H2hStub s, JSONObject m, JSONObject req) throws Exception {
        JSONObject inq = s.inquiries.get(req.getString("trx_id"));
        if (inq == null || !inq.getString("user").equals(m.getString("user")) || !inq.getString("bookCode").equals(req.getString("bill_id"))) {
            return H2hStub.fail("message", "Inquiry tidak ditemukan");
        }
        JSONObject refused = unpaid(s, inq.getString("bookCode"));
        if (refused != null) return refused;
        if (m.getDouble("saldo") < inq.getInt("tagihan")) return H2hStub.fail("message", "Saldo tidak cukup");
        m.put("saldo", m.getDouble("saldo") - inq.getInt("tagihan"));
        s.bookings.get(inq.getString("bookCode")).put("paid", true);
        String info = "Tiket KAI " + inq.getString("bookCode") + " lunas";
        s.transaksi.put(new JSONObject().put("user", m.getString("user")).put("id", req.getString("id")).put("trx_id", req.getString("trx_id"))
                .put("status", "sukses").put("info", info));
        return H2hStub.ok().put("status", "sukses").put("info", info).put("saldo", m.getDouble("saldo"));
    }
}
