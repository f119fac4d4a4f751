/*
 * Shows a remote game recommendation page in a WebView, with a progress bar that stays visible
 * while a page loads. The WebView is found and set up in onActivityCreated, after the layout is
 * inflated. The lifecycle calls pause, resume and destroy the WebView along with the fragment.
 * Links keep loading inside the same WebView, file downloads go to an external app through an
 * ACTION_VIEW intent, and refresh reloads the current page.
 */
package com.alnolia.anime.myanime;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.alnolia.anime.R;
import com.alnolia.anime.base.RefreshableFragment;

public class GameRecommendFragment extends RefreshableFragment {
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initWebView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pausing the WebView with the fragment stops its page activity while the screen is
        // hidden.
        webView.onPause();
    }

    @Override
    public void onResume() {
        setTitle(R.string.menu_game_recommend);
        // webView already exists here, because onActivityCreated runs before onResume.
        webView.onResume();
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Loading is stopped before destroy, so no callback reaches the progress bar after
        // teardown.
        webView.stopLoading();
        webView.destroy();
        super.onDestroyView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        // The views come from getView(), so this only works after onCreateView has returned the
        // inflated layout.
        progressBar = (ProgressBar) this.getView().findViewById(R.id.loading);
        webView = (WebView) this.getView().findViewById(R.id.webView);
        // Both listeners are field initialisers, so they already exist when they are attached
        // here.
        webView.setWebViewClient(webViewClient);
        webView.setDownloadListener(downloadListener);
        webView.loadUrl("http://games.example/mobile/mpg/?advNo=YOUR_ADV_NO");
        webView.getSettings().setJavaScriptEnabled(true);
    }

    private WebViewClient webViewClient = new WebViewClient() {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true after loading the URL in this same view keeps link navigation inside
            // the fragment and out of an external browser.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                String description, String failingUrl) {
            // The bar is hidden on error as well, so a failed load does not leave it showing.
            progressBar.setVisibility(View.GONE);
        }

    };
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadStart(String url, String userAgent,
                String contentDisposition, String mimetype, long contentLength) {
            // The WebView does not save downloads itself; the URL goes to whichever app handles
            // ACTION_VIEW for it.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    };

    @Override
    protected void refresh() {
        // Reloads whatever page the WebView is currently showing, which may not be the start page.
        webView.reload();
    }
}
