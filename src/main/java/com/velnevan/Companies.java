package com.velnevan;

/**
 * A taxi company of the list that Main.showCompanies shows: its title, thumbnail and server domain.
 */
public class Companies
{
	private String title;
	private String thumbnailUrl;
	private String domain;

	/**
	 * Main.showCompanies builds these with optString, so a missing field becomes "".
	 */
	public Companies(String title, String thumbnailUrl, String domain)
	{
		this.title = title;
		this.thumbnailUrl = thumbnailUrl;
		this.domain = domain;
	}

	public String getTitle()
	{
		return title;
	}

	public String getThumbnailUrl()
	{
		return thumbnailUrl;
	}

	public String getDomain()
	{
		return domain;
	}
}
