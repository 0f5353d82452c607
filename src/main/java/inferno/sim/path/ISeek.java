package inferno.sim.path;

import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

/** One step of a path. */
public interface ISeek extends IPathSeek, Serializable {
	/** The door this seek crosses, else null. */
	WingedEdge getDoor();

	/** The edges the agent may cross on the way to this seek. */
	Predicate<WingedEdge> getFilter();
}
