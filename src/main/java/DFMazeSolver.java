/**
 * This class is a maze solver.  It uses the depth first search
 * algorithm for solving mazes.<p>
 * <pre>
 * for (each path in a set of possible paths that leads from the maze's entry point) {
 *   follow path;
 *   if (goal found)
 *     return solution;
 *   else if (another path can be followed)
 *     follow alternate path
 *   else
 *     backtrack;
 * }
 * </pre><p>
 */
public class DFMazeSolver implements MazeSolver {

   /**
    * Finds a solution for the given maze using the depth first algorithm.
    * Notifies the given listener each time the current solution
    * changes.<p>
    *
    * @param maze the maze to be solved.
    * @param listener the listener to be notified as the current
    *                 solution changes.
    * @return the solution to the given maze.
    */
   public MazeSolution solveMaze(Maze maze, MazeSolverListener listener) {
      // create a new maze solution
      MazeSolution solution =
         MazeSolutionFactory.createMazeSolution(maze.getWidth(), maze.getHeight(),
                                                maze.getStartXPosition(), maze.getStartYPosition(),
                                                maze.getEndXPosition(), maze.getEndYPosition());

      // The listener sees the solution before any move is made, so it can show the starting cell
      // alone.
      listener.startingMazeSolution(solution);

      // create and initialize an array of booleans indicating whether or
      // not the position in the same position as the array element has
      // been visited already
      boolean[][] visited = new boolean[maze.getWidth()][maze.getHeight()];
      // Cells are indexed [x][y], width first, the same way the maze coordinates are passed to
      // every check below.
      for (int x = 0; x < maze.getWidth(); x++)
         for (int y = 0; y < maze.getHeight(); y++)
            visited[x][y] = false;

      // mark the starting position as visited
      visited[maze.getStartXPosition()][maze.getStartYPosition()] = true;

      // recursively solve the maze, starting from its starting cell
      solve(solution, visited, maze, listener);
      // The solution is returned even when the search ends without reaching the goal, so callers
      // cannot assume it is complete.
      return solution;
   }

   /**
    * Recursive method for solving a maze using depth first search.
    *
    * @param solution the current solution that is being built.
    * @param visited an array denoting whether or not each cell in the
    *                maze has been visited.
    * @param maze the maze being solved.
    * @param listener the listener to be notified as the current
    *                 solution changes.
    */
   private void solve(MazeSolution solution, boolean[][] visited, Maze maze,
                      MazeSolverListener listener) {

      // These values stay valid for all four direction checks. After a move whose recursive call
      // fails, that call backs up one step, which returns the last position to this cell.
      int lastXPosition = solution.getLastXPosition();
      int lastYPosition = solution.getLastYPosition();

      // starting at the current square, look for another
      // unvisited unblocked square to a new square without retracing
      // our steps

      // attempt to move north:
      // if the current posn is not at the top of the maze
      // and the current posn has no wall to the north
      // and the current posn above has not already been visited
      // then move north
      if(!solution.solutionComplete() && lastYPosition > 0 && maze.canMoveNorthFrom(lastXPosition, lastYPosition) && !visited[lastXPosition][lastYPosition - 1]) {
         // Directions are tried north, south, east, then west. This order decides which path is
         // found when more than one leads to the goal.
         solution.moveNorth();
         listener.solutionChanged(solution);
         // A cell is marked visited when it is entered and is never unmarked on backtrack. Each
         // cell is therefore entered at most once in the whole search, so dead ends are not
         // explored twice.
         visited[lastXPosition][lastYPosition-1] = true;
         // Recursion can go one frame deep per cell on the path, up to 900 frames for a 30x30
         // maze. Every later branch checks solutionComplete first, so nothing moves once the goal
         // is reached.
         if(!solution.solutionComplete()) solve(solution, visited, maze, listener);
      }

      // attempt to move south:
      // if the current posn is not at the bottom of the maze
      // and the current posn has no wall to the south
      // and the current posn below has not already been visited
      // then move south
      if(!solution.solutionComplete() && lastYPosition < maze.getHeight() - 1 && maze.canMoveSouthFrom(lastXPosition, lastYPosition) && !visited[lastXPosition][lastYPosition+1]) {
         // The height - 1 bound also keeps the visited index inside the array.
         solution.moveSouth();
         listener.solutionChanged(solution);
         visited[lastXPosition][lastYPosition+1] = true;
         if(!solution.solutionComplete()) solve(solution, visited, maze, listener);
      }

      // attempt to move east:
      // if the current posn is not at the rightmost end of the maze
      // and the current posn has no wall to the east
      // and the current posn to the right has not already been visited
      // then move east
      if(!solution.solutionComplete() && lastXPosition < maze.getWidth() - 1 && maze.canMoveEastFrom(lastXPosition, lastYPosition) && !visited[lastXPosition + 1][lastYPosition]) {
         solution.moveEast();
         listener.solutionChanged(solution);
         visited[lastXPosition+1][lastYPosition] = true;
         if(!solution.solutionComplete()) solve(solution, visited, maze, listener);
      }

      // attempt to move west:
      // if the current posn is not at the leftmost end of the maze
      // and the current posn has no wall to the west
      // and the current posn to the left has not already been visited
      // then move west
      if(!solution.solutionComplete() && lastXPosition > 0 && maze.canMoveWestFrom(lastXPosition, lastYPosition) && !visited[lastXPosition-1][lastYPosition]) {
         solution.moveWest();
         listener.solutionChanged(solution);
         visited[lastXPosition-1][lastYPosition] = true;
         if(!solution.solutionComplete()) solve(solution, visited, maze, listener);
      }

      // if we did not start here, and no solution was found, then
      // backup one step
      if(!solution.solutionComplete() && solution.getLength() > 1) {
         // Each failed call removes only the one step its caller added. Requiring a length above 1
         // keeps the starting cell, so a search that fails completely ends with just the start.
         solution.backUp();
         listener.solutionChanged(solution);
      }
   }
}
