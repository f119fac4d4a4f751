package com.alnolia.anime.app;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.alnolia.logging.Logger;
import com.alnolia.anime.data.URLLoader;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Singleton that looks up the region with two chained HTTP requests and keeps the result in
 * outsideChina.
 */
public class CountryDetector {
  private static final Logger LOG = Logger
      .getLogger(CountryDetector.class);
  private static CountryDetector instance = new CountryDetector();
  private IpLookupTask lookupTask;
  private boolean outsideChina = false;

  public static CountryDetector getInstance() {
    return instance;
  }

  public void release() {
    cancelLookup();
    // Clears the singleton, so getInstance returns null after release.
    instance = null;
  }

  public void detectCountry() {
    String testUrl = "http://geo.js.region.example/country/ip.js";
    startLookup(testUrl);
  }

  @TargetApi(Build.VERSION_CODES.HONEYCOMB)
  private void startLookup(String url) {
    // Only one lookup is in flight at a time; starting a new one cancels the previous one.
    cancelLookup();
    lookupTask = new IpLookupTask();
    // Before Honeycomb execute already runs tasks in parallel; later versions run them serially
    // unless given the thread pool.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      lookupTask.execute(url);
    } else {
      lookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }
  }

  public boolean isOutsideChina() {
    return outsideChina;
  }

  private void cancelLookup() {
    if (lookupTask != null) {
      lookupTask.cancel(true);
      lookupTask = null;
    }
  }

  class IpLookupTask extends AsyncTask<String, Void, String> {
    /**
     * Remembered in doInBackground so that onPostExecute knows which of the two lookups answered.
     */
    private String url;

    @Override
    protected String doInBackground(String... urls) {
      return fetchUrl(urls);
    }

    @Override
    protected void onPostExecute(String result) {
      handleResponse(result);
    }

    protected String fetchUrl(String... urls) {
      url = urls[0];
      return new URLLoader().load(url);
    }

    protected void handleResponse(String result) {
      // A cancelled task's result is dropped, so a superseded lookup cannot change outsideChina.
      if (!isCancelled()) {
        LOG.debug("load ip info completed. url={}", url);
        if (!TextUtils.isEmpty(result)) {
          if (url.equals("http://geo.js.region.example/country/ip.js")) {
            // Falls back to the second lookup when the first one does not report the expected area.
            Pattern testResultPattern = Pattern
                .compile("^\\s*var\\s*kkarea\\s*=\\s*1\\s*;\\s*$");
            Matcher m = testResultPattern.matcher(result);
            // A matching first response ends the lookup with outsideChina unchanged.
            if (m.find()) {
              return;
            } else {
              startLookup("http://ip.region.example/tbl/get_status_xml.php");
            }
          } else if (url.equals("http://ip.region.example/tbl/get_status_xml.php")) {
            if (!result.toLowerCase(Locale.US).contains("value=\"cn\"")) {
              // The flag is set when the response lacks value="cn"; an empty result leaves it
              // unchanged.
              outsideChina = true;
            }
          }
        }
      }
    }
  }
}
