/*
 * Declares the elevator that the rest of the simulation drives: the engine raises hall calls on
 * in-service levels within the call distance, and tells riders from walkers by target node, while
 * the linked scheduler reads each car's levels and active level to share calls between cars.
 */
package inferno.data2;

import inferno.sim.KB;

import java.util.Collection;
import java.util.List;

/** An elevator: its levels, its car's state and the times of its cycle. */
public interface IElevator {

	/** The car's state. */
	public enum ElevatorState {
		READY, MOVING_TO_FLOOR, AT_FLOOR
	}

	void init();

	void endInit();

	void update(KB kb);

	void addLevel(ElevatorLevel level);

	ElevatorLevel getCurrentLevel();

	String getName();

	ElevatorState getState();

	ElevatorLevel getLevel(int levelId);

	List<ElevatorLevel> getLevels();

	double getOpenTime();

	double getCloseDelay();

	double getSizeFactor();

	double getMaxDensity();

	double getCallDistance();

	ANode getInitNode();

	int getNominalLoad();

	boolean isDoubleDeck();

	ANode getTargetNode();

	ElevatorLevel getTargetLevel();

	ElevatorLevel getUpperTargetLevel();

	ANode getUpperTargetNode();

	/**
	 * An agent in a level's pickup node counts as riding unless this returns that same node.
	 */
	ANode getTargetNodeFor(ElevatorLevel level);

	void beginState(KB kb, ElevatorState state);

	void updateState(KB kb);

	void beginPickup(KB kb, int pickupLevelId);

	void changePickupTo(double tPlanned, int pickupLevelId);

	void setTopPriorityFloors(List<Integer> priorityLevels);

	List<Integer> getTopPriorityFloors();

	/**
	 * Only these levels get hall calls and reach individual scheduling.
	 */
	Collection<ElevatorLevel> getInServiceLevels();

	Collection<ElevatorLevel> getOutOfServiceLevels();

	/** The level being served, else null. */
	ElevatorLevel getActiveLevel();
}
