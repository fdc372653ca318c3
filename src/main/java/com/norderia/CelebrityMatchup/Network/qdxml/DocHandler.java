/*
 * Callbacks for reading a document as a stream of events: start and end of the document, each
 * element's start with its attributes in a Hashtable, each element's end, and text between tags.
 */
package com.norderia.CelebrityMatchup.Network.qdxml;

import java.util.Hashtable;

//----------------------------------------------------------------------------
// DocHandler - simple document handler interface
//----------------------------------------------------------------------------

public interface DocHandler
{
    public void startDocument() throws Exception;
    public void endDocument() throws Exception;
    public void startElement(String elem, Hashtable attrs) throws Exception;
    public void endElement(String elem) throws Exception;
    public void text(String str) throws Exception;
}
