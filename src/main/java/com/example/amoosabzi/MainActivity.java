/*
 * Shows a web storefront in a WebView and adds the native pieces the page relies on. These are
 * opening payment redirects in an outside app, answering web permission and location prompts only
 * for the home origin, a system file picker, and popup windows whose product links open in
 * ProductDetailFragment. onCreate configures the view, then StartApplication loads the home page
 * and asks a server for the current app version in the background. The version answer leads either
 * to an update dialog or to a one-time terms check, which compares the first line of a private
 * file with the acceptedTerms marker. The back key walks fragment history before the main page's
 * history.
 */
package com.example.amoosabzi;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity {

    /**
     * Holds this instance so listeners and the inner Application class can show dialogs and
     * request permissions. It is set first in onCreate, before any callback can run.
     */
    public Activity activity;
    private WebView webView;
    /**
     * Marker that writeToFile stores and HaveTerms compares against; only an exact match of the
     * file's first line counts as accepted.
     */
    private final String acceptedTerms = "AcceptedTerms";

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        activity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.web_view);

        webView.getSettings().setJavaScriptEnabled(true);
        // Lets page audio and video start without a tap.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);

        webView.getSettings().setDomStorageEnabled(true);

        webView.getSettings().setGeolocationEnabled(true);

        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);

        // Gives the WebView a directory under the app's database path for geolocation data.
        webView.getSettings().setGeolocationDatabasePath(getApplicationContext().getDatabasePath("Geo-Locations").getAbsolutePath());

        // With multiple windows supported, window.open calls reach onCreateWindow below instead of
        // replacing the page in this view.
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

        webView.getSettings().setSupportMultipleWindows(true);

        // Both overloads are overridden because older WebView versions call the String form and
        // newer ones call the WebResourceRequest form, so the same prefix check appears in each.
        // Returning true stops the WebView from loading the URL after the intent is sent, and
        // returning false lets it load in place.
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Bank payment pages are opened outside the app
                if (url.startsWith("https://payment.vendor.example/Payment/RedirectToBank/")) {
                    Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                return false;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if(url.startsWith("https://payment.vendor.example/Payment/RedirectToBank/")) {
                    Intent intent= new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient(){

            @Override
            public void onPermissionRequest(PermissionRequest request) {

                // Every requested resource is granted to the home origin, and any other origin is
                // denied outright; the answer is posted to the UI thread.
                runOnUiThread(() -> {
                    if (isAppOrigin(request.getOrigin()))
                        request.grant(request.getResources());
                    else
                        request.deny();
                });
            }
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // The child WebView is added inside the calling view and handed back through the
                // transport in the message. sendToTarget then lets the WebView load the popup into
                // it. The child is built with default settings, because none of the settings above
                // are copied to it.
                WebView newWebView = new WebView(view.getContext());
                view.addView(newWebView);
                WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
                transport.setWebView(newWebView);
                resultMsg.sendToTarget();

                newWebView.setWebViewClient(new WebViewClient(){
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Only product links are caught. The URL is stored as the "url" extra on
                        // this activity's intent, and a new ProductDetailFragment replaces the
                        // frame's content on the back stack; other links load inside the child
                        // view.
                        if (url.startsWith("https://m.vendor.example/products/")) {
                            getIntent().putExtra("url", url);
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            // The tag uses the back-stack count before this commit, so the first
                            // fragment is "fragment-tag-0" and the second "fragment-tag-1".
                            // onBackPressed rebuilds the top tag as count minus one, so a count of
                            // 2 gives "fragment-tag-1".
                            String fragmentTag = "fragment-tag-" + fragmentManager.getBackStackEntryCount();
                            fragmentManager.beginTransaction()
                                    .replace(R.id.web_view_frame, new ProductDetailFragment(), fragmentTag)
                                    .addToBackStack("fragment-" + fragmentManager.getBackStackEntryCount())
                                    .commit();
                            return true;
                        }
                        return false;
                    }
                });
                // Returning true tells the WebView that a window was created and handed over.
                return true;
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Asks for any content type and allows several picks; request code 12 links the
                // result to onActivityResult.
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(i, "Choose files"), 12);
                // Each chooser call replaces the stored callback, so only the latest page request
                // gets the picked URIs.
                fileCallback = filePathCallback;
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Any origin other than the home site, including a null one, gets location refused
                // without the choice being retained.
                if (origin == null || !isAppOrigin(Uri.parse(origin))) {
                    callback.invoke(origin, false, false);
                    return;
                }
                boolean hasPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                if (!hasPermission){
                    // Location is allowed for the page even while the system permission request is
                    // still pending. Passing retain false in both branches means the prompt comes
                    // back on the next request.
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 10);
                    callback.invoke(origin, true, false);
                } else {
                    callback.invoke(origin, true, false);
                }
                // Runs for every home-origin prompt, with or without permission, and opens the
                // system location settings when the GPS provider is off.
                LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
                if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    Intent myIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(myIntent);
                }
            }
        });

        StartApplication();
    }
    /**
     * Written by onShowFileChooser and answered in onActivityResult.
     */
    private ValueCallback<Uri[]> fileCallback;

    /**
     * getPort returns -1 when the URI has no explicit port. An https origin for the home host with
     * no port or port 443 passes, while an http scheme or port 8443 fails. Scheme and host are
     * compared case-insensitively.
     */
    private boolean isAppOrigin(Uri origin) {
        Uri home = Uri.parse("https://m.vendor.example");
        return origin != null
                && home.getScheme().equalsIgnoreCase(origin.getScheme())
                && home.getHost().equalsIgnoreCase(origin.getHost())
                && (origin.getPort() == -1 || origin.getPort() == 443);
    }

    private void LoadWebView() {
        webView.loadUrl("https://m.vendor.example");
    }
    /**
     * The home page starts loading before the version request, so the site shows while the check
     * runs. Because enqueue is asynchronous, network errors come back through onFailure rather
     * than this catch, which only sees exceptions thrown while the calls are set up.
     */
    private void StartApplication() {
        Application application = new Application();
        try {
            LoadWebView();

            application.GetVersion();
        } catch (Exception e) {
            finish();
            System.exit(0);
        }
    }

    /**
     * Inner class, so its callbacks can reach activity, the file helpers and StartApplication.
     * Each StartApplication call builds a new instance and therefore a new OkHttpClient.
     */
    class Application {
        final OkHttpClient client = new OkHttpClient();

        public void GetVersion() {
            Request request = new Request.Builder()
                    .url("https://shop.vendor.example/api/v1/BaseInfo/ApplicationVersion/com.vendor.shop")
                    .build();

            // OkHttp runs these callbacks on a background thread, so every dialog below is posted
            // with runOnUiThread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    activity.runOnUiThread(()->{
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                        alertDialog.setTitle("خطا");
                        alertDialog.setMessage("ارتباط با سرور برقرار نشد\nلطفا اتصال اینترنت خود را بررسی نمایید");
                        // The dialog cannot be cancelled, so the retry button is the only way on.
                        // It reruns StartApplication, which reloads the home page and requests the
                        // version again.
                        alertDialog.setPositiveButton("بارگذاری مجدد", (dialogInterface, i) -> StartApplication());
                        AlertDialog alert = alertDialog.create();
                        alert.setCancelable(false);
                        alert.show();
                    });
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // The whole response body is read as a string before parsing.
                    String jsonInput = response.body().string();
                    Gson gson = new GsonBuilder().create();
                    ServerResponse<ApplicationVersion> version;
                    try {
                        version = gson.fromJson(jsonInput, new TypeToken<ServerResponse<ApplicationVersion>>() {
                        }.getType());
                    } catch (JsonParseException e) {
                        version = null;
                    }
                    // When the server reports no success, or its body is empty or not JSON, no
                    // version, update or terms dialog appears.
                    if (version != null && version.isSuccessful) {
                        try {
                            CheckVersion(version.data);
                        } catch (PackageManager.NameNotFoundException e) {
                            // A lookup failure for this app's own package is rethrown unchecked on
                            // OkHttp's background thread.
                            throw new RuntimeException(e);
                        }
                    }
                }
            });
        }

        private void CheckVersion(ApplicationVersion data) throws PackageManager.NameNotFoundException {
            // Compares integer version codes: with a current code of 5 and a server code of 6 the
            // update dialog appears, while a current code of 6 or 7 goes on to the terms check.
            int current = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode;
            if (current >= data.versionCode)
                CheckTerms();
            else
                UpdateApplication(data.isForce, data.downloadLink);
        }

        private void CheckTerms() {
            // The terms dialog appears only when the stored first line does not match the marker,
            // including when the file is missing and readFromFile returns "".
            if (!HaveTerms())
                AcceptTerms();
        }

        private boolean HaveTerms() {
            String accepted = readFromFile(getApplicationContext());
            return accepted.equals(acceptedTerms);
        }

        private void UpdateApplication(boolean isForce, String url) {
            activity.runOnUiThread(() -> {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle("بروز رسانی");
                alertDialog.setMessage("نسخه جدیدی ار نرم افزار وجود دارد. \nلطفا نرم افزار خود را بروز رسانی کنید");
                alertDialog.setPositiveButton("بروز رسانی", (dialogInterface, i) -> {
                    // The update button opens the download link, then finishes the activity and
                    // ends the process.
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url));
                    finish();
                    startActivity(intent);
                    System.exit(0);
                });
                // A forced update gets no cancel button, and since the dialog cannot be cancelled,
                // updating is the only choice. Declining an optional update still leads on to the
                // terms check.
                if (!isForce)
                    alertDialog.setNegativeButton("انصراف", (dialogInterface, i) -> CheckTerms());
                AlertDialog alert = alertDialog.create();
                alert.setCancelable(false);
                alert.show();
            });
        }

        private void AcceptTerms() {
            activity.runOnUiThread(() -> {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                alertDialog.setTitle("قوانین و مقررات");
                alertDialog.setMessage("" +
                        "تمام اصول و مقررات مطابق با قوانین جمهوری اسلامی هست " +
                        "همچنین سعی شده تمام قوانین تجارت الکترونیک و حمایت از حقوق مصرف کننده را رعایت کنیم" +
                        "\n\n" +
                        "البته متناسب با شرایط آینده امکان تغییر قوانین وجود دارد" +
                        "\n\n" +
                        "ثبت سفارش" +
                        "\n" +
                        "از آنجایی که فروشگاه عمو رضایت مندی مشتریانش اهمیت دارد لطفا زمان ثبت سفارش " +
                        "،اطلاعات کاربری خود را کامل وصحيح انجام بدید تا سفارش تان طبق خواسته ی شما" +
                        "\n\n" +
                        "بدست تان برسد و از خریدتان لذت ببرید" +
                        "\n\n" +
                        "در صورت انتخاب اقلام مدنظر در سبد خرید حتما سفارشتان را ثبت کنید ، زیرا ممکن است اقلام منتخب شما توسط مشتریان دیگر ثبت و خریده شوند و موجودی کالا تمام شود." +
                        "\n\n" +
                        "این بدان منظور است که اقلام انتخابی توسط شما در سبد خریدی که ثبت نشده یرای شما رزرو نمیشوند تنها زمانی کالا به اسم شما رزرو میشود که آن سفارش را ثبت کرده باشید" +
                        "\n\n" +
                        "حداقل سبد خرید جهت ثبت سفارش مبلغ 150 هزار تومان می باشد" +
                        "\n\n" +
                        "هزینه ارسال برای سفارشات کمتر از 300 هزار تومان مبلغ 16000 تومان و برای سفارشات بالای 300 هزارتومان هزینه ارسال رایگان می باشد" +
                        "\n\n" +
                        "پرداخت" +
                        "\n" +
                        "برای پرداخت سفارش دو راه وجود دارد" +
                        "\n\n" +
                        "1)شارژ کیف پول تان به صورت اینترنتی در هنگام ثبت سفارش یا تا زمانی که وضعیت سفارش تان در انتظار ارسال است" +
                        "\n\n" +
                        "2)پرداخت حضوری با دستگاه کارتخوان به هنگام تحویل سفارش." +
                        "\n\n" +
                        "محدوده سرویس دهی" +
                        "\n" +
                        "درحال حاظر سرویس دهی در شهر اصفهان میباشد. محدوده مشخص شده را ميتوانید در صفحه اصلي وب سايت مشاهده كنيد");
                // The dialog cannot be cancelled, so accepting is the only way to close it.
                // Accepting writes the marker, and on a later launch HaveTerms reads it back and
                // skips the dialog.
                alertDialog.setPositiveButton("می پذیرم", (dialogInterface, i) -> writeToFile(getApplicationContext()));
                AlertDialog alert = alertDialog.create();
                alert.setCancelable(false);
                alert.show();
            });
        }
    }

    private void writeToFile(Context context) {
        try {
            // MODE_PRIVATE replaces any earlier contents. The marker is written without a newline,
            // so readLine returns it whole. A failed write is only logged, and the dialog then
            // returns on the next launch.
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("config.txt", Context.MODE_PRIVATE));
            outputStreamWriter.write(acceptedTerms);
            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e);
        }
    }
    /**
     * Returns only the first line. The result is "" when the file is missing, empty or cannot be
     * read.
     */
    private String readFromFile(Context context) {
        String ret = "";
        try {
            InputStream inputStream = context.openFileInput("config.txt");
            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = bufferedReader.readLine();
                // Closing the underlying stream releases the file after the single line is read.
                inputStream.close();
                if (receiveString != null)
                    ret = receiveString;
            }
        }
        catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e);
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e);
        }
        return ret;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 12) {
            Uri[] results = null;
            // With no action on the result intent, several picked items are in the clip data and
            // a single one is in getData(). ACTION_SEND_MULTIPLE carries a list in EXTRA_STREAM.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    String action = data.getAction();
                    if (action == null) {
                        ClipData clipData = data.getClipData();
                        if (clipData != null) {
                            // Each clip item's URI is copied in order, so three picked files give
                            // an array of three.
                            results = new Uri[clipData.getItemCount()];
                            for (int i = 0; i < clipData.getItemCount(); i++)
                                results[i] = clipData.getItemAt(i).getUri();
                        } else
                            results = new Uri[]{data.getData()};
                    } else if (action.equals(Intent.ACTION_SEND_MULTIPLE)) {
                        results = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toArray(new Uri[0]);
                    }
                }
                // Without usable data, results stays null and answers the page as a cancel would.
                fileCallback.onReceiveValue(results);
            } else {
                fileCallback.onReceiveValue(null);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Fragments come first. The top fragment's own WebView history is walked back, and only
        // when it has none is the fragment removed. The cast holds because onCreateWindow pushes
        // only ProductDetailFragment entries with these tags.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            String fragmentTag = "fragment-tag-" + (getSupportFragmentManager().getBackStackEntryCount()-1);
            ProductDetailFragment fragment = (ProductDetailFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (fragment.webView.canGoBack())
                fragment.webView.goBack();
            else {
                FragmentManager fragmentManager = getSupportFragmentManager();
                // Removes the fragment and then pops its back-stack entry, which lowers the count
                // so the next back press finds the tag below it.
                fragmentManager.beginTransaction().remove(fragment).commit();
                fragmentManager.popBackStack();
            }
        } else {
            // With no fragments left, back moves through the main page's history and only leaves
            // the activity when that history is empty.
            if (webView.canGoBack())
                webView.goBack();
            else
                super.onBackPressed();
        }
    }
}
