/*
 * Holds one public constant, _all, set to zero, and declares no other members.
 */
package ai.obderel.app;

public class BR {
  public static final int _all = 0;
}
