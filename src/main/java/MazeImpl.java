/**
 * Models a rectangular maze as two boolean wall grids that start with every wall present.
 * northWallExists holds height+1 entries per column, so entry y is the wall above cell y and entry
 * y+1 the wall below it; westWallExists likewise holds width+1 entries per row for west and east
 * walls. Because neighbouring cells share one entry, removing the wall south of (x, y) also opens
 * the wall north of (x, y+1). Every query and change validates the cell first, and the start and
 * end sit at opposite corners.
 */
public class MazeImpl implements Maze, Cloneable {

    // instance variables
    private int width;
    private int height;
    private boolean[][] northWallExists;
    private boolean[][] westWallExists;

    public MazeImpl(int width, int height) {
        this.width = width;
        this.height = height;

        // For height 3 each column gets 4 entries, the first and last being the outer top and
        // bottom border.
        northWallExists = new boolean[width][height + 1];
        for(int x = 0; x < width; x++)
            for(int y = 0; y < height + 1; y++)
                northWallExists[x][y] = true;

        // For width 3 each row gets 4 entries, the first and last being the outer left and right
        // border.
        westWallExists = new boolean[width + 1][height];
        for(int x = 0; x < width + 1; x++)
            for(int y = 0; y < height; y++)
                westWallExists[x][y] = true;
    }

    protected MazeImpl(MazeImpl m)
        throws CloneNotSupportedException {
        width = m.width;
        height = m.height;
        // Each inner row is cloned too, so wall changes to the copy leave the original alone.
        northWallExists = (boolean[][])m.northWallExists.clone();
        for(int x = 0; x < northWallExists.length; x++)
            northWallExists[x] = (boolean[])northWallExists[x].clone();
        westWallExists = (boolean[][])m.westWallExists.clone();
        for(int x = 0; x < westWallExists.length; x++)
            westWallExists[x] = (boolean[])westWallExists[x].clone();
    }

    /**
     * Builds the copy through the copy constructor rather than Object.clone, so both wall grids
     * are duplicated row by row.
     */
    public Object clone() throws CloneNotSupportedException {
        return new MazeImpl(this);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getStartXPosition() {
        return 0;
    }

    public int getStartYPosition() {
        return 0;
    }

    public int getEndXPosition() {
        return width - 1;
    }

    /**
     * For a 5 by 4 maze the end is (4, 3), the corner opposite the (0, 0) start.
     */
    public int getEndYPosition() {
        return height - 1;
    }

    public boolean canMoveNorthFrom(int x, int y) {
        checkPosition(x, y);
        return ! northWallExists[x][y];
    }

    public boolean canMoveSouthFrom(int x, int y) {
        checkPosition(x, y);
        // Reads the next row's entry, which is the same wall the cell below sees as its north
        // wall.
        return ! northWallExists[x][y + 1];
    }

    public boolean canMoveEastFrom(int x, int y) {
        checkPosition(x, y);
        return ! westWallExists[x + 1][y];
    }

    public boolean canMoveWestFrom(int x, int y) {
        checkPosition(x, y);
        return ! westWallExists[x][y];
    }

    public void addWallNorthOf(int x, int y) {
        checkPosition(x, y);
        northWallExists[x][y] = true;
    }

    public void addWallSouthOf(int x, int y) {
        checkPosition(x, y);
        northWallExists[x][y + 1] = true;
    }

    public void addWallEastOf(int x, int y) {
        checkPosition(x, y);
        westWallExists[x + 1][y] = true;
    }

    public void addWallWestOf(int x, int y) {
        checkPosition(x, y);
        westWallExists[x][y] = true;
    }

    public void removeWallNorthOf(int x, int y) {
        checkPosition(x, y);
        northWallExists[x][y] = false;
    }

    public void removeWallSouthOf(int x, int y) {
        checkPosition(x, y);
        northWallExists[x][y + 1] = false;
    }

    public void removeWallEastOf(int x, int y) {
        checkPosition(x, y);
        westWallExists[x + 1][y] = false;
    }

    public void removeWallWestOf(int x, int y) {
        checkPosition(x, y);
        westWallExists[x][y] = false;
    }

    /**
     * Limiting x and y to real cells keeps the x+1 and y+1 indexes used above inside the
     * border-sized arrays.
     */
    private void checkPosition(int x, int y) {
        if(x < 0 || x >= width || y < 0 || y >= height)
            throw new IllegalArgumentException("invalid position (" + x + ", " + y + ")");
    }

}
