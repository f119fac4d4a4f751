/*
 * Sends usage reports in the background. report() queues params when the network is connected and
 * wakes the worker, which takes them one at a time and sends each as an HTTP GET whose query is
 * the params' string form. start() creates the instance and its thread; stop() sets the stopped
 * flag, wakes the worker and drops queued reports. Callers and the worker share the queue, and the
 * waiting flag, guarded by the Reporter lock, tells report() whether a notify is needed.
 */
package com.alnolia.anime.stat;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import com.alnolia.logging.Logger;
import com.alnolia.anime.support.NetworkStateManager;

public class Reporter {

	private static final Logger LOG = Logger.getLogger(Reporter.class);

	private static Reporter instance = null;

	public static void start() {
		instance = new Reporter();
		instance.startThread();
	}

	/**
	 * Throws NullPointerException if start() was never called. Setting the flag wakes a waiting
	 * worker, which then ends.
	 */
	public static void stop() {
		instance.markStopped();
		instance.clearPending();
		instance = null;
	}

	public static Reporter getInstance() {
		return instance;
	}

	private ReportThread thread;

	/**
	 * True only while the worker is inside its locked wait section; report() notifies only then.
	 */
	private boolean waiting = false;

	/**
	 * Written from stop() under the lock; the worker rechecks it under the lock before it waits.
	 */
	boolean stopped = false;

	private final HttpParams httpParams = new BasicHttpParams();

	/**
	 * Holds at most five reports; when it is full, offer() returns false and the report is
	 * dropped.
	 */
	private LinkedBlockingDeque<ReportParams> pendingReports = new LinkedBlockingDeque<ReportParams>(
			5);

	private class ReportThread extends Thread {
		@Override
		public void run() {
			while (!stopped) {
				if (pendingReports.size() > 0) {
					ReportParams params = pendingReports.poll();
					if (params != null) {
						doReport(params);
					}
				} else {
					synchronized (Reporter.this) {
						waiting = true;
						try {
							// A report queued, or a stop, since the checks above needs no notify.
							if (!stopped && pendingReports.isEmpty()) {
								Reporter.this.wait();
							}
						} catch (InterruptedException e) {
							e.printStackTrace();
							thread.interrupt();
							thread = new ReportThread();
							thread.start();
						}
						waiting = false;
					}
				}
			}
		}
	}

	private Reporter() {
		// Connection and socket-read timeouts of 10 seconds each, applied to every request.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 10000);
	}

	public void report(ReportParams params) {
		if (NetworkStateManager.getInstance().isNetworkConnected()) {
			pendingReports.offer(params);
			synchronized (Reporter.this) {
				if (waiting) {
					Reporter.this.notifyAll();
				}
			}
		}
	}

	private void startThread() {
		thread = new ReportThread();
		thread.start();
	}

	private synchronized void markStopped() {
		stopped = true;
		notifyAll();
	}

	private void clearPending() {
		pendingReports.clear();
	}

	private void doReport(ReportParams params) {
		LOG.debug("do report. request: [{}]", params);
		DefaultHttpClient httpclient = new DefaultHttpClient();
		HttpGet get = new HttpGet("http://androidphone.stat.example/?"
				+ params);
		get.setParams(httpParams);
		HttpResponse response;
		try {
			response = httpclient.execute(get);
			int statusCode = response.getStatusLine().getStatusCode();
			// Only a 304 status is logged as success; any other status or an I/O error is logged
			// as a warning and the report is not retried.
			if (statusCode == HttpStatus.SC_NOT_MODIFIED) {
				LOG.debug("report success.");
			} else {
				LOG.warn("report failed. status={}", response.getStatusLine());
			}
		} catch (ClientProtocolException e) {
			LOG.warn("report failed. msg={}", e.getMessage());
		} catch (IOException e) {
			LOG.warn("report failed. msg={}", e.getMessage());
		} finally {
			// A new client is made for each report, and its connection manager is shut down
			// afterwards to release its connections.
			httpclient.getConnectionManager().shutdown();
		}
	}

}
