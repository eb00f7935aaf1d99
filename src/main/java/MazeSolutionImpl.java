/**
 * Records a path as parallel x and y arrays of which only the first length entries are live. The
 * constructor puts the start at index 0 with length 1; each move calls grow, checks that the
 * target stays inside the width by height grid, writes the next slot and increments length. backUp
 * only lowers length, so the dropped entries are overwritten by later moves. Moves check grid
 * bounds only, not maze walls, and the position getters return copies trimmed to length.
 */
public class MazeSolutionImpl implements MazeSolution, Cloneable {
    private int width;
    private int height;
    private int endX;
    private int endY;
    /**
     * Starts with room for 10000 positions; a move on a full path doubles both arrays.
     */
    private int[] xPositions = new int[10000];
    private int[] yPositions = new int[10000];
    /**
     * Number of live positions; it never drops below 1 because backUp refuses to, which keeps
     * length-1 a valid index for the last position.
     */
    private int length;

    public MazeSolutionImpl(int width, int height, int startX, int startY, int endX, int endY) {
        this.width = width;
        this.height = height;
        this.xPositions[0] = startX;
        this.yPositions[0] = startY;
        this.endX = endX;
        this.endY = endY;
        this.length = 1;
    }

    protected MazeSolutionImpl(MazeSolutionImpl p)
        throws CloneNotSupportedException {
        width = p.width;
        height = p.height;
        endX = p.endX;
        endY = p.endY;
        // Copies the whole arrays, so the clone can be extended and backed up without
        // touching the original.
        xPositions = (int[])p.xPositions.clone();
        yPositions = (int[])p.yPositions.clone();
        length = p.length;
    }

    public Object clone() throws CloneNotSupportedException {
        return new MazeSolutionImpl(this);
    }

    public int getMazeWidth() {
        return this.width;
    }

    public int getMazeHeight() {
        return this.height;
    }

    public boolean solutionComplete() {
        // Only the final position is compared with the end, so a path that passes the end and
        // moves on counts as incomplete.
        return ((getLastXPosition() == endX) && (getLastYPosition() == endY));
    }

    public int getLastXPosition() {
        return xPositions[length - 1];
    }

    public int getLastYPosition() {
        return yPositions[length - 1];
    }

    public int[] getXPositions() {
        int[] xs = new int[length];
        // Copies just the live prefix, so callers never see stale slots left by backUp or the
        // unused capacity.
        for(int i = 0; i < length; i++) xs[i] = xPositions[i];
        return xs;
    }
    
    public int[] getYPositions() {
        int[] ys = new int[length];
        for(int i = 0; i < length; i++) ys[i] = yPositions[i];
        return ys;
    }

    public int getLength() {
        return length;
    }

    public void backUp() {
        if (length > 1) {
            length--;
        } else {
            throw new MazeSolutionException("cannot back up a solution that has only one position");
        }
    }

    /**
     * Doubles the position arrays when they are full, so the next move has a slot to write.
     */
    private void grow() {
        // With the default capacity, the 10000th stored position makes the next move copy both
        // arrays to 20000 slots.
        if (length == xPositions.length) {
            xPositions = java.util.Arrays.copyOf(xPositions, 2 * length);
            yPositions = java.util.Arrays.copyOf(yPositions, 2 * length);
        }
    }

    public void moveNorth(){
        // Growth runs before the bounds test, so even a rejected move can enlarge the arrays.
        grow();
        // North decreases y, so a path in row 0 cannot go further north.
        if (yPositions[length - 1] > 0) {
            xPositions[length] = xPositions[length - 1];
            yPositions[length] = yPositions[length - 1] - 1;
            length++;
        } else {
            throw new MazeSolutionException("cannot move north from (" + xPositions[length - 1] + "," + yPositions[length - 1] + ")");
        }
    }
    public void moveSouth() {
        grow();
        // For height 5 the last row is y = 4, and a move south from there throws.
        if (yPositions[length - 1] < height - 1) {
            xPositions[length] = xPositions[length - 1];
            yPositions[length] = yPositions[length - 1] + 1;
            length++;
        } else {
            throw new MazeSolutionException("cannot move south from (" + xPositions[length - 1] + "," + yPositions[length - 1] + ")");
        }
    }

    public void moveEast() {
        grow();
        // For width 5 the last column is x = 4, and a move east from there throws.
        if (xPositions[length - 1] < width - 1) {
            xPositions[length] = xPositions[length - 1] + 1;
            yPositions[length] = yPositions[length - 1];
            length++;
        } else {
            throw new MazeSolutionException("cannot move east from (" + xPositions[length - 1] + "," + yPositions[length - 1] + ")");
        }
    }

    public void moveWest() {
        grow();
        if (xPositions[length - 1] > 0) {
            xPositions[length] = xPositions[length - 1] - 1;
            yPositions[length] = yPositions[length - 1];
            length++;
        } else {
            throw new MazeSolutionException("cannot move west from (" + xPositions[length - 1] + "," + yPositions[length - 1] + ")");
        }
    }
}
