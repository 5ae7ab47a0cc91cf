package fi.selbenix.ads.interfaces;

import android.database.sqlite.SQLiteDatabase;

import fi.selbenix.ads.Event;

/**
 * Gives events a place to be persisted, and serializes database work through execute so each
 * runnable has the database to itself.
 */
public interface EventStore {

	/**
	 * Add an event to be persisted
	 *
	 * @param event event to be stored
	 */
	public void addEvent(Event event);

	/**
	 * Executes a runnable that will have exclusive access to the event store
	 * database.
	 *
	 * @param runnable database runnable to be executed
	 */
	public void execute(AsyncDatabaseRunnable runnable);

	/**
	 * Interface for lambda-style access to a SQLiteDatabase instance, with exclusive
	 * access to its contents.
	 */
	public interface AsyncDatabaseRunnable {

		/**
		 * This method is called when the underlying database is available for use.
		 *
		 * @param database Underlying SQLiteDatabase instance for the event store.
		 */
		public void run(SQLiteDatabase database);
	}
}
