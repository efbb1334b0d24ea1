/*
 * Holds an id and a name fixed at construction. compareTo looks at the id alone, so two friends
 * with equal ids compare as 0 whatever their names, and a null id throws.
 */
package com.solvevik.android.friendchecker;

/**
 * A friend from the friends list: the Facebook id and the name.
 * Friends are ordered by id, as the friends table is read.
 */
public class Friend implements Comparable<Friend> {

	private Long id;
	private String name;

	public Friend(Long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int compareTo(Friend other) {
		return id.compareTo(other.id);
	}
}
