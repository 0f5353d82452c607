/*
 * Computes the cost of choosing a door as the next local target. The local cost is the larger of
 * the weighted queue time and the weighted travel time, so waiting and walking overlap rather than
 * add. The travel and tail weights both grow exponentially with the local distance. For example, a
 * weighted queue time of 10 and a weighted travel time of 4 give a local cost of 10.
 */
package inferno.sim.steering.locallyquickest;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

public class LocalDoorCosts {
	public static double getCost(KB kb, OccAgent oa, boolean checkDoorOccupancy,
			double localDist, double localDistXPower, double localDistX2Power,
			double queueTime, double travelTime, LocallyQuickest.TargetInfo targetInfo) {
		Occupant occ = oa.getOcc();
		double distFactor = Math.exp(occ.distTravelledFactor * localDist);
		double queueFactor = checkDoorOccupancy ? occ.currDoorFactor : 1.0;
		double localCost = Math.max(queueFactor * occ.localQueueTimeFactor * queueTime,
				distFactor * occ.localTravelTimeFactor * travelTime);
		double tailTime = targetInfo.getTailTime(kb.getElevatorModel(), oa.getOcc());
		double tailCost = distFactor * occ.tailTimeFactor * tailTime;
		return localCost + tailCost;
	}
}
