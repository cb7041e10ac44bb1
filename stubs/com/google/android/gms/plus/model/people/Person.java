// Stand-in for Google Play services' Person: the signed-in person, by id.
package com.google.android.gms.plus.model.people;

public class Person {
	private final String mId;

	public Person(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}
}
