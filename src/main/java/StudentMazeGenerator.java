/**
 * Adds no members; every behaviour comes unchanged from UFMazeGenerator.
 */
public class StudentMazeGenerator extends UFMazeGenerator {}
