/*
 * Mutable bean holding an album's title and artist name; both stay null until their setters run.
 */
package com.welderia.entity;

public class VSMediaAlbum {

	private String title;
	private String artistName;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getArtistName() {
		return artistName;
	}

	public void setArtistName(String artistName) {
		this.artistName = artistName;
	}
}
