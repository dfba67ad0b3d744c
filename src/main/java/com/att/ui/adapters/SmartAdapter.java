package com.att.ui.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.att.logger.Log;

/**
 * Keeps a sliding window of tiles around the rows being shown, so only a few tiles are held at
 * once. Tiles are filled by TileLoader and delivered to notifyTileLoaded. A separate count-only
 * tile supplies the total before the first window is built.
 */
public class SmartAdapter<Item> extends BaseAdapter {

    // Constants //////////////////////////////////////////////////////////
    public static final int JUMP_TO_LAST_POSITION = 0;

    // Members ////////////////////////////////////////////////////////////
    private static final String TAG = "SmartAdapter";

    // List view related
    private ListView listView;
    private int tilesPerWindow;
    private int itemsPerTile;
    private int itemsPerWindow;
    private int centerTileIndex;

    // Data provider
    private DataProvider<Item> dataProvider;

    // Current window
    private ItemsWindow<Item> currentWindow;

    // New window
    private ItemsWindow<Item> newWindow;

    // Pending DataProvider switch
    private SetDataProviderRequest<Item> pendingSetDataProviderRequest;

    // Tile loader
    private TileLoader<Item> tileLoader;

    // Tile for just getting count
    private Tile<Item> justGetCountTile;

    // Are we jumping to position when current window changes?
    private boolean jumpMode;
    private int jumpPosition;

    // View provider
    private ViewProvider<Item> viewProvider;

    // Ctors  ////////////////////////////////////////////////////////////
    public SmartAdapter(ListView lv) {
        // Store list view
        listView = lv;

        // Set up windows
        tilesPerWindow = getNumBufferTiles() * 2 + 1;
        // These overridable getters are called from the constructor, so an override runs before
        // any subclass fields are set. With the defaults (2 buffer tiles, 10 items per tile) a
        // window has 5 tiles and 50 items, and the center tile is at slot 2.
        itemsPerTile = getNumItemsPerTile();
        itemsPerWindow = itemsPerTile * tilesPerWindow;
        centerTileIndex = getNumBufferTiles();

        // Start tiles loader
        createTileLoader();
    }

    // Public methods /////////////////////////////////////////////////////
    public void setDataProvider(DataProvider<Item> provider, boolean jump, int jumpPos) {
        // Check if window load is pending
        if (newWindow != null) {
            // Load is pending, do not allow change of data provider
            // Queue the request
            pendingSetDataProviderRequest = new SetDataProviderRequest<Item>();
            // Only the latest queued request is kept, and a later call replaces it.
            // notifyTileLoaded replays it once newWindow has been switched in.
            pendingSetDataProviderRequest.provider = provider;
            pendingSetDataProviderRequest.jump = jump;
            pendingSetDataProviderRequest.jumpPosition = jumpPos;
        }
        else {
            // No load is pending, switch data providers
            dataProvider = provider;

            // Deactivate both windows, just in case
            deactivateItemWindows();

            // Start fresh by reloading the window
            jumpMode = false;
            if (jump) {
                // While jumpMode is set, adjustWindow does nothing, so scrolling cannot move the
                // window before the jump selection is made.
                jumpMode = true;
                jumpPosition = jumpPos;
            }
            // The count comes back first, and its result triggers loadNewWindow.
            loadJustGetCountTile();
        }
    }

    public void setDataProvider(DataProvider<Item> provider) {
        setDataProvider(provider, false, 0);
    }

    public DataProvider<Item> getDataProvider() {
        return dataProvider;
    }

    public void setViewProvider(ViewProvider<Item> provider) {
        viewProvider = provider;
    }

    public ViewProvider<Item> getViewProvider() {
        return viewProvider;
    }

    protected int getNumItemsPerTile() {
        return 10;
    }

    protected int getNumBufferTiles() {
        return 2;
    }

    public Item getItemAt(int position) {
        // Must have valid window
        Item item = null;
        // Returns null with no window, a position outside the window, or a tile that is not loaded
        // yet.
        if (currentWindow != null && position >= currentWindow.firstItemIndex) {
            // Check if position is inside the window
            int posInWindow = position - currentWindow.firstItemIndex;
            if (posInWindow < itemsPerWindow) {
                // Get tile index and position in tile
                int tileIndex = posInWindow / itemsPerTile;
                int posInTile = posInWindow % itemsPerTile;

                // Get tile
                Tile<Item> tile = currentWindow.tiles[tileIndex];
                if (tile != null) {
                    // Get item
                    if (!tile.isLoaded) {
                        // Tile is not loaded - schedule reload of list to refresh view
                        tile.shouldRefreshList = true;
                    }
                    else {
                        // Return item
                        item = tile.items[posInTile];
                    }
                }
            }
        }

        return item;
    }

    // Internals ///////////////////////////////////////////////////////////////
    private Tile<Item> createTile() {
        Tile<Item> tile = new Tile<Item>();
        // Generic array creation: at runtime the array is an Object[].
        tile.items = (Item [])new Object[itemsPerTile];
        return tile;
    }

    private ItemsWindow<Item> createNewWindow(int firstItemIndex) {
        // Allocate new window and tiles
        ItemsWindow<Item> wnd = new ItemsWindow<Item>();
        wnd.firstItemIndex = firstItemIndex;
        wnd.tiles = (Tile<Item> [])new Tile[tilesPerWindow];
        for (int i = 0, size = wnd.tiles.length; i < size; i++) {
            // Create tile and store it in the tiles array of the window
            Tile<Item> tile = createTile();
            // Tiles are contiguous. A window at 20 holds tiles starting at 20, 30, 40, 50 and 60.
            // The tiles are left inactive here; the caller activates them.
            tile.firstItemIndex = firstItemIndex;
            wnd.tiles[i] = tile;

            // Next tile
            firstItemIndex += itemsPerTile;
        }

        return wnd;
    }

    private void switchToNewWindow() {
        if (newWindow != null && !newWindow.stale) {
            // Swap current window with new window
            currentWindow = newWindow;
            newWindow = null;
        }
        else {
            Log.i(TAG, "stale new window, not switching...");
        }
    }

    private void adjustWindow(int centerPosition) {
        // Must not be in jump mode
        if (!jumpMode) {
            // Grab any valid window because we might occasionally get getView called in the middle of
            // switching windows (notifyDataSetChanged might cause it)
            ItemsWindow<Item> window = currentWindow;
            // currentWindow is dereferenced before any null check.
            if (window.stale) {
                window = newWindow;
            }

            // Must have a valid window
            if (window != null && !window.stale) {
                // Center to middle tile
                int targetFirstTileIndex = centerPosition / itemsPerTile - centerTileIndex;
                if (targetFirstTileIndex < 0) {
                    targetFirstTileIndex = 0;
                }

                // Calculate offset from current tile
                int currentFirstTileIndex = window.firstItemIndex / itemsPerTile;
                int tileOffset = targetFirstTileIndex - currentFirstTileIndex;
                if (tileOffset != 0) {
                    // Scroll window
                    scrollWindow(window, tileOffset);
                }
            }
        }
    }

    /**
     * Tiles that stay in the window keep their loaded data. Tiles that leave are marked inactive,
     * so a late result for them is ignored. New tiles are created active and their loads start at
     * once.
     */
    private void scrollWindow(ItemsWindow<Item> window, int tileOffset) {
        boolean clearWindow = false;

        // Is scrolling required?
        if (tileOffset != 0) {
            // Store index offset
            int indexOffset = tileOffset * itemsPerTile;
            if (tileOffset > 0) {
                // Scroll down
                // If offset is larger than the number of tiles in the window,
                // all we need to do is re-initialize the window from the new
                // top
                if (tileOffset >= tilesPerWindow) {
                    // With no overlap between the old and new range, every tile is replaced.
                    clearWindow = true;
                }
                else {
                    // Scroll window by as many tiles as needed
                    int tileIndex;

                    // Deactivate as many tiles at top as necessary
                    for (tileIndex = 0; tileIndex < tileOffset; tileIndex++) {
                        window.tiles[tileIndex].isActive = false;
                    }

                    // Scroll tiles
                    for (tileIndex = tileOffset; tileIndex < tilesPerWindow; tileIndex++) {
                        // Copying forward is correct because each destination slot is below its
                        // source.
                        window.tiles[tileIndex - tileOffset] = window.tiles[tileIndex];
                    }

                    // Allocate new tiles at the bottom
                    tileIndex = tilesPerWindow - tileOffset;
                    // Example: a window at 20 shifted by 2 tiles keeps tiles 40, 50 and 60 in
                    // slots 0-2. Slots 3 and 4 get new tiles at 70 and 80.
                    int newTileFirstItemIndex = window.firstItemIndex + indexOffset + itemsPerTile * tileIndex;
                    window.firstItemIndex += indexOffset;
                    for (; tileIndex < tilesPerWindow; tileIndex++) {
                        // Create new tile
                        Tile<Item> tile = createTile();
                        tile.isActive = true;
                        tile.firstItemIndex = newTileFirstItemIndex;
                        window.tiles[tileIndex] = tile;

                        // Start loading tile
                        loadTile(tile);

                        // Next tile
                        newTileFirstItemIndex += itemsPerTile;
                    }
                }
            }
            else {
                // Scroll up
                int up = -tileOffset;

                // If offset is larger than the number of tiles in the window,
                // all we need to do is re-initialize the window from the new
                // top
                if (up >= tilesPerWindow) {
                    clearWindow = true;
                }
                else {
                    int tileIndex;

                    // Deactivate as many tiles at bottom as necessary
                    for (tileIndex = tilesPerWindow - up; tileIndex < tilesPerWindow; tileIndex++) {
                        window.tiles[tileIndex].isActive = false;
                    }

                    // Scroll tiles
                    for (tileIndex = tilesPerWindow - 1; tileIndex >= up; tileIndex--) {
                        // Copying from the bottom up ensures no source slot is overwritten before
                        // it is read.
                        window.tiles[tileIndex] = window.tiles[tileIndex - up];
                    }

                    // Allocate new tiles at the top
                    int newTileFirstItemIndex = window.firstItemIndex + indexOffset;
                    window.firstItemIndex += indexOffset;
                    for (tileIndex = 0; tileIndex < up; tileIndex++) {
                        // Create new tile
                        Tile<Item> tile = createTile();
                        tile.isActive = true;
                        tile.firstItemIndex = newTileFirstItemIndex;
                        window.tiles[tileIndex] = tile;

                        // Start loading tile
                        loadTile(tile);

                        // Modify first tile index count
                        newTileFirstItemIndex += itemsPerTile;
                    }
                }
            }

            // Need to clear window?
            if (clearWindow) {
                // Deactivate tiles
                int tileIndex;
                for (tileIndex = 0; tileIndex < tilesPerWindow; tileIndex++) {
                    window.tiles[tileIndex].isActive = false;
                }

                // Reload the window from the new top
                int newTileFirstItemIndex = window.firstItemIndex + indexOffset;
                window.firstItemIndex += indexOffset;
                for (tileIndex = 0; tileIndex < tilesPerWindow; tileIndex++) {
                    // Create new tile
                    Tile<Item> tile = createTile();
                    tile.isActive = true;
                    tile.firstItemIndex = newTileFirstItemIndex;
                    window.tiles[tileIndex] = tile;

                    // Start loading tile
                    loadTile(tile);

                    // Modify first tile index count
                    newTileFirstItemIndex += itemsPerTile;
                }
            }
        }
    }

    private void loadTile(Tile<Item> tile) {
        // Dispatch a tile load job
        if (tileLoader != null) {
            // While the loader is terminated, the request is dropped and the tile stays unloaded.
            tileLoader.loadTile(tile);
        }
    }

    private void loadJustGetCountTile() {
        // Deactivate justGetCountTile if it exists
        if (justGetCountTile != null) {
            // Invalidate tile so that its result will be ignored
            justGetCountTile.isActive = false;
            justGetCountTile = null;
        }

        // Create tile to get count in the tile loader thread
        Tile<Item> tile = new Tile<Item>();
        // JUST_GET_COUNT marks a count-only tile. It has no items array.
        tile.firstItemIndex = Tile.JUST_GET_COUNT;
        tile.isActive = true;

        // Dispatch load notification
        loadTile(tile);

        // Store tile as justGetCountTile
        justGetCountTile = tile;
    }

    private void createTileLoader() {
        if (tileLoader == null) {
            tileLoader = new TileLoader<Item>(this);
            tileLoader.execute();
        }
    }

    private void terminateTileLoader() {
        if (tileLoader != null) {
            TileLoader<Item> oldLoader = tileLoader;
            // The field is cleared before wakeup, so notifyTileLoaded ignores any result that
            // arrives after termination.
            tileLoader = null;
            oldLoader.wakeup();
        }
    }

    private void deactivateItemWindows() {
        // Deactivate current and new windows
        deactivateWindow(currentWindow);
        deactivateWindow(newWindow);
    }

    private void deactivateWindow(ItemsWindow<Item> window) {
        // stale is never reset. A stale window is never switched to or scrolled.
        if (window != null && !window.stale) {
            // Deactivate all of the tile in the window
            int i;
            for (i = 0; i < tilesPerWindow; i++) {
                window.tiles[i].isActive = false;
            }
            window.stale = true;
        }
    }

    private void loadNewWindow(int positionToCenterTo) {
        // First item index of the tile holding the position to center to
        int centerTileFirstItemIndex = (positionToCenterTo / itemsPerTile) * itemsPerTile;

        // Go up by the buffer tiles to pre load the list from the top
        int newWindowFirstItemIndex = centerTileFirstItemIndex - centerTileIndex * itemsPerTile;
        if (newWindowFirstItemIndex < 0) {
            newWindowFirstItemIndex = 0;
        }

        // Create new window
        newWindow = createNewWindow(newWindowFirstItemIndex);

        // Start loading tiles
        for (int i = 0, size = newWindow.tiles.length; i < size; i++) {
            // Get tile
            Tile<Item> tile = newWindow.tiles[i];

            // Activate tile
            tile.isActive = true;

            // If this tile is the tile we want to bring into view, mark correctly
            if (tile.firstItemIndex == centerTileFirstItemIndex) {
                // Only the target tile triggers the switch to this window when it loads. The other
                // tiles fill in silently.
                tile.shouldRefreshList = true;
            }
            
            // Load tile
            loadTile(tile);
        }
    }

    /**
     * Calls ListView methods and notifyDataSetChanged, which Android requires on the main thread.
     */
    public void notifyTileLoaded(Tile<Item> tile) {
    	// Ignore call if tile loader has been terminated or tile is inactive
        if (tileLoader != null && tile.isActive) {
        	// Mark tile as loaded
        	tile.isLoaded = true;
        	
            // Is this the result of a just get count tile
            if (tile.firstItemIndex == Tile.JUST_GET_COUNT) {
                // Get count
                int totalMessageCount = tileLoader.getNumItemsInCursor();

                // First we need to load the first window
                int positionToCenterTo;
                if (jumpMode) {
                    // Center to jump position if supplied
                    if (jumpPosition == JUMP_TO_LAST_POSITION) {
                        // With a count of 0 this is -1. The range check below then produces -1
                        // again. Integer division truncates toward zero, so the window still
                        // starts at 0.
                        positionToCenterTo = totalMessageCount - 1;
                    }
                    else {
                        positionToCenterTo = jumpPosition;
                    }
                }
                else {
                    // Get current previously last most item in the list
                    positionToCenterTo = listView.getLastVisiblePosition();
                    if (positionToCenterTo < 0) {
                        if (listView.isStackFromBottom()) {
                            positionToCenterTo = totalMessageCount - 1;
                        }
                        else {
                            positionToCenterTo = 0;
                        }
                    }
                }

                // Range check position to center to
                if (positionToCenterTo < 0) {
                    positionToCenterTo = 0;
                }
                else if (positionToCenterTo >= totalMessageCount) {
                    positionToCenterTo = totalMessageCount - 1;
                }

                // Start loading new window
                loadNewWindow(positionToCenterTo);
            }
            else if (tile.shouldRefreshList) {
                // Check if current window is stale or non-existent
                if (currentWindow == null || currentWindow.stale) {
                    // Switch to the new window
                    switchToNewWindow();
                }

                // Notify data set changed to refresh ListView
                if (currentWindow != null) {
                    // Remember count
                    currentWindow.totalCount = tileLoader.getNumItemsInCursor();

                    // Notify data set changed
                    notifyDataSetChanged();

                    // Check if in jump mode
                    if (jumpMode) {
                        // Select position
                        if (jumpPosition == JUMP_TO_LAST_POSITION) {
                            // The last position is resolved from the count that has just loaded.
                            // Clearing jumpMode lets adjustWindow follow scrolling again.
                            jumpPosition = currentWindow.totalCount - 1;
                        }
                        listView.setSelection(jumpPosition);
                        jumpMode = false;
                    }
                }

                // Check if a data provider switch is pending
                if (newWindow == null && pendingSetDataProviderRequest != null) {
                    // Switch to new data provider
                    setDataProvider(pendingSetDataProviderRequest.provider,
                                    pendingSetDataProviderRequest.jump,
                                    pendingSetDataProviderRequest.jumpPosition);

                    // Clear pending request
                    pendingSetDataProviderRequest = null;
                }
            }
        }
    }

    @Override
    public int getCount() {
        // The count is 0 until a window has been switched in.
        return currentWindow == null ? 0 : currentWindow.totalCount;
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it is not stable across provider changes.
        return position;
    }

    public ListView getListView() {
        return listView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get item
        Item item = getItemAt(position);

        // Use view provider to get the view
        View v = viewProvider.getView(item, position, convertView);

        // Adjust window
        adjustWindow(position);

        // Return view
        return v;
    }

    @Override
    public int getItemViewType(int position) {
        // Get item
        Item item = getItemAt(position);

        // Use view provider to get the view type
        return viewProvider.getViewItemType(item);
    }

    @Override
    public int getViewTypeCount() {
        return viewProvider.getViewTypeCount();
    }

    public TileLoader<Item> getTileLoader() {
        return tileLoader;
    }

    /**
     * Should be called when host activity has been paused.
     */
    public void onPause() {
        // Switch to any pending new window, for caching reasons
        switchToNewWindow();

        // Stop any pending tile loads and terminate tile loader until host activity resumes
        deactivateItemWindows();
        // onResume only recreates the loader. Windows are loaded again on the next setDataProvider
        // call.
        terminateTileLoader();
    }

    /**
     * Should be called when host activity has been resumed.
     */
    public void onResume() {
        createTileLoader();
    }

    // Helper classes /////////////////////////////////////////////////////////
    private static class SetDataProviderRequest<Item> {
        public DataProvider<Item> provider;
        public boolean jump;
        public int jumpPosition;
    }
}
