/*
 * Part of the stand-in for the Earnpense API server (see ApiServer): vendors, stores, products,
 * carts and orders, kept in memory.
 */
package com.obtavan.earnpense.server;

import static com.obtavan.earnpense.server.ApiServer.each;
import static com.obtavan.earnpense.server.ApiServer.indexOf;
import static com.obtavan.earnpense.server.ApiServer.ok;

import com.obtavan.earnpense.server.ApiServer.Fail;
import com.obtavan.earnpense.server.ApiServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

class Shop {

    private static final String[] PRODUCT_TYPES = {"Other", "Veg", "Non-Veg"};
    private static final String[] RETURN_TYPES = {"Exchangeable", "Refundable", "Exchangeable, Refundable"};
    private static final String[] STORE_FIELDS = {"storeName", "name", "storeAddress", "address", "storeContact", "contact",
            "state", "state", "district", "district", "storeCategory", "category", "buisenessDesc", "description",
            "openTime", "openTime", "closeTime", "closeTime"};
    private static final String[] PRODUCT_FIELDS = {"productName", "category", "subCategory", "fssaiNo", "durability",
            "price", "weight", "weightUnit", "quantity", "description"};

    private final ApiServer server;
    final Map<String, JSONObject> vendors = new LinkedHashMap<>(), stores = new LinkedHashMap<>(),
            products = new LinkedHashMap<>(), orders = new LinkedHashMap<>();
    /** The picture slots of each store and product that were removed since the vendor last listed them. */
    private final Map<String, Set<Integer>> removedSlots = new HashMap<>();

    Shop(ApiServer server) {
        this.server = server;
    }

    static JSONObject categories() throws JSONException {
        return new JSONObject()
                .put("Grocery", new JSONArray().put("Fruits").put("Vegetables").put("Staples"))
                .put("Food", new JSONArray().put("Snacks").put("Sweets").put("Beverages"))
                .put("Clothing", new JSONArray().put("Men").put("Women").put("Kids"))
                .put("Electronics", new JSONArray().put("Mobiles").put("Accessories"))
                .put("Home", new JSONArray().put("Kitchen").put("Decor"));
    }

    JSONObject route(String path, String action, Request r) throws Exception {
        switch (path) {
            case "/get.php":
                if ("storeList".equals(action)) return ok(storeNames(r.opt("state")));
                if ("myCartItems".equals(action)) return ok(cartView(server.user(r)));
                if ("orderHistory".equals(action)) return ok(orderHistory(server.user(r)));
                if ("vendorDetails".equals(action)) {
                    JSONObject details = vendorDetails(server.user(r));
                    for (JSONObject store : each(details.optJSONArray("storeList"))) removedSlots.remove(store.optString("id"));
                    return ok(details);
                }
                if ("productList".equals(action)) {
                    JSONObject store = ownStore(server.user(r), r.get("storeId"));
                    JSONArray list = new JSONArray();
                    for (JSONObject product : products.values()) {
                        if (!product.optString("storeId").equals(store.optString("id"))) continue;
                        list.put(vendorView(product));
                        removedSlots.remove(product.optString("id"));
                    }
                    return ok(new JSONObject().put("productList", list));
                }
                return null;
            case "/top.php": return ok(buyerProducts(r));
            case "/addToCart.php": return ok(addToCart(server.user(r), r.get("productId"), Integer.parseInt(r.get("quantity"))));
            case "/updateCart.php": return ok(updateCart(r));
            case "/removeFromCart.php": {
                JSONObject user = server.user(r);
                JSONArray cart = server.cart(user.optString("id"));
                int index = indexOf(cart, "cartId", r.get("cartId"));
                if (index < 0) throw new Fail("Unknown cart item");
                cart.remove(index);
                return ok(cartView(user));
            }
            case "/checkout.php":
                if ("updateCartStatus".equals(action)) {
                    JSONObject order = ownOrder(server.user(r), r.get("orderId"));
                    server.checkOtp(server.user(r).optString("mobileNo"), r.get("otp"));
                    confirm(order);
                    return ok(null);
                }
                if ("resendOTP".equals(action)) {
                    JSONObject user = server.user(r);
                    if (!"0".equals(orderStatus(ownOrder(user, r.get("orderId"))))) throw new Fail("The order is not waiting for an OTP");
                    server.sendOtp(user.optString("mobileNo"));
                    return ok(null);
                }
                return ok(checkout(r));
            case "/paymentDecline.php":
                decline(ownOrder(server.user(r), r.get("orderId")));
                return ok(null);
            case "/paymentResponse.php": {
                JSONObject order = orders.get(r.get("ORDERID"));
                if (order == null) throw new Fail("Unknown order");
                if ("TXN_SUCCESS".equals(r.opt("STATUS"))) {
                    confirm(order);
                    return ok(null).put("msg", "Payment received, your order is confirmed");
                }
                decline(order);
                return ok(null).put("msg", "Payment failed" + (r.opt("RESPMSG") != null ? ": " + r.opt("RESPMSG") : "")
                        + ". Your order is not confirmed and its items are back in your cart");
            }
            case "/cancelOrder.php": return ok(cancelOrder(r));
            case "/regVendor.php": return ok(registerVendor(r));
            case "/addStore.php": return ok(addStore(r));
            case "/updateStore.php": return updateStore(r);
            case "/addProduct.php": return ok(addProduct(r));
            case "/updateProduct.php": return updateProduct(r);
            case "/vendorOrderHistory.php": return ok(vendorOrders(server.user(r)));
            case "/readyToDispatch.php": return ok(readyToDispatch(r));
        }
        return null;
    }

    // ---- buyers ----

    private JSONArray storeNames(String state) {
        JSONArray names = new JSONArray();
        for (JSONObject store : stores.values()) {
            if ("1".equals(store.optString("status")) && (state == null || state.equalsIgnoreCase(store.optString("state")))) {
                names.put(store.optString("name"));
            }
        }
        return names;
    }

    private static boolean matches(String filter, String value) {
        return filter == null || filter.equalsIgnoreCase(value);
    }

    /** Active products of active stores that match every filter given, newest first. */
    private JSONArray buyerProducts(Request r) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        String search = r.opt("searchText") == null ? null : r.opt("searchText").toLowerCase(Locale.US);
        for (JSONObject product : products.values()) {
            JSONObject store = stores.get(product.optString("storeId"));
            if (!"1".equals(product.optString("status")) || store == null || !"1".equals(store.optString("status"))) continue;
            if (!matches(r.opt("state"), store.optString("state")) || !matches(r.opt("nearBy"), store.optString("district"))
                    || !matches(r.opt("category"), product.optString("category"))
                    || !matches(r.opt("subCategory"), product.optString("subCategory"))
                    || !matches(r.opt("store"), store.optString("name"))) continue;
            if (search != null && !(product.optString("name") + " " + product.optString("description"))
                    .toLowerCase(Locale.US).contains(search)) continue;
            list.add(0, buyerView(product, store));
        }
        return new JSONArray(list);
    }

    private JSONObject buyerView(JSONObject product, JSONObject store) throws JSONException {
        return new JSONObject().put("id", product.optString("id")).put("storeId", store.optString("id"))
                .put("productName", product.optString("name")).put("category", product.optString("category"))
                .put("subCategory", product.optString("subCategory")).put("productType", product.optString("productType"))
                .put("productReturnType", product.optString("returnType")).put("durableDays", product.optString("durability"))
                .put("price", product.optString("price")).put("weight", product.optString("weight"))
                .put("weightUnit", product.optString("weightUnit")).put("quantity", product.optString("quantity"))
                .put("description", product.optString("description")).put("inStock", inStock(product))
                .put("status", product.optString("status"))
                // Popularity: one star for each unit sold, five at most.
                .put("rating", String.valueOf(Math.min(5, product.optInt("sold"))))
                .put("storeName", store.optString("name")).put("storeCity", store.optString("district"))
                .put("productImages", product.optJSONArray("productImg"));
    }

    private static String inStock(JSONObject product) {
        return product.optInt("quantity") > 0 ? "In Stock" : "Out of Stock";
    }

    JSONObject product(String id) throws Fail {
        JSONObject product = products.get(id);
        if (product == null) throw new Fail("Unknown product");
        return product;
    }

    private JSONArray cartView(JSONObject user) throws JSONException {
        JSONArray view = new JSONArray();
        for (JSONObject entry : each(server.cart(user.optString("id")))) {
            JSONObject product = products.get(entry.optString("productId"));
            if (product == null) continue;
            view.put(new JSONObject().put("cartId", entry.optString("cartId")).put("id", product.optString("id"))
                    .put("storeId", product.optString("storeId")).put("name", product.optString("name"))
                    .put("category", product.optString("category")).put("subCategory", product.optString("subCategory"))
                    .put("productType", product.optString("productType")).put("returnType", product.optString("returnType"))
                    .put("durability", product.optString("durability")).put("price", product.optString("price"))
                    .put("weight", product.optString("weight")).put("weightUnit", product.optString("weightUnit"))
                    .put("quantity", product.optString("quantity")).put("description", product.optString("description"))
                    .put("inStock", inStock(product)).put("status", product.optString("status"))
                    .put("orderQuantity", entry.optString("orderQuantity")).put("productImg", product.optJSONArray("productImg")));
        }
        return view;
    }

    /** Adds the product, or raises the quantity of the same product; the cart screen holds back what is over the stock. */
    private JSONArray addToCart(JSONObject user, String productId, int quantity) throws Exception {
        JSONObject product = product(productId);
        if (quantity < 1) throw new Fail("quantity must be at least 1");
        JSONArray cart = server.cart(user.optString("id"));
        int index = indexOf(cart, "productId", productId);
        int total = quantity + (index < 0 ? 0 : cart.optJSONObject(index).optInt("orderQuantity"));
        if (index < 0) {
            cart.put(new JSONObject().put("cartId", server.id("C")).put("productId", productId).put("orderQuantity", String.valueOf(total)));
        } else {
            cart.optJSONObject(index).put("orderQuantity", String.valueOf(total));
        }
        return cartView(user);
    }

    private JSONArray updateCart(Request r) throws Exception {
        JSONObject user = server.user(r);
        JSONArray cart = server.cart(user.optString("id"));
        int index = indexOf(cart, "cartId", r.get("cartId"));
        if (index < 0) throw new Fail("Unknown cart item");
        int quantity = Integer.parseInt(r.get("quantity"));
        JSONObject product = product(cart.optJSONObject(index).optString("productId"));
        // A quantity over the stock may still be lowered towards it.
        if (quantity < 1 || quantity > product.optInt("quantity") && quantity > cart.optJSONObject(index).optInt("orderQuantity")) {
            throw new Fail("Quantity must be from 1 to " + product.optInt("quantity"));
        }
        cart.optJSONObject(index).put("orderQuantity", String.valueOf(quantity));
        return cartView(user);
    }

    // ---- orders ----

    private JSONObject checkout(Request r) throws Exception {
        JSONObject user = server.user(r);
        JSONArray cart = server.cart(user.optString("id"));
        JSONArray addresses = server.addresses(user);
        int addressIndex = indexOf(addresses, "id", r.get("deliveryAddressId"));
        if (addressIndex < 0) throw new Fail("Unknown delivery address");
        String orderType = r.get("orderType");
        if (!"COD".equals(orderType) && !"PREPAID".equals(orderType)) throw new Fail("orderType must be COD or PREPAID");
        if ("COD".equals(orderType) && user.optString("mobileNo").isEmpty()) throw new Fail("Add a mobile number to pay on delivery");
        JSONArray cartIds = r.array("cartIds");
        if (cartIds.length() == 0) throw new Fail("The cart is empty");
        JSONObject address = addresses.optJSONObject(addressIndex);
        String orderId = server.id("OD");
        JSONArray items = new JSONArray();
        double total = 0;
        for (int i = 0; i < cartIds.length(); i++) {
            int index = indexOf(cart, "cartId", cartIds.optString(i));
            if (index < 0) throw new Fail("Unknown cart item");
            JSONObject entry = cart.optJSONObject(index);
            JSONObject product = product(entry.optString("productId"));
            JSONObject store = stores.get(product.optString("storeId"));
            int quantity = entry.optInt("orderQuantity");
            if (!"1".equals(product.optString("status")) || store == null || !"1".equals(store.optString("status"))) {
                throw new Fail(product.optString("name") + " is not available");
            }
            if (quantity > product.optInt("quantity")) {
                throw new Fail(product.optString("name") + ": only " + product.optInt("quantity") + " in stock");
            }
            total += quantity * product.optDouble("price");
            items.put(new JSONObject().put("shipmentId", server.id("SH")).put("productId", product.optString("id"))
                    .put("storeId", product.optString("storeId")).put("name", product.optString("name"))
                    .put("category", product.optString("category")).put("price", product.optString("price"))
                    .put("orderedQuantity", String.valueOf(quantity)).put("productImages", product.optJSONArray("productImg"))
                    .put("orderedTime", server.now("yyyy-MM-dd HH:mm:ss")).put("cartId", entry.optString("cartId")));
        }
        for (JSONObject item : each(items)) setCode(item, "0", "Order placed");
        for (int i = 0; i < cartIds.length(); i++) cart.remove(indexOf(cart, "cartId", cartIds.optString(i)));
        String totalAmount = String.format(Locale.US, "%.2f", total);
        JSONObject order = new JSONObject().put("orderId", orderId).put("userId", user.optString("id"))
                .put("timestamp", server.now("yyyy-MM-dd HH:mm:ss")).put("totalAmount", totalAmount)
                .put("orderType", orderType).put("items", items)
                .put("deliveryCity", address.optString("city"))
                .put("deliveryAddress", address.optString("name") + ", " + address.optString("address") + ", "
                        + (address.optString("landmark").isEmpty() ? "" : address.optString("landmark") + ", ") + address.optString("city") + ", "
                        + address.optString("state") + " - " + address.optString("pincode") + ", " + address.optString("mobileNo"));
        orders.put(orderId, order);
        if ("COD".equals(orderType)) server.sendOtp(user.optString("mobileNo"));
        return new JSONObject().put("orderId", orderId).put("totalAmount", totalAmount)
                .put("contact", user.optString("mobileNo")).put("orderType", orderType);
    }

    static void setCode(JSONObject item, String code, String text) throws JSONException {
        item.put("shipmentStatusCode", code).put("shipmentStatus", text);
        JSONArray remarks = item.optJSONArray("remarks");
        if (remarks == null) item.put("remarks", remarks = new JSONArray());
        remarks.put(text);
    }

    private JSONObject ownOrder(JSONObject user, String orderId) throws Fail {
        JSONObject order = orders.get(orderId);
        if (order == null || !order.optString("userId").equals(user.optString("id"))) throw new Fail("Unknown order");
        return order;
    }

    /** Confirms the items still waiting (code "0") and lowers the stock. */
    private void confirm(JSONObject order) throws Exception {
        for (JSONObject item : each(order.optJSONArray("items"))) {
            JSONObject product = product(item.optString("productId"));
            if ("0".equals(item.optString("shipmentStatusCode")) && item.optInt("orderedQuantity") > product.optInt("quantity")) {
                throw new Fail(product.optString("name") + ": only " + product.optInt("quantity") + " in stock");
            }
        }
        boolean any = false;
        for (JSONObject item : each(order.optJSONArray("items"))) {
            if (!"0".equals(item.optString("shipmentStatusCode"))) continue;
            JSONObject product = product(item.optString("productId"));
            product.put("quantity", String.valueOf(product.optInt("quantity") - item.optInt("orderedQuantity")));
            product.put("sold", product.optInt("sold") + item.optInt("orderedQuantity"));
            setCode(item, "1", "Order confirmed");
            any = true;
        }
        if (!any) throw new Fail("The order is not waiting for confirmation");
    }

    /** Declines the items still waiting (code "0"); they go back to the buyer's cart. */
    private void decline(JSONObject order) throws Exception {
        JSONObject user = server.userById(order.optString("userId"));
        for (JSONObject item : each(order.optJSONArray("items"))) {
            if (!"0".equals(item.optString("shipmentStatusCode"))) continue;
            setCode(item, "-2", "Payment declined");
            JSONArray cart = server.cart(user.optString("id"));
            int index = indexOf(cart, "productId", item.optString("productId"));
            if (index < 0) {
                cart.put(new JSONObject().put("cartId", item.optString("cartId")).put("productId", item.optString("productId"))
                        .put("orderQuantity", item.optString("orderedQuantity")));
            } else {
                JSONObject entry = cart.optJSONObject(index);
                entry.put("orderQuantity", String.valueOf(entry.optInt("orderQuantity") + item.optInt("orderedQuantity")));
            }
        }
    }

    /** The lowest code of the items still going, else "-1" (cancelled) or "-2" (declined). */
    static String orderStatus(JSONObject order) {
        int lowest = Integer.MAX_VALUE;
        boolean cancelled = false;
        for (JSONObject item : each(order.optJSONArray("items"))) {
            int code = item.optInt("shipmentStatusCode");
            if (code >= 0) lowest = Math.min(lowest, code);
            cancelled |= code == -1;
        }
        return lowest != Integer.MAX_VALUE ? String.valueOf(lowest) : cancelled ? "-1" : "-2";
    }

    private JSONArray orderHistory(JSONObject user) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject order : orders.values()) {
            if (!order.optString("userId").equals(user.optString("id"))) continue;
            JSONObject view = new JSONObject(order.toString());
            view.remove("userId");
            list.add(0, view.put("orderStatusCode", orderStatus(order)));
        }
        return new JSONArray(list);
    }

    /** Cancels one item, or every item; only items with codes "0" or "1". */
    private JSONArray cancelOrder(Request r) throws Exception {
        JSONObject user = server.user(r);
        JSONObject order = ownOrder(user, r.get("orderId"));
        String reason = r.get("reason");
        String productId = r.opt("productId");
        boolean any = false;
        for (JSONObject item : each(order.optJSONArray("items"))) {
            if (productId != null && !productId.equals(item.optString("productId"))) continue;
            String code = item.optString("shipmentStatusCode");
            if (!"0".equals(code) && !"1".equals(code)) continue;
            if ("1".equals(code)) {
                JSONObject product = products.get(item.optString("productId"));
                if (product != null) product.put("quantity", String.valueOf(product.optInt("quantity") + item.optInt("orderedQuantity")));
            }
            setCode(item, "-1", "Cancelled: " + reason);
            any = true;
        }
        if (!any) throw new Fail("This order can no longer be cancelled");
        return orderHistory(user);
    }

    // ---- vendors ----

    private JSONObject vendor(JSONObject user) throws Fail {
        JSONObject vendor = vendors.get(user.optString("id"));
        if (vendor == null) throw new Fail("You are not registered as a vendor");
        return vendor;
    }

    private JSONObject ownVendor(Request r) throws Fail {
        JSONObject vendor = vendor(server.user(r));
        if (!vendor.optString("vendorId").equals(r.get("vendorId"))) throw new Fail("Unknown vendor");
        return vendor;
    }

    private JSONObject ownStore(JSONObject user, String storeId) throws Fail {
        JSONObject store = stores.get(storeId);
        if (store == null || !store.optString("vendorId").equals(vendor(user).optString("vendorId"))) throw new Fail("Unknown store");
        return store;
    }

    private JSONObject registerVendor(Request r) throws Exception {
        JSONObject user = server.user(r);
        if (vendors.containsKey(user.optString("id"))) throw new Fail("You are already a vendor");
        boolean gst = "1".equals(r.get("haveGST"));
        JSONObject vendor = new JSONObject().put("vendorId", server.id("V")).put("haveGST", gst ? "1" : "0");
        if (gst) {
            vendor.put("registeredState", r.get("registeredState")).put("provGSTIN", r.get("provGSTIN")).put("panNo", r.get("panNo"));
        } else {
            vendor.put("vendorFallInCategory", r.get("vendorFallInCategory"));
        }
        if (!r.get("accNo").matches("\\d{6,20}")) throw new Fail("Invalid account number");
        if (r.get("ifsc").length() != 11) throw new Fail("Invalid IFSC code");
        byte[] sign = r.files.get("signImg");
        if (sign == null) throw new Fail("signImg is required");
        vendor.put("accHolderName", r.get("accHolderName")).put("accType", r.get("accType")).put("accNo", r.get("accNo"))
                .put("ifsc", r.get("ifsc")).put("signImg", server.saveImage(sign, "sign"));
        vendors.put(user.optString("id"), vendor);
        user.put("is_vendor", true);
        return null;
    }

    private JSONObject vendorDetails(JSONObject user) throws Exception {
        JSONObject vendor = vendor(user);
        JSONArray list = new JSONArray();
        for (JSONObject store : stores.values()) {
            if (store.optString("vendorId").equals(vendor.optString("vendorId"))) list.put(store);
        }
        return new JSONObject().put("vendorId", vendor.optString("vendorId")).put("storeList", list);
    }

    /** New pictures go beside the kept ones, three at most. */
    private void putImages(JSONArray images, Request r, String prefix, String name) throws JSONException {
        for (int n = 1; n <= 3; n++) {
            byte[] image = r.files.get(prefix + n);
            if (image != null && images.length() < 3) images.put(server.saveImage(image, name));
        }
    }

    private JSONObject addStore(Request r) throws Exception {
        JSONObject vendor = ownVendor(r);
        JSONObject store = new JSONObject().put("id", server.id("ST")).put("vendorId", vendor.optString("vendorId"))
                .put("status", "1").put("weekOff", r.opt("weekOff") == null ? -1 : Integer.parseInt(r.get("weekOff")))
                .put("description", "").put("storeImages", new JSONArray());
        for (int i = 0; i < STORE_FIELDS.length; i += 2) {
            if (!"buisenessDesc".equals(STORE_FIELDS[i])) store.put(STORE_FIELDS[i + 1], r.get(STORE_FIELDS[i]));
            else if (r.opt("buisenessDesc") != null) store.put("description", r.get("buisenessDesc"));
        }
        putImages(store.optJSONArray("storeImages"), r, "storeImage", "store");
        stores.put(store.optString("id"), store);
        return null;
    }

    private JSONObject updateStore(Request r) throws Exception {
        JSONObject user = server.user(r);
        ownVendor(r);
        JSONObject store = ownStore(user, r.get("storeId"));
        String action = r.get("action");
        switch (action) {
            case "update":
                for (int i = 0; i < STORE_FIELDS.length; i += 2) {
                    if (r.opt(STORE_FIELDS[i]) != null) store.put(STORE_FIELDS[i + 1], r.get(STORE_FIELDS[i]));
                }
                if ("".equals(r.params.get("buisenessDesc"))) store.put("description", "");
                if (r.opt("weekOff") != null) store.put("weekOff", Integer.parseInt(r.get("weekOff")));
                putImages(store.optJSONArray("storeImages"), r, "storeImage", "store");
                return ok(null);
            case "delete":
                stores.remove(store.optString("id"));
                products.values().removeIf(p -> p.optString("storeId").equals(store.optString("id")));
                return ok(vendorDetails(user));
            case "deleteStoreImage":
                removeImage(store.optString("id"), store.optJSONArray("storeImages"), r.get("imgNo"));
                return ok(store);
            case "active":
            case "inactive":
                store.put("status", "active".equals(action) ? "1" : "0");
                return ok(vendorDetails(user));
        }
        throw new Fail("Unknown action " + action);
    }

    /** Removes the picture of this slot as the edit screen shows it: slots removed since the vendor's last listing stay empty. */
    private void removeImage(String ownerId, JSONArray images, String imgNo) throws Fail {
        int slot = Integer.parseInt(imgNo), index = slot;
        Set<Integer> removed = removedSlots.computeIfAbsent(ownerId, id -> new HashSet<>());
        for (int earlier : removed) if (earlier < slot) index--;
        if (removed.contains(slot) || index < 0 || index >= images.length()) throw new Fail("No image " + imgNo);
        images.remove(index);
        removed.add(slot);
    }

    private JSONObject vendorView(JSONObject product) throws JSONException {
        JSONObject view = new JSONObject(product.toString());
        view.remove("sold");
        return view.put("inStock", inStock(product));
    }

    private void setProductFields(JSONObject product, Request r, boolean all) throws Exception {
        for (String field : PRODUCT_FIELDS) {
            String key = "productName".equals(field) ? "name" : field;
            boolean optional = "subCategory".equals(field) || "fssaiNo".equals(field) || "durability".equals(field);
            if (r.opt(field) != null) product.put(key, r.get(field));
            else if (all) product.put(key, optional ? "" : r.get(field));
        }
        if (r.opt("fssaiNo") != null && r.get("fssaiNo").length() != 14) throw new Fail("Invalid FSSAI license number");
        if (r.opt("productType") != null) product.put("productType", PRODUCT_TYPES[Integer.parseInt(r.get("productType"))]);
        else if (all) throw new Fail("productType is required");
        if (r.opt("returnType") != null) product.put("returnType", RETURN_TYPES[Integer.parseInt(r.get("returnType"))]);
        else if (all) product.put("returnType", "");
        if (product.optDouble("price", -1) < 0 || product.optInt("quantity", -1) < 0) throw new Fail("Invalid price or quantity");
    }

    private JSONObject addProduct(Request r) throws Exception {
        JSONObject user = server.user(r);
        ownVendor(r);
        JSONObject store = ownStore(user, r.get("storeId"));
        JSONObject product = new JSONObject().put("id", server.id("P")).put("storeId", store.optString("id"))
                .put("status", "1").put("productImg", new JSONArray()).put("sold", 0);
        setProductFields(product, r, true);
        putImages(product.optJSONArray("productImg"), r, "productImg", "product");
        products.put(product.optString("id"), product);
        return null;
    }

    private JSONObject updateProduct(Request r) throws Exception {
        JSONObject user = server.user(r);
        ownVendor(r);
        JSONObject store = ownStore(user, r.get("storeId"));
        JSONObject product = product(r.get("productId"));
        if (!product.optString("storeId").equals(store.optString("id"))) throw new Fail("Unknown product");
        String action = r.get("action");
        switch (action) {
            case "update":
                setProductFields(product, r, false);
                putImages(product.optJSONArray("productImg"), r, "productImg", "product");
                return ok(null);
            case "delete": {
                products.remove(product.optString("id"));
                JSONArray list = new JSONArray();
                for (JSONObject p : products.values()) {
                    if (p.optString("storeId").equals(store.optString("id"))) list.put(vendorView(p));
                }
                return ok(new JSONObject().put("productList", list));
            }
            case "deleteProductImage":
                removeImage(product.optString("id"), product.optJSONArray("productImg"), r.get("imgNo"));
                return ok(vendorView(product));
            case "active":
            case "inactive":
                product.put("status", "active".equals(action) ? "1" : "0");
                return ok(null);
        }
        throw new Fail("Unknown action " + action);
    }

    /** One entry per order and store of this vendor, newest first; unconfirmed and declined items are left out. */
    private JSONArray vendorOrders(JSONObject user) throws Exception {
        String vendorId = vendor(user).optString("vendorId");
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject order : orders.values()) {
            Map<String, JSONArray> byStore = new LinkedHashMap<>();
            for (JSONObject item : each(order.optJSONArray("items"))) {
                JSONObject store = stores.get(item.optString("storeId"));
                int code = item.optInt("shipmentStatusCode");
                if (store == null || !store.optString("vendorId").equals(vendorId) || code == 0 || code == -2) continue;
                if (!byStore.containsKey(store.optString("id"))) byStore.put(store.optString("id"), new JSONArray());
                byStore.get(store.optString("id")).put(item);
            }
            for (Map.Entry<String, JSONArray> e : byStore.entrySet()) list.add(0, vendorOrder(order, stores.get(e.getKey()), e.getValue()));
        }
        return new JSONArray(list);
    }

    private JSONObject vendorOrder(JSONObject order, JSONObject store, JSONArray items) throws JSONException {
        JSONArray itemViews = new JSONArray(), tracking = new JSONArray();
        double total = 0;
        int lowest = Integer.MAX_VALUE;
        String pickupCode = "";
        for (JSONObject item : each(items)) {
            int code = item.optInt("shipmentStatusCode");
            if (code > 0) lowest = Math.min(lowest, code);
            if (item.has("pickupCode")) pickupCode = item.optString("pickupCode");
            total += item.optDouble("price") * item.optInt("orderedQuantity");
            tracking.put(item.optString("shipmentStatus"));
            itemViews.put(new JSONObject().put("shipmentId", item.optString("shipmentId")).put("name", item.optString("name"))
                    .put("ordered_quantity", item.optString("orderedQuantity")).put("price", item.optString("price"))
                    .put("product_images", item.optJSONArray("productImages")));
        }
        String status = lowest == Integer.MAX_VALUE ? "-1" : lowest == 1 ? "0" : String.valueOf(lowest);
        JSONArray details = new JSONArray();
        if (!pickupCode.isEmpty()) details.put("Pickup code: " + pickupCode);
        return new JSONObject().put("order_id", order.optString("orderId")).put("storeName", store.optString("name"))
                .put("orderPlacedTime", order.optString("timestamp")).put("orderType", order.optString("orderType"))
                .put("customerDeliveryAddress", order.optString("deliveryAddress")).put("status", status)
                .put("tracking_details", tracking).put("remarks", new JSONObject().put("details", details))
                .put("pickup_code", "2".equals(status) ? pickupCode : "").put("totalPrice", String.format(Locale.US, "%.2f", total))
                .put("items", itemViews);
    }

    /** Confirmed items (code "1") become ready (code "2") with one pickup code per store, and are offered to travelers. */
    private JSONArray readyToDispatch(Request r) throws Exception {
        JSONObject user = server.user(r);
        String vendorId = vendor(user).optString("vendorId");
        JSONObject order = orders.get(r.get("orderId"));
        if (order == null) throw new Fail("Unknown order");
        JSONArray shipmentIds = r.array("shipmentIds");
        Map<String, JSONArray> byStore = new LinkedHashMap<>();
        for (int i = 0; i < shipmentIds.length(); i++) {
            int index = indexOf(order.optJSONArray("items"), "shipmentId", shipmentIds.optString(i));
            JSONObject item = index < 0 ? null : order.optJSONArray("items").optJSONObject(index);
            JSONObject store = item == null ? null : stores.get(item.optString("storeId"));
            if (store == null || !store.optString("vendorId").equals(vendorId)) throw new Fail("Unknown shipment");
            // Items cancelled by the buyer stay behind.
            if (!"1".equals(item.optString("shipmentStatusCode"))) continue;
            if (!byStore.containsKey(store.optString("id"))) byStore.put(store.optString("id"), new JSONArray());
            byStore.get(store.optString("id")).put(item);
        }
        if (byStore.isEmpty()) throw new Fail("Nothing in this order is waiting for dispatch");
        for (Map.Entry<String, JSONArray> e : byStore.entrySet()) {
            String pickupCode = server.code();
            for (JSONObject item : each(e.getValue())) {
                item.put("pickupCode", pickupCode);
                setCode(item, "2", "Ready to dispatch");
            }
            server.parcels.offerShipment(order, stores.get(e.getKey()), e.getValue(), pickupCode, user);
        }
        return vendorOrders(user);
    }
}
