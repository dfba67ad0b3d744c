package com.att.ui.adapters;

import android.database.Cursor;
import android.os.AsyncTask;

import java.util.LinkedList;

/**
 * Background worker that loads queued tiles from a cursor and hands each finished tile to the
 * adapter on the UI thread.
 */
public class TileLoader<Item> extends AsyncTask<Void, Tile<Item>, Void> {

	private final static String TAG = "TileLoader";
	private LinkedList<TileLoadJob<Item>> queue;
	/**
	 * Guards the queue: loadTile and wakeup run on other threads while the worker waits on this
	 * lock.
	 */
	private Object lock = new Object();
	private SmartAdapter<Item> adapter;
	private DataProvider<Item> dataProvider;
	private Cursor cursor;
	private int numItemsInCursor;
	
	public TileLoader(SmartAdapter<Item> adapter) {
		this.adapter = adapter;
		queue = new LinkedList<TileLoadJob<Item>>();
	}
	
	public void loadTile(Tile<Item> tile) {
		TileLoadJob<Item> job = new TileLoadJob<Item>();
		job.tile = tile;
		synchronized (lock) {
			queue.offer(job);
			lock.notify();
		}
	}
	
	/**
	 * With nothing queued, this makes the worker recheck whether the adapter still uses this
	 * loader, so a replaced loader can exit.
	 */
	public void wakeup() {
		synchronized (lock) {
			lock.notify();
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
	    try {
	        Thread.currentThread().setName(TAG);
	        runTileLoader();
	    } finally {
	        // we close the cursor here since all tile loading is finished
	        if (cursor != null) {
	            cursor.close();
	            cursor = null;
	        }
	    }
        return null;
	}
	
	protected void runTileLoader() {
		while (true) {
			boolean lastTileWasGetCount = false;
			TileLoadJob<Item> job;
			synchronized (lock) {
				while (queue.isEmpty()) {
					// close the cursor while idle
                    if (cursor != null) {
                        // The cursor is released while the queue is empty; validateCursor queries
                        // a new one for the next tile.
                        if (!lastTileWasGetCount || (numItemsInCursor == 0)) {
                            cursor.close();
                            cursor = null;
                        }
                    }
                    // stop if the adapter has switched to another loader
                    if ((adapter.getTileLoader() != this)) {
                        // Returning ends doInBackground, whose finally block closes any cursor
                        // still open.
                        return;
                    }
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                    // recheck when woken, the adapter may have switched loaders meanwhile
                    if (adapter.getTileLoader() != this) {
                        return;
                    }
                }
                job = queue.poll();
			}
			
			// nothing was queued, wait again
			if (job == null) {
			    continue;
			}
			
			Tile<Item> tile = job.tile;
			
			// Inactive tiles are dropped without being published.
			if (tile.isActive) {
    			// load the data
    			boolean isValidCursor = validateCursor(tile.firstItemIndex);
    			// If the cursor cannot be positioned, the tile is still published with its items
    			// unfilled.
    			if (isValidCursor) {
    			    int size = tile.items.length;
                    dataProvider.resetCursorColumnIndices();
                    for (int i = 0; i < size; ++i) {
                        // A tile at the end of the data can have more slots than rows left; the
                        // extra slots keep their old values.
                        if (cursor.isAfterLast()) {
                            break;
                        }
                        Item item = dataProvider.extractData(cursor);
                        tile.items[i] = item;
                        
                        // isActive is rechecked per item so a tile deactivated mid-load stops
                        // early, yet it is still published.
                        if (tile.isActive) {
                            if (!cursor.moveToNext()) {
                                break;
                            }
                        } else {
                            // item is stale, abort loading
                            break;
                        }
                    }
                    dataProvider.resetCursorColumnIndices();
    			}
    			this.publishProgress(tile);
			} // end if isActive
		}
	}
	
	@Override
	protected void onProgressUpdate(Tile<Item>... values) {
		adapter.notifyTileLoaded(values[0]);
	}
	
	/**
	 * Ensures the cursor is in correct position and using the most up to date
	 * data provider. If the adapter's data provider has changed, the old cursor
	 * is closed and a new one is queried along with the number of items in it.
	 * @param tileFirstItemIndex index of the first item of the tile to load
	 * @return True if the cursor is queried and in the right position to load
	 * the tile
	 */
	private boolean validateCursor(int tileFirstItemIndex) {
        boolean isCursorValid = false;

        // drop the cursor if the adapter has been assigned a new data provider
        DataProvider<Item> newDataProvider = adapter.getDataProvider();
        // Compared by reference, so any new provider instance forces a fresh query.
        if (dataProvider != newDataProvider) {
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
            dataProvider = newDataProvider;
        }

        if (cursor == null) {
            cursor = dataProvider.query();
            if (cursor == null) {
                return false;
            }

            // moveToFirst() should be called before the query results are
            // consumed
            cursor.moveToFirst();
            numItemsInCursor = cursor.getCount();
        }

        // validate tile cursor position
        if (tileFirstItemIndex != -1 && tileFirstItemIndex < numItemsInCursor) {
            int cursorPos = cursor.getPosition();
            if (tileFirstItemIndex != cursorPos) {
                int diff = tileFirstItemIndex - cursorPos;
                if (cursor.move(diff) == false) {
                    // failed to move cursor to position
                    // tile is not valid
                } else {
                    // success, tile can be loaded
                    isCursorValid = true;
                }
            } else {
                // cursor is already in position
                isCursorValid = true;
            }
        }

        return isCursorValid;
    }

    /**
     * Count from the latest query; 0 until the first query.
     */
    public int getNumItemsInCursor() {
        return numItemsInCursor;
    }
	
}
