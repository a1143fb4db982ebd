/*
 * Enumerates a Q source, each constant carrying the numeric id used for it in the database.
 */
package luwa.marlin.captain.model.zeitreihe;

public enum QuelleQ {
	QausW(2);

	private final int databaseId;

	QuelleQ(int databaseId) {
		this.databaseId = databaseId;
	}

	public int databaseId() {
		return databaseId;
	}
}
