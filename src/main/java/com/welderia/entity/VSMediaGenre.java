/*
 * Immutable pair of a genre's display name and its id, fixed at construction.
 */
package com.welderia.entity;

public class VSMediaGenre {

	private final String name;
	private final String id;

	public VSMediaGenre(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getID() {
		return id;
	}
}
