/*
 * Part of the stand-in for the Earnpense API server (see ApiServer): senders' demands, vendors'
 * shipments that are ready to dispatch, travelers' trips, and the pickup and delivery codes that
 * move a parcel from open to PICKUP_ASSIGNED, PACKAGE_PICKEDUP and PACKAGE_DELIVERED.
 */
package com.obtavan.earnpense.server;

import static com.obtavan.earnpense.server.ApiServer.each;
import static com.obtavan.earnpense.server.ApiServer.ok;

import com.obtavan.earnpense.server.ApiServer.Fail;
import com.obtavan.earnpense.server.ApiServer.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class Parcels {

    static final long CANCEL_WINDOW_MS = 60 * 60 * 1000;
    private static final String[] DEMAND_FIELDS = {"pickupLocation", "pickupDate", "pickupTime", "consignorName",
            "consignorContact", "consignorAddress", "deliveryLocation", "deliveryDate", "deliveryTime", "receiverName",
            "receiverContact", "receiverAddress", "pkgTitle", "pkgCategory", "packageSize", "packageWeight",
            "packageWeightUnit", "deliveryType", "deliveryCharge", "approxProductPrice"};
    private static final String[] TRIP_FIELDS = {"depLocation", "depDate", "depTime", "pickupFrom", "route1", "route2",
            "arrivalLocation", "arrivalDate", "arrivalTime", "deliverTo", "desiredPickupDate", "desiredPickupTime",
            "packageSize", "packageWeight", "packageWeightUnit"};
    private static final String[] MODE_FIELDS = {"flightName", "flightNumber", "flightPnrno", "bikeNo", "busNo", "carNo",
            "trainPnrno", "otherTravelingDetails"};

    private final ApiServer server;
    // Every parcel: a sender's demand, or a store's ready shipment of one order.
    final Map<String, JSONObject> parcels = new LinkedHashMap<>();
    final Map<String, JSONObject> trips = new LinkedHashMap<>();

    Parcels(ApiServer server) {
        this.server = server;
    }

    JSONObject route(String path, String action, Request r) throws Exception {
        switch (path) {
            case "/get.php":
                if ("demandHistory".equals(action)) return ok(demandHistory(server.user(r)));
                if ("demandList".equals(action)) return ok(offered(server.user(r), trip(server.user(r), r.get("travelId"))));
                if ("travelerHistory".equals(action)) return ok(travelerHistory(server.user(r)));
                return null;
            case "/createDemand.php":
                createDemand(r);
                return ok(null);
            case "/regTraveler.php": return ok(registerTraveler(r));
            case "/acceptPackage.php":
                accept(r);
                return ok(null);
            case "/cancelPickup.php": return cancel(r);
            case "/pickParcel.php":
                move(r, "PICKUP_ASSIGNED", "pickupCode", "PACKAGE_PICKEDUP");
                return ok(null);
            case "/deliverParcel.php":
                move(r, "PACKAGE_PICKEDUP", "deliveryCode", "PACKAGE_DELIVERED");
                return ok(null);
        }
        return null;
    }

    // ---- senders ----

    private void createDemand(Request r) throws Exception {
        JSONObject user = server.user(r);
        JSONObject demand;
        if (r.opt("demandId") != null) {
            demand = parcels.get(r.get("demandId"));
            if (demand == null || !demand.optString("userId").equals(user.optString("id"))) throw new Fail("Unknown demand");
            if (!demand.optString("state").isEmpty()) throw new Fail("Only an open demand can be edited");
        } else {
            demand = new JSONObject().put("id", server.id("D")).put("kind", "demand").put("userId", user.optString("id"))
                    .put("state", "").put("unboxedPic", "").put("widePic", "").put("boxedPic", "").put("productDesc", "");
            demand.put("packageId", "PKG" + demand.optString("id").substring(1));
        }
        for (String field : DEMAND_FIELDS) {
            if (r.opt(field) != null) demand.put(field, r.get(field));
            else if (!demand.has(field)) throw new Fail(field + " is required");
        }
        Double.parseDouble(demand.optString("deliveryCharge"));
        Double.parseDouble(demand.optString("approxProductPrice"));
        if (r.opt("productDesc") != null) demand.put("productDesc", r.get("productDesc"));
        demand.put("approxProductPriceUnit", r.opt("approxProductPriceUnit") == null ? "INR" : r.get("approxProductPriceUnit"));
        for (String pic : new String[]{"unboxedPic", "widePic", "boxedPic"}) {
            if (r.files.get(pic) != null) demand.put(pic, server.saveImage(r.files.get(pic), pic));
        }
        parcels.put(demand.optString("id"), demand);
    }

    /** A demand as its sender sees it, with the code of its current step. */
    private JSONObject demandView(JSONObject parcel) throws JSONException {
        JSONObject view = new JSONObject().put("id", parcel.optString("id")).put("packageId", parcel.optString("packageId"))
                .put("packageTitle", parcel.optString("pkgTitle")).put("packageCategory", parcel.optString("pkgCategory"));
        for (String field : DEMAND_FIELDS) {
            if (!field.startsWith("pkg")) view.put(field, parcel.optString(field));
        }
        for (String field : new String[]{"approxProductPriceUnit", "productDesc", "unboxedPic", "widePic", "boxedPic"}) {
            view.put(field, parcel.optString(field));
        }
        String state = parcel.optString("state");
        view.put("status", state.isEmpty() ? new JSONObject() : new JSONObject().put("status", state));
        if ("PICKUP_ASSIGNED".equals(state)) view.put("pickupCode", parcel.optString("pickupCode"));
        if ("PACKAGE_PICKEDUP".equals(state)) view.put("deliveryCode", parcel.optString("deliveryCode"));
        JSONObject trip = trips.get(parcel.optString("tripId"));
        if (trip != null) {
            JSONObject traveler = server.userById(trip.optString("userId"));
            view.put("assignedTo", new JSONObject().put("travelerName", traveler.optString("name"))
                    .put("profile_pic", traveler.optString("profile_pic")).put("departureLocation", trip.optString("depLocation"))
                    .put("arrivalLocation", trip.optString("arrivalLocation")).put("departureDate", trip.optString("depDate"))
                    .put("arrivalDate", trip.optString("arrivalDate")));
        }
        return view;
    }

    private JSONArray demandHistory(JSONObject user) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject parcel : parcels.values()) {
            if ("demand".equals(parcel.optString("kind")) && parcel.optString("userId").equals(user.optString("id"))) {
                list.add(0, demandView(parcel));
            }
        }
        return new JSONArray(list);
    }

    /** A store's ready shipment of one order becomes a parcel, picked up with the vendor's code. */
    void offerShipment(JSONObject order, JSONObject store, JSONArray items, String pickupCode, JSONObject vendor) throws JSONException {
        double value = 0;
        for (JSONObject item : each(items)) value += item.optDouble("price") * item.optInt("orderedQuantity");
        JSONObject buyer = server.userById(order.optString("userId"));
        JSONObject first = items.optJSONObject(0);
        JSONObject parcel = new JSONObject().put("id", server.id("S")).put("kind", "shipment")
                .put("userId", vendor.optString("id")).put("packageId", order.optString("orderId"))
                .put("storeId", store.optString("id")).put("state", "").put("pickupCode", pickupCode).put("items", items)
                .put("pkgTitle", first.optString("name")).put("pkgCategory", first.optString("category"))
                .put("packageSize", "Small").put("packageWeight", "").put("packageWeightUnit", "")
                .put("deliveryType", "Normal").put("approxProductPrice", String.format(Locale.US, "%.2f", value))
                // The carrier earns 5% of the shipment's value, 20 at least.
                .put("deliveryCharge", String.format(Locale.US, "%.2f", Math.max(20, value * 0.05)))
                .put("approxProductPriceUnit", "INR").put("productDesc", "")
                .put("pickupLocation", store.optString("district")).put("pickupDate", server.now("yyyy-MM-dd"))
                .put("pickupTime", store.optString("openTime")).put("consignorName", store.optString("name"))
                .put("consignorContact", store.optString("contact")).put("consignorAddress", store.optString("address"))
                .put("deliveryLocation", order.optString("deliveryCity")).put("deliveryDate", "").put("deliveryTime", "")
                .put("receiverName", buyer.optString("name")).put("receiverContact", buyer.optString("mobileNo"))
                .put("receiverAddress", order.optString("deliveryAddress"));
        JSONArray images = first.optJSONArray("productImages");
        String pic = images != null && images.length() > 0 ? images.optString(0) : "";
        parcel.put("unboxedPic", pic).put("widePic", "").put("boxedPic", "");
        parcels.put(parcel.optString("id"), parcel);
    }

    // ---- travelers ----

    private JSONObject registerTraveler(Request r) throws Exception {
        JSONObject user = server.user(r);
        JSONObject trip = new JSONObject().put("id", server.id("T")).put("userId", user.optString("id"))
                .put("creationTime", server.now("yyyy-MM-dd HH:mm:ss"));
        for (String field : TRIP_FIELDS) trip.put(field, r.opt(field) == null ? "" : r.get(field));
        for (String field : new String[]{"depLocation", "depDate", "arrivalLocation", "arrivalDate"}) r.get(field);
        int count = Integer.parseInt(r.get("noOfPackage"));
        if (count < 1) throw new Fail("noOfPackage must be at least 1");
        JSONObject details = new JSONObject().put("travelMode", r.get("travelMode"));
        for (String field : MODE_FIELDS) {
            if (r.opt(field) != null) details.put(field, r.get(field));
        }
        trip.put("noOfPackage", String.valueOf(count)).put("travelingDetails", details);
        trips.put(trip.optString("id"), trip);
        return tripView(trip);
    }

    private JSONObject trip(JSONObject user, String tripId) throws Fail {
        JSONObject trip = trips.get(tripId);
        if (trip == null || !trip.optString("userId").equals(user.optString("id"))) throw new Fail("Unknown trip");
        return trip;
    }

    private static boolean same(String a, String b) {
        return !a.trim().isEmpty() && a.trim().equalsIgnoreCase(b.trim());
    }

    /** Open parcels of other users along the trip: picked up where it starts and delivered where it ends. */
    private JSONArray offered(JSONObject user, JSONObject trip) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject parcel : parcels.values()) {
            if (!parcel.optString("state").isEmpty() || parcel.optString("userId").equals(user.optString("id"))) continue;
            String from = parcel.optString("pickupLocation"), to = parcel.optString("deliveryLocation");
            if (!(same(from, trip.optString("depLocation")) || same(from, trip.optString("pickupFrom")))) continue;
            if (!(same(to, trip.optString("arrivalLocation")) || same(to, trip.optString("deliverTo")))) continue;
            JSONObject creator = server.userById(parcel.optString("userId"));
            JSONArray items = new JSONArray();
            if ("shipment".equals(parcel.optString("kind"))) {
                for (JSONObject item : each(parcel.optJSONArray("items"))) {
                    JSONArray images = item.optJSONArray("productImages");
                    items.put(new JSONObject().put("pkgTitle", item.optString("name")).put("pkgCategory", item.optString("category"))
                            .put("unboxedPic", images != null && images.length() > 0 ? images.optString(0) : "")
                            .put("boxedPic", "").put("widePic", ""));
                }
            } else {
                items.put(new JSONObject().put("pkgTitle", parcel.optString("pkgTitle")).put("pkgCategory", parcel.optString("pkgCategory"))
                        .put("unboxedPic", parcel.optString("unboxedPic")).put("boxedPic", parcel.optString("boxedPic"))
                        .put("widePic", parcel.optString("widePic")));
            }
            list.put(new JSONObject().put("id", parcel.optString("id")).put("packageId", parcel.optString("packageId"))
                    .put("creatorName", creator.optString("name")).put("creatorProfilePic", creator.optString("profile_pic"))
                    .put("pkgSize", parcel.optString("packageSize")).put("pkgWeight", parcel.optString("packageWeight"))
                    .put("pkgWeightUnit", parcel.optString("packageWeightUnit")).put("deliveryLocation", to)
                    .put("deliveryDate", parcel.optString("deliveryDate")).put("pickupDate", parcel.optString("pickupDate"))
                    .put("consignorName", parcel.optString("consignorName")).put("consignorAddress", parcel.optString("consignorAddress"))
                    .put("approxProductPrice", parcel.optString("approxProductPrice")).put("items", items));
        }
        return list;
    }

    private List<JSONObject> onTrip(String tripId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject parcel : parcels.values()) {
            if (tripId.equals(parcel.optString("tripId"))) list.add(parcel);
        }
        return list;
    }

    private void accept(Request r) throws Exception {
        JSONObject user = server.user(r);
        JSONObject trip = trip(user, r.get("travelId"));
        JSONArray ids = r.array("demandIds");
        if (onTrip(trip.optString("id")).size() + ids.length() > trip.optInt("noOfPackage")) {
            throw new Fail("This trip can carry " + trip.optInt("noOfPackage") + " packages");
        }
        List<JSONObject> accepted = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject parcel = parcels.get(ids.optString(i));
            if (parcel == null || parcel.optString("userId").equals(user.optString("id"))) throw new Fail("Unknown package");
            if (!parcel.optString("state").isEmpty()) throw new Fail("Package " + parcel.optString("packageId") + " is taken");
            accepted.add(parcel);
        }
        for (JSONObject parcel : accepted) {
            parcel.put("state", "PICKUP_ASSIGNED").put("tripId", trip.optString("id"));
            if ("demand".equals(parcel.optString("kind"))) parcel.put("pickupCode", server.code());
        }
    }

    /** The trip with its parcels; a shipment shows one package for each of its items. */
    private JSONObject tripView(JSONObject trip) throws JSONException {
        JSONObject view = new JSONObject(trip.toString());
        view.remove("userId");
        JSONArray packages = new JSONArray();
        double total = 0;
        for (JSONObject parcel : onTrip(trip.optString("id"))) {
            JSONObject base = demandView(parcel);
            base.remove("assignedTo");
            base.put("storeId", parcel.optString("storeId")).put("quantity", 1);
            total += parcel.optDouble("approxProductPrice");
            if ("shipment".equals(parcel.optString("kind"))) {
                for (JSONObject item : each(parcel.optJSONArray("items"))) {
                    packages.put(new JSONObject(base.toString()).put("id", item.optString("shipmentId"))
                            .put("packageTitle", item.optString("name")).put("packageCategory", item.optString("category"))
                            .put("quantity", item.optInt("orderedQuantity"))
                            .put("approxProductPrice", String.format(Locale.US, "%.2f", item.optDouble("price") * item.optInt("orderedQuantity"))));
                }
            } else {
                packages.put(base);
            }
        }
        return view.put("pickupPackage", packages).put("totalProductPrice", String.format(Locale.US, "%.2f", total));
    }

    private JSONArray travelerHistory(JSONObject user) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject trip : trips.values()) {
            if (trip.optString("userId").equals(user.optString("id"))) list.add(0, tripView(trip));
        }
        return new JSONArray(list);
    }

    /** The parcel of a package id: a demand's own id, or one of a shipment's item ids. */
    private JSONObject parcelOf(String packageId) {
        if (parcels.containsKey(packageId)) return parcels.get(packageId);
        for (JSONObject parcel : parcels.values()) {
            if (parcel.has("items") && ApiServer.indexOf(parcel.optJSONArray("items"), "shipmentId", packageId) >= 0) return parcel;
        }
        return null;
    }

    private JSONObject ownParcel(JSONObject user, String packageId) throws Fail {
        JSONObject parcel = parcelOf(packageId);
        JSONObject trip = parcel == null ? null : trips.get(parcel.optString("tripId"));
        if (trip == null || !trip.optString("userId").equals(user.optString("id"))) throw new Fail("Unknown package");
        return parcel;
    }

    /** Within an hour of the trip's creation, a package that is not yet picked up is open again. */
    private JSONObject cancel(Request r) throws Exception {
        JSONObject user = server.user(r);
        JSONObject trip = trip(user, r.get("travelId"));
        JSONObject parcel = ownParcel(user, r.get("packetId"));
        if (!parcel.optString("tripId").equals(trip.optString("id"))) throw new Fail("Unknown package");
        long created = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(trip.optString("creationTime")).getTime();
        if (server.millis() - created >= CANCEL_WINDOW_MS) throw new Fail("A package can be cancelled only within an hour of the trip's creation");
        if (!"PICKUP_ASSIGNED".equals(parcel.optString("state"))) throw new Fail("The package is already picked up");
        parcel.put("state", "").remove("tripId");
        if ("demand".equals(parcel.optString("kind"))) parcel.remove("pickupCode");
        return ok(travelerHistory(user)).put("msg", "Package cancelled");
    }

    /** Moves the packages one step when the code is theirs; a delivery pays the traveler. */
    private void move(Request r, String from, String codeKey, String to) throws Exception {
        JSONObject user = server.user(r);
        JSONArray ids = r.array("packageIds");
        String code = r.opt(codeKey);
        List<JSONObject> moving = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            JSONObject parcel = ownParcel(user, ids.optString(i));
            if (!from.equals(parcel.optString("state"))) throw new Fail("Package " + parcel.optString("packageId") + " is not " + from);
            if (code == null || !code.equals(parcel.optString(codeKey))) throw new Fail("Invalid code");
            if (!moving.contains(parcel)) moving.add(parcel);
        }
        for (JSONObject parcel : moving) {
            parcel.put("state", to);
            boolean shipment = "shipment".equals(parcel.optString("kind"));
            if ("PACKAGE_PICKEDUP".equals(to)) {
                parcel.put("deliveryCode", server.code());
                if (shipment) {
                    for (JSONObject item : each(parcel.optJSONArray("items"))) {
                        item.put("deliveryCode", parcel.optString("deliveryCode"));
                        Shop.setCode(item, "3", "Picked up, in transit");
                    }
                }
            } else {
                double charge = parcel.optDouble("deliveryCharge");
                server.credit(user.optString("id"), "CREDIT", charge);
                if (shipment) {
                    for (JSONObject item : each(parcel.optJSONArray("items"))) {
                        Shop.setCode(item, "4", "Delivered at " + server.now("yyyy-MM-dd") + " at " + server.now("HH:mm:ss"));
                    }
                } else {
                    server.credit(parcel.optString("userId"), "DEBIT", charge);
                }
            }
        }
    }
}
