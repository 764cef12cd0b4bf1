package uk.co.torlaza.wikipedia;

import android.net.Uri;
import android.provider.BaseColumns;

public class Wikipedia_cp {
    
	public static final String AUTHORITY = "uk.co.torlaza.wikipedia.WikiEncyclopedia";

    private Wikipedia_cp() {}

    /**
     * Column names and content URI of the saved-page list exposed under AUTHORITY.
     */
    public static final class WikipediaColumns implements BaseColumns {
        
    	
    	private WikipediaColumns() {}
    	
    	public static final Uri CONTENT_URI = Uri.parse("content://"+AUTHORITY+"/list");

        /**
         * Newest downloads first.
         */
        public static final String DEFAULT_SORT_ORDER = "download_time DESC";

        public static final String LOCATOR = "locator";
        
 
        public static final String TYPE = "list_type";
        /**
         * Title of news
         */
        public static final String TITLE = "title";

        /**
         * The date the news was downloaded
         */
        public static final String DOWNLOAD_TIME = "download_time";

        /**
         * The date and time the news was updated
         */
        
        public static final String MODIFIED_DATE = "modified";

        public static final String WIKIORNEWS = "app";


        
        /**
         * URL of the news
         */
        public static final String ONLINE_URL = "online_url";
        /**
         * THUMBNAIL of the news
         */
        public static final String THUMBNAIL = "thumbnail";
       

    }
}
