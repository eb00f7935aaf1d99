/**
 * This class is responsible for determining which maze implementation
 * is created.
 */
public class MazeFactory {
   /**
    * Creates and returns a maze.
    * @param width The width of the maze (i.e., the number of cells
    *        in the horizontal direction).
    * @param height The height of the maze (i.e., the number of cells
    *        in the vertical direction).
    * @return A width x height maze.
    */
   public static Maze createMaze(int width, int height) {
      // Callers only see the Maze interface, so another implementation can be chosen here without
      // changing them.
      return new MazeImpl(width, height);
   }
}
