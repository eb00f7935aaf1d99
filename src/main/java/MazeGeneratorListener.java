/**
 * The MazeGeneratorListener interface must be implemented by any 
 * class that is to be a maze generation listener.
 * A maze generation listener has the means by which to be
 * notified when the generation of a maze starts and each time
 * the maze is modified while it is being generated.<p>
 */
public interface MazeGeneratorListener {
   /**
    * Notifies the listener that a maze has started to be generated in the
    * context of the given maze object.  This method should be called
    * before any maze generation occurs so as to inform the listener
    * of the initial maze.
    */
   public void startingMazeGeneration(Maze maze);

   /**
    * Notifies the listener that the given maze has been modified.  This
    * method should be called each time the maze is modified 
    * so as to inform the listener of all maze changes.
    */
   public void mazeModified(Maze maze);
}
