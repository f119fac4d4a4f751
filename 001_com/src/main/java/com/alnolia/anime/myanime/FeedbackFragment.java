/*
 * Collects free-text feedback and an optional qq value, then posts them as a URL-encoded form to a
 * remote endpoint. The menu's submit item calls submitFeedback, which checks the text, builds the
 * body and runs a SubmitTask off the UI thread. The task's result comes back on the UI thread,
 * which then clears the form or shows a failure toast. The submitTask field is shared by
 * submitFeedback and onDestroy, which cancels the task, and lengthWatcher caps the content field
 * as the user types.
 */
package com.alnolia.anime.myanime;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alnolia.logging.Logger;
import com.alnolia.anime.R;
import com.alnolia.anime.base.BaseFragment;
import com.alnolia.anime.support.AppUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FeedbackFragment extends BaseFragment {
	private static final Logger LOG = Logger.getLogger(FeedbackFragment.class);

	private EditText contentInput;
	private EditText qqInput;
	private MenuItem submitItem;

	private SubmitTask submitTask;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Item id 16 must match the case in onOptionsItemSelected; that case is the only link
		// between the menu entry and submitFeedback.
		this.submitItem = menu.add(Menu.NONE, 16, 16, R.string.feedback_submit);
		this.submitItem.setIcon(R.drawable.feedback_submit).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case 16: {
			submitFeedback();
		}
			break;
		default:
			// Any other item, such as home or up, falls through to the base fragment, and its
			// answer decides whether the event counts as handled.
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View content = inflater.inflate(R.layout.fragment_feedback, container,
				false);
		bindViews(content);
		return content;
	}

	@Override
	public void onResume() {
		super.onResume();
		this.setTitle(R.string.menu_feedback);
		this.contentInput.requestFocus();
	}

	@Override
	public void onPause() {
		super.onPause();
		InputMethodManager imm = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in the window gives the token needed to hide the soft keyboard; the qq field is
		// used here.
		imm.hideSoftInputFromWindow(this.qqInput.getApplicationWindowToken(), 0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (this.submitTask != null) {
			// Cancelling with interrupt allowed stops a pending send, and clearing the field drops
			// the reference to the task.
			this.submitTask.cancel(true);
			this.submitTask = null;
		}
	}

	private void bindViews(View content) {
		this.contentInput = (EditText) content
				.findViewById(R.id.feedback_content);
		this.qqInput = (EditText) content.findViewById(R.id.feedback_qqnum);
		// The watcher is attached only to the content field; the qq field has no length cap.
		this.contentInput.addTextChangedListener(this.lengthWatcher);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void submitFeedback() {
		// A new send starts only if there is no task yet or the previous one has FINISHED, so
		// repeated taps while a post is pending or running are ignored.
		if (!(this.submitTask != null && this.submitTask.getStatus() != AsyncTask.Status.FINISHED)) {
			final String content = this.contentInput.getText().toString()
					.trim();
			final String qq = this.qqInput.getText().toString().trim();

			// Content that is empty after trimming triggers only a short toast, and nothing is
			// sent.
			if (TextUtils.isEmpty(content)) {
				showToast("您还没有填写反馈内容", Toast.LENGTH_SHORT);
			} else {
				StringBuilder sb = new StringBuilder();
				// The body is a form string; for example, with version 1.2, release 4.4 and model
				// X, it ends in useragent=1.2|4.4|X. Only qq and content pass through encodeParam.
				sb.append("type=2").append("&qq=").append(encodeParam(qq))
						.append("&content=").append(encodeParam(content))
						.append("&ext4=anime_app").append("&useragent=")
						.append(AppUtils.getVersionName(getActivity()))
						.append("|").append(Build.VERSION.RELEASE).append("|")
						.append(Build.MODEL);
				String args = sb.toString();
				LOG.debug("feedback data:={}", args);
				this.submitTask = new SubmitTask();
				// From Honeycomb on, plain execute runs tasks one after another, so the thread
				// pool executor is named to run this send in parallel with other tasks.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					this.submitTask.execute(args);
				} else {
					this.submitTask.executeOnExecutor(
							AsyncTask.THREAD_POOL_EXECUTOR, args);
				}
			}
		}
	}

	// form values must be url-encoded so that '&', '=' or '+' in user text survive
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If encoding fails, the raw text is sent unencoded.
			return value;
		}
	}

	/**
	 * Runs the HTTP post on a worker thread and reports an Integer code on the UI thread:
	 * RESULT_SUCCESS, or RESULT_FAILED for any IOException.
	 */
	private class SubmitTask extends AsyncTask<String, Void, Integer> {
		public final int RESULT_FAILED = 1;
		public final int RESULT_SUCCESS = 2;

		public int result = -1;

		@Override
		protected Integer doInBackground(String... params) {
			return send(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			onSendResult(result);
		}

		protected Integer send(String... params) {
			// Failures to open the connection, failures to write, and non-200 replies all arrive
			// here as IOException, so each of them maps to RESULT_FAILED.
			try {
				String content = params[0];
				writeContent(content);
				result = RESULT_SUCCESS;
			} catch (IOException e) {
				LOG.warn("send failed. err={}", e.toString());
				result = RESULT_FAILED;
			}
			return result;
		}

		private HttpURLConnection openConnection() throws IOException {
			LOG.debug("open connection.");
			HttpURLConnection connection = null;
			try {
				URL url = new URL("http://app.example/help/save.php");
				connection = (HttpURLConnection) url.openConnection();
				connection.setDoInput(true);
				connection.setDoOutput(true);
				connection.setUseCaches(false);
				// A connect that takes more than 5 seconds, or a read that takes more than 6,
				// fails with an IOException and so counts as a failed send.
				connection.setConnectTimeout(5000);
				connection.setReadTimeout(6000);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Accept-Encoding", "gzip,deflate");
			} catch (IOException e) {
				LOG.warn("open connection failed. err={}", e.toString());
				// If setup fails after the connection object exists, it is disconnected before the
				// error is rethrown, so the caller never receives a half-configured connection.
				if (connection != null) {
					connection.disconnect();
				}
				throw e;
			}
			return connection;
		}

		private void writeContent(String content) throws IOException {
			LOG.debug("send feedback. content={}", content);
			HttpURLConnection connection = openConnection();
			OutputStream out = null;
			try {
				out = connection.getOutputStream();
				out.write(content.getBytes());
				out.flush();
				out.close();

				// Reading the response code is what sends the request and waits for the server's
				// reply.
				int statusCode = connection.getResponseCode();
				LOG.debug("response.status={}", statusCode);
				// Any status other than 200 is turned into an exception, so send reports a failure
				// even when the network part worked.
				if (statusCode != HttpURLConnection.HTTP_OK) {
					throw new IOException("feedback not saved. status=" + statusCode);
				}
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException ignore) {
					}
				}
				// The connection is released on every path, whether the send succeeded or threw.
				connection.disconnect();
			}
		}

		protected void onSendResult(Integer result) {
			if (!isCancelled()) {
				// On success both fields are cleared and focus returns to the content box, ready
				// for a new entry; any other code shows the failure toast.
				if (result == RESULT_SUCCESS) {
					contentInput.setText("");
					qqInput.setText("");
					contentInput.requestFocus();
					showToast(R.string.feedback_sucess, Toast.LENGTH_SHORT);
				} else {
					showToast(R.string.feedback_fail, Toast.LENGTH_SHORT);
				}
			}
		}
	}

	// limits the feedback text to 500 characters
	private final TextWatcher lengthWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			// Setting the truncated text fires this callback again, but the text is then exactly
			// 500 characters, so the callback does not repeat. For example, pasting 520 characters
			// keeps the first 500.
			if (text.length() > 500) {
				contentInput.setText(text.substring(0, 500));
				// The cursor goes to the end of the kept text; otherwise it would jump back to the
				// start after setText.
				contentInput.setSelection(500);
			}
		}
	};

}
