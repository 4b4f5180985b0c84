/*
 * Reads a banner's cover, title, subtitle and url from a JSON object. Each one uses an
 * empty-string default when its key is absent.
 */
package gr.lorlalin.magazine.model;

import org.json.JSONObject;

/**
 * A class that represents an advertisement banner, with a cover image, a title,
 * a subtitle and a URL.
 */
public class Banner
{
    private final String cover;
    private final String title;
    private final String subtitle;
    private final String url;

    public Banner(JSONObject json)
    {
        cover = json.optString(JSON_KEY_COVER, "");
        title = json.optString(JSON_KEY_TITLE, "");
        subtitle = json.optString(JSON_KEY_SUBTITLE, "");
        url = json.optString(JSON_KEY_URL, "");
    }

    public String getCover()
    {
        return cover;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * The cover string doubles as the banner's name, so two banners with the same cover get the
     * same name.
     */
    public String getName()
    {
        return cover;
    }

    // JSON KEYS
    private static final String JSON_KEY_COVER = "cover";
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_SUBTITLE = "subtitle";
    private static final String JSON_KEY_URL = "url";
}
