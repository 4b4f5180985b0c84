/*
 * Reads one article entry from JSON, giving missing strings an empty default and a missing page a
 * default of 0. It keeps a reference to the Issue it belongs to. isValid accepts it only when the
 * title has non-whitespace text. getName builds an identifier from the issue's name and the page.
 */
package gr.lorlalin.magazine.model;

import org.json.JSONObject;

/**
 * A class representing an article of an Issue, with its title, subtitle, image,
 * page number and URL.
 */
public class Highlight
{
    private final Issue issue;
    private final String title;
    private final String subtitle;
    private final String image;
    private final int page;
    private final String url;

    public Highlight(Issue issue, JSONObject json)
    {
        this.issue = issue;
        title = json.optString(JSON_KEY_TITLE, "");
        subtitle = json.optString(JSON_KEY_SUBTITLE, "");
        image = json.optString(JSON_KEY_IMAGE, "");
        page = json.optInt(JSON_KEY_PAGE, 0);
        url = json.optString(JSON_KEY_URL, "");
    }

    public boolean isValid()
    {
        // An empty title, such as one from a missing key, or a title of only spaces makes the
        // highlight invalid.
        return title != null && title.trim().length() > 0;
    }

    // Name built from the issue name and the page number
    public String getName()
    {
        // For issue name "abc" and page 12 this returns "abc_12". A missing page gives "abc_0", so
        // two pageless highlights of one issue share a name.
        return issue.getName() + "_" + page;
    }

    public Issue getIssue()
    {
        return issue;
    }

    public String getTitle()
    {
        return title;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public String getImage()
    {
        return image;
    }

    public int getPage()
    {
        return page;
    }

    public String getUrl()
    {
        return url;
    }

    // JSON KEYS
    private static final String JSON_KEY_SUBTITLE = "subtitle";
    private static final String JSON_KEY_IMAGE = "image";
    private static final String JSON_KEY_PAGE = "page";
    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_TITLE = "title";
}
