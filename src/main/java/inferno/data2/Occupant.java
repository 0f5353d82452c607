package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** The data of one occupant: where it is, how it moves and weighs its choices, and its stats. */
public class Occupant implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name;
	public Point3d loc;
	public Tri tri;
	public TriPoint displayLoc;
	public Vector3d vel = new Vector3d();
	public ANode curNode;
	/**
	 * Engine stops the centre up to this distance short of a wall.
	 */
	public double geometryRadius = 0.23;
	public OccPriority priority = OccPriority.NORMAL;
	/** Time between steering decisions (s). */
	public double reacTime = 0.1;
	/** Render transform pending while riding an elevator car, else null. */
	public Matrix4d xform;
	/** Name of the group the occupant keeps together with, else null. */
	public String occupantGroup;
	public OccAgent formationLeader;
	public double distTravelledFactor = 0;
	public double currDoorFactor = 1;
	public double localQueueTimeFactor = 1;
	public double localTravelTimeFactor = 1;
	public double tailTimeFactor = 1;
	/** Desired walking speed (m/s). */
	public double speed = 1.3;
	/** Time the occupant left the building, NaN while inside. */
	public double exitTime = Double.NaN;
	/** Longest continuous time moving slower than the desired speed (s). */
	public double slowTimeMaxCont;
	/** Total time moving slower than the desired speed (s). */
	public double slowTimeTotal;

	public Occupant(String name, Tri tri, Point3d loc) {
		this.name = name;
		this.tri = tri;
		this.loc = loc;
		// displayLoc shares the same loc object until Engine replaces both.
		this.displayLoc = new TriPoint(tri, loc);
	}

	@Override
	public String toString() {
		return name;
	}
}
