/*
 * Wraps the app's calls to its JSON web API as static methods that share one signed-in session,
 * held in userData and token. Login, registration, the password, profile and referral calls write
 * that session from the server's reply, and logout clears it. Most other calls read token and
 * return silently, with no callback, when it is missing. Most request methods take the same path:
 * check Util.isNetworkAvailable, show a non-cancelable ProgressDialog, build a GET, POST or
 * multipart upload, and send it asynchronously; the callback then dismisses the dialog and either
 * passes the reply's data to the listener or shows the reply's error. A reply counts as success
 * only when its result field is true, and getAllCategories fills the shared categoryMap and
 * catList, which login triggers right after signing in.
 */
package com.obtavan.earnpense.api;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.common.RequestBuilder;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.facebook.login.LoginManager;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.utils.C;
import com.obtavan.earnpense.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so all screens share one session and one category cache; there is no
 * instance to create or pass around.
 */
public class EarnpenseApi {

    /**
     * Each endpoint except notifyPayment's is formed by appending a script name to this versioned
     * base, so changing the API version means editing only this constant.
     */
    public static final String SERVER = "https://api.marketplace.example/" + "v3/";
    /**
     * Base address without the version segment that SERVER adds.
     */
    public static final String IMAGE_PATH = "https://api.marketplace.example/";

    /**
     * userData is the cached profile object from the latest login, registration, OTP password
     * change, profile or referral reply, and null means signed out; many methods refuse to run
     * while it is null. categoryMap is the data object from getAllCategories, whose keys become
     * catList.
     */
    public static JSONObject userData, categoryMap;
    /**
     * Session token sent as the token query parameter by most requests. Being private, it is
     * written only inside this class: by login, loginWithFb, register, changePassword,
     * updateAadhar and updateProfile, and it is cleared by logout.
     */
    private static String token;

    /**
     * Category names taken from categoryMap's keys, in sorted order; null until getAllCategories
     * first succeeds, then replaced by a fresh list on each success rather than appended to.
     */
    public static ArrayList<String> catList;

    /**
     * Accepts the packages listed in packageIds for the trip travId. packageIds goes out as its
     * JSON text, so an array holding "p1" and "p2" is sent as ["p1","p2"]. Without userData or
     * token, or without a network, it returns with neither a Toast nor a callback, because the
     * session check runs first and the network check here is silent.
     */
    public static void acceptPackage(final Context context, String travId, JSONArray packageIds, final EarnpenseListener listener) {
        if (userData == null || token == null) {
            return;
        }
        // This silent return leaves the caller with no dialog, Toast or callback; a screen that
        // must react to being offline has to check the network itself before calling.
        if (!Util.isNetworkAvailable(context)) return;

        // Non-cancelable, so Back cannot close it; only the two callbacks below dismiss it, which
        // is why every path through them must call dismiss or the screen stays covered.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        // All values travel as URL query parameters; Priority.IMMEDIATE asks the library to run
        // this ahead of lower-priority queued requests.
        AndroidNetworking.post(SERVER + "acceptPackage.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("travelId", travId)
                .addQueryParameter("demandIds", packageIds.toString())
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Dismissed first, so the dialog closes even if the listener or the Toast
                        // below throws.
                        dialog.dismiss();
                        // optBoolean gives false when result is absent or not readable as a
                        // boolean, so a malformed reply is handled as a failure.
                        if (response.optBoolean("result")) {
                            // A null listener is allowed; the request still runs, and only the
                            // Toast paths then give any feedback.
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            // Failure path: the server's error text is shown and the listener is
                            // not called, so callers hear about success only.
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        // Reached on transport errors and replies that cannot be parsed as a JSON
                        // object; the listener is not told here either.
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Cancels the pickup of one packet on the trip travId. Unlike acceptPackage, a missing network
     * is reported with a Toast, while a missing session still returns silently. The listener
     * receives the reply's data array.
     */
    public static void cancelPackage(final Context context, String travId, String packageId, final EarnpenseArrayListener listener) {
        if (userData == null || token == null) {
            return;
        }
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post(SERVER + "cancelPickup.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("travelId", travId)
                .addQueryParameter("packetId", packageId)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                // optJSONArray yields null when data is missing or not an array,
                                // so listeners must accept a null argument.
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                            // The server's msg is shown after the listener has run, and only on
                            // success.
                            Toast.makeText(context, response.optString("msg"), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // A transport error only closes the dialog; there is no Toast and no
                        // callback.
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Creates a saved address through manageAddress.php with action add; the same script handles
     * delete and update further down, chosen by that action value. landmark is the only field
     * skipped when null; the others are added unconditionally.
     */
    public static void addDeliveryAddress(final Context context, String name, String mobNo, String state,
                                          String city, String pin, String address, String landmark,
                                          final EarnpenseArrayListener listener) {
        if (userData == null || token == null) {
            return;
        }
        if (!Util.isNetworkAvailable(context)) return;

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        // Kept in a variable instead of chained straight into build, so the optional landmark can
        // be added conditionally first.
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(SERVER + "manageAddress.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("action", "add");
        builder.addQueryParameter("name", name);
        builder.addQueryParameter("mobileNo", mobNo);
        builder.addQueryParameter("state", state);
        builder.addQueryParameter("city", city);
        builder.addQueryParameter("pincode", pin);
        builder.addQueryParameter("address", address);
        if (landmark != null) {
            builder.addQueryParameter("landmark", landmark);
        }
        builder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                // The listener gets the reply's data array, which is null when the
                                // reply has none.
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        // Errors close the dialog without any message.
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Adds quantity units of productId to the cart, with quantity passed through as text. A reply
     * whose result is false closes the dialog with no Toast and no callback, so the caller hears
     * nothing back.
     */
    public static void addItemToCart(final Context context, String productId, String quantity,
                                     final EarnpenseArrayListener listener) {
        if (userData == null || token == null) {
            return;
        }
        if (!Util.isNetworkAvailable(context)) return;

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post(SERVER + "addToCart.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("productId", productId)
                .addQueryParameter("quantity", quantity)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        // Only a true result reaches the listener; there is no else branch here.
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Cancels order orderId with the given reason. When productId is null only orderId and reason
     * are sent; otherwise productId is added too. Here the network check runs first and shows a
     * Toast, then a missing session returns silently.
     */
    public static void cancelOrder(final Context context, String orderId, String productId, String reason,
                                   final EarnpenseArrayListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(SERVER + "cancelOrder.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token);
        builder.addQueryParameter("orderId", orderId);
        builder.addQueryParameter("reason", reason);
        // Omitted entirely when null rather than sent with no value.
        if (productId != null) {
            builder.addQueryParameter("productId", productId);
        }
        builder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Changes the password in one of two modes. With isViaOtp the account is named by username,
     * sent as id, and no session is needed; otherwise the session token names it and a null token
     * returns silently. currPass, newPass and otp are each sent only when non-null, so one method
     * serves calls that carry only some of them.
     */
    public static void changePassword(final Context context, String username, String currPass,
                                      String newPass, String otp, final EarnpenseListener listener,
                                      boolean isViaOtp) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only token is tested, and only outside OTP mode; neither mode requires userData.
        if (!isViaOtp && token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(SERVER + "changePassword.php");
        // The tag names this request so the library can cancel it by that tag.
        builder.setTag("passwordChangeTask");
        if (isViaOtp) {
            builder.addQueryParameter("id", username);
        } else {
            builder.addQueryParameter("token", token);
        }
        if (currPass != null) {
            // The passwords go in the form body rather than the URL query; the OTP and the account
            // identifier stay in the query.
            builder.addBodyParameter("currpass", currPass);
        }
        if (newPass != null) {
            builder.addBodyParameter("newpass", newPass);
        }
        if (otp != null) {
            builder.addQueryParameter("otp", otp);
        }
        builder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            // When the reply carries data, both the cached profile and the session
                            // token are replaced, so after an OTP-mode change the class holds a
                            // session even if none existed before.
                            if (response.has("data")) {
                                userData = response.optJSONObject("data");
                                token = response.optString("token");
                            }
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        // Transport errors show the library's message; the listener is not called.
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Places an order for the cart rows in itemsInCart, delivered to deliveryAddressId and
     * optionally billed to billerAddressId; the listener receives the reply's data object.
     * confirmCheckout and resendOtpToConfirmOrder call the same checkout.php later, adding an
     * action value and an orderId, while this call sends no action.
     */
    public static void checkout(final Context context, JSONArray itemsInCart, String deliveryAddressId,
                                String billerAddressId, boolean isCod, final EarnpenseVendorListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        // Started as a chain for the fixed parameters and continued on the variable for the rest,
        // since billerAddressId is conditional.
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(SERVER + "checkout.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token);
        // The array is sent as its JSON text; cart ids "c1" and "c2" become ["c1","c2"].
        builder.addQueryParameter("cartIds", itemsInCart.toString());
        builder.addQueryParameter("deliveryAddressId", deliveryAddressId);
        if (billerAddressId != null) {
            builder.addQueryParameter("billerAddressId", billerAddressId);
        }
        // isCod true sends orderType COD; false sends PREPAID.
        builder.addQueryParameter("orderType", isCod ? "COD" : "PREPAID");
        builder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                // optJSONObject returns null when data is missing or not an
                                // object, so the listener may receive null.
                                listener.onSuccess(response.optJSONObject("data"));
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Confirms an order with the OTP issued for it: checkout.php with action updateCartStatus,
     * orderId and otp. Success reaches the listener with no payload; a false result shows the
     * server's error.
     */
    public static void confirmCheckout(final Context context, String orderId, String otp,
                                       final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post(SERVER + "checkout.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("action", "updateCartStatus")
                .addQueryParameter("token", token)
                .addQueryParameter("orderId", orderId)
                .addQueryParameter("otp", otp)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Tells the server that the payment for orderId was declined. It shows no dialog and takes no
     * listener, so the caller gets no result; only transport errors surface, as a Toast. Without a
     * network or a session it returns silently.
     */
    public static void paymentDecline(final Context context, String orderId) {
        if (!Util.isNetworkAvailable(context)) {
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        // With no dialog, neither callback has anything to dismiss.
        AndroidNetworking.post(SERVER + "paymentDecline.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("orderId", orderId)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        response.optBoolean("result");
                    }

                    @Override
                    public void onError(ANError anError) {
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Asks for a fresh OTP for orderId through checkout.php with action resendOTP. A false result
     * closes the dialog without a Toast or callback, so only success is signalled.
     */
    public static void resendOtpToConfirmOrder(final Context context, String orderId, final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post(SERVER + "checkout.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("action", "resendOTP")
                .addQueryParameter("token", token)
                .addQueryParameter("orderId", orderId)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Creates a delivery demand, sending packageId as demandId when it is non-null. Each text
     * field is added only when non-null. The three photo paths decide the request type: if any of
     * them is non-null the call becomes a multipart upload and each non-null path is attached
     * under its own part name; otherwise it is a plain POST.
     */
    public static void createDemand(final Context context, String packageId, String fromLocation, String fromDate,
                                    String fromTime, String consignorName, String consignorContact, String consignorAddress,
                                    String toLocation, String toDate, String toTime, String receiverName,
                                    String receiverContact, String receiverAddress, String packageTitle,
                                    String packageCategory, String packageSize, String packageWeight, String packageWeightUnit,
                                    String deliveryPriority, String approxProductPrice, String approxProductPriceUnit,
                                    String packagePicSide, String packagePicWide, String packagePicVertical,
                                    String packageDel, String packageDesp, final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        // Only token is required here; userData may be null.
        if (token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        // Example: only packagePicWide set gives hasFiles true and a single widePic part; all
        // three null gives a plain POST with no file parts.
        boolean hasFiles = (packagePicSide != null || packagePicWide != null || packagePicVertical != null);
        // RequestBuilder is the interface both builder kinds implement, so the shared query
        // parameters below are added once, before the branch on hasFiles.
        RequestBuilder builder = null;
        if (hasFiles) {
            // upload() yields a MultiPartBuilder; post() below yields a PostRequestBuilder, and
            // the later casts rely on which one was made here.
            builder = AndroidNetworking.upload(SERVER + "createDemand.php");
        } else {
            builder = AndroidNetworking.post(SERVER + "createDemand.php");
        }
        // The tag lets the library cancel this request by name; setPriority, setTag and
        // addQueryParameter all return the builder, so the chain works through the interface type.
        builder.setPriority(Priority.IMMEDIATE)
                .setTag("createDemandTask")
                .addQueryParameter("token", token);
        // Several server keys differ from the Java names: packageId→demandId,
        // fromLocation→pickupLocation, toLocation→deliveryLocation, packageTitle→pkgTitle,
        // deliveryPriority→deliveryType, packageDel→deliveryCharge, packageDesp→productDesc. Keep
        // these mappings when adding or renaming fields.
        if (packageId != null) {
            builder.addQueryParameter("demandId", packageId);
        }
        if (fromLocation != null) {
            builder.addQueryParameter("pickupLocation", fromLocation);
        }
        if (fromDate != null) {
            builder.addQueryParameter("pickupDate", fromDate);
        }
        if (fromTime != null) {
            builder.addQueryParameter("pickupTime", fromTime);
        }
        if (consignorName != null) {
            builder.addQueryParameter("consignorName", consignorName);
        }
        if (consignorContact != null) {
            builder.addQueryParameter("consignorContact", consignorContact);
        }
        if (consignorAddress != null) {
            builder.addQueryParameter("consignorAddress", consignorAddress);
        }
        if (toLocation != null) {
            builder.addQueryParameter("deliveryLocation", toLocation);
        }
        if (toDate != null) {
            builder.addQueryParameter("deliveryDate", toDate);
        }
        if (toTime != null) {
            builder.addQueryParameter("deliveryTime", toTime);
        }
        if (receiverName != null) {
            builder.addQueryParameter("receiverName", receiverName);
        }
        if (receiverContact != null) {
            builder.addQueryParameter("receiverContact", receiverContact);
        }
        if (receiverAddress != null) {
            builder.addQueryParameter("receiverAddress", receiverAddress);
        }
        if (packageTitle != null) {
            builder.addQueryParameter("pkgTitle", packageTitle);
        }
        if (packageCategory != null) {
            builder.addQueryParameter("pkgCategory", packageCategory);
        }
        if (packageSize != null) {
            builder.addQueryParameter("packageSize", packageSize);
        }
        if (packageWeight != null) {
            builder.addQueryParameter("packageWeight", packageWeight);
        }
        if (packageWeightUnit != null) {
            builder.addQueryParameter("packageWeightUnit", packageWeightUnit);
        }
        if (deliveryPriority != null) {
            builder.addQueryParameter("deliveryType", deliveryPriority);
        }
        if (packageDel != null) {
            builder.addQueryParameter("deliveryCharge", packageDel);
        }
        if (approxProductPriceUnit != null) {
            builder.addQueryParameter("deliveryChargeUnit", approxProductPriceUnit);
        }
        if (approxProductPrice != null) {
            builder.addQueryParameter("approxProductPrice", approxProductPrice);
        }
        if (approxProductPriceUnit != null) {
            builder.addQueryParameter("approxProductPriceUnit", approxProductPriceUnit);
        }
        if (packageDesp != null) {
            builder.addQueryParameter("productDesc", packageDesp);
        }
        // The MultiPartBuilder casts hold only because the same hasFiles test chose upload()
        // above; if the two tests ever differed, the casts would throw ClassCastException.
        if (hasFiles) {
            if (packagePicSide != null) {
                // new File only wraps the path; it does not check that the file exists or can be
                // read.
                File f = new File(packagePicSide);
                ((ANRequest.MultiPartBuilder) builder).addMultipartFile("unboxedPic", f);
            }
            if (packagePicWide != null) {
                File f = new File(packagePicWide);
                ((ANRequest.MultiPartBuilder) builder).addMultipartFile("widePic", f);
            }
            if (packagePicVertical != null) {
                File f = new File(packagePicVertical);
                ((ANRequest.MultiPartBuilder) builder).addMultipartFile("boxedPic", f);
            }
            ((ANRequest.MultiPartBuilder) builder).build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        // The multipart and plain branches use identical callbacks, so any change
                        // to the reply handling must be made in both.
                        @Override
                        public void onResponse(JSONObject response) {
                            dialog.dismiss();
                            if (response.optBoolean("result")) {
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            } else {
                                Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            dialog.dismiss();
                            Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            ((ANRequest.PostRequestBuilder) builder).build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            dialog.dismiss();
                            if (response.optBoolean("result")) {
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            } else {
                                Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            dialog.dismiss();
                            Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
        }
    }

    /**
     * Adds a product to store storeId of vendor vendorId. Only token is checked. subCategory,
     * returnType, fssaiNo and durability are skipped when null, and every other field is added
     * unconditionally. A non-null images list makes the request a multipart upload, a null one a
     * plain POST.
     */
    public static void createProduct(final Context context, String vendorId, String storeId, String productName,
                                     String category, String subCategory, String productType, ArrayList<File> images,
                                     String returnType, String fssaiNo, String durability, String price, String weight,
                                     String weightUnit, String quantity, String description, final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        RequestBuilder builder = null;
        // Only nullness decides the builder type here, unlike updateProduct, which also requires a
        // non-empty list.
        if (images != null) {
            builder = AndroidNetworking.upload(SERVER + "addProduct.php");
        } else {
            builder = AndroidNetworking.post(SERVER + "addProduct.php");
        }
        // Added through the RequestBuilder interface, so these calls work whichever builder was
        // chosen above.
        builder.setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("vendorId", vendorId)
                .addQueryParameter("storeId", storeId);
        builder.addQueryParameter("productName", productName);
        builder.addQueryParameter("category", category);
        if (subCategory != null) {
            builder.addQueryParameter("subCategory", subCategory);
        }
        builder.addQueryParameter("productType", productType);
        if (returnType != null) {
            builder.addQueryParameter("returnType", returnType);
        }
        if (fssaiNo != null) {
            builder.addQueryParameter("fssaiNo", fssaiNo);
        }
        if (durability != null) {
            builder.addQueryParameter("durability", durability);
        }
        builder.addQueryParameter("price", price);
        builder.addQueryParameter("weight", weight);
        builder.addQueryParameter("weightUnit", weightUnit);
        builder.addQueryParameter("quantity", quantity);
        builder.addQueryParameter("description", description);
        // Declared before the branch so either kind of builder can supply the request that the
        // single listener below is attached to.
        ANRequest request = null;
        // The builder is a multipart one whenever a list was given, even an empty one
        if (images != null) {
            // Example: three files become parts productImg1, productImg2 and productImg3, numbered
            // from one in list order; with an empty list the map stays empty and no file part is
            // added.
            HashMap<String, File> imgMap = new HashMap<>();
            for (int i = 0; i < images.size(); i++) {
                imgMap.put("productImg" + (i + 1), images.get(i));
            }
            ((ANRequest.MultiPartBuilder) builder).addMultipartFile(imgMap);
            request = ((ANRequest.MultiPartBuilder) builder).build();
        } else {
            // This cast holds because post() was chosen above when images was null.
            request = ((ANRequest.PostRequestBuilder) builder).build();
        }
        // Both branches yield an ANRequest, so one listener handles the reply either way.
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                if (response.optBoolean("result")) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Removes one image of a product through updateProduct.php with action deleteProductImage,
     * sending imgId as imgNo. The listener receives the reply's data object, or null when the
     * reply has none.
     */
    public static void deleteProductImage(final Context context, String vendorId, String storeId,
                                          String productId, String imgId, final EarnpenseVendorListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post(SERVER + "updateProduct.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("action", "deleteProductImage")
                .addQueryParameter("token", token)
                .addQueryParameter("vendorId", vendorId)
                .addQueryParameter("storeId", storeId)
                .addQueryParameter("productId", productId)
                .addQueryParameter("imgNo", imgId)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONObject("data"));
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Creates a store for vendorId. A non-null storeImages list, even an empty one, makes it a
     * multipart upload with parts storeImage1 upward; null gives a plain POST. storeDescription
     * and weekOff are the only fields skipped when null. The tag addStoreTask allows cancelling by
     * name.
     */
    public static void createStore(final Context context, String vendorId, String storeName, String storeAddress,
                                   String storeContact, String state, String city, String storeCategory,
                                   String storeDescription, ArrayList<File> storeImages, String openTime,
                                   String closeTime, String weekOff, final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        RequestBuilder builder = null;
        if (storeImages != null) {
            builder = AndroidNetworking.upload(SERVER + "addStore.php");
        } else {
            builder = AndroidNetworking.post(SERVER + "addStore.php");
        }
        // Chained through the RequestBuilder interface, so this works on whichever builder the
        // branch above produced.
        builder.setPriority(Priority.IMMEDIATE)
                .setTag("addStoreTask")
                .addQueryParameter("token", token)
                .addQueryParameter("vendorId", vendorId);
        builder.addQueryParameter("storeName", storeName);
        builder.addQueryParameter("storeAddress", storeAddress);
        builder.addQueryParameter("storeContact", storeContact);
        builder.addQueryParameter("state", state);
        // city is sent under the key district, as in register, updateProfile and updateStore.
        builder.addQueryParameter("district", city);
        builder.addQueryParameter("storeCategory", storeCategory);
        if (storeDescription != null) {
            // Sent under the key buisenessDesc exactly as spelled here, the same key updateStore
            // uses.
            builder.addQueryParameter("buisenessDesc", storeDescription);
        }
        builder.addQueryParameter("openTime", openTime);
        builder.addQueryParameter("closeTime", closeTime);
        if (weekOff != null) {
            builder.addQueryParameter("weekOff", weekOff);
        }
        ANRequest request = null;
        if (storeImages != null) {
            // Example: two images become storeImage1 and storeImage2, in list order.
            HashMap<String, File> imgMap = new HashMap<>();
            for (int i = 0; i < storeImages.size(); i++) {
                imgMap.put("storeImage" + (i + 1), storeImages.get(i));
            }
            ((ANRequest.MultiPartBuilder) builder).addMultipartFile(imgMap);
            request = ((ANRequest.MultiPartBuilder) builder).build();
        } else {
            // The cast holds because post() was chosen above when storeImages was null.
            request = ((ANRequest.PostRequestBuilder) builder).build();
        }
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                if (response.optBoolean("result")) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                // Shows a fixed message rather than the library's error text.
                Toast.makeText(context, "Found some error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Deletes saved address addressId through manageAddress.php with action delete; the listener
     * receives the reply's data array. Session is checked first and a missing network returns
     * silently.
     */
    public static void deleteDeliveryAddress(final Context context, String addressId,
                                             final EarnpenseArrayListener listener) {
        if (userData == null || token == null) {
            return;
        }
        if (!Util.isNetworkAvailable(context)) return;

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post(SERVER + "manageAddress.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("action", "delete")
                .addQueryParameter("addressId", addressId)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Deletes a product through updateProduct.php with action delete; the same script also takes
     * deleteProductImage, update and the caller-chosen action of updateProductStatus. Only token
     * is checked, and the listener gets the data object.
     */
    public static void deleteProduct(final Context context, String vendorId, String storeId, String productId,
                                     final EarnpenseVendorListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post(SERVER + "updateProduct.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("action", "delete")
                .addQueryParameter("token", token)
                .addQueryParameter("vendorId", vendorId)
                .addQueryParameter("storeId", storeId)
                .addQueryParameter("productId", productId)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONObject("data"));
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Deletes a store through updateStore.php with action delete; the listener receives the data
     * object. The same script serves deleteStoreImage, update and updateStoreStatus's
     * caller-chosen action.
     */
    public static void deleteStore(final Context context, String vendorId, String storeId, final EarnpenseVendorListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post(SERVER + "updateStore.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("action", "delete")
                .addQueryParameter("token", token)
                .addQueryParameter("vendorId", vendorId)
                .addQueryParameter("storeId", storeId)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONObject("data"));
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Removes one store image, sending imgId as imgNo with action deleteStoreImage; only token is
     * checked.
     */
    public static void deleteStoreImage(final Context context, String vendorId, String storeId, String imgId,
                                        final EarnpenseVendorListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post(SERVER + "updateStore.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("action", "deleteStoreImage")
                .addQueryParameter("token", token)
                .addQueryParameter("vendorId", vendorId)
                .addQueryParameter("storeId", storeId)
                .addQueryParameter("imgNo", imgId)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONObject("data"));
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Loads the category list through get.php with action getCatNSubcatList and needs no session.
     * On success it replaces categoryMap and rebuilds catList before calling the listener, so the
     * listener sees both new values. Failures only print to standard output.
     */
    public static void getAllCategories(Context context, final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        // No token and no priority are set, so this works before sign-in and runs at the library's
        // default priority.
        AndroidNetworking.get(SERVER + "get.php")
                .addQueryParameter("action", "getCatNSubcatList")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optBoolean("result")) {
                            // From here on readers of categoryMap see the new object; catList is
                            // rebuilt from it next, before the listener runs.
                            EarnpenseApi.categoryMap = response.optJSONObject("data");
                            // A new list each time, so code still holding the old reference keeps
                            // the old names.
                            catList = new ArrayList<>();
                            Iterator<String> iterator = categoryMap.keys();
                            while (iterator.hasNext()) {
                                catList.add(iterator.next());
                            }
                            // String natural order is case-sensitive: keys Tools, Books and apps
                            // sort to Books, Tools, apps, since uppercase letters come before
                            // lowercase.
                            Collections.sort(catList);
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            // A false result gives no Toast and no callback, only a line on
                            // standard output.
                            System.out.println(response.optString("error"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        System.out.println(anError);
                    }
                });
    }

    /**
     * Lists stores through get.php with action storeList, optionally filtered by state. It needs
     * no session and shows no dialog; a false result or an error is only printed.
     */
    public static void getAllStores(Context context, String state, final EarnpenseArrayListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        // Held in a variable so the optional state filter can be added before build.
        ANRequest.GetRequestBuilder builder = AndroidNetworking.get(SERVER + "get.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("action", "storeList");
        if (state != null) {
            builder.addQueryParameter("state", state);
        }
        builder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        } else {
                            System.out.println(response.optString("error"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        System.out.println(anError);
                    }
                });
    }

    /**
     * Fetches the vendor's order history with the current token. No dialog is shown, and the
     * listener hears only of a true result; errors are printed.
     */
    public static void getVendorOrderHistory(Context context, final EarnpenseArrayListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        AndroidNetworking.get(SERVER + "vendorOrderHistory.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        System.out.println(anError);
                    }
                });
    }

    /**
     * Marks the shipments in shipmentIds of order orderId ready for dispatch, sending shipmentIds
     * as the text the caller built. No dialog; the listener runs only on success and errors are
     * printed.
     */
    public static void markReadyToDispatch(Context context, String shipmentIds, String orderId,
                                           final EarnpenseArrayListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        AndroidNetworking.post(SERVER + "readyToDispatch.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("orderId", orderId)
                .addQueryParameter("shipmentIds", shipmentIds)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        System.out.println(anError);
                    }
                });
    }

    /**
     * Loads the user's saved addresses. get.php is one read endpoint whose action value picks the
     * data: myAddresses here, and elsewhere getCatNSubcatList, storeList, demandHistory,
     * myCartItems, orderHistory, demandList, productList and vendorDetails.
     */
    public static void getDeliveryAddresses(final Context context, final EarnpenseArrayListener listener) {
        if (userData == null || token == null) {
            return;
        }
        if (!Util.isNetworkAvailable(context)) return;

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.get(SERVER + "get.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("action", "myAddresses")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Loads the user's demand history through action demandHistory. A false result or an error
     * closes the dialog with no Toast and no callback.
     */
    public static void getDemandHistory(Context context, final EarnpenseArrayListener listener) {
        if (userData == null || token == null) {
            return;
        }
        if (!Util.isNetworkAvailable(context)) return;

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.get(SERVER + "get.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("action", "demandHistory")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Loads the cart through action myCartItems. With silent true no dialog appears, so the call
     * can refresh the cart in the background; failures are never shown in either mode.
     */
    public static void getItemsInCart(Context context, final EarnpenseArrayListener listener, final boolean silent) {
        if (userData == null || token == null) {
            return;
        }
        if (!Util.isNetworkAvailable(context)) return;

        // The dialog is built in both modes but shown only when not silent, and each dismiss below
        // checks the same flag, keeping show and dismiss paired.
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        if (!silent) {
            dialog.show();
        }
        AndroidNetworking.get(SERVER + "get.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("action", "myCartItems")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!silent) {
                            dialog.dismiss();
                        }
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (!silent) {
                            dialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Loads the order history through action orderHistory; unlike the demand and trip histories, a
     * false result shows the server's error.
     */
    public static void getOrderHistory(final Context context, final EarnpenseArrayListener listener) {
        if (userData == null || token == null) {
            return;
        }
        if (!Util.isNetworkAvailable(context)) return;

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.get(SERVER + "get.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("action", "orderHistory")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Loads the demands available to trip travelId through action demandList; the listener gets
     * the data array, and a false result shows the server's error.
     */
    public static void getPackageDetailsForTraveler(final Context context, String travelId,
                                                    final EarnpenseArrayListener listener) {
        if (userData == null || token == null) {
            return;
        }
        if (!Util.isNetworkAvailable(context)) return;

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.get(SERVER + "get.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("action", "demandList")
                .addQueryParameter("travelId", travelId)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Loads a store's products through action productList. It returns silently when there is no
     * network, vendorId is null or token is null. The vendorId argument is sent under the key
     * storeId.
     */
    public static void getProducts(Context context, String vendorId, final EarnpenseVendorListener listener) {
        if (!Util.isNetworkAvailable(context) || vendorId == null || token == null) return;

        AndroidNetworking.get(SERVER + "get.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("action", "productList")
                .addQueryParameter("token", token)
                .addQueryParameter("storeId", vendorId)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optBoolean("result")) {
                            // data is read as an object here, not an array, matching the object
                            // argument of EarnpenseVendorListener.onSuccess.
                            JSONObject jsonObject = response.optJSONObject("data");
                            if (listener != null) {
                                listener.onSuccess(jsonObject);
                            }
                        } else {
                            System.out.println(response.optString("error"));
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        System.out.println(anError);
                    }
                });
    }

    /**
     * Searches products for buyers through top.php without any session or token. Each filter is
     * added only when non-null, and nearBy takes precedence over state. silent controls only the
     * dialog, as in getItemsInCart.
     */
    public static void getProductsForBuyer(final Context context, String country, String state, String category,
                                           String subCategory, String searchText, String store, String nearBy,
                                           final EarnpenseArrayListener listener, final boolean silent) {
        if (!Util.isNetworkAvailable(context)) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        if (!silent) {
            dialog.show();
        }
        ANRequest.GetRequestBuilder builder = AndroidNetworking.get(SERVER + "top.php")
                .setPriority(Priority.IMMEDIATE);
        if (country != null) {
            builder.addQueryParameter("country", country);
        }
        // Example: with nearBy and state both set only nearBy is sent; with nearBy null and state
        // set, state is sent.
        if (nearBy != null) {
            builder.addQueryParameter("nearBy", nearBy);
        } else if (state != null) {
            builder.addQueryParameter("state", state);
        }
        if (category != null) {
            builder.addQueryParameter("category", category);
        }
        if (subCategory != null) {
            builder.addQueryParameter("subCategory", subCategory);
        }
        if (searchText != null) {
            builder.addQueryParameter("searchText", searchText);
        }
        if (store != null) {
            builder.addQueryParameter("store", store);
        }
        builder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (!silent) {
                            dialog.dismiss();
                        }
                        // A false result closes the dialog, if it was shown, and does nothing
                        // else.
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        if (!silent) {
                            dialog.dismiss();
                        }
                        // This Toast appears even in silent mode; only the dialog follows the
                        // silent flag.
                        Toast.makeText(context, "Unable to fetch data", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Loads the traveler's trip history through action travelerHistory. Errors and false results
     * close the dialog silently.
     */
    public static void getTravelerHistory(Context context, final EarnpenseArrayListener listener) {
        if (userData == null || token == null) {
            return;
        }
        if (!Util.isNetworkAvailable(context)) return;

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.get(SERVER + "get.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("action", "travelerHistory")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Loads vendor details with no dialog and the library's default priority. The listener gets
     * the data object only on success; a false result is ignored and errors are printed.
     */
    public static void getVendorDetails(Context context, final EarnpenseVendorListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        AndroidNetworking.get(SERVER + "get.php")
                .addQueryParameter("action", "vendorDetails")
                .addQueryParameter("token", token)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONObject("data"));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        System.out.println(anError);
                    }
                });
    }

    /**
     * Loads the wallet history by POST to wallet.php with action getWalletHistory; the listener
     * gets the data array. Both reply failures and transport errors show a Toast.
     */
    public static void getWalletDetails(final Context context, final EarnpenseArrayListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post(SERVER + "wallet.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("action", "getWalletHistory")
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Signs in with username and password, both sent in the form body. On success it caches the
     * profile and token, runs the listener, then starts a category refresh with no listener and
     * calls Util.pushFCMTokenToServer.
     */
    public static void login(final Context context, String username, String password, final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        // A fixed text is used here rather than the processing string resource the other calls
        // use.
        dialog.setMessage("Authenticating");
        dialog.show();
        // The tag loginTask allows this request to be cancelled by name.
        AndroidNetworking.post(SERVER + "auth.php")
                .setPriority(Priority.IMMEDIATE)
                .setTag("loginTask")
                .addBodyParameter("id", username)
                .addBodyParameter("password", password)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            // Set before the listener runs, so code in the listener can make
                            // session-requiring calls at once.
                            EarnpenseApi.userData = response.optJSONObject("data");
                            EarnpenseApi.token = response.optString("token");
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            // Runs after the listener, so the listener cannot count on categoryMap
                            // and catList being loaded by this login; they fill in only when that
                            // request succeeds.
                            EarnpenseApi.getAllCategories(context, null);
                            Util.pushFCMTokenToServer();
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        // The stack trace goes to the log in addition to the Toast.
                        anError.printStackTrace();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Signs in with a Facebook account id, name and email, all sent as query parameters. Success
     * caches the session as login does, but no category refresh follows. A transport error closes
     * the dialog without a Toast.
     */
    public static void loginWithFb(final Context context, String fbId, String name, String email,
                                   final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage("Authenticating");
        dialog.show();
        AndroidNetworking.post(SERVER + "fbLogin.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("id", fbId)
                .addQueryParameter("name", name)
                .addQueryParameter("email", email)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            EarnpenseApi.userData = response.optJSONObject("data");
                            EarnpenseApi.token = response.optString("token");
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            // Called after the listener, once the session is cached.
                            Util.pushFCMTokenToServer();
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Asks to be notified about productId; email and contact are each optional and sent only when
     * non-null.
     */
    public static void notifyForProduct(final Context context, String productId, String email,
                                        String contact, final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, "Please check your internet connection", Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(SERVER + "notifyMe.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("productId", productId);
        if (email != null) {
            builder.addQueryParameter("email", email);
        }
        if (contact != null) {
            builder.addQueryParameter("contact", contact);
        }
        builder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Registers a push-messaging token for the signed-in user, sending userData's id as id. Here
     * the query key token carries fcmToken, not the session token. It takes no context, shows no
     * dialog, and only prints the reply.
     */
    public static void pushGCMTokenToServer(String fcmToken) {
        if (userData == null || token == null) {
            return;
        }
        AndroidNetworking.post(SERVER + "updateGcmToken.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("id", userData.optString("id"))
                .addQueryParameter("token", fcmToken)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        System.out.println(response);
                    }

                    @Override
                    public void onError(ANError anError) {
                        anError.printStackTrace();
                    }
                });
    }

    /**
     * Creates an account and signs it in. The password goes in the form body and every other field
     * in the query, with city sent as district. On success it caches the session, runs the
     * listener, stores the login id and password in shared preferences and calls
     * Util.pushFCMTokenToServer. mobNo and password are final because the callback reads them.
     */
    public static void register(final Context context, String name, final String mobNo,
                                final String password, String email, String pin, String country,
                                String state, String city, final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        // The tag registrationTask allows this request to be cancelled by name.
        AndroidNetworking.post(SERVER + "reg.php")
                .setPriority(Priority.IMMEDIATE)
                .setTag("registrationTask")
                .addQueryParameter("name", name)
                .addQueryParameter("mobileNo", mobNo)
                .addBodyParameter("password", password)
                .addQueryParameter("email", email)
                .addQueryParameter("pincode", pin)
                .addQueryParameter("country", country)
                .addQueryParameter("state", state)
                .addQueryParameter("district", city)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            EarnpenseApi.userData = response.optJSONObject("data");
                            EarnpenseApi.token = response.optString("token");
                            if (listener != null) {
                                listener.onSuccess();
                            }
                            // Saved under C.USER_LOGIN_ID and C.USER_LOGIN_PASSWORD in
                            // C.MY_PREFERENCES; apply writes to disk asynchronously and reports no
                            // failure.
                            SharedPreferences pref = context.getSharedPreferences(C.MY_PREFERENCES, Context.MODE_PRIVATE);
                            if (pref != null) {
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString(C.USER_LOGIN_ID, mobNo);
                                editor.putString(C.USER_LOGIN_PASSWORD, password);
                                editor.apply();
                            }
                            Util.pushFCMTokenToServer();
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        anError.printStackTrace();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Registers a trip for the signed-in user. Every field is optional and sent only when
     * non-null, and several keys differ from the Java names: travelPlace→route1,
     * travelPlace2→route2, airlineName→flightName, tickitNo→flightPnrno,
     * numberOfPackages→noOfPackage. No priority is set, so the library default applies. The
     * listener receives the data object.
     */
    public static void registerTraveler(final Context context, String departureLocation, String departureDate,
                                        String departureTime, String pickupFrom, String travelPlace, String travelPlace2,
                                        String arrivalLocation, String arrivalDate, String arrivalTime, String deliverTo,
                                        String desiredPickupDate, String desiredPickupTime, String travelMode,
                                        String airlineName, String flightNumber, String tickitNo, String bikeNo,
                                        String busNo, String carNo, String trainPnrNo, String otherTravelingDetails,
                                        String packageSize, String packageWeight, String packageWeightUnit,
                                        String numberOfPackages, final EarnpenseVendorListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        // Built step by step rather than chained, so each optional field below can be added only
        // when present.
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(SERVER + "regTraveler.php");
        builder.setTag("regTravelerTask");
        builder.addQueryParameter("token", token);
        if (departureLocation != null) {
            builder.addQueryParameter("depLocation", departureLocation);
        }
        if (departureDate != null) {
            builder.addQueryParameter("depDate", departureDate);
        }
        if (departureTime != null) {
            builder.addQueryParameter("depTime", departureTime);
        }
        if (pickupFrom != null) {
            builder.addQueryParameter("pickupFrom", pickupFrom);
        }
        if (travelPlace != null) {
            builder.addQueryParameter("route1", travelPlace);
        }
        if (travelPlace2 != null) {
            builder.addQueryParameter("route2", travelPlace2);
        }
        if (arrivalLocation != null) {
            builder.addQueryParameter("arrivalLocation", arrivalLocation);
        }
        if (arrivalDate != null) {
            builder.addQueryParameter("arrivalDate", arrivalDate);
        }
        if (arrivalTime != null) {
            builder.addQueryParameter("arrivalTime", arrivalTime);
        }
        if (deliverTo != null) {
            builder.addQueryParameter("deliverTo", deliverTo);
        }
        if (desiredPickupDate != null) {
            builder.addQueryParameter("desiredPickupDate", desiredPickupDate);
        }
        if (desiredPickupTime != null) {
            builder.addQueryParameter("desiredPickupTime", desiredPickupTime);
        }
        if (travelMode != null) {
            builder.addQueryParameter("travelMode", travelMode);
        }
        if (airlineName != null) {
            builder.addQueryParameter("flightName", airlineName);
        }
        if (flightNumber != null) {
            builder.addQueryParameter("flightNumber", flightNumber);
        }
        if (tickitNo != null) {
            builder.addQueryParameter("flightPnrno", tickitNo);
        }
        if (bikeNo != null) {
            builder.addQueryParameter("bikeNo", bikeNo);
        }
        if (busNo != null) {
            builder.addQueryParameter("busNo", busNo);
        }
        if (carNo != null) {
            builder.addQueryParameter("carNo", carNo);
        }
        if (trainPnrNo != null) {
            builder.addQueryParameter("trainPnrno", trainPnrNo);
        }
        if (otherTravelingDetails != null) {
            builder.addQueryParameter("otherTravelingDetails", otherTravelingDetails);
        }
        if (packageSize != null) {
            builder.addQueryParameter("packageSize", packageSize);
        }
        if (packageWeight != null) {
            builder.addQueryParameter("packageWeight", packageWeight);
        }
        if (packageWeightUnit != null) {
            builder.addQueryParameter("packageWeightUnit", packageWeightUnit);
        }
        if (numberOfPackages != null) {
            builder.addQueryParameter("noOfPackage", numberOfPackages);
        }
        builder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                if (response.optBoolean("result")) {
                    if (listener != null) {
                        listener.onSuccess(response.optJSONObject("data"));
                    }
                } else {
                    Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Registers the user as a vendor. It is always a multipart upload because signPhoto is
     * attached as signImg, so signPhoto must be non-null: new File throws NullPointerException for
     * a null path. On success the cached profile is marked as a vendor locally rather than
     * replaced from the reply.
     */
    public static void registerVendor(final Context context, String haveGSTN, String gstState, String gstin,
                                      String pan, String fallInCategory, String accountHolderName,
                                      String accountType, String accountNo, String ifsc, String signPhoto,
                                      final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        // upload() is typed straight as MultiPartBuilder here, so no casts are needed.
        ANRequest.MultiPartBuilder builder = AndroidNetworking.upload(SERVER + "regVendor.php")
                .setPriority(Priority.IMMEDIATE)
                .setTag("regVendorTask")
                .addQueryParameter("token", token);
        // haveGST is always sent; the four fields after it are optional, and the four account
        // fields are added unconditionally.
        builder.addQueryParameter("haveGST", haveGSTN);
        if (gstState != null) {
            builder.addQueryParameter("registeredState", gstState);
        }
        if (gstin != null) {
            builder.addQueryParameter("provGSTIN", gstin);
        }
        if (pan != null) {
            builder.addQueryParameter("panNo", pan);
        }
        if (fallInCategory != null) {
            builder.addQueryParameter("vendorFallInCategory", fallInCategory);
        }
        builder.addQueryParameter("accHolderName", accountHolderName);
        builder.addQueryParameter("accType", accountType);
        builder.addQueryParameter("accNo", accountNo);
        builder.addQueryParameter("ifsc", ifsc);
        File file = new File(signPhoto);
        builder.addMultipartFile("signImg", file);
        builder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            try {
                                // Flags the cached profile locally instead of reloading it; putOpt
                                // declares the checked JSONException, hence the catch.
                                userData.putOpt("is_vendor", true);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Removes cart row cartId; the listener gets the reply's data array, and a false result closes
     * the dialog silently.
     */
    public static void removeCart(Context context, String cartId,
                                  final EarnpenseArrayListener listener) {
        if (userData == null || token == null) {
            return;
        }
        if (!Util.isNetworkAvailable(context)) return;

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post(SERVER + "removeFromCart.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("cartId", cartId)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Sends aadhar through updateProfile.php. It shares the tag updateProfile with updateProfile,
     * so cancelling by that tag stops both. Success replaces the cached profile and replaces the
     * token only when the reply has one.
     */
    public static void updateAadhar(final Context context, String aadhar, final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post(SERVER + "updateProfile.php")
                .setTag("updateProfile")
                .addQueryParameter("token", token)
                .addQueryParameter("aadhar", aadhar)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            EarnpenseApi.userData = response.optJSONObject("data");
                            // The has check keeps the current token when the reply carries none.
                            if (response.has("token")) {
                                EarnpenseApi.token = response.optString("token");
                            }
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sets the quantity of cart row cartId; only a true result reaches the listener, with the
     * reply's data array.
     */
    public static void updateCartItemQuantity(Context context, String cartId, String quantity,
                                              final EarnpenseArrayListener listener) {
        if (userData == null || token == null) {
            return;
        }
        if (!Util.isNetworkAvailable(context)) return;

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post(SERVER + "updateCart.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("cartId", cartId)
                .addQueryParameter("quantity", quantity)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Edits address addressId through manageAddress.php with action update. Unlike
     * addDeliveryAddress, every field is optional here and only the non-null ones are sent.
     */
    public static void updateDeliveryAddress(final Context context, String addressId,
                                             String name, String mobNo, String state,
                                             String city, String pin, String address,
                                             String landmark, final EarnpenseArrayListener listener) {
        if (userData == null || token == null) {
            return;
        }
        if (!Util.isNetworkAvailable(context)) return;

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(SERVER + "manageAddress.php")
                .setPriority(Priority.IMMEDIATE)
                .addQueryParameter("token", token)
                .addQueryParameter("action", "update")
                .addQueryParameter("addressId", addressId);
        if (name != null) {
            builder.addQueryParameter("name", name);
        }
        if (mobNo != null) {
            builder.addQueryParameter("mobileNo", mobNo);
        }
        if (state != null) {
            builder.addQueryParameter("state", state);
        }
        if (city != null) {
            builder.addQueryParameter("city", city);
        }
        if (pin != null) {
            builder.addQueryParameter("pincode", pin);
        }
        if (address != null) {
            builder.addQueryParameter("address", address);
        }
        if (landmark != null) {
            builder.addQueryParameter("landmark", landmark);
        }
        builder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess(response.optJSONArray("data"));
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Edits product productId through updateProduct.php with action update. All descriptive fields
     * are optional and sent only when non-null. Unlike createProduct, an empty images list gives a
     * plain POST; only a list with at least one file makes it a multipart upload.
     */
    public static void updateProduct(final Context context, String vendorId, String storeId,
                                     String productId, String productName, String category,
                                     String subCategory, String productType, ArrayList<File> images,
                                     String returnType, String fssaiNo, String durability,
                                     String price, String weight, String weightUnit, String quantity,
                                     String description, final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        RequestBuilder builder = null;
        // This test and the one before the image map must stay identical, or the casts below throw
        // ClassCastException.
        if (images != null && images.size() > 0) {
            builder = AndroidNetworking.upload(SERVER + "updateProduct.php");
        } else {
            builder = AndroidNetworking.post(SERVER + "updateProduct.php");
        }
        builder.setPriority(Priority.IMMEDIATE)
                .addQueryParameter("action", "update")
                .addQueryParameter("token", token)
                .addQueryParameter("vendorId", vendorId)
                .addQueryParameter("storeId", storeId)
                .addQueryParameter("productId", productId);
        if (productName != null) {
            builder.addQueryParameter("productName", productName);
        }
        if (category != null) {
            builder.addQueryParameter("category", category);
        }
        if (subCategory != null) {
            builder.addQueryParameter("subCategory", subCategory);
        }
        if (productType != null) {
            builder.addQueryParameter("productType", productType);
        }
        if (returnType != null) {
            builder.addQueryParameter("returnType", returnType);
        }
        if (fssaiNo != null) {
            builder.addQueryParameter("fssaiNo", fssaiNo);
        }
        if (durability != null) {
            builder.addQueryParameter("durability", durability);
        }
        if (price != null) {
            builder.addQueryParameter("price", price);
        }
        if (weight != null) {
            builder.addQueryParameter("weight", weight);
        }
        if (weightUnit != null) {
            builder.addQueryParameter("weightUnit", weightUnit);
        }
        if (quantity != null) {
            builder.addQueryParameter("quantity", quantity);
        }
        if (description != null) {
            builder.addQueryParameter("description", description);
        }
        ANRequest request = null;
        // The builder is a multipart one only when there is at least one image
        if (images != null && images.size() > 0) {
            HashMap<String, File> imgMap = new HashMap<>();
            for (int i = 0; i < images.size(); i++) {
                // Example: two files become parts productImg1 and productImg2, in list order.
                imgMap.put("productImg" + (i + 1), images.get(i));
            }
            ((ANRequest.MultiPartBuilder) builder).addMultipartFile(imgMap);
            request = ((ANRequest.MultiPartBuilder) builder).build();
        } else {
            request = ((ANRequest.PostRequestBuilder) builder).build();
        }
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                if (response.optBoolean("result")) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Sends a caller-chosen action for one product to updateProduct.php, with the same ids the
     * other product calls send; success reaches the listener with no payload.
     */
    public static void updateProductStatus(final Context context, String vendorId, String storeId,
                                           String productId, String action, final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        RequestBuilder builder = null;
        // Always a plain POST, so the cast further down always holds.
        builder = AndroidNetworking.post(SERVER + "updateProduct.php");
        builder.setPriority(Priority.IMMEDIATE)
                .addQueryParameter("action", action)
                .addQueryParameter("token", token)
                .addQueryParameter("vendorId", vendorId)
                .addQueryParameter("storeId", storeId)
                .addQueryParameter("productId", productId);
        ANRequest request = ((ANRequest.PostRequestBuilder) builder).build();
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                if (response.optBoolean("result")) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Updates name, email, country, state and city (sent as district), plus pincode when non-null.
     * Success replaces the cached profile; the token changes only if the reply includes one.
     */
    public static void updateProfile(final Context context, String name, String email,
                                     String country, String state,
                                     String city, String pincode, final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(SERVER + "updateProfile.php")
                .setTag("updateProfile")
                .addQueryParameter("token", token)
                .addQueryParameter("name", name)
                .addQueryParameter("email", email)
                .addQueryParameter("country", country)
                .addQueryParameter("state", state)
                .addQueryParameter("district", city);
        if (pincode != null) {
            builder.addQueryParameter("pincode", pincode);
        }
        builder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            // The whole cached profile is swapped for the reply's data object, not
                            // merged into it.
                            EarnpenseApi.userData = response.optJSONObject("data");
                            if (response.has("token")) {
                                EarnpenseApi.token = response.optString("token");
                            }
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Uploads a new profile picture from filePath as the multipart part img. It returns silently
     * on a missing session or a null or empty path, and does not check the network first. Success
     * replaces the cached profile.
     */
    public static void updateProfilePic(final Context context, String filePath, final EarnpenseListener listener) {
        if (userData == null || token == null || filePath == null || filePath.length() == 0) return;

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.upload(SERVER + "updateProfilePic.php")
                .setPriority(Priority.IMMEDIATE)
                .setTag("updateProfilePic")
                .addQueryParameter("token", token)
                .addMultipartFile("img", new File(filePath))
                .build()
                .setUploadProgressListener(new UploadProgressListener() {
                    @Override
                    public void onProgress(long bytesUploaded, long totalBytes) {
                    }
                })
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            userData = response.optJSONObject("data");
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        // A fixed message replaces the library's error text.
                        Toast.makeText(context, "Uploading failed", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Edits store storeId through updateStore.php with action update. Every text field is optional
     * and sent only when non-null. As in createStore, any non-null storeImages list, even an empty
     * one, makes it a multipart upload with parts storeImage1 upward.
     */
    public static void updateStore(final Context context, String vendorId, String storeId,
                                   String storeName, String storeAddress, String storeContact,
                                   String state, String city, String storeCategory,
                                   String storeDescription, String openTime, String closeTime,
                                   String weekOff, ArrayList<File> storeImages, final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        RequestBuilder builder = null;
        if (storeImages != null) {
            builder = AndroidNetworking.upload(SERVER + "updateStore.php");
        } else {
            builder = AndroidNetworking.post(SERVER + "updateStore.php");
        }
        builder.setPriority(Priority.IMMEDIATE)
                .addQueryParameter("action", "update")
                .addQueryParameter("token", token)
                .addQueryParameter("vendorId", vendorId)
                .addQueryParameter("storeId", storeId);
        if (storeName != null) {
            builder.addQueryParameter("storeName", storeName);
        }
        if (storeAddress != null) {
            builder.addQueryParameter("storeAddress", storeAddress);
        }
        if (storeContact != null) {
            builder.addQueryParameter("storeContact", storeContact);
        }
        if (state != null) {
            builder.addQueryParameter("state", state);
        }
        if (city != null) {
            builder.addQueryParameter("district", city);
        }
        if (storeCategory != null) {
            builder.addQueryParameter("storeCategory", storeCategory);
        }
        if (storeDescription != null) {
            builder.addQueryParameter("buisenessDesc", storeDescription);
        }
        if (openTime != null) {
            builder.addQueryParameter("openTime", openTime);
        }
        if (closeTime != null) {
            builder.addQueryParameter("closeTime", closeTime);
        }
        if (weekOff != null) {
            builder.addQueryParameter("weekOff", weekOff);
        }
        ANRequest request = null;
        // Same test as the builder choice above, which keeps the MultiPartBuilder cast valid.
        if (storeImages != null) {
            HashMap<String, File> imgMap = new HashMap<>();
            for (int i = 0; i < storeImages.size(); i++) {
                imgMap.put("storeImage" + (i + 1), storeImages.get(i));
            }
            ((ANRequest.MultiPartBuilder) builder).addMultipartFile(imgMap);
            request = ((ANRequest.MultiPartBuilder) builder).build();
        } else {
            request = ((ANRequest.PostRequestBuilder) builder).build();
        }
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                if (response.optBoolean("result")) {
                    if (listener != null) {
                        listener.onSuccess();
                    }
                } else {
                    Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Sends a caller-chosen action for one store to updateStore.php; the listener receives the
     * data object.
     */
    public static void updateStoreStatus(final Context context, String vendorId, String storeId,
                                         String action, final EarnpenseVendorListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        RequestBuilder builder = null;
        builder = AndroidNetworking.post(SERVER + "updateStore.php");
        builder.setPriority(Priority.IMMEDIATE)
                .addQueryParameter("action", action)
                .addQueryParameter("token", token)
                .addQueryParameter("vendorId", vendorId)
                .addQueryParameter("storeId", storeId);
        ANRequest request = ((ANRequest.PostRequestBuilder) builder).build();
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                dialog.dismiss();
                if (response.optBoolean("result")) {
                    if (listener != null) {
                        listener.onSuccess(response.optJSONObject("data"));
                    }
                } else {
                    Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onError(ANError anError) {
                dialog.dismiss();
                Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Changes or verifies the mobile number in three ways. otp null with contact set sends the new
     * number as mobileNo; otp null with contact null sends action verifyMobile alone; otp set
     * sends action verifyMobile with the otp. A successful first kind chains into the second kind.
     */
    public static void updateAndVerifyContact(final Context context, final String contact, String otp,
                                              final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(SERVER + "updateProfile.php")
                .addQueryParameter("token", token);
        // Example: a new number with otp null sends mobileNo; on success the callback calls this
        // method again with both null, which sends verifyMobile, and only that reply, if true,
        // runs the listener.
        if (otp == null) {
            if (contact == null) {
                builder.addQueryParameter("action", "verifyMobile");
            } else {
                builder.addQueryParameter("mobileNo", contact);
            }
        } else {
            builder.addQueryParameter("action", "verifyMobile");
            builder.addQueryParameter("otp", otp);
        }
        builder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            // contact is final so this callback can read it; non-null means the
                            // number was just submitted and the verify step must follow.
                            if (contact != null) {
                                if (response.has("data")) {
                                    EarnpenseApi.userData = response.optJSONObject("data");
                                }
                                // The nested call opens its own dialog after this one was
                                // dismissed and passes the same listener, which therefore runs
                                // once, at the end of the chain.
                                updateAndVerifyContact(context, null, null, listener);
                            } else {
                                if (response.has("data")) {
                                    EarnpenseApi.userData = response.optJSONObject("data");
                                } else {
                                    // With no data in the reply, the server's msg text is shown
                                    // instead of updating the profile.
                                    Toast.makeText(context, response.optString("msg"), Toast.LENGTH_SHORT).show();
                                }
                                if (listener != null) {
                                    listener.onSuccess();
                                }
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Confirms pickup of packageIds with pickupCode, sending packageIds as the caller's text. No
     * priority is set, so the library default applies.
     */
    public static void confirmPickup(final Context context, String packageIds, String pickupCode,
                                     final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(SERVER + "pickParcel.php")
                .addQueryParameter("token", token);
        builder.addQueryParameter("packageIds", packageIds);
        builder.addQueryParameter("pickupCode", pickupCode);
        builder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Confirms delivery of packageIds with deliveryCode, the counterpart of confirmPickup, sent to
     * deliverParcel.php.
     */
    public static void confirmDelivery(final Context context, String packageIds, String deliveryCode,
                                       final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        if (userData == null || token == null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(SERVER + "deliverParcel.php")
                .addQueryParameter("token", token);
        builder.addQueryParameter("packageIds", packageIds);
        builder.addQueryParameter("deliveryCode", deliveryCode);
        builder.build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Records the referral code for the user, with no dialog. A false result is ignored, with no
     * Toast or callback; success replaces the cached profile. updateReferralManually is the
     * variant with a dialog and an error Toast.
     */
    public static void updateReferral(final Context context, String referralCode,
                                      final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) return;
        if (userData == null || token == null) return;

        AndroidNetworking.post(SERVER + "updateReferral.php")
                .addQueryParameter("token", token)
                .addQueryParameter("referredBy", referralCode)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (response.optBoolean("result")) {
                            EarnpenseApi.userData = response.optJSONObject("data");
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Same request as updateReferral, but it shows a dialog and Toasts a false result.
     */
    public static void updateReferralManually(final Context context, String referralCode,
                                              final EarnpenseListener listener) {
        if (!Util.isNetworkAvailable(context)) return;
        if (userData == null || token == null) return;

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post(SERVER + "updateReferral.php")
                .addQueryParameter("token", token)
                .addQueryParameter("referredBy", referralCode)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            EarnpenseApi.userData = response.optJSONObject("data");
                            if (listener != null) {
                                listener.onSuccess();
                            }
                        } else {
                            Toast.makeText(context, response.optString("error"), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        Toast.makeText(context, anError.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Clears the session; afterwards every method that checks userData or token returns before
     * sending anything until the next sign-in. categoryMap and catList are kept.
     */
    public static void logout() {
        userData = null;
        token = null;
        // The Facebook SDK sign-out runs only when Util.isFacebookLogin reports that kind of
        // login.
        if (Util.isFacebookLogin()) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Reports a payment outcome, sending every entry of paramsMap as a query parameter to an
     * absolute address outside SERVER's versioned base. No session is needed.
     */
    public static void notifyPayment(final Context context, HashMap<String, String> paramsMap,
                                     final EarnpenseVendorListener listener) {
        if (!Util.isNetworkAvailable(context)) {
            Toast.makeText(context, context.getString(R.string.please_check_internet), Toast.LENGTH_SHORT).show();
            return;
        }
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setCancelable(false);
        dialog.setMessage(context.getString(R.string.processing));
        dialog.show();
        AndroidNetworking.post("https://api.marketplace.example/paymentResponse.php")
                .addQueryParameter(paramsMap)
                .build()
                .getAsJSONObject(new JSONObjectRequestListener() {
                    @Override
                    public void onResponse(JSONObject response) {
                        dialog.dismiss();
                        if (response.optBoolean("result")) {
                            Toast.makeText(context, response.optString("msg"), Toast.LENGTH_SHORT).show();
                            if (listener != null) {
                                // The whole reply object, not its data field, goes to the
                                // listener.
                                listener.onSuccess(response);
                            }
                        }
                    }

                    @Override
                    public void onError(ANError anError) {
                        dialog.dismiss();
                        if (listener != null) {
                            // On a transport error the listener is called with null, so callers
                            // must treat a null argument as failure; a false result calls nothing
                            // at all.
                            listener.onSuccess(null);
                        }
                    }
                });
    }
}
