package com.alnolia.anime.data;

/**
 * A category page query: the channel's page link plus page, type, year and order as query
 * parameters, e.g. ".../movies/channel/hot?page=2&type=serial&year=2014&order=hot".
 */
public class Filter {
    private String type;
    private String year;
    private String order;
    private String template;

    public Filter(String type, String year, String order) {
        this.type = type;
        this.year = year;
        this.order = order;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setYear(String year) {
        this.year = year;
    }

    public void setOrder(String order) {
        this.order = order;
    }

    /**
     * The channel's page link, already formatted with the channel name.
     */
    public void setTemplate(String template) {
        this.template = template;
    }

    public String buildUrl(int pageIndex) {
        // template must be set first. Its query is extended with "&" when it has one:
        // ".../hot?x=1" at page 2 gives ".../hot?x=1&page=2&type=...".
        return template + (template.contains("?") ? "&" : "?") + "page=" + pageIndex
                + "&type=" + encode(type) + "&year=" + encode(year) + "&order=" + encode(order);
    }

    private static String encode(String value) {
        // A null value gives an empty parameter ("type="), not the text "null".
        return value == null ? "" : DataProxy.getInstance().escape(value);
    }
}
