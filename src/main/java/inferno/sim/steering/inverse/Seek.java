package inferno.sim.steering.inverse;

import inferno.data2.TriPoint;
import inferno.geom.SeekCurve;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.ISeek;
import inferno.sim.steering.IPathPlanner;
import inferno.sim.steering.LostException;
import inferno.sim.steering.PathFollow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Seeks the points of the agent's path: its current seek point, then the next one. */
public class Seek implements ISeekCalc, Serializable {
	private static final long serialVersionUID = 1L;

	private final double d_fov;

	/** @param fov the sensing field of view (radians); NaN for the default, PI */
	public Seek(KB kb, OccAgent agent, IPathPlanner planner, double fov) {
		// Only NaN selects the default; any other value, including 0 or a negative one, is kept as
		// given.
		d_fov = Double.isNaN(fov) ? Math.PI : fov;
	}

	@Override
	public void doorCrossed(double simTime, OccAgent agent, DoorQueue doorQueue) {
		// The door queues are rebuilt from the agents' paths, so there is nothing to keep.
	}

	@Override
	public SeekCurve generateSeekCurve(KB kb, OccAgent agent) throws LostException {
		PathFollow pf = getPathFollow(agent);
		ISeek seek = pf == null ? null : pf.getSeek();
		// No path follow, no path and an empty path all end up here.
		if (seek == null) {
			throw new LostException(agent.getName() + " has no path");
		}
		List<TriPoint> curve = new ArrayList<>();
		curve.add(seek.getSeekPt());
		// At the last seek getNextSeek returns the same object, so the curve then has one point;
		// otherwise it has two.
		if (pf.getNextSeek() != seek) {
			curve.add(pf.getNextSeekPt());
		}
		// The filter comes from the current seek, not the next one.
		return new SeekCurve(curve, null, seek.getFilter());
	}

	@Override
	public PathFollow getPathFollow(OccAgent agent) {
		return agent.getPathFollow();
	}

	@Override
	public double getTimeLimit(KB kb, OccAgent agent) {
		// Each result holds for one time step from now.
		return kb.getCurrentSimTime() + kb.getParams().timeStep;
	}

	@Override
	public double getSensingFOV(KB kb, OccInfo info) {
		return d_fov;
	}
}
