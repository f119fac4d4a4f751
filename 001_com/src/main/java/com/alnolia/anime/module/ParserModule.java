package com.alnolia.anime.module;

import com.alnolia.anime.app.KankanApplication;
import com.alnolia.anime.parser.IParser;
import com.alnolia.anime.parser.Parser;
import com.alnolia.anime.support.AppUtils;

/**
 * The video page parser. It is built into the app (002_parser), so every parser comes from the
 * same code and its version goes with the app's.
 */
public final class ParserModule {

	public static final String NAME = "parser";

	private ParserModule() {
	}

	/**
	 * A new parser; each caller keeps its own, since a parser holds the page it was given.
	 */
	public static IParser createParser() {
		// A fresh instance on every call. No parser is shared between callers.
		return new Parser();
	}

	/**
	 * Drops a module loaded at run time. The built-in parser is the only one ever loaded, so
	 * there is no module file to delete.
	 */
	public static void deleteLoadedModule() {
	}

	public static String getInstalledVersion() {
		// The same value as the app's version name, so the server is asked about the parser by app
		// version.
		return AppUtils.getVersionName(KankanApplication.instance);
	}
}
