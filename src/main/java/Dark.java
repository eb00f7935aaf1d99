public class Dark {
   /**
    * The entry point into the system.
    */
   public static void main(String[] args) {
      // Showing the frame starts the UI. Its close handler ends the process.
      new MazeFrame().setVisible(true);
   }
}
