// Stand-in for Google Play services' Plus API: the signed-in account's name and its person.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

import java.util.UUID;

public final class Plus {
	public static final Object API = new Object();
	public static final Account AccountApi = new Account();
	public static final People PeopleApi = new People();

	private static String signedInAccount(GoogleApiClient client) {
		if (!client.hasConnectedApi(API)) {
			throw new IllegalStateException("GoogleApiClient is not connected with Plus.API");
		}
		return client.getAccountName();
	}

	public static final class Account {
		public String getAccountName(GoogleApiClient client) {
			return signedInAccount(client);
		}
	}

	public static final class People {
		/** The person's id comes from the signed-in account. */
		public Person getCurrentPerson(GoogleApiClient client) {
			// Gives a name-based UUID of the account name as the id, where Play services gives the
			// person's Google+ profile id.
			return new Person(UUID.nameUUIDFromBytes(signedInAccount(client).getBytes()).toString());
		}
	}
}
