/*
 * Holds one particle effector's settings as filled by Gson, with derive() turning the force
 * components into a signed magnitude.
 */
package obhd.hd.particles;

public class ParticleEffectorType
{
    public int id;
    public int[] opcodes;
    public int coneAngleIndex;
    public int forceX;
    public int forceY;
    public int forceZ;
    public int falloffType;
    public int falloffScale;
    public int kind;            // field force type
    public boolean applyToPosition;
    public boolean directional;
    public boolean invert;

    // length of the force vector, negated when inverted
    public transient double magnitude;

    public String rawHex;

    public void derive()
    {
        double fx = forceX;
        double fy = forceY;
        double fz = forceZ;
        // For example, a force of (3, 4, 0) gives 5, or -5 when invert is set.
        magnitude = Math.sqrt(fx * fx + fy * fy + fz * fz);

        if (invert)
        {
            magnitude = -magnitude;
        }
    }
}
