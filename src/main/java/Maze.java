/**
 * A rectangular maze of cells, with a start and an end position, and the walls between the cells.
 */
public interface Maze {
    public int getWidth();
    public int getHeight();

    public int getStartXPosition();
    public int getStartYPosition();
    public int getEndXPosition();
    public int getEndYPosition();

    /**
     * True when no wall stands on that side of cell (x, y).
     */
    public boolean canMoveNorthFrom(int x, int y);
    public boolean canMoveSouthFrom(int x, int y);
    public boolean canMoveEastFrom(int x, int y);
    public boolean canMoveWestFrom(int x, int y);
}
