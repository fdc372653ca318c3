/*
 * One comment's author name, text and time, filled by ParseFacesResults.
 */
package com.norderia.CelebrityMatchup.Network;

import java.sql.Timestamp;

public class Comment
{
	public String name;
	public String comment;
	public Timestamp timestamp;
}
