package ca.evvavia.android.cilibs.content;

import android.net.Uri;

/**
 * Schema of one table: its name, its columns (PROJ) with the SQL type of each (TYPE, same order)
 * and the URI it is served under.
 */
public class Table 
{
	public String NAME;
	public String[] PROJ;
	public String[] TYPE;
	public Uri URI;
}
