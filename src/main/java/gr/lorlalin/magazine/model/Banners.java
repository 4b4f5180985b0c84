/*
 * Builds a title, a list of banners and a list of legacy issues from one JSON object. empty()
 * instead gives an instance with an empty title and empty lists. Both lists are final, and their
 * getters return them directly, so callers share and can modify them. Only the title can be
 * replaced after construction, through setTitle.
 */
package gr.lorlalin.magazine.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A class built from a JSON object, containing a title, a list of banners and a list
 * of legacy issues.
 */
public class Banners
{
    private String title = "";
    private final ArrayList<Banner> banners = new ArrayList<>();
    private final ArrayList<Issue> legacyIssues = new ArrayList<>();

    public Banners(JSONObject json)
    {
        // A missing title falls back to a fixed Greek default, while empty() keeps the
        // empty-string initializer.
        title = json.optString(JSON_KEY_TITLE, "Μην χάσεις");

        // BANNERS
        JSONArray bannersArray = json.optJSONArray(JSON_KEY_BANNERS);
        ArrayList<Banner> tmpBannerList = new ArrayList<>();
        // An absent key, or a value that is not an array, gives null here and leaves the list
        // empty. Array entries that are not JSON objects are skipped.
        if (bannersArray != null) for (int index = 0; index < bannersArray.length(); index++)
        {
            JSONObject bannerJson = bannersArray.optJSONObject(index);
            if (bannerJson != null) tmpBannerList.add(new Banner(bannerJson));
        }
        banners.clear();
        banners.addAll(tmpBannerList);

        // LEGACY ISSUES
        JSONArray legacyIssuesArray = json.optJSONArray(JSON_KEY_LEGACY_ANDROID);
        ArrayList<Issue> tmpLegacyIssuesList = new ArrayList<>();
        if (legacyIssuesArray != null) for (int index = 0; index < legacyIssuesArray.length(); index++)
        {
            JSONObject issueJson = legacyIssuesArray.optJSONObject(index);
            // The index passed in is the entry's position in the JSON array, counting skipped
            // entries. For example, if entry 1 is not an object, the issues built get positions 0
            // and 2.
            if (issueJson != null) tmpLegacyIssuesList.add(new Issue(issueJson, index));
        }
        legacyIssues.clear();
        legacyIssues.addAll(tmpLegacyIssuesList);
    }

    private Banners()
    {
    }

    // Returns an empty Banners object
    public static Banners empty()
    {
        return new Banners();
    }

    public void setTitle(String newTitle)
    {
        title = newTitle;
    }

    public String getTitle()
    {
        return title;
    }

    public ArrayList<Banner> getBanners()
    {
        return banners;
    }

    public ArrayList<Issue> getLegacyIssues()
    {
        return legacyIssues;
    }

    // JSON KEYS
    private static final String JSON_KEY_TITLE = "title";
    private static final String JSON_KEY_BANNERS = "banners";
    private static final String JSON_KEY_LEGACY_ANDROID = "legacy_android";
}
