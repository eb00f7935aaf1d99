/**
 * Returns a path through m, reporting progress to listener.
 */
public interface MazeSolver {
    public MazeSolution solveMaze(Maze m, MazeSolverListener listener);
}
