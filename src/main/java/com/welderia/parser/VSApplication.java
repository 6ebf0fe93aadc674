package com.welderia.parser;

/**
 * One portal application as the portal service lists it: its id (the key of the saved order), its
 * name (checked against the TV's enabled apps), the URL the TV's browser opens and its icon.
 */
public class VSApplication {
	private int id;
	private String name;
	private String url;
	private String iconUrl;

	/**
	 * Only id has a setter; name, url and iconUrl stay null unless the four-argument constructor
	 * is used.
	 */
	public VSApplication() {
	}

	public VSApplication(int id, String name, String url, String iconUrl) {
		this.id = id;
		this.name = name;
		this.url = url;
		this.iconUrl = iconUrl;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getIconUrl() {
		return iconUrl;
	}
}
