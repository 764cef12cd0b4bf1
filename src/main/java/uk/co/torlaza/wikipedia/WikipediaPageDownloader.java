package uk.co.torlaza.wikipedia;

import android.net.http.AndroidHttpClient;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Saves a page and the images, stylesheets and scripts it references into its own folder under a
 * base directory, rewriting the links so the copy opens offline.
 */
public class WikipediaPageDownloader {
  
    /**
     * Returns the folder name created under dir, or an empty string when the page could
     * not be fetched, parsed or written. The WebView only supplies the user agent string.
     */
    public static String download(final String url, File dir, WebView mWebView) {
    	// e.g. "https:", given to protocol-relative links so they are fetched as the page was
    	final String scheme = url.substring(0, url.indexOf(':') + 1);
    	Document doc = null;
        if (!dir.exists()) {
              dir.mkdirs();
        }	
        {
            	  Log.i("Tagemi", "open connection");
            	  AndroidHttpClient client = AndroidHttpClient.newInstance(mWebView.getSettings().getUserAgentString());
            	  HttpGet request = new HttpGet(url);
            	  HttpClientParams.setRedirecting(client.getParams(), true);
            	  try {
						HttpResponse response = client.execute(request);
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				        	HttpEntity entity = response.getEntity();
							if (entity != null) {
				        		InputStream content = entity.getContent();
				            	// The base URI stays empty; relative links are resolved against the
				            	// page's URL when they are downloaded (writeToFile).
				            	doc = Jsoup.parse(content, "UTF-8", "");
			        		}
						}
					} catch (IllegalArgumentException e) {
						// Failures fall through with doc still null, which makes the method return
						// an empty string.
						e.getStackTrace();
						request.abort();
					} catch (IOException e) {
						e.getStackTrace();
						request.abort();
					} finally {
					    client.close();
						Log.i("Tagemi", "close connection");
					}
        }
       	Elements media;
   		Elements imports;
   		Elements script;
   		String folderName;
   		String fileName;
        if (doc != null) {
        	Log.i("Tagemi", "inizio parser");
        	String docEncoding;
       		media = doc.select("img[src]");
       		imports = doc.select("link[href]");
       		script = doc.select("script[src]");
       		fileName = doc.head().getElementsByTag("title").text();
       		// The timestamp suffix keeps two saves of the same title from sharing a folder.
       		folderName = fileName + System.currentTimeMillis();
       		docEncoding = doc.outputSettings().charset().name();
       		// create the output folder, falling back to the base uri when the title is not usable
       		File dirfile = new File(dir, folderName);
            // A title holding path separators or ".." can point outside dir; such a name, or one
            // mkdir rejects, is replaced first by the base URI and then by a bare timestamp.
            if (!isWithin(dir, dirfile) || !dirfile.mkdir()) {
            	folderName = doc.baseUri() + System.currentTimeMillis();
            	dirfile = new File(dir, folderName);
            	if (!isWithin(dir, dirfile)) {
            		folderName = String.valueOf(System.currentTimeMillis());
            		dirfile = new File(dir, folderName);
            	}
           		// mkdirs is used here because the base URI form can contain separators and need
           		// intermediate folders.
           		dirfile.mkdirs();
            }         
   		// download each image and point it to the local copy
   		for (Element src : media) {
      	  		String link = src.attr("src");
   	  	    	// Protocol-relative links get the page's scheme explicitly, as a browser gives them.
   	  	    	if (link.startsWith("//")) {
   	  	    		link = scheme.concat(link);
   	  	    	}
   	  	    	String newName;
   	  	    	int sindex = link.lastIndexOf("/");
   	  	    	if ((link != null) && (!link.trim().equals("")) && (sindex != -1 )) {
   	  	    		newName = link.substring(link.lastIndexOf("/") + 1); 
   	  	    	} else {
   	  	    		newName = link;
   	  	    	}
   	  	    	String sfileName;
   	  	    	int index = newName.indexOf("?");
   	  	    	if (index != -1) {
   		  			sfileName = newName.substring(0, index);
   	  	    	} else {
   	  	    		sfileName = newName;
   	  	    	}
   	  	    	File sfile = new File(dirfile, sfileName);
   	  	    	writeToFile(url, link, sfile);
       	  		// The attribute drops the query string as the saved file's name does.
       	  		src.attr("src", sfileName);
   		}
   		// download each stylesheet and point it to the local copy
       for (Element src : imports) {
          String val = src.attr("rel");
          // Only rel="stylesheet" links are fetched; icons and other link types are left pointing
          // online.
          if ("stylesheet".equals(val.toLowerCase())) {
        	  	String importLink = src.attr("href");
  	  	    	if (importLink.startsWith("//")) {
  	  	    		importLink = scheme.concat(importLink);
  	  	    	}
  	  	    	String newImportLink;
  	  	    	int sindex = importLink.lastIndexOf("/");  	  	    	
  	  	    	if ((importLink != null) && (!importLink.trim().equals("")) && (sindex != -1 )) {
  	  	    		newImportLink = importLink.substring(importLink.lastIndexOf("/") + 1);
  	  	    	} else {
  	  	    		newImportLink = importLink;
  	  	    	}
  	  	    	String sfileName;
  	  	    	int index = newImportLink.indexOf("?");
  	  	    	if (index != -1) {
  		  			sfileName = newImportLink.substring(0, index);
  	  	    	} else {
  	  	    		sfileName = newImportLink;
  	  	    	}
  	  	    	Date date = new Date();
  	  	    	long time = date.getTime();
  	  	    	// Names without a .css ending get a timestamp and the extension, e.g. "load.php"
  	  	    	// becomes "load.php1700000000000.css", so the browser treats them as stylesheets.
  	  	    	if (!sfileName.endsWith(".css")) {
  	  	    		sfileName = sfileName + time + ".css";
  	  	    	}
  	  	    	File sfile = new File(dirfile, sfileName);
  	  	    	writeToFile(url, importLink, sfile);
         	  	src.attr("href", sfileName);
           }
       }
       // download each script and point it to the local copy
       for (Element src : script) {
         	  	String scriptLink = src.attr("src");
  	  	    	if (scriptLink.startsWith("//")) {
  	  	    	   	scriptLink = scheme.concat(scriptLink);
  	  	    	}
          	  	// A script with an empty src keeps an empty name and ends up as just a timestamp
          	  	// plus ".js".
          	  	String newScriptLink = "";
  	  	    	if ((scriptLink != null) && (!scriptLink.trim().equals(""))) {
  	  	    		if (scriptLink.indexOf("/") != -1) {
      	  		    	newScriptLink = scriptLink.substring(scriptLink.lastIndexOf("/") + 1);  	  	    		
  	  	    		} else {
  	  	    			newScriptLink = scriptLink;
  	  	    		}
  	  	    	}
         	  	String sfileName;
  	  	    	int index = newScriptLink.indexOf("?");
  	  	    	if (index != -1) {
  		  			sfileName = newScriptLink.substring(0, index);
  	  	    	} else {
  	  	    		sfileName = newScriptLink;
  	  	    	}
  	  	    	Date date = new Date();
  	  	    	long time = date.getTime();
  	  	    	if (!sfileName.endsWith(".js")) {
  	  	    		sfileName = sfileName + time + ".js";
  	  	    	}
  	  	    	File sfile = new File(dirfile, sfileName);
  	  	    	writeToFile(url, scriptLink, sfile);
         	  	src.attr("src", sfileName);
       }
    	// write the rewritten page as index.html; a page not written is a failed save
        if (!writeIndexPage(doc.html(), dirfile, docEncoding)) {
        	return "";
        }
    	return folderName;
       } else {
    	   return "";
       } 
    }

    /**
     * True only when file resolves strictly inside base; the trailing separator stops "/a/bc" from
     * matching base "/a/b". Canonicalisation errors count as outside.
     */
    private static boolean isWithin(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes the page using the document's declared charset so the bytes match its meta encoding.
     * Returns false when it could not be written.
     */
    private static boolean writeIndexPage(String html, File fileDir, String sEncoding) {
		Log.i("Tagemi", "inizio write index page");
				Writer writer = null;
				boolean written = false;
				try {
					File file = new File(fileDir, "index.html");
			    	FileOutputStream fos = new FileOutputStream(file);
					writer = new BufferedWriter(new OutputStreamWriter(fos, sEncoding));
					writer.write(html);	
					writer.flush();
					written = true;
				} catch (Exception e) {
					
				} finally {
					if (writer != null) {
						try {
							writer.close();
						} catch (IOException e) {

						}
					}
				}
        Log.i("Tagemi", "fine write index page");
        return written;
    }

    /**
     * Copies a URL, resolved against the page's URL, to a file one byte at a time. Any failure is
     * swallowed, leaving a partial or missing file.
     */
    private static void writeToFile(String page, String sUrl, File sfile) {
        Log.i("Tagemi", "inizio write to file");
			BufferedInputStream in = null;
			FileOutputStream file = null;
			try {
			URL u = new URL(new URL(page), sUrl); 
        	in = new BufferedInputStream(u.openStream());
        	file = new FileOutputStream(sfile);
	    	int value;
		    while ((value = in.read()) != -1)
		    {
		    	file.write(value);
		    }
		  	file.flush();
            	} catch (Exception e) {
            		
            	} finally {
			if (file != null) {
				try {
					file.close();
			} catch (IOException e) {
				
			}
            }
			if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				
			}
            }
            }
	    Log.i("Tagemi", "fine write to file");
    }
}
