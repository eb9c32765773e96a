// Stand-in for Fisica's FContact: what FWorld hands to the sketch's contactStarted when two bodies start touching.
package fisica;

/**
 * Empty here, unlike Fisica's FContact, which gives the touching bodies and point.
 */
public class FContact {
}
