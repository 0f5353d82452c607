package inferno.sim.steering.inverse;

/** Marker for extra steering costs. */
public interface ICostCalc {
}
