/*
 * Builds request URLs for the media server and hands each one to a new URLLoader, together with a
 * Gson type that describes the expected reply. Most loaders describe the reply as a Response
 * envelope around the wanted type and return that inner type, while loadMovie passes Movie.class
 * directly. Apart from its single lazily created instance the class keeps no state, so its loaders
 * can be called in any order. Keyword arguments go through escape before they are placed into
 * query strings, while version, channel, id and ids arguments are inserted as given.
 */
package com.alnolia.anime.data;

import com.google.gson.reflect.TypeToken;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URLEncoder;

public class DataProxy {
    public static final String SERVER_URL = "http://media.service.example/";
    /**
     * Each %s placeholder is filled by String.format in the matching loader, in the order the
     * placeholders appear.
     */
    private static final String QUERY_URL = SERVER_URL + "movies/search?keyword=%s";
    private static final String SUGGESTION_QUERY_URL = SERVER_URL
            + "movies/suggestions?keyword=%s";
    /**
     * Placeholder order is os, then ver, then channel; getUpdateInfo passes its arguments in that
     * order even though its own parameter list starts with version.
     */
    private static final String UPDATE_URL = SERVER_URL
            + "upgrade/check_version?os=%s&ver=%s&channel=%s";
    private static final String MODULE_URL = SERVER_URL
            + "modules/check_version?client=%s&ver=%s&module=%s&channel=%s";
    private static final String SCHEDULES_URL = SERVER_URL + "data/schedules.json";
    private static final String DETAIL_URL = SERVER_URL + "data/details/%s.json";
    private static final String CATEGORY_URL = SERVER_URL + "data/categories.json";
    private static final String FEATURED_URL = SERVER_URL + "data/featured.json";
    public static final String MOVIE_UPDATE_URL = SERVER_URL + "movies/episodes?ids=%s";
    private static final String XINFAN_URL = SERVER_URL + "data/new.json";
    private static final String SUBJECT_DETAIL_URL = SERVER_URL + "data/subjects/%s.json";

    private static DataProxy sInstance = null;

    private DataProxy() {
    }

    /**
     * Synchronized so that two threads making the first call at the same time cannot create two
     * instances.
     */
    public static synchronized DataProxy getInstance() {
        if (sInstance == null) {
            sInstance = new DataProxy();
        }
        return sInstance;
    }

    public SubjectDetail loadSubjectDetail(int id) {
        // The anonymous TypeToken subclass captures the full generic type Response<SubjectDetail>,
        // which a plain class literal cannot express because of type erasure.
        Type type = new TypeToken<Response<SubjectDetail>>() {
        }.getType();
        // The expression id + "" turns the int into text for the %s slot; for example, id 42 gives
        // the path data/subjects/42.json.
        return new URLLoader().loadObject(String.format(SUBJECT_DETAIL_URL, id + ""), type);
    }

    public Featured loadFeatured() {
        Type type = new TypeToken<Response<Featured>>() {
        }.getType();
        return new URLLoader().loadObject(FEATURED_URL, type);
    }

    public Xinfan loadXinfan() {
        Type type = new TypeToken<Response<Xinfan>>() {
        }.getType();
        return new URLLoader().loadObject(XINFAN_URL, type);
    }

    public Schedules loadSchedules() {
        Type type = new TypeToken<Response<Schedules>>() {
        }.getType();
        return new URLLoader().loadObject(SCHEDULES_URL, type);
    }

    public Movie loadMovie(int id) {
        String url = String.format(DETAIL_URL, id + "");
        // Unlike the other loaders, this one passes Movie.class rather than a Response envelope
        // type.
        return new URLLoader().loadObject(url, Movie.class);
    }

    public Category loadCategory() {
        Type type = new TypeToken<Response<Category>>() {
        }.getType();
        return new URLLoader().loadObject(CATEGORY_URL, type);
    }

    public MovieList loadSuggestion(String keyword) {
        Type type = new TypeToken<Response<MovieList>>() {
        }.getType();
        // The keyword is URL-encoded first, so a keyword such as "a b" reaches the query as "a+b".
        return new URLLoader().loadObject(String.format(SUGGESTION_QUERY_URL, escape(keyword)),
                type);
    }

    public MovieList loadSearchResult(String keyword) {
        Type type = new TypeToken<Response<MovieList>>() {
        }.getType();
        return new URLLoader().loadObject(String.format(QUERY_URL, escape(keyword)), type);
    }

    public MoviePaginList getMovies(Filter filter, int pageIndex) {
        // The filter builds the complete page URL itself; this method only wraps that URL in a
        // URLRequest.
        String url = filter.buildUrl(pageIndex);
        URLRequest request = new URLRequest(url, 1);
        URLLoader loader = new URLLoader();
        Type type = new TypeToken<Response<MoviePaginList>>() {
        }.getType();
        return loader.loadObject(request, type);
    }

    public UpdateInfo getUpdateInfo(String version, String os, String channel) {
        URLLoader loader = new URLLoader();
        Type type = new TypeToken<Response<UpdateInfo>>() {
        }.getType();
        return loader.loadObject(String.format(UPDATE_URL, os, version, channel), type);
    }

    public Module getModuleInfo(String client, String ver, String module, String channel) {
        URLLoader loader = new URLLoader();
        Type type = new TypeToken<Response<Module>>() {
        }.getType();
        return loader.loadObject(
                String.format(MODULE_URL, client, ver, module, channel), type);
    }

    public MovieUpdate loadMovieUpdateInfo(String ids) {
        Type type = new TypeToken<Response<MovieUpdate>>() {
        }.getType();
        // The ids value goes into the query as given, without passing through escape.
        return new URLLoader().loadObject(String.format(MOVIE_UPDATE_URL, ids), type);
    }

    public String escape(String str) {
        // On UnsupportedEncodingException the stack trace is printed and the original, unencoded
        // string is returned.
        try {
            str = URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        return str;
    }
}
