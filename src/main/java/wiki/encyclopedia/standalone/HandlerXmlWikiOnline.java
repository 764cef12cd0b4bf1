/*
 * A SAX callback handler that pulls one article out of an XML response. A "page" start tag
 * supplies the title and page id from its attributes. A "rev" start tag opens a fresh buffer that
 * collects every later text chunk. The matching "rev" end tag copies that buffer into articleBody.
 * Callers run the parse and then read the three accessors.
 */
package wiki.encyclopedia.standalone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class HandlerXmlWikiOnline extends DefaultHandler {
	
    /**
     * Set by each start tag and cleared by the first text chunk or the end tag, so currentValue
     * keeps only the first chunk after a start tag.
     */
    Boolean currentElement = false;
    String currentValue = null;
    
    Boolean inRevisions = false;
    Boolean inRev = false;
    Boolean inPage = false;
    
    String articleBody = null;
    String articleTitle = null;
    String pageId = null;
    
    StringBuilder articleBuilder = null;
    public Integer count = 0;
 
    // Called when tag starts
    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {
       currentElement = true;
       
       if (qName.equals("page")) {
    	   inPage = true;
    	   // Title and id are read from attributes, so they are known before any element text
    	   // arrives.
    	   articleTitle = attributes.getValue("title");
    	   pageId = attributes.getValue("pageid");
       }
       if (qName.equals("revisions")) inRevisions = true;
       if (qName.equals("rev")) {
    	   inRev = true;
    	   // A new builder for each rev means a second rev starts empty, and articleBody ends up
    	   // holding the last rev that closed.
    	   articleBuilder = new StringBuilder();
       }
    }
 
    // Called when tag closing
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException {
    	currentElement = false;
    	
    	if (qName.equals("page")) inPage = false;
        if (qName.equals("revisions")) inRevisions = false;
        
    	/** set value */
    	if (qName.equals("rev") && inRev) {
            inRev = false;
         	articleBody = articleBuilder.toString();
        }
 
    }
 
    // Called to get tag characters
    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {
 
        if (currentElement) {
            currentValue = new String(ch, start, length);
            currentElement = false;
        }
        
        // The builder stays null until the first rev opens, so earlier text is dropped. SAX may
        // deliver one text node in several calls, so each chunk is appended rather than assigned.
        if (articleBuilder != null) {
        	for (int i=start; i<start+length; i++) {
        			articleBuilder.append(ch[i]);
        	}
        }
    }
    
    // Accessors
    public String getArticleBody() {
		return articleBody;
	}

	public String getArticleTitle() {
		return articleTitle;
	}

	public String getPageId() {
		return pageId;
	}
   
}
