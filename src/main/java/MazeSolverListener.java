/**
 * Called once before solving begins and again after each change to the path.
 */
public interface MazeSolverListener {
    public void startingMazeSolution(MazeSolution s);
    public void solutionChanged(MazeSolution s);
}
