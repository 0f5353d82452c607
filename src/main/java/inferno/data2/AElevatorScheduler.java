package inferno.data2;

import inferno.sim.KB;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Decides which hall calls elevators answer, alone or as a linked group. */
public abstract class AElevatorScheduler<E extends IElevator> {

	public abstract ElevatorLevel shouldReRouteTo(E elevator, Collection<ElevatorLevel> pendingHallCalls);

	public abstract void processHallCallsIndividual(KB kb, E elevator, Collection<ElevatorLevel> pendingHallCalls);

	/**
	 * A hall call on a level of one member is a call on that level for every member. Each member
	 * is then scheduled alone, without the levels that another member is already serving.
	 */
	@SuppressWarnings("unchecked")
	public void processHallCallsLinked(KB kb, Set<IElevator> elevators) {
		// First pass gathers every level id with an active call on any member. The second pass
		// marks those ids on all members; the OR keeps calls that were already set.
		Set<Integer> calls = new HashSet<>();
		for (IElevator e : elevators) {
			for (ElevatorLevel l : e.getLevels()) {
				if (l.isHallCallActive()) {
					calls.add(l.levelId);
				}
			}
		}
		for (IElevator e : elevators) {
			for (ElevatorLevel l : e.getLevels()) {
				l.setHallCallActive(l.isHallCallActive() || calls.contains(l.levelId));
			}
		}
		for (IElevator e : elevators) {
			// Levels another member is serving are left out, so two linked cars do not answer one
			// level id. A member with no active level removes nothing.
			Set<Integer> served = new HashSet<>();
			for (IElevator other : elevators) {
				if (other != e && other.getActiveLevel() != null) {
					served.add(other.getActiveLevel().levelId);
				}
			}
			List<ElevatorLevel> levels = new ArrayList<>();
			for (ElevatorLevel l : e.getInServiceLevels()) {
				if (!served.contains(l.levelId)) {
					levels.add(l);
				}
			}
			processHallCallsIndividual(kb, (E) e, levels);
		}
	}

	/** Clears the hall calls of the elevator's levels. */
	public void clearCallStates(IElevator elevator) {
		for (ElevatorLevel l : elevator.getLevels()) {
			l.setHallCallActive(false);
		}
	}
}
