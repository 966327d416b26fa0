/*
 * Builds a WebView in code, without any layout, and loads the URL from the hosting activity's
 * intent each time the view is created. The public webView field is how the activity and the tests
 * reach the page's current URL and its back history.
 */
package com.example.amoosabzi;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Shows the product page that MainActivity put on its intent under "url". Links stay in this
 * fragment's WebView, so that onBackPressed can walk its history.
 */
public class ProductDetailFragment extends Fragment {

    public WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps every link load inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        // The extra is read when the view is created, so a recreated view loads whatever "url" the
        // intent holds at that moment.
        webView.loadUrl(requireActivity().getIntent().getStringExtra("url"));
        return webView;
    }
}
