/*
 * A search-suggestion ContentProvider for typed text, built only for reads. query takes the text
 * from the first selection argument, and populateListFromDB fills a list of title/id pairs from
 * dBProvider_wikinews.CONTENT_URITITLE. The list is then copied into a MatrixCursor using the
 * suggestion column names. It runs an exact-title lookup first, then a prefix full-text match,
 * and, only when the prefix match finds nothing, a word-by-word match. Insert, update, delete and
 * getType do nothing.
 */
package wiki.encyclopedia.standalone;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class SuggestionProviderOffline2 extends ContentProvider {

	private Context mCtx;
	Boolean logs = true;
	String TAG = "suggestions";
	
	/**
	 * One suggestion: the title shown to the user and the row id passed on as the intent query.
	 */
	private class Item {

		private String name;
		private String id;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// The context is kept so populateListFromDB can reach the ContentResolver.
		mCtx = getContext();
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectedArgument, String sortOrder) {
		
		// the input the user typed, e.g. "Manch"
		String s = selectedArgument[0];
		// Blank or whitespace-only input returns a null cursor instead of an empty one.
		MatrixCursor cursor = null;
		if (s != null && s.trim().length() != 0) {
			if (logs) Log.e("trace s+++", s);
			List<Item> suggestions = new ArrayList<Item>();

			// format the suggestion like you want
			String[] columns = new String[] {"_id", "suggest_text_1", "suggest_intent_query", "suggest_intent_extra_data"};
			// The row id goes into suggest_intent_query and the title into the extra data. The _id
			// column is only the list position.
			cursor = new MatrixCursor(columns);

			suggestions.clear();
			try {
				populateListFromDB(s, suggestions);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			int i = 0;
			for (Item item : suggestions) {
				cursor.addRow(new String[] { "" + i++, item.getName(), item.getId(), item.getName() });
			}
		}

		return cursor;
	}
	
	/**
	 * Adds to suggestions an exact title match first, then up to seven prefix matches, skipping titles
	 * already listed.
	 */
	public void populateListFromDB(String query, List<Item> suggestions) {
		ContentResolver cr = mCtx.getContentResolver();
    	Cursor mCursor = null, mCursorRanked = null;
    	
    	/** EXACT MATCH */
		try {
			String keyTitle = "title";
    	  	String[] projection = new String[] {"title", "_id"};
    	  	// LIMIT is appended to the selection text, so it lands after the WHERE condition in
    	  	// the generated SQL.
    	  	String selection = keyTitle + " = ? LIMIT 1";
    	  	String[] selectionArgs = new String[] {query};
    	
    		mCursor = cr.query(dBProvider_wikinews.CONTENT_URITITLE, projection, selection, selectionArgs, null);
    		
    		if (mCursor != null) {
    			if (mCursor.moveToFirst()) {
    				while(mCursor.isAfterLast() == false) {
    					// The Cursor is now set to the right position
    					String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
    					String id = mCursor.getString(mCursor.getColumnIndexOrThrow("_id"));
    					
    					// Rows with an empty title are skipped, so they never reach the suggestion
    					// list.
    					if (!"".equals(title)) {
    						Item items = new Item();
    						items.setName(title);
    						items.setId(id);
    						suggestions.add(items);
    					}
    					mCursor.moveToNext();
   				}
   			}
   			mCursor.close();
   		}
   		
    	} catch (SQLException e1) {
    		e1.printStackTrace();
    		if (logs) Log.e("WikiDBHandler", "DB problem??");
    	}
    	
    	/** ALL MATCH */
		try {
			String [] projection = new String[] {"title", "_id"};
			String selection = "title" + " MATCH ? LIMIT 7";
			// "Manch" becomes "Manch*", a full-text prefix query capped at seven rows. Exact
			// matches already listed are dropped as duplicates.
			String mQuery = query + "*";
			String [] selectionArgs = new String[] {mQuery};
			
			mCursor = cr.query(dBProvider_wikinews.CONTENT_URITITLE, projection, selection, selectionArgs, null);
			if (mCursor != null) {
				if (mCursor.moveToFirst()) {
					while(mCursor.isAfterLast() == false) {
						// The Cursor is now set to the right position
						String title = mCursor.getString(mCursor.getColumnIndexOrThrow("title"));
						String id = mCursor.getString(mCursor.getColumnIndexOrThrow("_id"));
					
						if (!"".equals(title)) {
							Item item = new Item();
							item.setName(title);
							item.setId(id);
								
							// check for duplicates
							boolean dupl = searchduplicates(suggestions, item.getName());
							if (!dupl) suggestions.add(item);
						}
						mCursor.moveToNext();
					}
				} else {
					/** MATCHES AUTOCOMPLETION PREFIX */
					if (query.contains(" ")) {
						String[] ps = query.split(" ");
						for (int i=0; i<ps.length; i++) {
							String mQueryParts = ps[i] + "*";
							selection = "title" + " MATCH ? LIMIT 2";
							mCursorRanked = cr.query(dBProvider_wikinews.CONTENT_URITITLE, projection, selection, new String[] {mQueryParts}, null);
							if (mCursorRanked != null) {
								if (mCursorRanked.moveToFirst()) {
									while(mCursorRanked.isAfterLast() == false) {
										// The Cursor is now set to the right position
										String title = mCursorRanked.getString(mCursorRanked.getColumnIndexOrThrow("title"));
										String id = mCursorRanked.getString(mCursorRanked.getColumnIndexOrThrow("_id"));
									
										if (!"".equals(title)) {
											Item item = new Item();
											item.setName(title);
											item.setId(id);
													
											// check for duplicates
											boolean dupl = searchduplicates(suggestions, item.getName());
											if (!dupl) suggestions.add(item);
										}
										mCursorRanked.moveToNext();
									}
								}
							}
							mCursorRanked.close();
						}
					}
				}
				mCursor.close();
			}
    
    	} catch (SQLException e) {
    		e.printStackTrace();
    		if (logs) Log.e("WikiDBHandler", "DB problem??");
    	} finally {
    		// text the full-text engine rejects throws while the cursor steps, past the closes above
    		if (mCursor != null) mCursor.close();
    		if (mCursorRanked != null) mCursorRanked.close();
    	}
	}
	
	
	/**
	 * Compares by exact title text and scans the whole list, so the cost grows with the number of
	 * suggestions already collected.
	 */
	private boolean searchduplicates(List<Item> suggestions, String name) {
		boolean dupl = false;
				
		for (Item item : suggestions) {
			if (item.getName().equals(name)) dupl = true;
		}

		return dupl;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
