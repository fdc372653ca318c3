package com.norderia.CelebrityMatchup.Network.qdxml;

//----------------------------------------------------------------------------
// EscapeChars - makes a URL from a server reply fit to request
//----------------------------------------------------------------------------

public class EscapeChars
{
    private static final String URL_CHARS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=%";

    // Percent-encodes (as UTF-8) every character a URL can't carry, such as a space;
    // the URL's own structure and existing %xx escapes stay as they are.
    public static String forCMURL(String url)
    {
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes(java.nio.charset.Charset.forName("UTF-8")))
        {
            if (b >= 0 && URL_CHARS.indexOf(b) >= 0)
                sb.append((char)b);
            else
                sb.append(String.format("%%%02X", b & 0xff));
        }
        return sb.toString();
    }
}
