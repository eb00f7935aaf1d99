import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * This class manages the maze demo user interface.  It contains options to
 * generate and display a maze, and to solve and display that maze.<p>
 */
public class MazeFrame extends JFrame implements ActionListener {

   /**
    * Visual representation of the maze.
    */
   private MazeDisplayPanel mazeDisplayPanel;

   /**
    * Radio button indicating student maze generation.
    */
   private JRadioButton useStudentGeneratorButton;

   /**
    * Radio button indicating provided maze generation.
    */
   private JRadioButton useProvidedGeneratorButton;

   /**
    * Radio button indicating small maze to be generated.
    */
   private JRadioButton smallMazeButton;

   /**
    * Radio button indicating medium maze to be generated.
    */
   private JRadioButton mediumMazeButton;

   /**
    * Radio button indicating large maze to be generated.
    */
   private JRadioButton largeMazeButton;

   /**
    * Checkbox indicating animation of generation.
    */
   private JCheckBox animateGeneration;

   /**
    * Button initiating maze generation.
    */
   private JButton generateMazeButton;

   /**
    * Radio button indicating student maze solver.
    */
   private JRadioButton useStudentSolverButton;

   /**
    * Radio button indicating provided maze solver.
    */
   private JRadioButton useProvidedSolverButton;

   /**
    * Checkbox indicating animation of solving.
    */
   private JCheckBox animateSolution;

   /**
    * Button initiating maze solving.
    */
   private JButton solveMazeButton;

   /**
    * Constructor for the maze frame.  Set up and display the window.
    */
   public MazeFrame() {
      // The frame title is shown in the window bar.
      super("ICS 23 Project #1: Dark at the End of the Tunnel");

      // set the initial window size and resizability
      setSize(700, 500);
      // The window is fixed at 700x500, so the display panel keeps the size it is laid out with.
      setResizable(false);

      // build the UI
      buildUI();

      // register an event handler for window closing events
      addWindowListener(new WindowAdapter() {
         public void windowClosing(WindowEvent event) {
            // Exiting the process also ends any generation or solving thread still running.
            System.exit(0);
         }
      });

      // specify that nothing should be done when the window is closed,
      // since we want to use the event handler above to terminate the
      // application
      setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
   }

   /**
    * Constructs the UI Maze display area contains an image showing
    * the current maze and solution set.
    */
   public void buildUI() {
      // create outermost panel and set its layout
      GridBagLayout gbl = new GridBagLayout();
      getContentPane().setLayout(gbl);

      // create and add the maze display panel
      mazeDisplayPanel = new MazeDisplayPanel();
      // Each component is added first and then given its constraints on the layout directly. The
      // display spans rows 0 and 1 of column 0 and takes all extra space, with weights 1.0 and
      // fill BOTH.
      getContentPane().add(mazeDisplayPanel);

      // make visual components expandable
      gbl.addLayoutComponent(mazeDisplayPanel, new GridBagConstraints(0, 0, 1, 2, 1.0, 1.0,
                                                                      GridBagConstraints.WEST,
                                                                      GridBagConstraints.BOTH,
                                                                      new Insets(5, 5, 5, 5),
                                                                      0, 0));

      // create and add a panel for all of the generation UI elements
      JPanel generation = new JPanel();
      GridBagLayout gbl1 = new GridBagLayout();
      generation.setLayout(gbl1);
      // This panel sits in column 1, row 0, with vertical weight only and no fill, so it keeps its
      // preferred size against the east side.
      getContentPane().add(generation);

      // give it vertical weight only
      gbl.addLayoutComponent(generation, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0,
                                                                GridBagConstraints.EAST,
                                                                GridBagConstraints.NONE,
                                                                new Insets(5, 5, 5, 5),
                                                                0, 0));

      // create labeled radio buttons for student-written maze generation
      useStudentGeneratorButton = new JRadioButton("Use my generator", false);
      // The radio buttons are not in a ButtonGroup. actionPerformed enforces one selection per
      // group by hand.
      useStudentGeneratorButton.addActionListener(this);
      generation.add(useStudentGeneratorButton);

      // set the radio button layout
      gbl1.addLayoutComponent(useStudentGeneratorButton, new GridBagConstraints(0, 0, 1, 1,
                                                                                    0.0, 0.0,
                                                                                    GridBagConstraints.WEST,
                                                                                    GridBagConstraints.NONE,
                                                                                    new Insets(5, 5, 0, 5),
                                                                                    0, 0));

      // create labeled radio buttons for provided maze generation
      useProvidedGeneratorButton = new JRadioButton("Use provided generator", true);
      useProvidedGeneratorButton.addActionListener(this);
      generation.add(useProvidedGeneratorButton);

      // set the radio button layout
      gbl1.addLayoutComponent(useProvidedGeneratorButton, new GridBagConstraints(0, 1, 1, 1,
                                                                                    0.0, 0.0,
                                                                                    GridBagConstraints.WEST,
                                                                                    GridBagConstraints.NONE,
                                                                                    new Insets(5, 5, 10, 5),
                                                                                    0, 0));

      // create labeled radio buttons for small, medium and large mazes
      smallMazeButton = new JRadioButton("Small (10x10)", true);
      // Small starts selected, matching the fallback order in MazeGenerationThread.run, which
      // checks small first.
      smallMazeButton.addActionListener(this);
      generation.add(smallMazeButton);

      // set the radio button layout
      gbl1.addLayoutComponent(smallMazeButton, new GridBagConstraints(0, 2, 1, 1,
                                                                                    0.0, 0.0,
                                                                                    GridBagConstraints.WEST,
                                                                                    GridBagConstraints.NONE,
                                                                                    new Insets(5, 5, 0, 5),
                                                                                    0, 0));

      mediumMazeButton = new JRadioButton("Medium (20x20)", false);
      mediumMazeButton.addActionListener(this);
      generation.add(mediumMazeButton);

      // set the radio button layout
      gbl1.addLayoutComponent(mediumMazeButton, new GridBagConstraints(0, 3, 1, 1,
                                                                                    0.0, 0.0,
                                                                                    GridBagConstraints.WEST,
                                                                                    GridBagConstraints.NONE,
                                                                                    new Insets(5, 5, 0, 5),
                                                                                    0, 0));

      largeMazeButton = new JRadioButton("Large (30x30)", false);
      largeMazeButton.addActionListener(this);
      generation.add(largeMazeButton);

      // set the radio button layout
      gbl1.addLayoutComponent(largeMazeButton, new GridBagConstraints(0, 4, 1, 1,
                                                                                    0.0, 0.0,
                                                                                    GridBagConstraints.WEST,
                                                                                    GridBagConstraints.NONE,
                                                                                    new Insets(5, 5, 10, 5),
                                                                                    0, 0));

      // create animation checkbox
      animateGeneration = new JCheckBox("Animate", false);
      // This checkbox has no listener. Its state is read only when a generation thread starts.
      generation.add(animateGeneration);
      gbl1.addLayoutComponent(animateGeneration, new GridBagConstraints(0, 5, 1, 1,
                                                                                    0.0, 0.0,
                                                                                    GridBagConstraints.WEST,
                                                                                    GridBagConstraints.NONE,
                                                                                    new Insets(5, 5, 0, 5),
                                                                                    0, 0));

      // create generation button
      generateMazeButton = new JButton("Generate Maze");
      generateMazeButton.addActionListener(this);
      generation.add(generateMazeButton);
      // The button is anchored SOUTH so it sits at the bottom of the panel when extra height is
      // given.
      gbl1.addLayoutComponent(generateMazeButton, new GridBagConstraints(0, 6, 1, 1,
                                                                                    0.0, 0.0,
                                                                                    GridBagConstraints.SOUTH,
                                                                                    GridBagConstraints.NONE,
                                                                                    new Insets(5, 5, 5, 5),
                                                                                    0, 0));


      // create and add a panel for all of the solving UI elements
      JPanel solving = new JPanel();
      GridBagLayout gbl2 = new GridBagLayout();
      solving.setLayout(gbl2);
      // The solving panel takes row 1 of column 1, beside the lower half of the display.
      getContentPane().add(solving);

      // give it vertical weight only
      gbl.addLayoutComponent(solving, new GridBagConstraints(1, 1, 1, 1, 0.0, 1.0,
                                                             GridBagConstraints.EAST,
                                                             GridBagConstraints.NONE,
                                                             new Insets(5, 5, 5, 5),
                                                             0, 0));
                                                                                              

      // create labeled radio buttons for student-written maze solving
      useStudentSolverButton = new JRadioButton("Use my solver", false);
      useStudentSolverButton.addActionListener(this);
      solving.add(useStudentSolverButton);

      // set the radio button layout
      gbl2.addLayoutComponent(useStudentSolverButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                                                                             GridBagConstraints.WEST,
                                                                             GridBagConstraints.NONE,
                                                                             new Insets(5, 5, 0, 5),
                                                                             0, 0));

      // create labeled radio buttons for provided maze solving
      useProvidedSolverButton = new JRadioButton("Use provided solver", true);
      useProvidedSolverButton.addActionListener(this);
      solving.add(useProvidedSolverButton);

      // set the radio button layout
      gbl2.addLayoutComponent(useProvidedSolverButton, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                                                                              GridBagConstraints.WEST,
                                                                              GridBagConstraints.NONE,
                                                                              new Insets(5, 5, 0, 5),
                                                                              0, 0));

      // create animation checkbox
      animateSolution = new JCheckBox("Animate");
      // This checkbox is also read only when a solving thread starts.
      solving.add(animateSolution);
      gbl2.addLayoutComponent(animateSolution, new GridBagConstraints(0, 2, 1, 1,
                                                                      0.0, 0.0,
                                                                      GridBagConstraints.WEST,
                                                                      GridBagConstraints.NONE,
                                                                      new Insets(5, 5, 0, 5),
                                                                      0, 0));

      // create solving button
      solveMazeButton = new JButton("Solve Maze");
      solveMazeButton.addActionListener(this);
      solving.add(solveMazeButton);
      gbl2.addLayoutComponent(solveMazeButton, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                                                                      GridBagConstraints.SOUTH,
                                                                      GridBagConstraints.NONE,
                                                                      new Insets(5, 5, 5, 5),
                                                                      0, 0));

      // initially enable the generation buttons and disable the solving buttons
      enableGeneratorButtons();
      // Solving starts disabled because no maze exists yet. solveMaze passes the panel's current
      // maze, which is null until a generation finishes.
      disableSolverButtons();
   }

   /**
    * Disables all buttons, generation and solving.
    */
   private void disableButtons() {
      disableGeneratorButtons();
      disableSolverButtons();
   }

   /**
    * Disables generation buttons.
    */
   private void disableGeneratorButtons() {
      setGeneratorButtonEnabledStates(false);
   }

   /**
    * Disables solving buttons.
    */
   private void disableSolverButtons() {
      setSolverButtonEnabledStates(false);
   }

   /**
    * Enables all buttons, generation and solving.
    */
   private void enableButtons() {
      // The solving buttons are first enabled here, after a generation has set a maze.
      enableGeneratorButtons();
      enableSolverButtons();
   }

   /**
    * Enables generation buttons.
    */
   private void enableGeneratorButtons() {
      setGeneratorButtonEnabledStates(true);
   }

   /**
    * Enables solving buttons.
    */
   private void enableSolverButtons() {
      setSolverButtonEnabledStates(true);
   }

   /**
    * Sets the enabled/disabled states of the maze generation buttons.
    */
   private void setGeneratorButtonEnabledStates(boolean state) {
      // The generation and solving groups are toggled separately, so the start-up state can enable
      // only generation.
      useStudentGeneratorButton.setEnabled(state);
      useProvidedGeneratorButton.setEnabled(state);
      smallMazeButton.setEnabled(state);
      mediumMazeButton.setEnabled(state);
      largeMazeButton.setEnabled(state);
      animateGeneration.setEnabled(state);
      generateMazeButton.setEnabled(state);
   }

   /**
    * Sets the enabled/disabled states of the maze solving buttons.
    */
   private void setSolverButtonEnabledStates(boolean state) {
      useStudentSolverButton.setEnabled(state);
      useProvidedSolverButton.setEnabled(state);
      animateSolution.setEnabled(state);
      solveMazeButton.setEnabled(state);
   }
   
   /**
    * A thread class responsible for asynchronously generating a maze.
    * It is used internally by the MazeFrame class.
    */
   public class MazeGenerationThread extends Thread {

      /**
       * The maze generator to generate the maze.
       */ 
      private MazeGenerator generator = null;

      /**
       * Creates a MazeGenerationThread using the given maze
       * generator.
       */
      public MazeGenerationThread(MazeGenerator generator) {
         // The thread reads the frame's buttons and panel through the enclosing MazeFrame
         // instance.
         this.generator = generator;
      }
      
      /**
       * Generates the maze.
       */
      public void run() {
         // prepare for maze generation - before the generation begins,
         // we do want ensure no solution is being displayed, disable the UI,
         // and indicate whether or not the maze generation is to be animated.
         mazeDisplayPanel.setCurrentSolution(null);
         // The old solution is cleared first so it is not drawn over the new maze. All buttons are
         // then disabled so no second generation or solve can start during this one.
         disableButtons();
         // The flag is fixed for the whole run, since the checkbox stays disabled until the run
         // ends.
         mazeDisplayPanel.setAnimateGeneration(animateGeneration.isSelected());

         int mazeSize;

         // determine maze size
         if (smallMazeButton.isSelected()) {
            // The sizes match the button labels. Large is the fallback when neither small nor
            // medium is selected.
            mazeSize = 10;
         }
         else if (mediumMazeButton.isSelected()) {
            mazeSize = 20;
         }
         else {
            // Mazes are always square, because the same size is passed as width and height.
            mazeSize = 30;
         }

         // generate the maze - note that the MazeDisplayPanel serves
         // as the maze generator listener
         Maze maze = generator.generateMaze(mazeSize, mazeSize, mazeDisplayPanel);

         // display the maze
         mazeDisplayPanel.setCurrentMaze(maze);

         // enable the UI
         enableButtons();
      }
   }

   /**
    * A thread class responsible for asynchronously solving a maze.
    * It is used internally by the MazeFrame class.
    */
   public class MazeSolutionThread extends Thread {

      /**
       * The maze solver to be used to create the solution.
       */ 
      private MazeSolver solver = null;

      /**
       * The maze for which to solve.
       */
      private Maze maze = null;
      
      /**
       * Creates a MazeSolutionThread using the given maze
       * solver.
       */
      public MazeSolutionThread(MazeSolver solver, Maze maze) {
         this.solver = solver;
         this.maze = maze;
      }

      /**
       * Runs the solving algorithm.
       */
      public void run() {
         // prepare for maze solving - we do want ensure that the
         // UI is disabled when maze solving begins and that we
         // have indicated whether or not maze solving is to be
         // animated
         disableButtons();
         // The solving flag is also fixed for the run while the buttons are disabled.
         mazeDisplayPanel.setAnimateSolution(animateSolution.isSelected());

         // solve the maze - note that the MazeDisplayPanel is the
         // maze solver listener
         MazeSolution solution = solver.solveMaze(maze, mazeDisplayPanel);
   
         // display solution
         mazeDisplayPanel.setCurrentSolution(solution);

         // enable the UI
         enableButtons();
      }
   }

   /**
    * Generates a random maze.
    */
   private void generateMaze() {
      // used to hold the maze generator
      MazeGenerator generator = null;

      // create the maze generator
      if (useStudentGeneratorButton.isSelected()) {
         // A new generator is created for every run, so no state carries over between mazes.
         generator = new StudentMazeGenerator();
      }
      else {
         generator = new UFMazeGenerator();
      }

      // create a thread responsible for generating the maze
      MazeGenerationThread mgThread = new MazeGenerationThread(generator);

      // start the thread
      mgThread.start();
   }

   /**
    * Solves the currently displayed maze.
    */
   private void solveMaze() {
      // used to hold the maze solver
      MazeSolver solver = null;

      // create the maze solver
      if (useStudentSolverButton.isSelected()) {
         solver = new StudentMazeSolver();
      }
      else {
         // A new solver is created for every solve.
         solver = new DFMazeSolver();
      }

      // create a thread responsible for solving the maze
      MazeSolutionThread msThread =
         new MazeSolutionThread(solver, mazeDisplayPanel.getCurrentMaze());

      // start the thread
      msThread.start();
   }

   /**
    * Mandatory method which is responsible for handling button events.
    */
   public void actionPerformed(ActionEvent event) {
      // get reference to event source
      Object source = event.getSource();

      // enforce radio button semantics across student/provided buttons
      if (source == useStudentGeneratorButton) {
         // Clicking an already selected button keeps it selected, because both buttons of the pair
         // are set explicitly.
         useStudentGeneratorButton.setSelected(true);
         useProvidedGeneratorButton.setSelected(false);
      }
      else if (source == useProvidedGeneratorButton) {
         useProvidedGeneratorButton.setSelected(true);
         useStudentGeneratorButton.setSelected(false);
      }
      else if (source == smallMazeButton) {
         // Exactly one size stays selected after any click on a size button.
         smallMazeButton.setSelected(true);
         mediumMazeButton.setSelected(false);
         largeMazeButton.setSelected(false);
      }
      else if (source == mediumMazeButton) {
         smallMazeButton.setSelected(false);
         mediumMazeButton.setSelected(true);
         largeMazeButton.setSelected(false);
      }
      else if (source == largeMazeButton) {
         smallMazeButton.setSelected(false);
         mediumMazeButton.setSelected(false);
         largeMazeButton.setSelected(true);
      }
      else if (source == generateMazeButton) {
         // generate the maze with the selected generator
         generateMaze();
      }
      else if (source == useStudentSolverButton) {
         // Solver selection is enforced in the same way as generator selection.
         useStudentSolverButton.setSelected(true);
         useProvidedSolverButton.setSelected(false);
      }
      else if (source == useProvidedSolverButton) {
         useProvidedSolverButton.setSelected(true);
         useStudentSolverButton.setSelected(false);
      }
      else if (source == solveMazeButton) {
         // solve the maze with the selected solver
         solveMaze();
      }
   }
}
