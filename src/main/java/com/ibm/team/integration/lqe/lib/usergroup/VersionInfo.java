/*
 * Holds a version number and last-modified time and gives them value equality and a text form that
 * VERSION_INFO_PATTERN can parse.
 */
package com.ibm.team.integration.lqe.lib.usergroup;

import java.sql.Timestamp;
import java.util.regex.Pattern;

/**
 * Simple object for wrapping the version and last modified timestamp of a user or group
 */
public class VersionInfo
{
	/**
	 * Matches the toString output; group 1 is the decimal version, and group 2 is the rest of the
	 * text after lastModified=.
	 */
	public static Pattern VERSION_INFO_PATTERN = Pattern.compile("version=([0-9]+);lastModified=(.*)");
	private final long version;
	private final Timestamp lastModified;
	

	public VersionInfo(long version, Timestamp lastModified)
	{
		this.version = version;
		this.lastModified = lastModified;
	}

	/**
	 * A new resource starts at version 1, stamped with the current time.
	 */
	public VersionInfo()
	{
		this.version = 1;
		this.lastModified = new Timestamp(System.currentTimeMillis());
	}

	public long getVersion()
	{
		return this.version;
	}

	public Timestamp getLastModified()
	{
		return this.lastModified;
	}

	@Override
	public boolean equals(Object o)
	{
		if  (o == this)
		{
			return true;
		}

		if (o instanceof VersionInfo)
		{
			VersionInfo other = (VersionInfo) o;
			// Uses Timestamp equality, which also compares nanoseconds.
			if (version == other.version
			&&  lastModified.equals(other.lastModified))
			{
				return true;
			}
			return false;
		}
		return false;
	}

	@Override
    public int hashCode() 
	{
        int result = 17;
        // Folds the 64-bit version into an int by XOR-ing its high and low halves.
        result = 31 * result + (int) (version ^ (version >>> 32));
        result = 31 * result + lastModified.hashCode();
        return result;
    }

	@Override
    public String toString()
    {
    	return String.format("version=%d;lastModified=%s", version, lastModified);
    }
}
