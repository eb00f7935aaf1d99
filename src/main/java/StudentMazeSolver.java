/**
 * Adds no members; every behaviour comes unchanged from DFMazeSolver.
 */
public class StudentMazeSolver extends DFMazeSolver {}
