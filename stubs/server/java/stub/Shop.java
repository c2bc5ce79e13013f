/*
 * Stand-in for the shop's HTTP API server, used for local runs and tests: the API endpoints.
 * Every reply is computed from the in-memory state (see data.json) and the request's parameters.
 */
package stub;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers /api/&lt;endpoint&gt;; the caller holds the state's lock.
 */
final class Shop {
    private static final Set<String> ENDPOINTS = Set.of("get-app-config", "validate-pin", "get", "order",
            "choose-item", "void-transaction", "mark-printed", "set-payment-status");
    private static final Pattern REQUEST = Pattern.compile("requests\\[([^\\]]+)\\](?:\\[([^\\]]+)\\])?");
    private static final String[] ITEM_FIELDS = {"id", "name", "description", "price"};

    private final JSONObject state;
    private final String base;
    /**
     * Answers already given per "transactionId:itemId", for items that stay pending a while.
     */
    private final Map<String, Integer> polls = new HashMap<>();

    Shop(JSONObject state, String base) {
        this.state = state;
        this.base = base;
    }

    /**
     * The reply of one endpoint, or null when there is no such endpoint.
     */
    JSONObject handle(String endpoint, Map<String, String> p) throws JSONException {
        if (!ENDPOINTS.contains(endpoint)) {
            return null;
        }
        if (endpoint.equals("get-app-config")) {
            return results(state.getJSONObject("app_config"));
        }
        JSONObject account = account(p.get("auth_key"), p.get("token"));
        if (account == null) {
            return fail("Token tidak benar, silakan login ulang");
        }
        switch (endpoint) {
            case "validate-pin":
                return account.optString("pin").equals(p.get("pin")) ? ok() : fail("PIN salah");
            case "get":
                return get(account, p);
            case "order":
                return order(account, p);
            case "choose-item":
                return chooseItem(account, p);
            default:
                return changeTransaction(endpoint, account, p);
        }
    }

    // ---- get ----

    private JSONObject get(JSONObject account, Map<String, String> p) throws JSONException {
        if (!account.optBoolean("verified")) {
            return fail("Akun belum diverifikasi").put("error_code", "unverified");
        }
        // requests[N]=name asks for name; requests[name][field]=value asks for name with fields.
        Map<String, Map<String, String>> asked = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : p.entrySet()) {
            Matcher m = REQUEST.matcher(e.getKey());
            if (!m.matches()) {
                continue;
            }
            if (m.group(2) == null) {
                asked.putIfAbsent(e.getValue(), new LinkedHashMap<>());
            } else {
                asked.computeIfAbsent(m.group(1), k -> new LinkedHashMap<>()).put(m.group(2), e.getValue());
            }
        }
        JSONObject reply = ok();
        for (Map.Entry<String, Map<String, String>> e : asked.entrySet()) {
            reply.put(e.getKey(), part(account, e.getKey(), e.getValue()));
        }
        return reply;
    }

    private JSONObject part(JSONObject account, String name, Map<String, String> f) throws JSONException {
        switch (name) {
            case "products": {
                JSONArray list = new JSONArray();
                JSONArray products = state.getJSONArray("products");
                for (int i = 0; i < products.length(); i++) {
                    list.put(publicProduct(products.getJSONObject(i)));
                }
                return results(list);
            }
            case "payments": {
                JSONArray list = new JSONArray();
                JSONArray payments = state.getJSONArray("payments");
                for (int i = 0; i < payments.length(); i++) {
                    list.put(new JSONObject(payments.getJSONObject(i), new String[] {"id", "name", "enabled"}));
                }
                return results(list);
            }
            case "main_page": case "regional": case "payment_group": case "max_cart_item": case "config": case "other_menu":
                return state.has(name) ? results(state.get(name)) : fail("Data " + name + " tidak tersedia");
            case "top_menu_v5":
                return state.has("top_menu") ? results(state.get("top_menu")) : fail("Menu tidak tersedia");
            case "product_layout":
                return ok().put("result", state.optString("product_layout", "list"));
            case "account":
                return results(new JSONObject().put("name", account.optString("name"))
                        .put("email", account.optString("email")).put("phone", account.optString("phone"))
                        .put("balance", account.optLong("balance")).put("balance_str", rp(account.optLong("balance")))
                        .put("pin_required", account.optBoolean("pin_required")));
            case "splash_screen":
                return splash(f);
            case "coupon":
                return coupons(f);
            case "shipping_costs":
                return shippingCosts(f);
            case "transaction_details": {
                JSONObject tx = transaction(account, num(f.get("id"), -1));
                return tx == null ? fail("Transaksi tidak ditemukan") : results(view(tx));
            }
            case "vouchers_by_id":
                return vouchers(f);
            default:
                return f.containsKey("action") ? lookup(f) : fail("Permintaan " + name + " tidak dikenal");
        }
    }

    private JSONObject splash(Map<String, String> f) throws JSONException {
        JSONObject splash = state.optJSONObject("splash");
        if (splash == null) {
            return fail("Tidak ada gambar pembuka");
        }
        if (num(f.get("screen_width"), 0) <= 0 || num(f.get("screen_height"), 0) <= 0) {
            return fail("Ukuran layar tidak valid");
        }
        return results(new JSONObject().put("image_url", base + "images/splash.png")
                .put("timeout", splash.optInt("timeout")).put("expired", splash.optLong("expired")));
    }

    /**
     * The coupons usable for the product; "enabled" says whether this order meets the minimum.
     */
    private JSONObject coupons(Map<String, String> f) throws JSONException {
        JSONObject product = product(num(f.get("voucher_id"), -1));
        if (product == null) {
            return fail("Produk tidak ditemukan");
        }
        long amount = product.optLong("price") * Math.max(1, num(f.get("quantity"), 1));
        JSONArray list = new JSONArray();
        JSONArray coupons = state.optJSONArray("coupons");
        for (int i = 0; coupons != null && i < coupons.length(); i++) {
            JSONObject c = coupons.getJSONObject(i);
            if (appliesTo(c, product)) {
                list.put(new JSONObject(c, new String[] {"code", "ref_id", "name", "description"})
                        .put("enabled", amount >= c.optLong("min_amount")));
            }
        }
        return results(list);
    }

    private JSONObject shippingCosts(Map<String, String> f) throws JSONException {
        JSONObject product = product(num(f.get("voucher_id"), -1));
        if (product == null) {
            return fail("Produk tidak ditemukan");
        }
        if (product.optInt("kind") == 0) {
            return fail("Produk ini tidak memerlukan pengiriman");
        }
        long province = num(f.get("province_id"), -1);
        if (!cityInProvince(province, num(f.get("city_id"), -1))) {
            return fail("Alamat tujuan tidak dikenal");
        }
        long quantity = Math.max(1, num(f.get("quantity"), 1));
        JSONArray list = new JSONArray();
        JSONArray couriers = state.getJSONArray("couriers");
        for (int i = 0; i < couriers.length(); i++) {
            JSONObject c = couriers.getJSONObject(i);
            if (!serves(c, province)) {
                continue;
            }
            long cost = shippingCost(c, product, quantity);
            long total = product.optLong("price") * quantity + cost;
            list.put(new JSONObject().put("id", c.getString("id")).put("name", c.optString("name"))
                    .put("cost", cost).put("cost_str", "Tarif " + rp(cost)).put("etd", c.optString("etd"))
                    .put("payment_amount", total).put("payment_amount_str", rp(total)));
        }
        return list.length() == 0 ? fail("Tidak ada kurir ke alamat ini") : results(list);
    }

    /**
     * A known customer gives rows (or html); anyone else stays pending until the timeout.
     */
    private JSONObject lookup(Map<String, String> f) throws JSONException {
        if (!"check".equals(f.get("action"))) {
            return fail("Aksi tidak dikenal");
        }
        String target = f.getOrDefault("customer_id", "").isEmpty() ? f.getOrDefault("phone_number", "") : f.get("customer_id");
        JSONObject customer = customer(f.getOrDefault("id", ""), target);
        if (customer == null) {
            return ok().put("result", "").put("timeout", state.optInt("lookup_timeout", 30));
        }
        if (customer.has("rows")) {
            return results(customer.getJSONArray("rows"));
        }
        return ok().put("result", customer.optString("html"));
    }

    /**
     * requests[vouchers_by_id][ids]=1,2 (or [id]=1) gives those vouchers; no ids gives all.
     */
    private JSONObject vouchers(Map<String, String> f) throws JSONException {
        String ids = "," + f.getOrDefault("ids", f.getOrDefault("id", "")).replace(" ", "") + ",";
        JSONArray list = new JSONArray();
        JSONArray vouchers = state.getJSONArray("vouchers");
        for (int i = 0; i < vouchers.length(); i++) {
            JSONObject v = vouchers.getJSONObject(i);
            if (ids.equals(",,") || ids.contains("," + v.optInt("id") + ",")) {
                list.put(v);
            }
        }
        return results(list);
    }

    // ---- order and item choice ----

    private JSONObject order(JSONObject account, Map<String, String> p) throws JSONException {
        if (!account.optBoolean("verified")) {
            return fail("Akun belum diverifikasi").put("error_code", "unverified");
        }
        JSONObject product = product(num(p.get("voucher_id"), -1));
        if (product == null) {
            return fail("Produk tidak ditemukan");
        }
        if (product.optInt("status") != 1) {
            return fail(product.optString("title") + " sedang kosong, silakan coba lagi nanti");
        }
        if (account.optBoolean("pin_required")) {
            String pin = p.getOrDefault("pin", "");
            if (pin.isEmpty()) {
                return fail("PIN transaksi diperlukan");
            }
            if (!pin.equals(account.optString("pin"))) {
                return fail("PIN salah");
            }
        }
        long quantity = num(p.get("quantity"), 1);
        if (quantity < product.optInt("min_quantity", 1) || quantity > Math.max(1, product.optInt("max_quantity", 1))) {
            return fail("Jumlah harus " + product.optInt("min_quantity", 1) + " sampai " + product.optInt("max_quantity", 1));
        }
        String customerId = p.getOrDefault("id_plgn", "").trim();
        String phone = p.getOrDefault("phone", "").trim();
        JSONObject config = product.optJSONObject("voucher_config");
        if (config != null && config.optBoolean("needs_phone") && phone.isEmpty()) {
            return fail("Nomor HP harus diisi");
        }
        if (config != null && !config.isNull("extra_label") && customerId.isEmpty()) {
            return fail(config.optString("extra_label") + " harus diisi");
        }

        String inquiry = product.optString("inquiry");
        JSONObject lookup = product.optJSONObject("lookup");
        JSONObject customer = lookup == null ? null : customer(lookup.optString("id"), customerId.isEmpty() ? phone : customerId);
        if ((product.optBoolean("bill") || !inquiry.isEmpty()) && customer == null) {
            return fail("ID pelanggan " + customerId + " tidak ditemukan");
        }
        long unit = product.optLong("price") + (product.optBoolean("bill") ? customer.optLong("bill") : 0);
        long total = unit * quantity;

        JSONObject shipping = null;
        if (product.optInt("kind") != 0) {
            JSONObject courier = find(state.getJSONArray("couriers"), "id", p.getOrDefault("shipping[courier_id]", ""));
            long province = num(p.get("shipping[province_id]"), -1);
            if (p.getOrDefault("shipping[name]", "").isEmpty() || p.getOrDefault("shipping[address]", "").isEmpty()
                    || !cityInProvince(province, num(p.get("shipping[city_id]"), -1))) {
                return fail("Alamat pengiriman belum lengkap");
            }
            if (courier == null || !serves(courier, province)) {
                return fail("Pilih kurir pengiriman");
            }
            long cost = shippingCost(courier, product, quantity);
            shipping = new JSONObject().put("name", p.get("shipping[name]")).put("phone", p.getOrDefault("shipping[phone]", phone))
                    .put("province_id", province).put("city_id", num(p.get("shipping[city_id]"), -1))
                    .put("postal_code", p.getOrDefault("shipping[postal_code]", "")).put("address", p.get("shipping[address]"))
                    .put("courier_id", courier.getString("id")).put("courier", courier.optString("name"))
                    .put("cost", cost).put("cost_str", rp(cost));
            total += cost;
        }

        long discount = 0;
        String code = p.getOrDefault("coupon_code", "");
        if (!code.isEmpty()) {
            JSONObject coupon = find(state.optJSONArray("coupons"), "code", code);
            String ref = p.getOrDefault("coupon_ref_id", "");
            if (coupon == null || (!ref.isEmpty() && !ref.equals(coupon.optString("ref_id")))) {
                return fail("Kupon " + code + " tidak dikenal");
            }
            if (!appliesTo(coupon, product) || unit * quantity < coupon.optLong("min_amount")) {
                return fail("Kupon " + code + " tidak berlaku untuk pesanan ini");
            }
            discount = Math.min(total, coupon.optLong("discount"));
            total -= discount;
        }

        String paymentId = p.getOrDefault("payment", "");
        JSONObject payment = find(state.getJSONArray("payments"), "id", paymentId.isEmpty() ? "balance" : paymentId);
        if (payment == null || !payment.optBoolean("enabled")) {
            return fail("Metode pembayaran tidak tersedia");
        }

        String target = customerId.isEmpty() ? phone : customerId;
        JSONObject earlier = inquiry.isEmpty() && !"1".equals(p.get("confirm")) ? earlierOrder(account, product, target) : null;
        if (earlier != null) {
            return fail("Transaksi " + product.optString("title") + " ke " + target + " sudah pernah dilakukan pada "
                    + earlier.optString("date") + ". Lanjutkan?");
        }
        boolean usesBalance = payment.optBoolean("uses_balance");
        if (usesBalance && total > account.optLong("balance")) {
            return fail("Saldo tidak mencukupi, sisa saldo " + rp(account.optLong("balance")));
        }

        JSONObject tx = newTransaction(account, product, customerId, phone, quantity, total, usesBalance)
                .put("payment", payment.getString("id")).put("discount", discount);
        if (customer != null) {
            tx.put("note", customer.has("name") ? customer.optString("name") : customer.optJSONArray("rows") == null ? ""
                    : customer.getJSONArray("rows").getJSONArray(0).optString(1));
        }
        if (shipping != null) {
            tx.put("shipping", shipping).put("sn", "").put("status", "processing").put("status_str", "Dikemas");
        }
        if (!usesBalance) {
            tx.put("sn", "").put("status", "waiting").put("status_str", "Menunggu Pembayaran");
        }
        if (inquiry.equals("ppob")) {
            inquiryBill(tx, product, customer);
        } else if (inquiry.equals("choices")) {
            inquiryChoices(tx, product, target);
        }
        return ok().put("status", true).put("message", "Transaksi berhasil dibuat")
                .put("results", new JSONObject().put("id", tx.getInt("id")));
    }

    /**
     * The account's latest order (not void) of the product to the same customer id, or phone.
     */
    private JSONObject earlierOrder(JSONObject account, JSONObject product, String target) throws JSONException {
        JSONArray txs = state.getJSONArray("transactions");
        for (int i = txs.length() - 1; i >= 0; i--) {
            JSONObject tx = txs.getJSONObject(i);
            String txTarget = tx.optString("customer_id").isEmpty() ? tx.optString("phone") : tx.optString("customer_id");
            if (tx.optString("auth_key").equals(account.optString("auth_key")) && txTarget.equals(target)
                    && tx.optLong("voucher_id") == product.optLong("voucher_id") && !tx.optString("status").equals("void")) {
                return tx;
            }
        }
        return null;
    }

    /**
     * The bill found: the follow-up product, priced with the bill, and the billing rows.
     */
    private void inquiryBill(JSONObject tx, JSONObject product, JSONObject customer) throws JSONException {
        JSONObject next = publicProduct(product(product.optLong("follow_up")));
        long price = next.optLong("price") + customer.optLong("bill");
        next.put("price", price).put("price_str", rp(price));
        JSONArray rows = new JSONArray();
        JSONArray known = customer.optJSONArray("rows");
        for (int i = 0; known != null && i < known.length(); i++) {
            rows.put(known.get(i));
        }
        if (known == null) {
            rows.put(new JSONArray().put("Nama").put(customer.optString("name")));
        }
        rows.put(new JSONArray().put("Tagihan").put(rp(customer.optLong("bill"))));
        rows.put(new JSONArray().put("Admin").put(rp(next.optLong("price") - customer.optLong("bill"))));
        tx.put("status_str", "Tagihan ditemukan").put("billing_details", rows).put("ppob_product", next);
    }

    private void inquiryChoices(JSONObject tx, JSONObject product, String target) throws JSONException {
        JSONObject choices = product.getJSONObject("choices");
        JSONArray items = new JSONArray();
        JSONArray all = choices.getJSONArray("items");
        for (int i = 0; i < all.length(); i++) {
            items.put(new JSONObject(all.getJSONObject(i), ITEM_FIELDS));
        }
        tx.put("sn", "").put("status", "pending").put("status_str", "Menunggu pilihan")
                .put("product_choices", new JSONObject().put("title", choices.optString("title"))
                        .put("message", choices.optString("message").replace("{CUSTOMER}", target))
                        .put("url", base + "api/choose-item").put("button", choices.getJSONObject("button")).put("items", items));
    }

    private JSONObject chooseItem(JSONObject account, Map<String, String> p) throws JSONException {
        JSONObject tx = transaction(account, num(p.get("transaction_id"), -1));
        if (tx == null || !tx.has("product_choices")) {
            return fail("Transaksi tidak ditemukan");
        }
        if (tx.has("chosen")) {
            return fail("Pilihan untuk transaksi ini sudah dibuat");
        }
        JSONObject product = product(tx.optLong("voucher_id"));
        JSONObject choices = product == null ? null : product.optJSONObject("choices");
        JSONObject item = choices == null ? null : find(choices.optJSONArray("items"), "id", p.getOrDefault("id", ""));
        if (item == null) {
            return fail("Pilihan tidak ditemukan");
        }
        int answered = polls.merge(tx.getInt("id") + ":" + item.getString("id"), 1, Integer::sum);
        if (answered <= item.optInt("pending_polls")) {
            return ok();
        }
        if (item.has("message")) {
            return ok().put("message", item.getJSONArray("message"));
        }
        if (item.has("redirect_url")) {
            tx.put("chosen", item.getString("id")).put("status_str", "Dilanjutkan di web");
            return ok().put("redirect_url", item.getString("redirect_url"));
        }
        long amount = item.optLong("amount");
        if (amount > account.optLong("balance")) {
            return fail("Saldo tidak mencukupi, sisa saldo " + rp(account.optLong("balance")));
        }
        JSONObject paid = newTransaction(account, product, tx.optString("customer_id"), tx.optString("phone"), 1, amount, true)
                .put("product_name", product.optString("title") + " - " + item.optString("name"))
                .put("note", tx.optString("note")).put("is_inquiry_product", false);
        tx.put("chosen", item.getString("id")).put("status", "success").put("status_str", "Dipilih: " + item.optString("name"));
        return ok().put("transaction_id", paid.getInt("id"));
    }

    /**
     * Adds a successful transaction; with usesBalance the total is taken from the balance.
     */
    private JSONObject newTransaction(JSONObject account, JSONObject product, String customerId, String phone,
            long quantity, long total, boolean usesBalance) throws JSONException {
        int id = 1;
        JSONArray txs = state.getJSONArray("transactions");
        for (int i = 0; i < txs.length(); i++) {
            id = Math.max(id, txs.getJSONObject(i).optInt("id") + 1);
        }
        if (usesBalance) {
            account.put("balance", account.optLong("balance") - total);
        }
        Random random = new Random(id * 31L + customerId.hashCode() + phone.hashCode());
        String sn = String.format("%04d-%04d-%04d-%04d", random.nextInt(10000), random.nextInt(10000),
                random.nextInt(10000), random.nextInt(10000));
        JSONObject tx = new JSONObject().put("id", id).put("auth_key", account.getString("auth_key"))
                .put("voucher_id", product.optLong("voucher_id")).put("product_code", product.optString("code"))
                .put("product_name", product.optString("title")).put("customer_id", customerId).put("note", "")
                .put("phone", phone).put("quantity", quantity).put("price", total).put("price_str", rp(total))
                .put("amount", total).put("charged", usesBalance ? total : 0).put("status", "success")
                .put("status_str", "Sukses").put("date", now())
                .put("sn", sn)
                .put("is_inquiry_product", !product.optString("inquiry").isEmpty()).put("is_in_process", false);
        txs.put(tx);
        return tx;
    }

    // ---- changes to one transaction ----

    private JSONObject changeTransaction(String endpoint, JSONObject account, Map<String, String> p) throws JSONException {
        JSONObject tx = transaction(account, num(p.get("id"), -1));
        if (tx == null) {
            return fail("Transaksi tidak ditemukan");
        }
        switch (endpoint) {
            case "void-transaction": {
                if (tx.optString("status").equals("void")) {
                    return fail("Transaksi #" + tx.getInt("id") + " sudah dibatalkan");
                }
                long refund = tx.optLong("charged");
                account.put("balance", account.optLong("balance") + refund);
                tx.put("status", "void").put("status_str", "Dibatalkan").put("charged", 0).put("voided", now());
                return ok().put("message", "Transaksi #" + tx.getInt("id") + " dibatalkan, " + rp(refund) + " kembali ke saldo");
            }
            case "mark-printed":
                tx.put("printed", now());
                return ok().put("message", "Waktu cetak transaksi #" + tx.getInt("id") + " disimpan");
            default: {
                long amount = num(p.get("amount"), -1);
                String status = p.getOrDefault("status", "");
                if (amount < 0 || status.isEmpty()) {
                    return fail("Jumlah atau status pembayaran tidak valid");
                }
                tx.put("amount", amount).put("payment_status", status).put("payment_source", p.getOrDefault("source", ""));
                return ok().put("message", "Status pembayaran disimpan: " + status + " " + rp(amount));
            }
        }
    }

    // ---- look-ups in the state ----

    private JSONObject account(String authKey, String token) throws JSONException {
        JSONObject account = authKey == null || authKey.isEmpty() ? null : find(state.getJSONArray("accounts"), "auth_key", authKey);
        return account != null && account.optString("token").equals(token) ? account : null;
    }

    JSONObject product(long voucherId) throws JSONException {
        JSONArray products = state.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            if (products.getJSONObject(i).optLong("voucher_id") == voucherId) {
                return products.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The account's own transaction with that id.
     */
    private JSONObject transaction(JSONObject account, long id) throws JSONException {
        JSONObject tx = find(state.getJSONArray("transactions"), "id", String.valueOf(id));
        return tx != null && tx.optString("auth_key").equals(account.optString("auth_key")) ? tx : null;
    }

    /**
     * The customer of a lookup (e.g. "pln") by id; non-digits in the asked id are also ignored.
     */
    private JSONObject customer(String lookupId, String asked) throws JSONException {
        JSONArray customers = state.optJSONArray("customers");
        for (int i = 0; customers != null && i < customers.length() && !asked.isEmpty(); i++) {
            JSONObject c = customers.getJSONObject(i);
            if (c.optString("lookup").equals(lookupId)
                    && (c.optString("id").equals(asked) || c.optString("id").equals(asked.replaceAll("\\D", "")))) {
                return c;
            }
        }
        return null;
    }

    private boolean cityInProvince(long provinceId, long cityId) throws JSONException {
        JSONObject province = find(state.getJSONArray("regional"), "id", String.valueOf(provinceId));
        return province != null && find(province.optJSONArray("cities"), "id", String.valueOf(cityId)) != null;
    }

    private static boolean serves(JSONObject courier, long provinceId) throws JSONException {
        return !courier.has("provinces") || hasId(courier.optJSONArray("provinces"), String.valueOf(provinceId));
    }

    /**
     * Per kg of the order's weight (at least 1 kg), or per item.
     */
    private static long shippingCost(JSONObject courier, JSONObject product, long quantity) throws JSONException {
        if (courier.has("per_kg")) {
            return courier.optLong("per_kg") * Math.max(1, (product.optLong("weight") * quantity + 999) / 1000);
        }
        return courier.optLong("per_item") * quantity;
    }

    private static boolean appliesTo(JSONObject coupon, JSONObject product) throws JSONException {
        JSONArray ids = coupon.optJSONArray("voucher_ids");
        return ids == null || ids.length() == 0 || hasId(ids, product.optString("voucher_id"));
    }

    private static boolean hasId(JSONArray ids, String id) throws JSONException {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (String.valueOf(ids.opt(i)).equals(id)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first object whose key, as text, equals value.
     */
    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject o = list.optJSONObject(i);
            if (o != null && o.has(key) && String.valueOf(o.get(key)).equals(value)) {
                return o;
            }
        }
        return null;
    }

    // ---- reply shapes ----

    /**
     * The product as the app sees it: without the server's own inquiry/bill/choice fields.
     */
    private static JSONObject publicProduct(JSONObject product) throws JSONException {
        JSONObject copy = new JSONObject(product.toString());
        copy.remove("inquiry");
        copy.remove("follow_up");
        copy.remove("bill");
        copy.remove("choices");
        return copy;
    }

    /**
     * The transaction as the app sees it: without the owner's key and the charged amount.
     */
    private static JSONObject view(JSONObject tx) throws JSONException {
        JSONObject copy = new JSONObject(tx.toString());
        copy.remove("auth_key");
        copy.remove("charged");
        return copy;
    }

    private static String now() throws JSONException {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    static long num(String text, long fallback) throws JSONException {
        try {
            return text == null ? fallback : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * 1000000 -> "Rp 1.000.000".
     */
    static String rp(long value) throws JSONException {
        return "Rp " + String.format(Locale.GERMANY, "%,d", value);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    private static JSONObject results(Object results) throws JSONException {
        return ok().put("results", results);
    }
}
