package inferno.sim.path;

import java.io.Serializable;
import java.util.List;

/** The seeks an agent follows, in order. */
public class Path implements Serializable {
	private static final long serialVersionUID = 1L;

	public final List<ISeek> seeks;

	public Path(List<ISeek> seeks) {
		this.seeks = seeks;
	}
}
