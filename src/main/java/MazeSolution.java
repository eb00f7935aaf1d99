/**
 * Declares a path of grid positions through a maze, extended by single-step moves, shortened by
 * backUp, and tested for completion.
 */
public interface MazeSolution {
    public int getMazeWidth();
    public int getMazeHeight();

    public boolean solutionComplete();
    public int getLastXPosition();
    public int getLastYPosition();
    public int[] getXPositions();
    public int[] getYPositions();
    public int getLength();

    public void moveNorth();
    public void moveSouth();
    public void moveEast();
    public void moveWest();
    public void backUp();
}
