package com.alnolia.anime.player;

import android.os.AsyncTask;

import com.alnolia.logging.Logger;
import com.alnolia.anime.module.ParserModule;
import com.alnolia.anime.parser.IParser;
import com.alnolia.anime.parser.ParseException;

/**
 * Parses one episode page off the UI thread. The listener gets the initialised parser, or null
 * with the error message, together with the param given to the constructor.
 */
public class PageParseTask extends AsyncTask<String, Void, IParser> {

	private static final Logger log = Logger.getLogger(PageParseTask.class);

	private final Object param;
	private ParseListener listener;
	private String errorMsg;

	public PageParseTask(Object param) {
		this.param = param;
	}

	public void setParseListener(ParseListener listener) {
		// Set this before execute, or onParseStart is missed, since onPreExecute runs at execute.
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		if (listener != null) {
			listener.onParseStart();
		}
	}

	@Override
	protected IParser doInBackground(String... urls) {
		IParser parser = ParserModule.createParser();
		try {
			// Only the first URL is used. Executing with no argument throws
			// ArrayIndexOutOfBoundsException.
			parser.init(urls[0]);
			return parser;
		} catch (ParseException e) {
			log.warn("parse failed. url={} error={}", urls[0], e.getMessage());
			// Written in the background and read in onPostExecute, which AsyncTask runs after
			// doInBackground returns.
			errorMsg = e.getMessage();
			return null;
		}
	}

	@Override
	protected void onPostExecute(IParser parser) {
		if (listener != null) {
			// errorMsg is null on success. A cancelled task skips onPostExecute, so the listener
			// hears nothing.
			listener.onParseComplete(parser, param, errorMsg);
		}
	}

	public interface ParseListener {
		void onParseStart();

		void onParseComplete(IParser parser, Object param, String errorMsg);
	}
}
