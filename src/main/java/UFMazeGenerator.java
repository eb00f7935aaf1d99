/*
 * Generates a maze by joining cells with a union-find structure: every cell starts in its own set,
 * and the loop picks random interior walls, removing one only when the cells on its two sides lie
 * in different sets. Each removal merges two sets, so the open passages never form a loop and the
 * loop stops once all cells are connected. Sets are keyed by cell position packed into a long,
 * FIND compresses paths and UNION links by set size. The listener hears of the fully walled maze
 * first, then of each removed wall.
 */
import java.util.Random;

public class UFMazeGenerator implements MazeGenerator {

    // instance variables
    private long[][] cells;
    /**
     * Size of the set rooted at a cell; only entries at root cells are kept current.
     */
    private int[][] count;

    public Maze generateMaze(int width, int height, MazeGeneratorListener listener) {
        Random r = new Random();

        cells = new long[width][height];
        count = new int[width][height];

        for(int x = 0; x < width; x++)
            for(int y = 0; y < height; y++) {
                cells[x][y] = makePosition(x, y);
                count[x][y] = 1;
            }

        // A 3 by 2 grid starts with 6 sets and needs exactly 5 wall removals to finish.
        int setCount = width * height;
        MazeImpl m = new MazeImpl(width, height);
        listener.startingMazeGeneration(m);

        while(setCount > 1) {
            if(width > 1 && (height == 1 || r.nextBoolean())) { // try to remove interior west wall
                // Range 1..width-1 picks only interior west walls, so the border stays closed; a
                // maze one cell wide or high only has walls of the other kind to remove.
                int x = r.nextInt(width - 1) + 1;
                int y = r.nextInt(height);

                long a = makePosition(x - 1, y);
                long b = makePosition(x, y);

                // Equal roots mean the cells are already joined, so removing this wall would open
                // a loop; the draw is then discarded and the loop tries again.
                if(FIND(a) != FIND(b)) {
                    UNION(a, b);
                    setCount -= 1;
                    m.removeWallWestOf(x, y);
                    listener.mazeModified(m);
                }
            } else { // try to remove interior north wall
                int x = r.nextInt(width);
                int y = r.nextInt(height - 1) + 1;

                long a = makePosition(x, y - 1);
                long b = makePosition(x, y);

                if(FIND(a) != FIND(b)) {
                    UNION(a, b);
                    setCount -= 1;
                    m.removeWallNorthOf(x, y);
                    listener.mazeModified(m);
                }
            }
        }

        return m;
    }

    private static int getX(long l) {
        return (int)(l >> 32);
    }

    private static int getY(long l) {
        return (int)l;
    }

    private static long makePosition(int x, int y) {
        // Puts x in the high 32 bits and y in the low bits, so (2, 5) becomes 2 times 2^32 plus 5;
        // y is never negative here, so adding it leaves x's bits intact.
        return (((long)x) << 32) + y;
    }

    private long FIND(long x) {
        if(cells[getX(x)][getY(x)] != x)
            cells[getX(x)][getY(x)] = FIND(cells[getX(x)][getY(x)]);
        return cells[getX(x)][getY(x)];
    }

    private void UNION(long x, long y) {
        x = FIND(x); y = FIND(y);
        // The smaller set's root is hung under the larger one, keeping trees shallow; on equal
        // sizes the root of y wins.
        if(count[getX(x)][getY(x)] > count[getX(y)][getY(y)]) {
            cells[getX(y)][getY(y)] = x;
            count[getX(x)][getY(x)] += count[getX(y)][getY(y)];
        } else {
            cells[getX(x)][getY(x)] = y;
            count[getX(y)][getY(y)] += count[getX(x)][getY(x)];
        }
    }

}
