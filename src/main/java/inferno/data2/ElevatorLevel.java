package inferno.data2;

import java.io.Serializable;

/** One floor that an elevator serves: the elevator's room there and the car's times to and from it. */
public class ElevatorLevel implements Serializable {
	private static final long serialVersionUID = 1L;

	public final int levelId;
	public final ANode pickupNode;
	public final double tFirstAvailable;
	public boolean isDischargeLevel;
	public final double openTime;
	public final double closeTime;
	private final double d_pickupTime;
	private final double d_dischargeTime;
	private boolean d_hallCallActive;

	/**
	 * @param pickupTime travel from the discharge floor to this level
	 * @param dischargeTime travel from this level back to the discharge floor
	 */
	public ElevatorLevel(int levelId, ANode pickupNode, double tFirstAvailable, double openTime, double closeTime,
			double pickupTime, double dischargeTime) {
		this.levelId = levelId;
		this.pickupNode = pickupNode;
		this.tFirstAvailable = tFirstAvailable;
		this.openTime = openTime;
		this.closeTime = closeTime;
		d_pickupTime = pickupTime;
		d_dischargeTime = dischargeTime;
		// The level registers itself on its pickup node, which makes the node's getElevatorLevel
		// return it. If a node serves two levels, the last one built wins.
		pickupNode.setElevatorLevel(this);
	}

	public double getPickupTime() {
		return d_pickupTime;
	}

	public double getDischargeTime() {
		return d_dischargeTime;
	}

	/** Doors closing at the target, travel here, doors opening here. */
	public double getPickupTimeTot(ElevatorLevel target) {
		// Example: target closeTime 3, pickup time 10 and openTime 2 give 15.
		return target.closeTime + d_pickupTime + openTime;
	}

	/** Doors closing here, travel to the target, doors opening there. */
	public double getDischargeTimeTot(ElevatorLevel target) {
		// Example: closeTime 3, discharge time 8 and target openTime 2 give 13.
		return closeTime + d_dischargeTime + target.openTime;
	}

	public boolean isHallCallActive() {
		return d_hallCallActive;
	}

	public void setHallCallActive(boolean active) {
		d_hallCallActive = active;
	}

	@Override
	public String toString() {
		return pickupNode.name;
	}
}
