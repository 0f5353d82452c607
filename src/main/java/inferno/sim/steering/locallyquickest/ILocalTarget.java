package inferno.sim.steering.locallyquickest;

import inferno.data2.ANode;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.Estimate.DoorToGoalValue;
import inferno.sim.path.PathChange;
import inferno.sim.steering.locallyquickest.LocallyQuickest.LQuickPath;

import java.util.function.Predicate;

import javax.vecmath.Vector3d;

/**
 * A place in or at the edge of the agent's room that the locally quickest planner scores and
 * may send the agent to.
 */
public interface ILocalTarget {
	/** The straight way from the agent to the target, walls and closed doors not heeded. */
	Vector3d getNaiveDistanceVec(KB kb, OccAgent oa, ANode startNode);

	/**
	 * setRoom calls this before getLocalPath and does not score a door for which it is false.
	 */
	boolean isReachable(KB kb, OccAgent oa, Predicate<PathChange> avoidance,
			IGlobalTarget globalTarget, DoorToGoalValue doorToGoalDist);

	/** The path from the agent to the target (and on to the global target), null when none. */
	LQuickPath getLocalPath(KB kb, OccAgent oa, Predicate<PathChange> avoidance,
			IGlobalTarget globalTarget, DoorToGoalValue doorToGoalDist);

	/**
	 * setRoom passes a fresh estimate for each door, with the walking distance of the door-to-exit
	 * tail as afterDoorMaxWalk.
	 */
	double getLocalQueueTimeEstimate(KB kb, OccAgent oa, LocalTimeEstimate timeEstimate,
			double totalDist, double afterDoorMaxWalk, DoorToGoalValue doorToGoal);

	/**
	 * setRoom passes the same estimate as for the queue time and then records the result as the
	 * transport travel time.
	 */
	double getLocalTravelTimeEstimate(KB kb, OccAgent oa, LocalTimeEstimate speedEst, double totalDist);
}
