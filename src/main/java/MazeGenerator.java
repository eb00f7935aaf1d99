/**
 * This interface is provided as our maze generation interface.
 * A maze generator should implement this interface so as to be usable
 * as a proper module of the entire solution.<p>
 */
public interface MazeGenerator {
   /**
    * The means by which to generate a maze.  Generates a maze of the given
    * width and height and notifies the given maze generation listener
    * whenever the maze is first started and each time the maze changes.
    * <p>
    * @param width the width of the maze to be generated.
    * @param height the height of the maze to be generated.
    * @param listener the maze generator listener to be notified as the 
    *        maze is being generated.
    *
    * @return the generated maze.
    */
   public Maze generateMaze(int width, int height, MazeGeneratorListener listener);
}
