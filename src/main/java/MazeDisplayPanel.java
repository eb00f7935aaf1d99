import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JPanel;

/**
 * This class serves as both a mechanism of displaying a maze and its
 * solution as well as a (trivial) implemntation of the
 * MazeGeneratorListener and MazeSolverListener interfaces.  It has
 * a number of settable properties, which include the
 * current maze being displayed, the current solution being displayed, 
 * and boolean values that control whether or not the maze generation
 * and solution should be animated.  The panel will update its display
 * to contain the current maze and solution at all times.  In addition,
 * whenever the maze changes, the generation animation will be shown if 
 * maze generation animation is turned on:  whenever the solution changes,
 * the solution animation will be shown if solution animation is turned on.<p>
 */
public class MazeDisplayPanel extends JPanel 
             implements MazeGeneratorListener, MazeSolverListener {

   /**
    * The current maze to be displayed.
    */
   private Maze currentMaze = null;
   /**
    * The current solution to be displayed.
    */
   private MazeSolution currentSolution = null;
   /**
    * Boolean which determines whether or not maze generation is animated.
    */
   private boolean animateGeneration = false;
   /**
    * Boolean which determines whether or not maze solving is animated.
    */
   private boolean animateSolution = false;
   /**
    * The background color to be used.
    */
   private static final Color BACKGROUND_COLOR = Color.white;
   /**
    * The color to be used when drawing the walls of the maze.
    */
   private static final Color WALL_COLOR = Color.black;
   /**
    * The color to be used when drawing the solution to the maze.
    */
   private static final Color SOLUTION_COLOR = Color.red;

   /**
    * Initializes the panel.
    */
   public MazeDisplayPanel() {
      // set my initial background color and indicate that I
      // am opaque
      setBackground(BACKGROUND_COLOR);
      // Being opaque tells Swing nothing needs painting behind this panel. super.paintComponent
      // fills it with the background colour first.
      setOpaque(true);
   }

   /**
    * Causes myself to become the currently displayed maze.
    */
   public void startingMazeGeneration(Maze maze) {
      // These listener calls run on the generation or solving thread, not the event thread. The 40
      // ms pause paces the animation at about 25 updates per second. With animation off, nothing
      // changes on screen until the thread sets the final maze itself.
      if (animateGeneration == true) {
         setCurrentMaze(maze);
         try {
            Thread.sleep(40);
         }
         catch (InterruptedException e) {}
      }
   }

   /**
    * Causes myself to reflect the state of the given maze.
    */
   public void mazeModified(Maze maze) {
      // The same maze object is passed each time. The panel keeps that reference, and painting
      // reads the maze's state at the moment of the repaint.
      if (animateGeneration == true) {
         setCurrentMaze(maze);
         try {
            Thread.sleep(40);
         }
         catch (InterruptedException e) {}
      }
   }

   /**
    * Causes myself to become the currently displayed solution.
    */
   public void startingMazeSolution(MazeSolution solution) {
      // The same pacing applies to solving. With animation off, only the final solution set by the
      // solving thread is drawn.
      if (animateSolution == true) {
         setCurrentSolution(solution);
         try {
            Thread.sleep(40);
         }
         catch (InterruptedException e) {}
      }
   }

   /**
    * Causes myself to reflect the state of the given solution.
    */
   public void solutionChanged(MazeSolution solution) {
      if (animateSolution == true) {
         setCurrentSolution(solution);
         try {
            Thread.sleep(40);
         }
         catch (InterruptedException e) {}
      }
   }

   /**
    * Gets the current maze that is being displayed.
    *
    * @return the current maze that is being displayed.
    */
   public Maze getCurrentMaze() {
      return currentMaze;
   }

   /**
    * Sets the current maze that is displayed to that of the given maze.
    *
    * @param currentMaze the new current maze to be displayed.
    */
   public void setCurrentMaze(Maze currentMaze) {
      this.currentMaze = currentMaze;
      // repaint only schedules a paint on the event thread. Several quick changes may be merged
      // into one paint that shows the latest state.
      repaint(); 
   }

   /**
    * Gets the currently displayed solution.
    *
    * @return the currently displayed solution.
    */
   public MazeSolution getCurrentSolution() {
      // Once a solving run starts, this can be null again because generation clears it.
      return currentSolution;
   }

   /**
    * Sets the currently displayed solution to that of the
    * given solution.
    *
    * @param currentSolution the new current solution.
    */
   public void setCurrentSolution(MazeSolution currentSolution) {
      this.currentSolution = currentSolution;
      repaint();
   }

   /**
    * Sets a boolean value indicating whether maze generation animation
    * should occur.
    *
    * @param animateGeneration if true, maze generation will be animated.
    */
   public void setAnimateGeneration(boolean animateGeneration) {
      this.animateGeneration = animateGeneration;
   }

   /**
    * Sets a boolean value indicating whether maze solving animation
    * should occur.
    *
    * @param animateSolution if true, maze solving will be animated.
    */
   public void setAnimateSolution(boolean animateSolution) {
      this.animateSolution = animateSolution;
   }

   /**
    * Overridden method responsible for maze/solution display.
    */
   public void paintComponent(Graphics graphics) {

      // the current display is to be cleared
      super.paintComponent(graphics);

      // if there's a maze to display
      if (currentMaze != null) {
         // draw maze
         paintMaze(graphics);

         // draw currently selected solution if there is something selected
         if (currentSolution != null) {
            // A solution is drawn only on top of a maze. A solution held while no maze is set is
            // never painted.
            paintSolution(graphics);
         }
      }
   }

   /**
    * Displays the maze.
    */
   private void paintMaze(Graphics graphics) {
      // use wall color
      graphics.setColor(WALL_COLOR);

      // initialize maze display
      int x, y;

      // draw all walls with the exception of the southern and
      // eastern sides
      for (x = 0; x < currentMaze.getWidth(); x++) {
         // Each cell draws only its north and west walls, because neighbouring cells share walls.
         // The outer south and east borders are drawn by the two loops below.
         for (y = 0; y < currentMaze.getHeight(); y++) {
            // determine the current spot in the maze to display
            Rectangle spot = getRectangleFromPosition(graphics, x, y);

            boolean drawWall;

            // if there is a wall to the north, draw it
            if (currentMaze.canMoveNorthFrom(x, y) == false) {
               drawWall = true;

               // there is no need to draw start or end wall
               if (((x == currentMaze.getStartXPosition()) &&
                    (y == currentMaze.getStartYPosition())) ||
                   ((x == currentMaze.getEndXPosition()) &&
                    (y == currentMaze.getEndYPosition()))) {
                  // A start or end cell on the top row gets its opening in the north wall, except
                  // in the corners. There the corner keeps its north wall and opens to the west
                  // or east instead.
                  if ((x != 0) && (x != currentMaze.getWidth() - 1) && (y == 0)) {
                     drawWall = false;
                  }
               }

               if (drawWall == true) {
                  graphics.drawLine(spot.x, spot.y, spot.x + spot.width, spot.y);
               }
            }

            // if there is a wall to the west, draw it
            if (currentMaze.canMoveWestFrom(x, y) == false) {
               drawWall = true;

               // there is no need to draw start or end wall
               if (((x == currentMaze.getStartXPosition()) &&
                    (y == currentMaze.getStartYPosition())) ||
                   ((x == currentMaze.getEndXPosition()) &&
                    (y == currentMaze.getEndYPosition()))) {
                  // A start or end cell in the leftmost column opens on the west border, whatever
                  // its row.
                  if (x == 0) {
                     drawWall = false;
                  }
               }

               if (drawWall == true) {
                  graphics.drawLine(spot.x, spot.y, spot.x, spot.y + spot.height);
               }
            }
         }
      }

      // draw the southern border of the maze
      for (x = 0; x < currentMaze.getWidth(); x++) {
         // determine the current spot in the maze to display
         Rectangle spot = getRectangleFromPosition(graphics, x, currentMaze.getHeight() - 1);

         // if there is a wall to the south, draw it
         if (currentMaze.canMoveSouthFrom(x, currentMaze.getHeight() - 1) ==
             false) {
            boolean drawWall = true;

            // there is no need to draw start or end wall
            if (((x == currentMaze.getStartXPosition()) &&
                 (currentMaze.getStartYPosition() == currentMaze.getHeight() - 1)) ||
                ((x == currentMaze.getEndXPosition()) &&
                 (currentMaze.getEndYPosition() == currentMaze.getHeight() - 1))) {
               // Corner columns are skipped because those cells open on the west or east border
               // instead. A bottom-left start, for example, opens west.
               if ((x != 0) && (x != currentMaze.getWidth() - 1)) {
                  drawWall = false;
               }
            }

            if (drawWall == true) {
               graphics.drawLine(spot.x, spot.y + spot.height,
                                 spot.x + spot.width, spot.y + spot.height);
            }
         }
      }

      // draw the eastern border of the maze
      for (y = 0; y < currentMaze.getHeight(); y++) {
         // determine the current spot in the maze to display
         Rectangle spot = getRectangleFromPosition(graphics, currentMaze.getWidth() - 1, y);

         // if there is a wall to the east, draw it
         if (currentMaze.canMoveEastFrom(currentMaze.getWidth() - 1, y) ==
             false) {
            boolean drawWall = true;

            // there is no need to draw start or end wall
            if (((currentMaze.getStartXPosition() == currentMaze.getWidth() - 1) &&
                 (y == currentMaze.getStartYPosition())) ||
                ((currentMaze.getEndXPosition() == currentMaze.getWidth() - 1) &&
                 (y == currentMaze.getEndYPosition()))) {
               // A start or end cell in the rightmost column always opens on the east border.
               drawWall = false;
            }

            if (drawWall == true) {
               graphics.drawLine(spot.x + spot.width, spot.y, spot.x + spot.width,
                                 spot.y + spot.height);
            }
         }
      }
   }

   /**
    * Displays the solution.
    */
   private void paintSolution(Graphics graphics) {
      // use solution color
      graphics.setColor(SOLUTION_COLOR);

      // get components of solution
      int solutionLength = currentSolution.getLength();
      // Only the first solutionLength entries are read. There must be at least one, because index
      // 0 is used unconditionally.
      int[] xPositions = currentSolution.getXPositions();
      int[] yPositions = currentSolution.getYPositions();

      // mark the center of the start rectangle
      Point spotPoint = getCenterPointFromPosition(graphics, xPositions[0], yPositions[0]);
      // A line from a point to itself plots one pixel, marking the start even when the path has a
      // single cell.
      graphics.drawLine(spotPoint.x, spotPoint.y, spotPoint.x, spotPoint.y);

      // draw lines from center of each solution rectangle to center of next solution rectangle
      for (int i = 1; i < solutionLength; i++) {
         // Consecutive cells are neighbours, so each segment is horizontal or vertical.
         Point lastPoint = getCenterPointFromPosition(graphics, 
                                                      xPositions[i - 1], yPositions[i - 1]);
         spotPoint = getCenterPointFromPosition(graphics, xPositions[i], yPositions[i]);
         graphics.drawLine(lastPoint.x, lastPoint.y, spotPoint.x, spotPoint.y);
      }
   }

   /**
    * Gets the rectangle represented by the given position.
    */
   private Rectangle getRectangleFromPosition(Graphics graphics, int x, int y) {
      // if there is no maze, return an empty rectangle
      if (currentMaze == null) {
         // paintComponent already checks for a maze before any drawing call reaches here.
         return new Rectangle(0, 0, 0, 0);
      }

      // determine the dimensions of viewable region
      Insets panelInsets = getInsets();
      // One pixel is subtracted so that lines drawn at x + width on the last column and y + height
      // on the last row stay inside the panel.
      int viewWidth = getWidth() - panelInsets.left - panelInsets.right - 1;
      int viewHeight = getHeight() - panelInsets.top - panelInsets.bottom - 1;

      // calculate bounds for the rectangle in terms of "double" valued
      // initially which allows for representing cases where the maze
      // width and/or height do not divide evenly into the view width 
      // and/or height
      double minX = ((double) viewWidth * x) / currentMaze.getWidth();
      double maxX = ((double) viewWidth * (x + 1)) / currentMaze.getWidth();
      double minY = ((double) viewHeight * y) / currentMaze.getHeight();
      double maxY = ((double) viewHeight * (y + 1)) / currentMaze.getHeight();

      // return the rectangle
      return new Rectangle(panelInsets.left + (int) minX, panelInsets.top + (int) minY, 
                           ((int) maxX) - ((int) minX), ((int) maxY) - ((int) minY));
   }

   /**
    * Gets the center point of the rectangle represented by the given 
    * position.
    */
   private Point getCenterPointFromPosition(Graphics graphics, int x, int y) {
      // if there is no maze, return the origin
      if (currentMaze == null) {
         // This fallback is only reached when no maze is set.
         return new Point(0, 0);
      }

      // get the associated rectangle
      Rectangle spot = getRectangleFromPosition(graphics, x, y);

      // return the center point of that rectangle
      return new Point(spot.x + (spot.width / 2), spot.y + (spot.height / 2));
   }
}
