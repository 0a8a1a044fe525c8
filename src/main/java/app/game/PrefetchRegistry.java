package app.game;

import java.util.Arrays;

// Prefetch positions for a list; Maze also uses it as its move state (creature cells, player
// cell, moves, pushes). (Its RecyclerView collection step, a copy of that library's internals that
// nothing called, is left out.)
public final class PrefetchRegistry {
        /**
         * Flat [position1, distance1, position2, distance2, ...] storage.
         */
        public int[] mPrefetchArray;
        /**
         * In Maze these hold the player cell, the count of simulated moves and, in mCount, the
         * count of pushes. mPrefetchArray holds the creature cells.
         */
        public int mPrefetchDx;
        public int mPrefetchDy;
        public int mCount;

        public PrefetchRegistry(int[] prefetchArray, int prefetchDx, int prefetchDy, int count) {
            this.mPrefetchArray = prefetchArray;
            this.mPrefetchDx = prefetchDx;
            this.mPrefetchDy = prefetchDy;
            this.mCount = count;
        }

        /**
         * Add an item position to the next free position, growing the container if needed.
         * @param layoutPosition The position of the item that will be laid out
         * @param pixelDistance The minimum distance in pixels of a View at this position to the
         *                      RecyclerView's content area boundary (top/left/right/bottom depending on
         *                      scroll direction).
         */
        public void addPosition(int layoutPosition, int pixelDistance) {

            if (layoutPosition < 0) {
                throw new IllegalArgumentException("Layout positions must be non-negative");
            }

            if (pixelDistance < 0) {
                throw new IllegalArgumentException("Pixel distance must be non-negative");
            }

            // Each entry in the prefetch array holds two data items: position distance from edge of the recyclerview
            final int storagePosition = 2 * mCount;
            // The first allocation holds two entries. -1 marks slots that are not in use.
            if (mPrefetchArray == null) {
                mPrefetchArray = new int[4];
                Arrays.fill(mPrefetchArray, -1);
            } else if (storagePosition >= mPrefetchArray.length) {
                final int[] oldArray = mPrefetchArray;
                // grow array by 2x
                mPrefetchArray = new int[storagePosition * 2];
                System.arraycopy(oldArray, 0, mPrefetchArray, 0, oldArray.length);
            }

            // Store position and distance
            mPrefetchArray[storagePosition] = layoutPosition;
            mPrefetchArray[storagePosition + 1] = pixelDistance;

            mCount++;
        }

        /**
         * Leaves the array null; addPosition allocates it on first use.
         */
        public PrefetchRegistry() {
        }
    }
