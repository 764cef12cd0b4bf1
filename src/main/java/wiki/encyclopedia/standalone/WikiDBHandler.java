/*
 * Looks up, caches and stores wiki articles, taking text either from per-article zip files in a
 * WikiApp folder on external storage or from a content provider whose page, text and history
 * tables are reached through a ContentResolver. Each lookup writes its result into shared fields
 * (body, title, article id, found flag), which callers then read through the getters, so a lookup
 * must run before getArticle, getTitle or isArticleInDb mean anything. Text in the provider is a
 * Deflater stream that the insert and update methods produce and decompressTextBlob turns back
 * into a UTF-8 string. Reads by title, and reads by id in mode 0, add the article id to the
 * history table, and the history methods walk that table by its row _id. A body starting with
 * #REDIRECT is resolved by taking the last [[...]] target and looking that title up.
 */
package wiki.encyclopedia.standalone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import uk.co.torlaza.wikipedia.R;

public class WikiDBHandler{
	/**
	 * Article _id from the last successful title lookup, or from setArticleId; a lookup by id does
	 * not change it.
	 */
	private Integer idarticle;
	/**
	 * Row _id of the newest history entry that insertIDinHistory added; the previous/next history
	 * methods take this kind of id, not an article id.
	 */
	private Integer idarticleHistory;
	SharedPreferences preferences;
	
	private String searchString = null;
	private String TAG = "WikiDBHandler";
	/**
	 * The constructor replaces this default with a string resource, and retrieveArticle opens an
	 * archive of that name inside WikiApp.
	 */
	private String wikiZipFile = "IT.zip"; //change this with the language prefer
	private String articleBody =  "";
	private String articleTitle =  "";
	/**
	 * Cleared at the start of each lookup and set true once a provider row is found and decoded,
	 * or, through setSearchString, once a downloaded zip matches.
	 */
	private boolean isArticleInDB = false;
	/**
	 * Turns debug logging on or off; the Log.i calls elsewhere do not check it.
	 */
	private boolean logs = false;
	
    private Context mCtx = null;
    
    
    /**
     * @param ctx The context to use. Usually the application.
     */
    public WikiDBHandler(Context ctx) {
        // The context is kept so each query can fetch a fresh ContentResolver.
        mCtx = ctx;        
        wikiZipFile = ctx.getResources().getString(R.string.offline_wiki_zip_file);
    }    
    
    public String getArticle(){
    	return articleBody;
    }
    
    public String getTitle(){
    	return articleTitle;
    }
    
    public Integer getArticleId(){
    	return idarticle;
    }
    
    public void setArticleId(Integer id){
    	idarticle = id;
    }
    
    public Integer getArticleIdHistory(){
    	return idarticleHistory;
    }
    
    public void setArticleIdHistory(Integer ids){
    	idarticleHistory = ids;
    }
    
    /**
     * A downloaded zip takes priority: the LIKE search of the provider runs only when no file in
     * WikiApp matches the search text.
     */
    public void setSearchString(String search){
    	if(logs)Log.d(TAG,"SearchString "+search);
    	isArticleInDB = false;
    	searchString = search;   	
    	
		// first search the downloaded file
		isArticleInDB = searchDownloadedPages( searchString );				
		//now if not available in downloaded folder search the DB
		if(!isArticleInDB)searchInternalDB(searchString);
    }
   
    /**
     * A mode of 0 records the visit in history, and any other value reads the article without
     * adding a history row. Without a redirect, articleTitle keeps whatever an earlier lookup left
     * there, because the id lookup sets only the body.
     */
    public void retrieveArticleById(String id, Integer mode){
    	isArticleInDB = false;
		articleBody = retrieveCompressedArticleByid(id,mode);
    	// check if there is a redirect
    	if(articleBody.trim().startsWith("#REDIRECT")){
    		Pattern p = Pattern.compile("\\[\\[(.*)\\]\\]");
    		Matcher m = p.matcher(articleBody);
    		String redirectTo = "";
    		// The loop keeps the last match. "#REDIRECT [[Rome]]" gives "Rome". A body with no
    		// [[...]] leaves the empty string as the title to look up.
    		while ( m.find() )
    		{
    			redirectTo = m.group(1);
    		}
    		retrieveArticleByTitleCaseSensitive(redirectTo);
    		return;
    	}
    }
    
	public void retrieveArticleByTitle( String title ){
		
		isArticleInDB = false;
		// The lookup matches titles regardless of ASCII case, so "rome" can load the page stored
		// as "Rome"; articleTitle is then overwritten by the stored title.
		articleBody = retrieveCompressedArticleByTitle(title);
		 articleTitle = title;
		// The case-sensitive lookup follows the whole chain of redirects, so one call is enough;
		// it stops at a redirect page whose chain runs in a circle.
		if(articleBody.trim().startsWith("#REDIRECT")){
    		Pattern p = Pattern.compile("\\[\\[(.*)\\]\\]");
    		Matcher m = p.matcher(articleBody);
    		String redirectTo = "";
    		while ( m.find() )
    		{
    			redirectTo = m.group(1);
    		}
    		// Set before the lookup, although the case-sensitive lookup replaces it with the
    		// stored title when a row is found.
    		articleTitle = redirectTo;
    		retrieveArticleByTitleCaseSensitive(redirectTo);
    	}
	}
	
	public void retrieveArticleByTitleCaseSensitive( String title ){
		
		isArticleInDB = false;
		articleBody = retrieveCompressedArticleByTitleCaseSensitive(title);
		// The case-sensitive lookup also records the page in history, so each hop of a redirect
		// chain adds its own history row.
		articleTitle = title;
		// Redirects are followed one after another; a title met again means they run in a circle
		// (two pages redirecting to each other), so the last redirect page is kept.
		HashSet<String> followed = new HashSet<String>();
		while(articleBody.trim().startsWith("#REDIRECT") && followed.add(articleTitle)){
    		Pattern p = Pattern.compile("\\[\\[(.*)\\]\\]");
    		Matcher m = p.matcher(articleBody);
    		String redirectTo = "";
    		while ( m.find() )
    		{
    			redirectTo = m.group(1);
    		}
    		isArticleInDB = false;
    		articleTitle = redirectTo;
    		articleBody = retrieveCompressedArticleByTitleCaseSensitive(redirectTo);
    	}
	}
	
    public void setArticleTitle(String title){
    	articleTitle = title;
    }

    
    /**
     * The first title containing the search text, in title order, is loaded by title. When nothing
     * matches, articleTitle becomes null and the body from an earlier lookup stays.
     */
    private void searchInternalDB(String search){
    	
    	isArticleInDB = false;	    	
    		    
		articleTitle = searchArticle(search);
		if(articleTitle != null){
			if(logs)Log.d(TAG,String.format("Found the following article in DB %s",articleTitle));
			articleBody = retrieveCompressedArticleByTitle(articleTitle);
			isArticleInDB = true;
		}
    }   
    
    public boolean searchDownloadedPages( String search ){
    	boolean found = false;    	
    	// The search text maps to a file name, for example "Leaning Tower" to "leaning_tower.zip",
    	// and it must equal a file name exactly, including case.
    	String searchFile = search.toLowerCase().replace(" ", "_")+".zip";
    	File folder = new File(Environment.getExternalStorageDirectory() + File.separator + "WikiApp"); 
        File[] listOfFiles = folder.listFiles(); 
        // the download folder may not exist yet
        if (listOfFiles == null) return false;
        
        for (int i = 0; i < listOfFiles.length; i++) 
        {    
          if(logs)Log.d(TAG, "Checking files " + searchFile + " in WikiApp dir" + listOfFiles[i].getName());        
          if(listOfFiles[i].getName().equals(searchFile) )
          { 
        	  
        	  if(logs)Log.d(TAG, "Found a article downloaded " + listOfFiles[i].getName());
        	  // this is the file
        	  articleBody = readFromSingleZipFile(listOfFiles[i].getName());
        	  found = true;
        	  break;
          }
        }
    	return found;
    }
	
    /**
     * The search text is wrapped in % wildcards for a LIKE test, so "rom" matches "Roma" and
     * "Chromium". Any % or _ in the input also act as wildcards. Returns null when no row matches
     * or the query fails.
     */
    private String searchArticle(String searchString){
    	    	    		
		ContentResolver cr = mCtx.getContentResolver();
		
		final String where = "title LIKE ?";
		final String[] args = { "%"+searchString+"%" };
		
		// LIMIT 1 is appended to the ORDER BY text so the provider returns only the first title
		// alphabetically.
		final String sort = "title LIMIT 1";
		
		//load the very first record
		String ret = null;
		try {
			Cursor c = cr.query(dBProvider_wikinews.CONTENT_URITITLE, null, where, args, sort);
			if (c != null) {
				if (c.moveToFirst()) {
					if( c.isFirst() ){				
						ret = c.getString(c.getColumnIndexOrThrow("title"));
											
					}
				}
				c.close();
			}
		} catch (SQLException e) {
			e.printStackTrace();
			if (logs) Log.e(TAG, "DB not opened correctly");
		}
		return ret; 	
    }
    
    /**
     * Exact, case-sensitive title match joining page and text rows. On a hit it sets idarticle and
     * articleTitle, records history and returns the decoded text. An empty cursor returns an error
     * message as the body. A null cursor or an SQLException returns "".
     */
    private String retrieveCompressedArticleByTitleCaseSensitive( String title ){
		
    	ContentResolver cr = mCtx.getContentResolver();
		
		String out = "";;
		String[] proj = {
				"page._id",
				"page.title",
				"text.text"};
		String where = "title = ?";
		String[] args = { title };
		boolean found = false;
		try {
			Cursor c = cr.query(dBProvider_wikinews.CONTENT_URIJOIN, proj, where, args, null);
			if (c != null) {
				if (c.moveToFirst()) {
					if( c.isFirst() ){
						// found something!					
						idarticle = c.getInt(c.getColumnIndexOrThrow("_id")); 
						final byte[] textBlob = c.getBlob(c.getColumnIndexOrThrow("text"));
						articleTitle = c.getString(c.getColumnIndexOrThrow("title"));
						found = true;
						// The history row is added before decoding, so a blob that fails to
						// inflate still leaves a visit recorded.
						insertIDinHistory(idarticle);
						out =  decompressTextBlob(textBlob);
						isArticleInDB = true;
					}
				}
				c.close();
				if(!found)out = "Error decompressing textblob";						
			}
		} catch (SQLException e) {
			e.printStackTrace();
			if (logs) Log.e(TAG, "DB not opened correctly");
		}
		return out; 	
	}
	
  private String retrieveCompressedArticleByTitle( String title ){
		
		ContentResolver cr = mCtx.getContentResolver();
		
		String out = "";;
		String[] proj = {
				"page._id",
				"page.title",
				"text.text"};
		// MATCH narrows the rows by full-text token search, and the equality with COLLATE NOCASE
		// then keeps only titles equal to the argument apart from ASCII case. The title is bound
		// twice, once for each placeholder.
		String where = "title MATCH ? AND title = ? COLLATE NOCASE";
		String[] args = { title, title };
		boolean found = false;
		try {
			Cursor c = cr.query(dBProvider_wikinews.CONTENT_URIJOIN, proj, where, args, null);
			if (c != null) {
				if (c.moveToFirst()) {
					if( c.isFirst() ){
						// found something!					
						idarticle = c.getInt(c.getColumnIndexOrThrow("_id")); 
						final byte[] textBlob = c.getBlob(c.getColumnIndexOrThrow("text"));
						articleTitle = c.getString(c.getColumnIndexOrThrow("title"));
						found = true;
						insertIDinHistory(idarticle);
						out =  decompressTextBlob(textBlob);
						isArticleInDB = true;
					}
				}
				c.close();
				if(!found)out = "Error decompressing textblob";						
			}
		} catch (SQLException e) {
			e.printStackTrace();
			if (logs) Log.e(TAG, "DB not opened correctly");
		}
		return out; 	
	}
  
    /**
     * Takes two queries. It finds the largest _id in history, then reads that row's id_visit,
     * which is the article id of the newest visit. The result is -1 when history is empty or
     * either query fails.
     */
    public Integer retriveLastIdinHistory(){
    
    Integer retval = -1;
    
    
    ContentResolver cr = mCtx.getContentResolver();
    				
			try {
				retval = getMaxIdInTable("history");
			} catch (Exception e1) {
				e1.printStackTrace();
				retval = -1;
			}
			if( retval != - 1 ){
				// history not empty				
				String where = "_id = "+retval;
				try {
					
					Cursor c = cr.query(dBProvider_wikinews.CONTENT_URIHISTORY, null, where, null, null);
					if (c != null) {
						if (c.moveToFirst()) {
							if( c.isFirst() ){
								retval = c.getInt(c.getColumnIndexOrThrow("id_visit")); 
							}else	retval = -1;
						}
						else retval = -1;
					}
					else retval = -1;
										
					c.close();
				} catch (Exception e) {
					retval = -1;
				}					
			}
			else retval = -1;
			return retval;
    }
    
     
    
    /**
     * The ten newest history rows, newest first, are turned into (article id, title) items. Rows
     * whose title lookup throws or comes back empty are dropped, so the list can hold fewer than
     * ten or repeat an article visited twice.
     */
    public ArrayList<WikiItems> retriveLastArticlesInHistory(){
    	ArrayList<WikiItems> list = new ArrayList<WikiItems>();
       	ContentResolver cr = mCtx.getContentResolver();
    	
		try {
			final String sort = "_id DESC LIMIT 10";
			Cursor c = cr.query(dBProvider_wikinews.CONTENT_URIHISTORY, null, null, null, sort);
			if (c.moveToFirst()) {
				do {
					Integer idvisited = 0;
					String title = "";
					try{
						idvisited = c.getInt(c.getColumnIndexOrThrow("id_visit"));
						title = retrieveTitleArticleByid(idvisited);
					}catch(Exception ee){
						idvisited = -1;
						title = "";
					}
					if(idvisited > -1 && !title.equals("")){
						WikiItems o = new WikiItems(idvisited,title);
						list.add( o );
					}
				} while (c.moveToNext());
			}
			c.close();
		} catch (Exception e) {}
		
		
    	return list;
    }
    
  /**
   * Takes a history row _id and returns the article id of the nearest earlier row; for example, id
   * 7 with rows 3 and 5 below it returns row 5's id_visit. The value is -4 when id is not
   * positive, nothing earlier exists, or the query fails.
   */
  public Integer retrivePreviousIdVisitedinHistory(Integer id){
    	
    	Integer retval = -4;
    	
    	
    	ContentResolver cr = mCtx.getContentResolver();
    	
    	
		if (id > 0) {
			// previous is possible
			Log.i(TAG, "retrivePreviousIdinHistory - id "+id);
		    String where = "_id < "+id;
		    String sort = "_id DESC LIMIT 1";
			try {
				Cursor c = cr.query(dBProvider_wikinews.CONTENT_URIHISTORY, null, where, null, sort);
				if (c != null) {
					if (c.moveToFirst()) {
						if( c.isFirst() ){
							retval = c.getInt(c.getColumnIndexOrThrow("id_visit"));
							Log.i(TAG, "retrivePreviousIdinHistory - idvisited "+retval);
						}
					}
				}
				c.close();
			} catch (Exception e) {
				retval = -4;
			}
		}
    	return retval;
    }
    
    /**
     * Looks only at the row whose _id is exactly id + 1, so a gap left by deleteFromHistory stops
     * the walk. For example, id 5 reads row 6 only. The value is -1 when the id is negative, the
     * row is missing, or the query fails.
     */
    public Integer retriveNextIdVisitedinHistory(Integer id){
    	
    	Integer retval = -1;
    	
    	
    	ContentResolver cr = mCtx.getContentResolver();
    	
    	
		if (id >= 0) {
			// next is possible
			Log.i(TAG, "next - "+id);
			Integer idnext = id +1;			
			
				
			String where = "_id = "+idnext;
			try {
				Cursor c = cr.query(dBProvider_wikinews.CONTENT_URIHISTORY, null, where, null, null);
				if (c != null) {
					if (c.moveToFirst()) {
						if( c.isFirst() ){
							retval = c.getInt(c.getColumnIndexOrThrow("id_visit"));
						}
					}
				}
				c.close();
			} catch (Exception e) {
				retval = -1;
			}
		}
    	return retval;
    }
    
    /**
     * The id arrives as text. Non-numeric input leaves idint at -1 and returns "" without a query.
     * Only the text table is read, so articleTitle and idarticle are not touched.
     */
    private String retrieveCompressedArticleByid( String id, Integer mode){
    			
    	ContentResolver cr = mCtx.getContentResolver();
    	
    	
    	Integer idint = -1;
    	String out = "";
    	try{
    		idint = Integer.valueOf(id.trim());
    	}catch(NumberFormatException e){
    		e.printStackTrace();
    	}
    	if(idint != -1 ){
    		String where = "_id = "+idint;
    		boolean found = false;
    		try {
    			Cursor c = cr.query(dBProvider_wikinews.CONTENT_URIARTICLE, null, where, null, null);
    			if (c != null) {
    				if (c.moveToFirst()) {
    					if( c.isFirst() ){
    						// found something!	
    						if(mode == 0)insertIDinHistory(idint);
    						final byte[] textBlob = c.getBlob(c.getColumnIndexOrThrow("text"));
    						
    						found = true;
    						
    						out =  decompressTextBlob(textBlob);
    						isArticleInDB = true;
    					}
    				}
    				c.close();
    				if(!found)out = "Error decompressing textblob";						
    			}
    		} catch (SQLException e) {
    			e.printStackTrace();
    			if (logs) Log.e(TAG, "DB not opened correctly");
    		}
    	}
		return out; 	
	}
    

    public String retrieveTitleArticleByid( Integer id ){
    	
    	ContentResolver cr = mCtx.getContentResolver();
		String out = "";		
		// The id is placed directly into the SQL and compared with MATCH. The result is "" when no
		// page row matches.
		String where = "_id MATCH "+ id;			
		try {
			Cursor c = cr.query(dBProvider_wikinews.CONTENT_URITITLE, null, where, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					if( c.isFirst() ){
						// found something!					
						out = c.getString(c.getColumnIndexOrThrow("title"));    						
					}
				}
				c.close();    					
			}
		} catch (SQLException e) {
			e.printStackTrace();
			if (logs) Log.e(TAG, "DB not opened correctly");
		}
		
		return out; 	
	}
	 /**
	  * Returns the page _id for a title, ignoring ASCII case, or -1. The local idarticle hides the
	  * field, so this lookup leaves the shared article id unchanged.
	  */
	 public Integer retrieveIDByTitle( String title ){
	    	
	    	ContentResolver cr = mCtx.getContentResolver();
			
			String where = "title MATCH ? AND title = ? COLLATE NOCASE";
			
			String[] args = { title,title };
			Integer idarticle = -1;			
			try {
				Cursor c = cr.query(dBProvider_wikinews.CONTENT_URITITLE, null,where, args, null);
				if (c != null) {
					if (c.moveToFirst()) {
						if( c.isFirst() ){
							// found something!	
							idarticle = c.getInt(c.getColumnIndexOrThrow("_id"));    						
						}
					}    					    					
					c.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return idarticle; 	
		}
    /**
     * The chunk buffer is scratch space and the output stream grows as needed. The loop ends when
     * inflate returns 0, that is, at the end of the stream or when input runs out. An empty blob
     * gives a zero-size buffer, so inflate returns 0 at once and the result is "". A
     * DataFormatException also yields "", because the string is built only after the loop
     * completes.
     */
    private String decompressTextBlob(byte[] bytesToDecompress)
    {   
    	int compressedDataLength = bytesToDecompress.length;
        Inflater decompresser = new Inflater();
        decompresser.setInput(bytesToDecompress, 0, compressedDataLength);
        int compressionFactorMaxLikely = 3;
        // Inflates in chunks of three times the compressed length until nothing more comes out.
        int bufferSizeInBytes = compressedDataLength * compressionFactorMaxLikely;
        byte[] result = new byte[bufferSizeInBytes];
        ByteArrayOutputStream inflated = new ByteArrayOutputStream(bufferSizeInBytes);
        String outputString = ""; 
		try {									
			int resultLength;
			while ((resultLength = decompresser.inflate(result)) > 0) {
				inflated.write(result, 0, resultLength);
			}
            outputString = new String(inflated.toByteArray(), "UTF-8");
       } catch (DataFormatException e) {
            e.printStackTrace();
       } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
       } finally {
           // end() releases the Inflater's native memory whether or not inflation succeeded.
           decompresser.end();
           
       } 
		return outputString;
	}
    
	/**
	 * Reads entry "<id>.txt" from the configured archive, for example 42 becomes "42.txt".
	 * Failures are returned as "Error: ..." text in place of the article rather than thrown.
	 */
	private String retrieveArticle( long articleId)
	{
		String data = "";
		ZipFile wikizip = null;
		try 
		{
			wikizip = new ZipFile(new File(Environment.getExternalStorageDirectory() + File.separator + "WikiApp", wikiZipFile), ZipFile.OPEN_READ);
			String articleFileName = String.format("%d.txt", articleId);			
			try
			{	
				ZipEntry articleZe = wikizip.getEntry(articleFileName);
				if (articleZe == null)
				{
					data = "Error: file not found";
				}
				else
				{
					// Read in chunks to the end of the entry, whose size may be unknown.
					char[] bytes = new char[4096];
					StringBuilder text = new StringBuilder();
					InputStream is = wikizip.getInputStream(articleZe);
					InputStreamReader isr = new InputStreamReader(is, "UTF-8");
					try
					{
						int read;
						while ((read = isr.read(bytes, 0, bytes.length)) != -1) text.append(bytes, 0, read);
					}
					catch (IndexOutOfBoundsException e)
					{
						e.printStackTrace();
					}
					data = text.toString();
				}
			}
			catch (IllegalStateException e)
			{
				e.printStackTrace();
				data = "Error: name length outside range";
			}
			try
			{
				wikizip.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			data = "Error: unable to access article";
		}
		if (logs) Log.d(TAG, data);
		return data;
	}
	
	/**
	 * The argument is the zip file name. It is lowercased and spaces become underscores, so
	 * "Leaning Tower.zip" opens "leaning_tower.zip" and reads its entry "leaning_tower.txt". As in
	 * retrieveArticle, errors come back as text.
	 */
	public String readFromSingleZipFile(String exactTitle){
		
		String data = "";
		ZipFile wikizip = null;
		String articleFileName = exactTitle.toLowerCase().replace(" ", "_");
		try 
		{
			String extension = ".zip";	
				
			wikizip = new ZipFile(new File(Environment.getExternalStorageDirectory() + File.separator + "WikiApp", articleFileName));
						
			// Removes the last four characters, expected to be ".zip", and appends ".txt" to name
			// the entry.
			articleFileName = String.format("%s.txt", articleFileName.substring(0, articleFileName.length() - extension.length() )); 
			
			try
			{	
				ZipEntry articleZe = wikizip.getEntry(articleFileName);
				if (articleZe == null)
				{
					data = "Error: file not found";
				}
				else
				{
					// Read in chunks to the end of the entry, whose size may be unknown.
					char[] bytes = new char[4096];
					StringBuilder text = new StringBuilder();
					InputStream is = wikizip.getInputStream(articleZe);
					InputStreamReader isr = new InputStreamReader(is, "UTF-8");
					try
					{
						int read;
						while ((read = isr.read(bytes, 0, bytes.length)) != -1) text.append(bytes, 0, read);
					}
					catch (IndexOutOfBoundsException e)
					{
						e.printStackTrace();
					}
					data = text.toString();
				}
			}
			catch (IllegalArgumentException e)
			{
				e.printStackTrace();
				data = "Error: name length outside range";
			}
			try
			{
				wikizip.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			data = "Error: unable to access article";
		}
		if (logs) Log.d(TAG, data);
		return data;
			
	}

	public boolean isArticleInDb(){
		return isArticleInDB;
	}
	
	/**
	 * The table name is concatenated into the subquery and also picks the provider URI, so only
	 * "page", "history" and "text" have a matching URI. The result is -1 when the table is empty.
	 */
	public Integer getMaxIdInTable(String table){
    	Integer ret = -1;
    	
    	ContentResolver cr = mCtx.getContentResolver();
    	String nameid = "_id";
    	Uri URItable = null;
    	if(table.equals("page")){
    		nameid = "_id";
    		URItable = dBProvider_wikinews.CONTENT_URITITLE;
		}
		if(table.equals("history")){
			URItable = dBProvider_wikinews.CONTENT_URIHISTORY;
		}
		if(table.equals("text")){
        	URItable = dBProvider_wikinews.CONTENT_URIARTICLE;
		}
    	String projection[] = {nameid};
    	
    	String where = nameid +" = (SELECT MAX("+nameid+") FROM "+table+")";
    	
    	Cursor c = cr.query(URItable,projection, where, null, null);
			    	
    	if (c != null) {
			if (c.moveToFirst()) {
				if( c.isFirst() ){
					// found something!					
					ret = c.getInt(c.getColumnIndexOrThrow(nameid));    						
				}
			}    					    					
			c.close();
		}   	
    	    	
    	return ret;    	    	
    }
    
    /**
     * The new article gets the largest page _id plus one, for example 120 becomes 121. Page and
     * text rows share that id so the join can pair them. Nothing is stored unless at least one
     * page already exists. Each insert is caught separately, so a failed title insert does not
     * stop the text insert. The new id is then added to history.
     */
    public void insertIntoDB(String articleTitle, String articleBody){
    	
    	ContentResolver cr = mCtx.getContentResolver();
    	
      	if( ( articleTitle != null ) && ( articleBody != null )){
    		//check for idmax
			Integer id = getMaxIdInTable("page"); 
			
		if( (id != null) && ( id > 0 ) ){
			//found id!
			id += 1;
			// proper compression
			Deflater deflater=new Deflater();
	    	deflater.setInput(articleBody.getBytes());
	    	deflater.finish();

	    	ByteArrayOutputStream bos=new ByteArrayOutputStream(articleBody.getBytes().length);
	    	byte[] buf=new byte[1024];
	    	while(!deflater.finished())
	    	{               
	    		int count=deflater.deflate(buf);
	    		bos.write(buf, 0, count);
	    	}
	    	try { 
	    		bos.close();
	    	} catch(IOException e) {
	    	}        
	    	byte[] compressedData = bos.toByteArray();

	    	ContentValues values = new ContentValues();
	    	values.put("_id",id);
			values.put("title", articleTitle);
	
			// insert the article text
			ContentValues values1 = new ContentValues();
			values1.put("_id",id);
			values1.put("text", compressedData);
			
			try{
				cr.insert(dBProvider_wikinews.CONTENT_URITITLE, values);
			}
			catch(Exception e){
				e.printStackTrace();
				Log.i(TAG,"error in insert title");
			}
			try{
				cr.insert(dBProvider_wikinews.CONTENT_URIARTICLE, values1);
			}catch(Exception e){
				e.printStackTrace();
				Log.i(TAG,"error in insert text");
			}
			
			//update the history
			insertIDinHistory(id);
		}		 
	}
}
    
    /**
     * The caller chooses the id. The page row takes its title from the articleTitle field, which
     * comes from the last lookup or setArticleTitle, not from a parameter. Insert exceptions are
     * not caught here and reach the caller.
     */
    public void insertArticleIntoDB(Integer id, String articleBody){
    	
    	ContentResolver cr = mCtx.getContentResolver();
    	
      	if( articleBody != null ){
    		
			// proper compression
			Deflater deflater=new Deflater();
	    	deflater.setInput(articleBody.getBytes());
	    	deflater.finish();

	    	ByteArrayOutputStream bos=new ByteArrayOutputStream(articleBody.getBytes().length);
	    	byte[] buf=new byte[1024];
	    	while(!deflater.finished())
	    	{               
	    		int count=deflater.deflate(buf);
	    		bos.write(buf, 0, count);
	    	}
	    	try { 
	    		bos.close();
	    	} catch(IOException e) {
	    		e.printStackTrace();
	    	}        
	    	byte[] compressedData = bos.toByteArray();

	    	ContentValues values = new ContentValues();
	    	values.put("_id",id);
			values.put("title", articleTitle);
	
			// insert the article text
			ContentValues values1 = new ContentValues();
			values1.put("_id",id);
			values1.put("text", compressedData);
			
				cr.insert(dBProvider_wikinews.CONTENT_URITITLE, values);
				cr.insert(dBProvider_wikinews.CONTENT_URIARTICLE, values1);
					 
	}
}
    
    /**
     * The id is a history row _id, not an article id. Null or negative values are ignored.
     */
    public void deleteFromHistory(Integer id){
    	
    	ContentResolver cr = mCtx.getContentResolver();	
    	
    	
		if(id != null && id >= 0){
			cr.delete(dBProvider_wikinews.CONTENT_URIHISTORY, "_id="+id, null);
			Log.i(TAG, "insert in history deleted " +id);
		}
	
    }
    
   
    /**
     * Stores the article id as id_visit. The new row's _id, parsed from the returned URI, becomes
     * idarticleHistory, giving the history walk its current position.
     */
    public void insertIDinHistory(Integer id){
    	
    	ContentResolver cr = mCtx.getContentResolver();
    	
    	if( id != null  ){
    		
			ContentValues values = new ContentValues();
			values.put("id_visit",id);
			Uri ret = cr.insert(dBProvider_wikinews.CONTENT_URIHISTORY, values);
			if(ret != null){
				Integer idhist= null;
				try{					
					Long ids = ContentUris.parseId(ret);
					if( ids  != - 1)
						idhist = ids.intValue();
				}catch(Exception e){
					e.printStackTrace();
				}
				if(idhist != null )this.setArticleIdHistory(idhist);
			}
													
			Log.i(TAG, "insert in history inserted " +id);
		}
    }
    
	/**
	 * Replaces only the compressed text of an existing row; the page title stays. The same
	 * Deflater settings keep the stored blob readable by decompressTextBlob.
	 */
	public void updateArticleIntoDB( Integer id, String articleBody){
    	
    	ContentResolver cr = mCtx.getContentResolver();
    	if( articleBody != null && id != null ){
	    		
    		// proper compression
			Deflater deflater=new Deflater();
	    	deflater.setInput(articleBody.getBytes());
	    	deflater.finish();

	    	ByteArrayOutputStream bos=new ByteArrayOutputStream(articleBody.getBytes().length);
	    	byte[] buf=new byte[1024];
	    	while(!deflater.finished())
	    	{               
	    		int count=deflater.deflate(buf);
	    		bos.write(buf, 0, count);
	    	}
	    	try { 
	    		bos.close();
	    	} catch(IOException e) {
	    		e.printStackTrace();
	    	}        
	    	byte[] compressedData = bos.toByteArray();

			// update the article text
			ContentValues values1 = new ContentValues();
			values1.put("text", compressedData);
			
			String where = "_id = " + Integer.toString(id);
			try{
				cr.update(dBProvider_wikinews.CONTENT_URIARTICLE, values1, where, null);
			}
			catch (NullPointerException e){
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Returns true when at least one page row with rowid below 10 can be read. An empty table, a
     * null cursor or any exception gives false.
     */
    public boolean checkIntegrity(){
    	
   	 	boolean retval = false;
	    	
	    ContentResolver cr = mCtx.getContentResolver();
	    		
	    final String where = "rowid < 10";	
		
		try {
						
			Cursor c = cr.query(dBProvider_wikinews.CONTENT_URITITLE, null, where, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					retval = true;
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();					
		}
	    	
   		return retval;
   	    	
    }
    
    
    /**
     * Reads the version column from the first row of the version query, and falls back to 1 when
     * there is no row or the query fails.
     */
    public int getDbVersion(){
    	ContentResolver cr = mCtx.getContentResolver();
    	int version = 1;
		try {
			
			Cursor c = cr.query(dBProvider_wikinews.CONTENT_URIDBVERSION, null, null, null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					version = c.getInt(c.getColumnIndexOrThrow("version"));
				}				
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();					
		}
   		return version;
    	
    }
    
}
