/*
 * Provides static helpers for an Android app: time, date and price formatting, length-and-digit
 * input checks, name-based lookup of string and array resources (optionally forced to English),
 * and starters for outside actions such as a Facebook page, a share sheet, a Graph "me" request
 * and an FCM token fetch. Persistent state lives outside the class: a per-user notification list
 * is serialized to a file, and the cart is a JSON array stored as a string under "cart" in the
 * "cart_pref" preferences. getItemForCart shapes cart entries, saveCartData and getCartData store
 * and read them, and updateCartDataToServer drains that array one request at a time before
 * clearing it. The country, state and city lookups chain, each using the previous result to derive
 * the next resource array's name.
 */
package com.obtavan.earnpense.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.obtavan.earnpense.R;
import com.obtavan.earnpense.api.EarnpenseApi;
import com.obtavan.earnpense.api.EarnpenseArrayListener;
import com.obtavan.earnpense.api.EarnpenseListener;
import com.obtavan.earnpense.fcm.NotificationItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, so every method is static and shares state only through files, preferences
 * and the SDK singletons it calls.
 */
public class Util {

    /**
     * Pins the view intent to the Facebook app's package, so when that app is absent startActivity
     * throws ActivityNotFoundException and the catch opens the page through a plain browser intent
     * instead.
     */
    public static void facebook(Context context) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String facebookUrl = getFacebookPageURL(context, "ExamplePage-100000000000000");
            intent.setData(Uri.parse(facebookUrl));
            intent.setPackage("com.facebook.katana");
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExamplePage-100000000000000/")));
        }

    }

    /**
     * Reads a 24-hour "HH:mm:ss" value and renders it as "hh:mm a", for example "14:05:00" becomes
     * "02:05 PM". Input that fails to parse is returned unchanged rather than null.
     */
    public static String getTimeIn12HrFormat(String dateString){


        SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);

        String time = null;
        try {
            time = displayFormat.format(parseFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
            time = dateString;
        }
        return time;
    }

    /**
     * Inverse of getTimeIn12HrFormat: "02:05 PM" becomes "14:05:00". The seconds always come out
     * as "00" because the 12-hour pattern carries none, and unparseable input is returned as
     * given.
     */
    public static String getTimeIn24HrFormat(String dateString){


        SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a", Locale.US);
        SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm:ss", Locale.US);
        String time = null;
        try {
            time = parseFormat.format(displayFormat.parse(dateString));
        } catch (ParseException e) {
            e.printStackTrace();
            time = dateString;
        }
        return time;
    }

    public static String getFacebookPageURL(Context context, String facebookPageID) {
        PackageManager packageManager = context.getPackageManager();
        String url = null;
        try {
            if (packageManager.getPackageInfo("com.facebook.katana", 0).versionCode >= 3002850) {
                url = "fb://facewebmodal/f?href=" + "https://www.facebook.com/" + facebookPageID + "/";
            } else {
                url = "fb://page/" + facebookPageID;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Facebook app not installed, open the page in the browser
            url = "https://www.facebook.com/" + facebookPageID + "/";
        }

        return url;
    }

    /**
     * Expects "dd-MM-yyyy hh:mm a" text and returns true only when that moment is strictly later
     * than now. Any parse failure, including null input, is caught and leaves the starting value
     * true.
     */
    public static boolean isParticularDateAfterCurrentTimeAndDate(String toCompare)
    {
        boolean isOkay = true;
        Date date = new Date();
        SimpleDateFormat sd = new SimpleDateFormat("dd-MM-yyyy hh:mm a",Locale.US);

        try {
            Date tocomapreDate = sd.parse(toCompare);
            // after() is strict, so a moment equal to the current time counts as not after and
            // yields false.
            if(tocomapreDate.after(date))
                isOkay = true;
            else
                isOkay = false;
        } catch (Exception e) {
            // an unparseable date is treated as valid
        }

        return isOkay;
    }

    /**
     * Returns true for an empty string because the loop never runs, which is why callers check the
     * length first. Character.isDigit also accepts non-ASCII Unicode digits, and null input
     * throws.
     */
    public static boolean containsOnlyNumericCharacters(String s)
    {
        for(int x=0;x<s.length();x++)
        {
            char c = s.charAt(x); //get char at x position
            if(Character.isDigit(c)) //if it's digit, continue with loop
            {
                //char is numeric
            }
            else
                return false; //char is not numeric
        }
        return true;
    }

    /**
     * Returns the smallest sub-bitmap holding every pixel whose ARGB value is not exactly 0. A
     * fully transparent pixel with non-zero colour bits counts as content. A bitmap with no such
     * pixel leaves top, bottom, left and right at 0 and comes back as a 1x1 crop at the origin.
     */
    public static Bitmap cropTransparrent(Bitmap bitmap) {
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        int[] emptyRow = new int[width];
        int[] row = new int[width];
        Arrays.fill(emptyRow, 0);

        // first row from the top that is not fully transparent
        int top = 0;
        for (int y = 0; y < height; y++) {
            // A stride of width with a height of 1 copies exactly one row into the reusable row
            // buffer.
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            if (!Arrays.equals(emptyRow, row)) {
                top = y;
                break;
            }
        }

        // first row from the bottom that is not fully transparent
        int bottom = top;
        // The scan stops above top, so bottom can never fall below top and the crop height is at
        // least 1.
        for (int y = height - 1; y > top; y--) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            if (!Arrays.equals(emptyRow, row)) {
                bottom = y;
                break;
            }
        }

        int[] emptyColumn = new int[height];
        int[] column = new int[height];
        Arrays.fill(emptyColumn, 0);

        // first column from the left that is not fully transparent
        int left = 0;
        for (int x = 0; x < width; x++) {
            // A stride of 1 with a width of 1 copies one column of height pixels into the column
            // buffer.
            bitmap.getPixels(column, 0, 1, x, 0, 1, height);
            if (!Arrays.equals(emptyColumn, column)) {
                left = x;
                break;
            }
        }

        // first column from the right that is not fully transparent
        int right = left;
        // Like the bottom scan, this stops above left, so right is at least left.
        for (int x = width - 1; x > left; x--) {
            bitmap.getPixels(column, 0, 1, x, 0, 1, height);
            if (!Arrays.equals(emptyColumn, column)) {
                right = x;
                break;
            }
        }

        // The bounds are inclusive, so 1 is added: left 3 and right 7 give a width of 5.
        return Bitmap.createBitmap(bitmap, left, top, right - left + 1, bottom - top + 1);
    }

    /**
     * A loose shape check: it needs more than 4 characters with both '@' and '.' anywhere, in any
     * order, so "a.b@c" passes. Null input throws.
     */
    public static boolean isValidEmail(String email){
        if(email.length()>4 && email.contains("@") && email.contains("."))
            return true;
        return false;
    }

    /**
     * Counts as logged in only while the SDK holds a current token that has not expired.
     */
    public static boolean isFacebookLogin(){
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && !accessToken.isExpired();
    }

    /**
     * Runs an asynchronous Graph "me" request with the SDK's current token. On completion it hands
     * id, name and email to EarnpenseApi.loginWithFb together with the caller's activity and
     * listener. optString turns a missing email into "".
     */
    public static void loginWithFacbook(final Activity activity, final EarnpenseListener listener){
        GraphRequest request = GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        EarnpenseApi.loginWithFb(activity,object.optString("id"),object.optString("name"),object.optString("email"),listener);

                    }
                });
        Bundle parameters = new Bundle();
        // Restricts the response to the three fields read in the callback.
        parameters.putString("fields", "id,name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    /**
     * Checks length alone (at least 6 characters), with no rule on content. Null input throws.
     */
    public static boolean isPasswordValid(String password){
        return password.length() >= 6;
    }

    /**
     * Valid only for exactly 10 characters, all digits. Null gives false rather than throwing.
     */
    public static boolean isContactValid(String contact){
        if(contact!=null && contact.length()==10){
            return containsOnlyNumericCharacters(contact);
        }
        return false;
    }

    /**
     * Exactly 6 digits. Null or any other length gives false.
     */
    public static boolean isValidPincode(String pincode){
        if(pincode!=null && pincode.length()==6){
            return containsOnlyNumericCharacters(pincode);
        }
        return false;
    }

    /**
     * Same rule as the pincode check: exactly 6 digits, and null gives false.
     */
    public static boolean isOtpValid(String otp){
        if(otp!=null && otp.length()==6){
            return containsOnlyNumericCharacters(otp);
        }
        return false;
    }

    /**
     * True only when an active network reports connected. A network that is still connecting, or
     * no active network at all, gives false.
     */
    public static boolean isNetworkAvailable(Context context) {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null)
            if (networkInfo.isConnected())
                return true;
            else if (networkInfo.isConnectedOrConnecting())
                return false;
            else
                return false;
        else
            return false;

    }

    public static void shareApp(Context context) {

       // The shared text is the store listing address built from this app's own package name.
       String shareBody = "http://play.google.com/store/apps/details?id=" + context.getPackageName();

        // Create the intent.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/*");

        // Add data to the intent, the receiving app will decide what to do with it.
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);

        try
        {
            context.startActivity(shareIntent);
        }
        catch (Exception ex)
        {

        }
    }

    /**
     * Hiding needs the window token of the focused view, so when nothing has focus the keyboard is
     * left as it is.
     */
    public static void hideKeyboard(Activity activity) {

        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }

    }

    /**
     * Delegates with no title and a null listener. With a null listener the OK button only
     * dismisses the dialog.
     */
    public static void showSimpleDialog(Activity activity,String message){

        showSimpleDialog(activity,null,message,null);

    }

    /**
     * Unlike the four-argument overload, this sets the message even when it is null or empty, and
     * it never sets a title.
     */
    public static void showSimpleDialog(Activity activity,String message
            ,DialogInterface.OnClickListener onClickListener){

        new androidx.appcompat.app.AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onClickListener)
                .show();
    }

    public static void showSimpleDialog(Activity activity,String title,String message){

        showSimpleDialog(activity,title,message,null);
    }

    /**
     * Sets the title and message only when they are non-empty, so a null title gives a dialog
     * without a title bar. The positive button label comes from R.string.ok.
     */
    public static void showSimpleDialog(Activity activity,String title,
                                        String message, DialogInterface.OnClickListener onClickListener){

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        if(!TextUtils.isEmpty(message)) {
            builder.setMessage(message);
        }
        if(!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        builder.setPositiveButton(R.string.ok, onClickListener).show();
    }


    /**
     * Shows the page in a WebView inside a framework AlertDialog with JavaScript enabled. The
     * window is resized to fill the screen after show(), so the size applies to the dialog that is
     * already displayed.
     */
    public static void openUrlOnWebView(Context context,String url){

        AlertDialog.Builder builder=new AlertDialog.Builder(context);
        WebView webView=new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
        builder.setView(webView);
        AlertDialog alertDialog=builder.show();
        alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public static String[] getStringArrayResourceByName(Context context, String arrayName) {

        // replace() strips every "eng_" occurrence, not only the prefix, before the English
        // lookup.
        if(arrayName.startsWith("eng_"))
            return getStringArrayResourceByNameLocale(context,arrayName.replace("eng_",""), "en");

        String packageName = context.getPackageName();
        int resId;
        try {
            // getIdentifier returns 0 for an unknown name, and getStringArray(0) then throws. The
            // catch turns that into null.
            resId = context.getResources().getIdentifier(arrayName, "array", packageName);
            return context.getResources().getStringArray(resId);
        }catch (Exception ex){
            return null;
        }
    }

    /**
     * Picks the lookup path by platform level. Neither path catches a missing resource, so an
     * unknown name throws here instead of returning null.
     */
    public static String[] getStringArrayResourceByNameLocale(Context context, String strName,String localeId) {

        String[] result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){

            result = getStringArrayByLocalPlus17(context,strName,localeId);
        }
        else {

            result = getStringArrayByLocalBefore17(context,strName,localeId);
        }


        return result;
    }

    /**
     * Copies the current configuration and changes only its locale, so the derived context
     * resolves resources for that locale without altering the caller's context.
     */
    private static String[] getStringArrayByLocalPlus17(Context context,String strName, String locale) {

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(locale));
        Context localizedContext = context.createConfigurationContext(configuration);
        int resId = localizedContext.getResources().getIdentifier(strName, "array", context.getPackageName());
        return localizedContext.getResources().getStringArray(resId);

    }

    /**
     * Builds a separate Resources object from the same assets and metrics with the locale swapped
     * in. Locale.setDefault changes the process-wide default locale, and that change remains after
     * the method returns.
     */
    private static String[] getStringArrayByLocalBefore17(Context context,String strName, String locale) {

        Resources currentResources = context.getResources();
        AssetManager assets = currentResources.getAssets();
        DisplayMetrics metrics = currentResources.getDisplayMetrics();
        Configuration config = new Configuration(currentResources.getConfiguration());
        Locale englishLocale = new Locale(locale);
        Locale.setDefault(englishLocale);
        config.locale = englishLocale;
        Resources englishResources = new Resources(assets, metrics, config);
        int resId = englishResources.getIdentifier(strName, "array", context.getPackageName());
        String[] stringArray = englishResources.getStringArray(resId);
        new Resources(assets, metrics, currentResources.getConfiguration());
        return stringArray;
    }

    /**
     * Mirrors getStringArrayResourceByName for strings: an "eng_" name forces English, and an
     * unknown name in the current locale gives null through the catch.
     */
    public static String getStringResourceByName(Context context, String stringName) {
        if(stringName.startsWith("eng_"))
            return getStringResourceByNameLocale(context,stringName.replace("eng_",""), "en");
        String packageName = context.getPackageName();
        int resId;
        try {
            resId = context.getResources().getIdentifier(stringName, "string", packageName);
            return context.getString(resId);
        }catch (Exception ex){
            return null;
        }
    }

    /**
     * Chooses between the two locale paths the same way the array variant does, and it likewise
     * throws for an unknown name.
     */
    public static String getStringResourceByNameLocale(Context context, String strName,String localeId) {

        String result = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            result = getStringByLocalPlus17(context,strName,localeId);
        }
        else {
            result = getStringByLocalBefore17(context,strName,localeId);
        }

        return result;
    }

    /**
     * Uses a configuration context so the string resolves in the requested locale while the
     * caller's own resources stay unchanged.
     */
    private static String getStringByLocalPlus17(Context context,String strName, String locale) {

        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(new Locale(locale));
        Context localizedContext = context.createConfigurationContext(configuration);
        int resId = localizedContext.getResources().getIdentifier(strName, "string", context.getPackageName());
        return localizedContext.getResources().getString(resId);

    }

    /**
     * Works like the array version for older platforms, including setting the process default
     * locale.
     */
    private static String getStringByLocalBefore17(Context context,String strName, String locale) {

        Resources currentResources = context.getResources();
        AssetManager assets = currentResources.getAssets();
        DisplayMetrics metrics = currentResources.getDisplayMetrics();
        Configuration config = new Configuration(currentResources.getConfiguration());
        Locale englishLocale = new Locale(locale);
        Locale.setDefault(englishLocale);
        config.locale = englishLocale;
        Resources englishResources = new Resources(assets, metrics, config);
        int resId = englishResources.getIdentifier(strName, "string", context.getPackageName());
        String string = englishResources.getString(resId);
        new Resources(assets, metrics, currentResources.getConfiguration());
        return string;
    }


    /**
     * Each user has their own directory, named after userId, under the app files directory,
     * holding one file called "data". A newly created file is empty, so the ObjectInputStream
     * constructor fails, and that failure, like any read or cast error, yields an empty list.
     */
    public static ArrayList<NotificationItem> getAllSavedNotificationItems(Context context,String userId) {
        File dirObject = new File(context.getFilesDir(),userId+"_notification");
        if(!dirObject.exists())
            dirObject.mkdir();
        File fileObject = new File(dirObject,"data");

        if(!fileObject.exists()){
            try {
                fileObject.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // This check covers the case where createNewFile failed and left no file to read.
        if(fileObject.exists()){
            //Reading the object from a file
            try (FileInputStream fileInputStream = new FileInputStream(fileObject)) {
                ObjectInputStream objectInputStream = new ObjectInputStream(fileInputStream);
                // The cast is unchecked, so the element type is not verified when the list is
                // read.
                ArrayList<NotificationItem> savedItems = ( ArrayList<NotificationItem>)  objectInputStream.readObject();
                System.out.println("The Object has been read from the file");
                objectInputStream.close();
                return savedItems;
            }
            catch(Exception ex) {

            }
        }
        return new ArrayList<>();
    }

    /**
     * Must use the same directory and file naming as getAllSavedNotificationItems.
     * FileOutputStream truncates the file, so each call replaces the whole stored list.
     */
    public static void saveNotificationItem(Context context,String userId, ArrayList<NotificationItem> notificationItems) {
        File dirObject = new File(context.getFilesDir(),userId+"_notification");
        if(!dirObject.exists())
            dirObject.mkdir();
        File fileObject = new File(dirObject,"data");

        if(!fileObject.exists()){
            try {
                fileObject.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if(fileObject.exists()){
            try {
                ObjectOutputStream objectOutputStream = new ObjectOutputStream(new FileOutputStream(fileObject));
                objectOutputStream.writeObject(notificationItems);
                objectOutputStream.close();
                System.out.println("The Object  was succesfully written to a file");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reparses the text with the caller's patterns, for example "09:30" with "HH:mm" to "hh:mm a"
     * gives "09:30 AM". Only ParseException is caught, where the input is returned unchanged. An
     * invalid pattern throws from the SimpleDateFormat constructor.
     */
    public static String getDate(String date,String inputFormat,String outputFormat) {

        SimpleDateFormat output = new SimpleDateFormat(outputFormat, Locale.US);
        SimpleDateFormat sf = new SimpleDateFormat(inputFormat,Locale.US);
        String formattedTime = "";
        try {
            Date parsedDate = sf.parse(date);
            formattedTime = output.format(parsedDate);
        } catch (ParseException e) {
            e.printStackTrace();
            return date;
        }

        return formattedTime;
    }

    public static void pushFCMTokenToServer(){
        // Fetches the token asynchronously. On failure both the complete listener and the failure
        // listener run, so the error is reported twice.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(
                new OnCompleteListener<String>() {
                    @Override
                    public void onComplete(Task<String> task) {
                        if (task.isSuccessful()) {
                            String token = task.getResult();
                            // The token is sent to the server first and then passed to
                            // subscribeChannel.
                            pushTokenToServer(token);
                            subscribeChannel(token);
                        }else{
                            System.out.println(task.getException().getMessage());
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();
                    }
                });
    }

    private static void subscribeChannel(String token) {

    }

    /**
     * Forwards the token unchanged to EarnpenseApi.pushGCMTokenToServer.
     */
    private static void pushTokenToServer(final String gcmtoken){
        EarnpenseApi.pushGCMTokenToServer(gcmtoken);
    }

    /**
     * Drains the stored cart one item per request: each success saves the shorter array and calls
     * this method again. When the array is empty or unreadable (getCartData returns null), the
     * preferences are cleared, RESULT_OK is set and the activity finishes. Only each item's id and
     * orderQuantity are sent.
     */
    public static void updateCartDataToServer(final Activity activity){
        JSONArray cartData = Util.getCartData(activity);
        if(cartData!=null && cartData.length()>0){
            JSONObject cartObject = cartData.optJSONObject(0);
            EarnpenseApi.addItemToCart(activity,cartObject.optString("id"),cartObject.optString("orderQuantity"), new EarnpenseArrayListener() {
                @Override
                public void onSuccess(JSONArray output) {
                    // The head item is dropped from storage once the server holds it, so the next
                    // pass starts from the following item and a failed one stays stored. The return
                    // value is what gets saved, because removeItem may return a new array.
                    Util.saveCartData(activity,removeItem(cartData,0));
                    updateCartDataToServer(activity);
                }
            });
        }else {
            Util.clearLocalCart(activity);
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    /**
     * Colours the first occurrence of highlightedString and bolds from the "Pickup Code" or
     * "Delivery Code" label up to the end of that occurrence. For "Pickup Code: 1234" with "1234",
     * the colour covers 13..17 and the bold covers 0..17. highlightedString must occur in the text
     * and any label must come before it, or setSpan throws.
     */
    public static SpannableString getSpannableString(String completeString,String highlightedString,int color){

        SpannableString spannableString = new SpannableString(completeString);
        int highlightEnd = completeString.indexOf(highlightedString)+highlightedString.length();
        spannableString.setSpan(new ForegroundColorSpan(color),completeString.indexOf(highlightedString),highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        StyleSpan boldSpan = new StyleSpan(android.graphics.Typeface.BOLD);
        if(completeString.contains("Pickup Code")){
            spannableString.setSpan(boldSpan,completeString.indexOf("Pickup Code"),highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else if(completeString.contains("Delivery Code")){
            spannableString.setSpan(boldSpan,completeString.indexOf("Delivery Code"),highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }else {
            spannableString.setSpan(boldSpan,completeString.indexOf(highlightedString),highlightEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }



        return spannableString;
    }

    public static String getPrice(float price) {

        // The en-IN currency format takes its symbol and digit grouping from that locale's data.
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("en","IN"));
        return format.format(price);
    }

    /**
     * From API 19 it reads LOCATION_MODE, where a missing setting counts as disabled. Older builds
     * treat any non-empty allowed-providers list as enabled.
     */
    public static boolean isLocationEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 19) {
            int locationMode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }

    }

    /**
     * Checks only that the length is exactly 10. Characters are not examined and null throws.
     */
    public static boolean isValidPAN(String pan){
        return pan.length()==10;
    }

    /**
     * Checks only that the length is exactly 11. Null throws.
     */
    public static boolean isValidIFSC(String pan){
        return pan.length()==11;
    }

    /**
     * From API 19 the item is removed in place and the same array is returned. Older builds copy
     * every other element into a new array. Callers must use the returned array, and an
     * out-of-range position leaves the contents unchanged on both paths.
     */
    public static JSONArray removeItem(JSONArray jsonArray , int posToRemove){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            jsonArray.remove(posToRemove); //JSONArray.remove is only available from API 19
            return jsonArray;
        }else {
            JSONArray temp = new JSONArray();
            for(int x=0;x<jsonArray.length();x++){
                if(x!=posToRemove)
                    temp.put(jsonArray.opt(x));
            }
            return temp;
        }
    }

    /**
     * Sorts list in place between lo and hi inclusive, ascending by the orderKey field parsed as a
     * float, and returns the same array. Call it with 0 and length-1. A missing key yields "" from
     * optString, so Float.parseFloat throws NumberFormatException, as it does for any non-numeric
     * value.
     */
    public static JSONArray quickSort(JSONArray list,int lo,int hi, String orderKey)
    {

        if( lo < hi )
        {
            int partitionIndex = partition(list, lo, hi, orderKey);

            // Recursively sort elements of the 2 sub-lists
            quickSort( list, lo, partitionIndex-1, orderKey );
            quickSort( list, partitionIndex+1, hi, orderKey );
        }

        return list;
    }

    /**
     * The pivot starts at i and i keeps tracking it as it moves. The right scan j moves down past
     * values that are not smaller, and the left scan pivotPosition moves up past values that are
     * not larger. Each smaller or larger value found swaps with the pivot. The method returns the
     * pivot's final index. Trace [3,5,1]: 3 swaps with 1 giving [1,5,3] with i=2, then 3 swaps
     * with 5 giving [1,3,5] with i=1, then j meets i and 1 is returned.
     */
    public static int partition(JSONArray list, int i, int j, String orderKey)
    {
        int pivotPosition = i;

        boolean completed= false;
        while(!completed)
        {
            JSONObject leftObject = list.optJSONObject(i);
            JSONObject rightObject = list.optJSONObject(j);
            // move j towards i while element i is not greater than element j
            while (Float.parseFloat(leftObject.optString(orderKey)) <= Float.parseFloat(rightObject.optString(orderKey)) && i != j) {
                j--;
                rightObject = list.optJSONObject(j);
            }

            if (i == j)
                completed = true;
            else {
                // swap element i with element j if element i is greater
                if (Float.parseFloat(leftObject.optString(orderKey)) > Float.parseFloat(rightObject.optString(orderKey))) {
                    try {
                        list.put(i, rightObject);
                        list.put(j, leftObject);
                        // After the swap the pivot sits at j, so i follows it and the left scan
                        // compares against the pivot's new slot.
                        i = j;
                    }catch (JSONException ex){
                        ex.printStackTrace();
                    }
                }

            }
            if(!completed) {
                leftObject = list.optJSONObject(i);
                rightObject = list.optJSONObject(pivotPosition);
                while (Float.parseFloat(leftObject.optString(orderKey)) >= Float.parseFloat(rightObject.optString(orderKey)) && i != pivotPosition) {
                    pivotPosition++;
                    rightObject = list.optJSONObject(pivotPosition);
                }

                if (i == pivotPosition)
                    completed = true;
                else {
                    // compare I with pivot
                    if (Float.parseFloat(leftObject.optString(orderKey)) < Float.parseFloat(rightObject.optString(orderKey))) {
                        try {
                            list.put(i, rightObject);
                            list.put(pivotPosition, leftObject);
                            // The pivot moved to the left scan's position, so i follows it before
                            // the right scan resumes.
                            i = pivotPosition;
                        }catch (JSONException ex){
                            ex.printStackTrace();
                        }
                    }

                }
            }
        }

        return i;

    }


    /**
     * apply() writes to disk asynchronously but updates the in-memory copy at once, so a
     * getCartData call right after sees the new array.
     */
    public static void saveCartData(Context context,JSONArray cartObject){
        SharedPreferences sharedPreferences =  context.getSharedPreferences("cart_pref",Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("cart",cartObject.toString()).apply();
    }

    public static JSONArray getCartData(Context context){
        SharedPreferences sharedPreferences =  context.getSharedPreferences("cart_pref",Context.MODE_PRIVATE);
        // A missing key falls back to "[]", so an empty cart comes back as an empty array. null is
        // returned only when the stored text does not parse.
        String cartData = sharedPreferences.getString("cart","[]");
        try {
            JSONArray jsonArray = new JSONArray(cartData);
            return jsonArray;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static void clearLocalCart(Context context){
        SharedPreferences sharedPreferences =  context.getSharedPreferences("cart_pref",Context.MODE_PRIVATE);
        // clear() removes every key in "cart_pref", not only "cart".
        sharedPreferences.edit().clear().apply();
    }

    /**
     * Maps product fields to cart names, e.g. productName to name, productImages to productImg
     * (kept as an array), durableDays to durability. Missing keys become "" through optString.
     * orderQuantity starts at 1 and cartId starts empty.
     */
    public static JSONObject getItemForCart(JSONObject itemObject){
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("cartId","");
            jsonObject.put("id",itemObject.optString("id"));
            jsonObject.put("storeId",itemObject.optString("storeId"));
            jsonObject.put("name",itemObject.optString("productName"));
            jsonObject.put("category",itemObject.optString("category"));
            jsonObject.put("subCategory",itemObject.optString("subCategory"));
            jsonObject.put("productType",itemObject.optString("productType"));
            // optJSONArray gives null when productImages is missing or not an array, and putting a
            // null value removes the key, so productImg is then absent.
            jsonObject.put("productImg",itemObject.optJSONArray("productImages"));
            jsonObject.put("returnType",itemObject.optString("productReturnType"));
            jsonObject.put("inStock",itemObject.optString("inStock"));
            jsonObject.put("durability",itemObject.optString("durableDays"));
            jsonObject.put("price",itemObject.optString("price"));
            jsonObject.put("weight",itemObject.optString("weight"));
            jsonObject.put("weightUnit",itemObject.optString("weightUnit"));
            jsonObject.put("quantity",itemObject.optString("quantity"));
            jsonObject.put("description",itemObject.optString("description"));
            // Stored as a number while the other fields are strings. updateCartDataToServer reads
            // it with optString, which turns it into "1".
            jsonObject.put("orderQuantity",1);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Indexes the English country_list array. An index past the end gives null, but a negative
     * index throws.
     */
    public static String getSelectedCountry(Context context,int countryId){

        String[] countries = getStringArrayResourceByNameLocale(context,"country_list","en");
        if(countries!=null&& countryId <countries.length)
            return countries[countryId];
        return null;

    }

    public static String getSelectedState(Context context,int stateId,int countryId){

        String selectedCountry = getSelectedCountry(context,countryId);
        if(selectedCountry==null)
            return null;
        // Builds the state array's name from the country name: spaces become underscores and
        // parentheses are dropped, so "Foo Bar (X)" becomes "Foo_Bar_X". If no array has that
        // name, the lookup throws rather than returning null.
        String states[] = getStringArrayResourceByNameLocale(context,selectedCountry.replace(" ","_").replace("(","").replace(")",""),"en");
        if(states!=null) {
            if (stateId >= states.length)
                return null;
            return states[stateId];
        }else {
            return null;
        }

    }

    public static String getSelectedCity(Context context,int cityPos,int stateId,int countryId){

        // Resolves the state first through the country chain, so a null at either level
        // short-circuits to null.
        String selectedState = getSelectedState(context,stateId,countryId);
        if(selectedState==null)
            return  null;
        // Derives the city array's name from the state name with the same underscore and
        // parenthesis rules used for states.
        String cities[] = getStringArrayResourceByNameLocale(context,selectedState.replace(" ","_").replace("(","").replace(")",""),"en");
        if(cities!=null) {
            if (cityPos >= cities.length)
                return null;
            return cities[cityPos];
        }else {
            return null;
        }

    }




}
